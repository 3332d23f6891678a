/*
 * Robolectric tests of InfoOverlayService, OverlayToggleActivity and the service's broadcast
 * receiver. Each test starts a StandInAdbd on a temporary log file with a temporary tools folder
 * first on its PATH, so tool() can plant scripts that print a given text under the names of
 * commands the shell runs. The overlay is read from the window manager's views after advancing the
 * main looper's clock, and ADB calls are checked through the StandInAdbd log.
 */
package info.syvolix.steshmodifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import adbd.StandInAdbd;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File tools;
    private StandInAdbd adbd;

    /**
     * StandInAdbd binds port 5555 in its constructor, so stopAdbd must close it after each test
     * for the next test to bind again.
     */
    @Before public void startAdbd() throws IOException { tools = folder.newFolder(); adbd = new StandInAdbd(folder.newFile(), tools); }

    @After public void stopAdbd() throws IOException { adbd.close(); }

    // The overlay is the one bare TextView among the windows; the activities' windows are decor views.
    private List<View> overlays() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.stream().filter(view -> view instanceof TextView).collect(Collectors.toList());
    }

    // Lets the service's one-second refresh run until the overlay's text holds what the test waits for.
    private String overlayWith(String pattern) throws InterruptedException {
        Ui.await(() -> {
            // Advancing the main looper's clock by one second lets a one-second refresh fire;
            // between tries Ui.await also sleeps 50 ms of real time so background threads can
            // finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // (?s) lets . match line breaks, so the pattern may sit on any line of the multi-line
            // text.
            return ((TextView) overlays().get(0)).getText().toString().matches("(?s).*" + pattern + ".*");
        });
        return ((TextView) overlays().get(0)).getText().toString();
    }

    private ServiceController<InfoOverlayService> toggled(Intent start) {
        return Robolectric.buildService(InfoOverlayService.class, start).create().startCommand(0, 1);
    }

    /**
     * Idling the main looper runs the receiver before the next line checks its effect.
     */
    private void broadcast(String action) { app.sendBroadcast(new Intent(action)); shadowOf(Looper.getMainLooper()).idle(); }

    @Test public void showAndHideFromTheLauncherWithTheDevicesFigures() throws Exception {
        LauncherTest.onTheBox();
        MainActivity activity = LauncherTest.launch();
        Ui.click(LauncherTest.screen(activity), "SHOW / HIDE");
        // Without overlay permission the click is expected to open the overlay permission screen
        // for this package and show a hint toast.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        assertEquals("package:info.syvolix.xiaomis3modifier", permission.getDataString());
        assertEquals("Allow display over other apps.", ShadowToast.getTextOfLatestToast());
        // A TV build without that settings screen still gets the hint instead of a crash.
        shadowOf(app).checkActivities(true);
        ShadowToast.reset();
        Ui.click(LauncherTest.screen(activity), "SHOW / HIDE");
        assertEquals("Allow display over other apps.", ShadowToast.getTextOfLatestToast());

        ShadowSettings.setCanDrawOverlays(true);
        Ui.click(LauncherTest.screen(activity), "SHOW / HIDE");
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(InfoOverlayService.ACTION_TOGGLE_OVERLAY, start.getAction());
        // One HDMI output device and encoded_surround_output set to 2 make up the audio state for
        // which the test expects "AUD  HDMI · PASSTHROUGH".
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(
                List.of(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI).build()));
        Settings.Global.putInt(app.getContentResolver(), "encoded_surround_output", 2);
        ServiceController<InfoOverlayService> service = toggled(start);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Waits for a CPU figure such as "CPU  12.5%"; the RAM line must then come last, e.g. "RAM
        // 43%   NET 12KB/s".
        String text = overlayWith("CPU  \\d+\\.\\d%");
        assertTrue(text, text.matches("(?s).*AUD  HDMI · PASSTHROUGH\n.*RAM  \\d+%   NET \\d+KB/s"));

        // A second toggle, now sent as a broadcast, is expected to remove the overlay window.
        broadcast(InfoOverlayService.ACTION_TOGGLE_OVERLAY);
        assertTrue(overlays().isEmpty());
        service.destroy();
    }

    /**
     * Writes output to name.out and an executable sh script called name that cats it; with tools
     * first on the shell's PATH, a command of that name prints exactly that text, e.g. tool("nc",
     * "") gives an nc that prints nothing.
     */
    private void tool(String name, String output) throws IOException {
        File data = new File(tools, name + ".out");
        Files.writeString(data.toPath(), output);
        Files.writeString(new File(tools, name).toPath(), "#!/bin/sh\ncat '" + data + "'\n");
        new File(tools, name).setExecutable(true);
    }

    @Test public void snapshotGivesTemperatureHdrAndThePassthroughFormat() throws Exception {
        // Each row holds the audio line for dumpsys, nc's output, the hdmi_hdr_status value, then
        // the expected HDR label and audio format label; in the second row a truehd codec from nc
        // is expected to win over a stereo PCM line.
        String[][] cases = {
                {"Audio spdif format -> AUDIO_FORMAT_E_AC3, 48000", "", "HDR10", "HDR10", "Dolby Digital+"},
                {"Audio spdif format -> Stereo PCM, 48000", "{\"result\":{\"currentaudiostream\":{\"codec\":\"truehd\"}}}",
                        "dolbyvision", "Dolby Vision", "Dolby TrueHD"}};
        for (String[] snapshot : cases) {
            tool("dumpsys", "CPU temperatures: [47.5, 45.0]\n  HAL format: 0xd000000 (AUDIO_FORMAT_IEC61937)\n"
                    + "  2 Tracks of which 1 are active\n" + snapshot[0] + "\n");
            tool("nc", snapshot[1]);
            tool("dumpstate_display", "hdmi_hdr_status:\n" + snapshot[2] + "\n");
            ServiceController<InfoOverlayService> service = toggled(new Intent(InfoOverlayService.ACTION_TOGGLE_OVERLAY));
            // Temperature readings of 47.5 and 45.0 are expected to show as 48°C.
            String text = overlayWith("TEMP 48°C");
            assertTrue(text, text.contains("HDR  " + snapshot[3] + "\n") && text.contains(" · " + snapshot[4] + "\n"));
            service.destroy();
        }
    }

    @Test public void remoteToggleStartsTheServiceAndFinishes() {
        OverlayToggleActivity activity = Robolectric.buildActivity(OverlayToggleActivity.class,
                new Intent(InfoOverlayService.ACTION_TOGGLE_OVERLAY)).setup().get();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(InfoOverlayService.class.getName(), start.getComponent().getClassName());
        assertEquals(InfoOverlayService.ACTION_TOGGLE_OVERLAY, start.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test public void receiverOpensThePowerMenuAndRunsPowerDialogAndScreenshotThroughAdb() throws Exception {
        ServiceController<InfoOverlayService> service = Robolectric.buildService(InfoOverlayService.class).create();
        // Only this app's own broadcasts reach the receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction(InfoOverlayService.ACTION_TAKE_SCREENSHOT) && (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        broadcast(InfoOverlayService.ACTION_POWER_MENU);
        assertEquals(PowerMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        broadcast(InfoOverlayService.ACTION_GLOBAL_POWER_DIALOG);
        broadcast(InfoOverlayService.ACTION_TAKE_SCREENSHOT);
        // Where the menu can't be started directly, am start runs through ADB.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, PowerMenuActivity.class));
        shadowOf(app).checkActivities(true);
        broadcast(InfoOverlayService.ACTION_POWER_MENU);
        // The three commands run off the main thread, so the test waits for three log lines; the
        // expected order follows the order of the broadcasts.
        Ui.await(() -> Ui.log(adbd).size() == 3);
        assertEquals(List.of("input keyevent --longpress 26", "screencap -p /sdcard/Pictures/SYVOLIX_XIAOMI_S3.png",
                "am start -n info.syvolix.xiaomis3modifier/info.syvolix.steshmodifier.PowerMenuActivity"), Ui.log(adbd));
        service.destroy();
    }
}
