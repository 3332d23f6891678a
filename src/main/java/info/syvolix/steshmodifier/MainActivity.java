/*
 * Builds the app's single settings screen entirely in code, with no XML layout. onCreate calls
 * DeviceGuard.isTrusted and shows either the full screen or a short notice with no actions. The
 * full screen is a scrolling column of section headings and panels. Each panel holds a title, a
 * description and a button that runs a Runnable. Those buttons toggle InfoOverlayService, open
 * PowerMenuActivity or accessibility settings, call VoiceSearchInstaller, or send an action into
 * the ua.tvsearch.app package. All localized text passes through l, which picks Russian, Ukrainian
 * or English.
 */
package info.syvolix.steshmodifier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs once per activity creation, and neither view is swapped afterwards.
        setContentView(DeviceGuard.isTrusted(this) ? buildUi() : blocked());
    }

    /**
     * The addView calls below set the on-screen order from top to bottom. ScrollView accepts only
     * one direct child, so everything goes into the one root column.
     */
    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.background));
        LinearLayout root = column();
        // dp converts density-independent units to pixels, so 46 becomes 92 px at density 2.0.
        root.setPadding(dp(46), dp(28), dp(46), dp(48));
        scroll.addView(root);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.syvolix_xiaomi_s3_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The logo box is a fixed 150dp square, and CENTER_INSIDE only shrinks the image to fit,
        // never cropping or enlarging it.
        root.addView(logo, new LinearLayout.LayoutParams(dp(150), dp(150)));
        TextView title = text("SYVOLIX Modifier Xiaomi S3", 30, R.color.text_primary);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(text("Xiaomi TV Box S 3rd Gen · MiTV-AFMU0 / twilight · Android TV 14", 16, R.color.accent));
        // Arguments to l are always in Russian, Ukrainian, English order.
        root.addView(text(l(
                "Расширенное питание, системный overlay и голосовой поиск СТЕША.",
                "Розширене живлення, системний overlay і голосовий пошук СТЕША.",
                "Advanced power, system overlay and STESHA voice search."), 14, R.color.text_secondary));
        root.addView(section(l("СИСТЕМНЫЙ OVERLAY", "СИСТЕМНИЙ OVERLAY", "SYSTEM OVERLAY")));
        root.addView(action("SYVOLIX Video Info Overlay", l(
                "Разрешение, частота, HDR, звук, CPU, температура, RAM и сеть.",
                "Роздільна здатність, частота, HDR, звук, CPU, температура, RAM і мережа.",
                "Resolution, refresh rate, HDR, audio, CPU, temperature, RAM and network."),
                l("ПОКАЗАТЬ / СКРЫТЬ", "ПОКАЗАТИ / ПРИХОВАТИ", "SHOW / HIDE"), this::toggleOverlay));
        root.addView(section(l("РАСШИРЕННОЕ ПИТАНИЕ", "РОЗШИРЕНЕ ЖИВЛЕННЯ", "ADVANCED POWER")));
        root.addView(action("SYVOLIX Power Menu", l(
                "Сон, системное меню, скриншот, перезагрузка и Recovery.",
                "Сон, системне меню, знімок екрана, перезапуск і Recovery.",
                "Sleep, system power dialog, screenshot, reboot and Recovery."),
                l("ОТКРЫТЬ МЕНЮ", "ВІДКРИТИ МЕНЮ", "OPEN MENU"),
                () -> startActivity(new Intent(this, PowerMenuActivity.class))));
        root.addView(action(l("Power Menu без ADB", "Power Menu без ADB", "Power Menu without ADB"), l(
                "Включите только службу SYVOLIX Power Menu. Она не читает экран и не перехватывает кнопки пульта.",
                "Увімкніть лише службу SYVOLIX Power Menu. Вона не читає екран і не перехоплює кнопки пульта.",
                "Enable only the SYVOLIX Power Menu service. It never reads the screen or intercepts remote buttons."),
                l("ОТКРЫТЬ СПЕЦВОЗМОЖНОСТИ",
                        "ВІДКРИТИ СПЕЦМОЖЛИВОСТІ",
                        "OPEN ACCESSIBILITY"),
                () -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))));
        root.addView(section(l("ГОЛОСОВОЙ ПОИСК", "ГОЛОСОВИЙ ПОШУК", "VOICE SEARCH")));
        root.addView(action("SYVOLIX TV Search · СТЕША 2.1.25", l(
                "Устанавливает проверенную tvQuick-сборку голосового поиска из комплекта Modifier.",
                "Встановлює перевірену tvQuick-збірку голосового пошуку з комплекту Modifier.",
                "Installs the verified tvQuick voice-search build bundled with Modifier."),
                l("УСТАНОВИТЬ / ОБНОВИТЬ", "ВСТАНОВИТИ / ОНОВИТИ", "INSTALL / UPDATE"),
                () -> VoiceSearchInstaller.install(this)));
        root.addView(action(l("Запуск СТЕШИ", "Запуск СТЕШІ", "Launch STESHA"), l(
                "Проверяет интент, который следует назначить кнопке микрофона в tvQuickActions.",
                "Перевіряє інтент, який слід призначити кнопці мікрофона у tvQuickActions.",
                "Tests the intent to assign to the microphone button in tvQuickActions."),
                l("ЗАПУСТИТЬ ГОЛОС", "ЗАПУСТИТИ ГОЛОС", "START VOICE"),
                () -> launchAction("ua.tvsearch.app.action.START_VOICE")));
        root.addView(section(l("КНОПКИ ПУЛЬТА", "КНОПКИ ПУЛЬТА", "REMOTE BUTTONS")));
        root.addView(text(l(
                "В tvQuickActions назначьте SYVOLIX Power Menu и SYVOLIX Overlay Toggle на удобные кнопки. Modifier не включайте как отдельную службу специальных возможностей.",
                "У tvQuickActions призначте SYVOLIX Power Menu і SYVOLIX Overlay Toggle на зручні кнопки. Modifier не вмикайте як окрему службу спеціальних можливостей.",
                "Assign SYVOLIX Power Menu and SYVOLIX Overlay Toggle in tvQuickActions. Do not enable Modifier as another Accessibility service."),
                15, R.color.text_secondary));
        // Raw action strings for the user to copy into tvQuickActions. They are deliberately not
        // passed through l.
        root.addView(text(
                "POWER: info.syvolix.xiaomis3modifier.action.POWER_MENU\n"
                        + "OVERLAY: info.syvolix.xiaomis3modifier.action.TOGGLE_OVERLAY\n"
                        + "STESHA: ua.tvsearch.app.action.START_STEFANIA\n"
                        + "VOICE: ua.tvsearch.app.action.START_VOICE",
                14, R.color.accent));
        return scroll;
    }

    /**
     * setPackage limits resolution to ua.tvsearch.app. CATEGORY_DEFAULT is added because
     * startActivity resolves implicit intents only against filters that declare it. Any exception,
     * such as no matching activity, becomes a toast instead.
     */
    private void launchAction(String action) {
        Intent intent = new Intent(action)
                .setPackage("ua.tvsearch.app")
                .addCategory(Intent.CATEGORY_DEFAULT);
        try { startActivity(intent); }
        catch (Exception ignored) { toast(l(
                "Сначала установите SYVOLIX TV Search.",
                "Спочатку встановіть SYVOLIX TV Search.",
                "Install SYVOLIX TV Search first.")); }
    }

    /**
     * Without overlay permission, this opens this app's own permission page, since the package:
     * URI targets getPackageName(), and then returns. The user must press the button again after
     * granting, so the service is never started unpermitted. The empty catch covers devices
     * lacking that settings screen; the toast still appears.
     */
    private void toggleOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))); }
            catch (Exception ignored) {}
            toast(l("Разрешите показ поверх других приложений.",
                    "Дозвольте показ поверх інших застосунків.",
                    "Allow display over other apps."));
            return;
        }
        Intent service = new Intent(this, InfoOverlayService.class)
                .setAction(InfoOverlayService.ACTION_TOGGLE_OVERLAY);
        // Android requires a service started with startForegroundService to call startForeground
        // shortly afterwards. OverlayToggleActivity sends this same action.
        startForegroundService(service);
    }

    /**
     * Assembles one panel: bold title, description, then a focusable button. Clicking only runs
     * command, so each caller's lambda decides the effect. The returned frame already carries its
     * LayoutParams from panel.
     */
    private View action(String title, String description, String buttonText, Runnable command) {
        LinearLayout box = column();
        box.setPadding(dp(20), dp(14), dp(20), dp(14));
        TextView heading = text(title, 19, R.color.text_primary);
        heading.setTypeface(null, Typeface.BOLD);
        box.addView(heading);
        box.addView(text(description, 14, R.color.text_secondary));
        Button button = button(this, buttonText);
        button.setOnClickListener(view -> command.run());
        box.addView(button);
        return panel(box);
    }

    /**
     * Replaces buildUi's screen and contains no buttons, so none of the actions are reachable from
     * it.
     */
    private View blocked() {
        LinearLayout root = column();
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(48), dp(48), dp(48));
        root.setBackgroundColor(getColor(R.color.background));
        TextView title = text("SYVOLIX Modifier Xiaomi S3", 28, R.color.text_primary);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(text(l("Поддерживается только оригинальный Xiaomi TV Box S 3rd Gen / MiTV-AFMU0 / twilight.",
                "Підтримується лише оригінальний Xiaomi TV Box S 3rd Gen / MiTV-AFMU0 / twilight.",
                "Only an original Xiaomi TV Box S 3rd Gen / MiTV-AFMU0 / twilight is supported."),
                18, R.color.text_secondary));
        return root;
    }

    /**
     * The top padding of 26dp is larger than the bottom 10dp, so a heading sits apart from the
     * panel above it and close to its own panels.
     */
    private TextView section(String value) {
        TextView view = text(value, 20, R.color.accent);
        view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(26), 0, dp(10));
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView text(String value, int sizeSp, int colorId) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getColor(colorId));
        view.setLineSpacing(0, 1.12f);
        return view;
    }

    /**
     * Static and Context-based, so it can style buttons outside this activity. setBackgroundColor
     * replaces the default background drawable, which would otherwise show focus. The listener
     * restores that cue for remote-control navigation by switching to one color pair while focused
     * and back to the resting pair when focus leaves.
     */
    static Button button(Context context, String value) {
        Button view = new Button(context);
        view.setText(value); view.setAllCaps(false); view.setFocusable(true);
        view.setTextColor(Color.WHITE); view.setBackgroundColor(0xFF243237);
        view.setOnFocusChangeListener((item, focused) -> {
            item.setBackgroundColor(focused ? 0xFF28CFE0 : 0xFF243237);
            ((Button) item).setTextColor(focused ? 0xFF07191D : Color.WHITE);
        });
        return view;
    }

    /**
     * MATCH_PARENT stretches each panel across the column, and the 10dp bottom margin spaces
     * consecutive panels. Because the params are set here, root.addView in buildUi keeps them.
     */
    private View panel(View child) {
        LinearLayout frame = column();
        frame.setBackgroundColor(getColor(R.color.panel));
        frame.setPadding(dp(8), dp(7), dp(8), dp(7));
        frame.addView(child);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(10));
        frame.setLayoutParams(params);
        return frame;
    }

    /**
     * Rounds to the nearest pixel, so 46dp at density 1.33 gives 61.18, which becomes 61.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    // Picks the Ukrainian or Russian text by device language, English otherwise.
    static String l(String ru, String uk, String en) {
        // The locale is read on every call, so text is fixed when each view is built. A device in
        // uk_UA gets the uk argument, and any language other than uk or ru gets English.
        String language = Locale.getDefault().getLanguage();
        if ("uk".equals(language)) return uk;
        return "ru".equals(language) ? ru : en;
    }

    /**
     * LENGTH_LONG gives TV viewers more time to read the message across the room.
     */
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
