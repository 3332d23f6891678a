/*
 * Tests both paths of PowerMenuActivity against a StandInAdbd on a temporary log file. With no
 * PowerMenuAccessibilityService connected every item's command reaches the log; with one
 * connected, Sleep, System power dialog and Screenshot become global actions recorded by
 * Robolectric's shadow and only Reboot and Recovery reach ADB. It also checks that the launcher
 * opens the menu and the accessibility settings, and that the package declares exactly one
 * accessibility service.
 */
package info.syvolix.steshmodifier;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import adbd.StandInAdbd;

@RunWith(RobolectricTestRunner.class)
public class PowerMenuTest {
    /**
     * Listed in the menu's button order, which is also the order the commands are expected in the
     * log.
     */
    private static final List<String> ITEMS = List.of("Sleep", "System power dialog", "Screenshot", "Reboot", "Recovery");
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInAdbd adbd;

    @Before public void startAdbd() throws IOException { adbd = new StandInAdbd(folder.newFile()); }

    @After public void stopAdbd() throws IOException { adbd.close(); }

    /**
     * Each click finishes the menu, so every choice builds a fresh activity.
     */
    private void choose(String item) {
        PowerMenuActivity menu = Robolectric.buildActivity(PowerMenuActivity.class).setup().get();
        Ui.click(menu.findViewById(android.R.id.content), item);
        assertTrue(item, menu.isFinishing());
    }

    @Test public void openMenuShowsTheFiveItems() {
        LauncherTest.onTheBox();
        MainActivity activity = LauncherTest.launch();
        Ui.click(LauncherTest.screen(activity), "OPEN MENU");
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(PowerMenuActivity.class.getName(), start.getComponent().getClassName());
        PowerMenuActivity menu = Robolectric.buildActivity(PowerMenuActivity.class, start).setup().get();
        // Ui.texts walks the tree depth-first, so the title comes before the five labels.
        List<String> expected = new ArrayList<>(List.of("SYVOLIX Power Menu"));
        expected.addAll(ITEMS);
        assertEquals(expected, Ui.texts(menu.findViewById(android.R.id.content)));
    }

    @Test public void withoutTheServiceEachItemRunsItsCommandThroughAdb() throws Exception {
        for (String item : ITEMS) choose(item);
        // Commands run later on the menu's single worker thread but in click order; the log holds
        // only what the logging tools write, so the screenshot item shows as screencap without its
        // mkdir.
        Ui.await(() -> Ui.log(adbd).size() == 5);
        assertEquals(List.of("input keyevent 223", "input keyevent --longpress 26",
                "screencap -p /sdcard/Pictures/SYVOLIX_XIAOMI_S3.png", "reboot", "reboot recovery"), Ui.log(adbd));
    }

    @Test public void withTheServiceConnectedSleepPowerDialogAndScreenshotAreGlobalActions() throws Exception {
        ServiceController<PowerMenuAccessibilityService> service = Robolectric.buildService(PowerMenuAccessibilityService.class).create();
        // create() runs only onCreate, so the test calls onServiceConnected itself to set
        // PowerMenuAccessibilityService.connected.
        service.get().onServiceConnected();
        for (String item : ITEMS) choose(item);
        assertEquals(List.of(GLOBAL_ACTION_LOCK_SCREEN, GLOBAL_ACTION_POWER_DIALOG, GLOBAL_ACTION_TAKE_SCREENSHOT),
                shadowOf(service.get()).getGlobalActionsPerformed());
        // Global actions happen during the click, but the two reboot commands still wait on the
        // worker.
        Ui.await(() -> Ui.log(adbd).size() == 2);
        assertEquals(List.of("reboot", "reboot recovery"), Ui.log(adbd));
        // destroy() clears the static connected field, so later tests see no service.
        service.destroy();
    }

    @Test public void openAccessibilityLeadsToTheOneAccessibilityService() {
        LauncherTest.onTheBox();
        MainActivity activity = LauncherTest.launch();
        Ui.click(LauncherTest.screen(activity), "OPEN ACCESSIBILITY");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> services = packages.queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage("info.syvolix.xiaomis3modifier"), PackageManager.GET_META_DATA);
        // The query over AccessibilityService.SERVICE_INTERFACE in this package must find one
        // service, this class, guarded by the bind permission.
        assertEquals(1, services.size());
        assertEquals(PowerMenuAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", services.get(0).serviceInfo.permission);
    }
}
