/*
 * Builds a vertical menu in code, a title over five buttons, and gives each button one action. A
 * click finishes the activity, then performs the item's accessibility global action when it has
 * one and PowerMenuAccessibilityService.connected is set. Otherwise it queues the item's shell
 * command on a static single-thread worker, which runs it through LocalAdbShell and logs a warning
 * on a non-zero code. Reboot and Recovery pass 0 as their action, so they always take the ADB
 * path.
 */
package info.syvolix.steshmodifier;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT;
import static info.syvolix.steshmodifier.MainActivity.l;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Sleep, power dialog and screenshot go through the SYVOLIX Power Menu service while it is on, else through ADB.
public final class PowerMenuActivity extends Activity {
    /**
     * Static and single-threaded, so commands from successive menus run one at a time in click
     * order and keep running after the activity has finished.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(32), dp(48), dp(32));
        root.setBackgroundColor(getColor(R.color.background));
        TextView title = new TextView(this);
        title.setText("SYVOLIX Power Menu"); title.setTextSize(26); title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(getColor(R.color.text_primary));
        root.addView(title);
        item(root, l("Сон", "Сон", "Sleep"), GLOBAL_ACTION_LOCK_SCREEN, "input keyevent 223");
        item(root, l("Системное меню питания", "Системне меню живлення", "System power dialog"),
                GLOBAL_ACTION_POWER_DIALOG, "input keyevent --longpress 26");
        item(root, l("Скриншот", "Знімок екрана", "Screenshot"), GLOBAL_ACTION_TAKE_SCREENSHOT,
                "mkdir -p /sdcard/Pictures; screencap -p /sdcard/Pictures/SYVOLIX_XIAOMI_S3.png");
        // 0 means no global action, which sends the click to the ADB branch even while the service
        // is connected.
        item(root, l("Перезагрузка", "Перезапуск", "Reboot"), 0, "reboot");
        item(root, "Recovery", 0, "reboot recovery");
        setContentView(root);
    }

    private void item(LinearLayout root, String text, int globalAction, String command) {
        Button button = MainActivity.button(this, text);
        button.setOnClickListener(view -> {
            finish();
            // The volatile field is read once into a local, so a service destroyed between the
            // null check and the call cannot cause a null dereference.
            PowerMenuAccessibilityService service = PowerMenuAccessibilityService.connected;
            if (globalAction != 0 && service != null) service.performGlobalAction(globalAction);
            else worker.execute(() -> {
                LocalAdbShell.Result result = LocalAdbShell.run(this, command);
                // A failure is only logged; the menu is already finishing and shows nothing.
                if (!result.ok()) Log.w("TZ-XIAOMI-S3", command + " code=" + result.code + " output=" + result.output);
            });
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(420), LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(12), 0, 0);
        root.addView(button, params);
    }

    /**
     * Converts dp to pixels with the display density and rounds, e.g. 48 dp at density 1.5 gives
     * 72 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
