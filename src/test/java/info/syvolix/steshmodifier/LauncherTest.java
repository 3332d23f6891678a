/*
 * Robolectric tests of the launcher screen: onTheBox() sets the model and device that DeviceGuard
 * compares, launch() starts MainActivity through a leanback launcher intent, and screen() gives
 * the content view whose texts Ui.texts collects. Other test classes reuse these three helpers.
 */
package info.syvolix.steshmodifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    static void onTheBox() { ShadowBuild.setModel("MiTV-AFMU0"); ShadowBuild.setDevice("twilight"); }

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName("info.syvolix.xiaomis3modifier", MainActivity.class.getName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static View screen(MainActivity activity) { return activity.findViewById(android.R.id.content); }

    /**
     * The default locale is JVM-wide and the language test changes it, so each test ends by
     * resetting it to US English.
     */
    @After public void english() { Locale.setDefault(Locale.US); }

    @Test public void theBoxGetsTheWholeScreen() {
        onTheBox();
        List<String> texts = Ui.texts(screen(launch()));
        assertTrue(texts.containsAll(Arrays.asList("SYVOLIX Modifier Xiaomi S3", "SYSTEM OVERLAY", "SHOW / HIDE",
                "ADVANCED POWER", "OPEN MENU", "OPEN ACCESSIBILITY", "VOICE SEARCH", "INSTALL / UPDATE", "START VOICE", "REMOTE BUTTONS")));
    }

    /**
     * Without onTheBox() the build keeps Robolectric's default model and device, so only the title
     * and the notice are expected.
     */
    @Test public void anyOtherDeviceGetsOnlyTheBlockedScreen() {
        assertEquals(Arrays.asList("SYVOLIX Modifier Xiaomi S3",
                "Only an original Xiaomi TV Box S 3rd Gen / MiTV-AFMU0 / twilight is supported."), Ui.texts(screen(launch())));
    }

    @Test public void ukrainianAndRussianDevicesGetTheirTextsAndOthersEnglish() {
        onTheBox();
        String[][] cases = {{"uk", "РОЗШИРЕНЕ ЖИВЛЕННЯ"}, {"ru", "РАСШИРЕННОЕ ПИТАНИЕ"}, {"de", "ADVANCED POWER"}};
        for (String[] language : cases) {
            // The activity is relaunched for each locale, and the "de" case expects the English
            // label.
            Locale.setDefault(new Locale(language[0]));
            assertTrue(language[0], Ui.texts(screen(launch())).contains(language[1]));
        }
    }
}
