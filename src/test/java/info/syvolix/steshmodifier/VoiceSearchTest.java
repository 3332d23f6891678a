/*
 * Tests the launcher's INSTALL / UPDATE and START VOICE buttons. Each test starts a StandInAdbd on
 * a temporary log file and launches MainActivity with the box's build values; the install tests
 * wait for the toast that VoiceSearchInstaller posts from its worker, then check the copied APK
 * and the logged pm call.
 */
package info.syvolix.steshmodifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import adbd.StandInAdbd;

@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {
    private static final String APK = "syvolix_tv_search_2.1.25.apk";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInAdbd adbd;
    private MainActivity activity;

    @Before public void startAdbdAndLaunch() throws IOException {
        adbd = new StandInAdbd(folder.newFile());
        LauncherTest.onTheBox();
        activity = LauncherTest.launch();
    }

    @After public void stopAdbd() throws IOException { adbd.close(); }

    @Test public void installHandsTheBundledBuildToPm() throws Exception {
        Ui.click(LauncherTest.screen(activity), "INSTALL / UPDATE");
        // The install runs on a worker thread, so the test waits for the success toast instead of
        // checking at once.
        Ui.await(() -> "SYVOLIX TV Search installed.".equals(ShadowToast.getTextOfLatestToast()));
        File copy = new File(activity.getExternalFilesDir(null), APK);
        try (InputStream bundled = activity.getAssets().open(APK)) {
            // The copy in the external files dir must match the bundled asset byte for byte.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(List.of("pm install -r " + copy.getAbsolutePath()), Ui.log(adbd));
    }

    @Test public void installWithNoAdbdSaysItFailed() throws Exception {
        // With the port closed LocalAdbShell cannot connect and returns code -1 with the exception
        // text, which the toast appends to the failure prefix.
        adbd.close();
        Ui.click(LauncherTest.screen(activity), "INSTALL / UPDATE");
        // String.valueOf turns a missing toast into "null", so the check can run before any toast
        // exists.
        Ui.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("SYVOLIX TV Search install failed: "));
    }

    @Test public void startVoiceStartsTheVoiceIntentOrAsksToInstallTheApp() {
        // With activity checks on, the voice intent resolves to nothing, and the test expects a
        // hint toast instead of a crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        Ui.click(LauncherTest.screen(activity), "START VOICE");
        assertEquals("Install SYVOLIX TV Search first.", ShadowToast.getTextOfLatestToast());

        ComponentName voice = new ComponentName("ua.tvsearch.app", "ua.tvsearch.app.VoiceActivity");
        IntentFilter filter = new IntentFilter("ua.tvsearch.app.action.START_VOICE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity in the voice app's package with the START_VOICE action and the
        // default category, so the implicit intent now resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(voice);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(voice, filter);
        Ui.click(LauncherTest.screen(activity), "START VOICE");
        // The toast count stays at one, so the second click shows no new hint.
        assertEquals(1, ShadowToast.shownToastCount());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("ua.tvsearch.app.action.START_VOICE", started.getAction());
        assertEquals("ua.tvsearch.app", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_DEFAULT));
    }
}
