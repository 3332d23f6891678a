/*
 * Runs a foreground service that draws a small, non-touchable text overlay with display, HDR,
 * audio, CPU, temperature, RAM and network status, and reacts to four app-private broadcasts. A
 * main-thread tick reposts itself each second. While the overlay exists, each tick builds the text
 * on a single worker thread and posts it back to the view. Most values come from one shell
 * snapshot, run through LocalAdbShell no more than once per 3.5 seconds, whose parsed results sit
 * in fields that audioStatus and hdrType read later. The broadcasts toggle the overlay, open
 * PowerMenuActivity, or run shell commands for a power long-press and a screenshot.
 */
package info.syvolix.steshmodifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InfoOverlayService extends Service {
    /**
     * Action strings for the broadcasts handled by control. ACTION_TOGGLE_OVERLAY is also accepted
     * as a start-service intent in onStartCommand.
     */
    public static final String ACTION_TOGGLE_OVERLAY = "info.syvolix.xiaomis3modifier.action.TOGGLE_OVERLAY";
    public static final String ACTION_POWER_MENU = "info.syvolix.xiaomis3modifier.action.POWER_MENU";
    public static final String ACTION_GLOBAL_POWER_DIALOG = "info.syvolix.xiaomis3modifier.action.GLOBAL_POWER_DIALOG";
    public static final String ACTION_TAKE_SCREENSHOT = "info.syvolix.xiaomis3modifier.action.TAKE_SCREENSHOT";

    private static final String CHANNEL_ID = "xiaomi_s3_overlay";
    private static final int NOTIFICATION_ID = 804;

    /**
     * The main handler owns the once-per-second tick and every view update. The single-thread
     * worker serializes snapshot runs and shell commands, so fields written by refreshAdbSnapshot
     * are only touched from that one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WindowManager windows;
    private TextView overlay;
    /**
     * Baselines for the direct /proc/stat reader cpu(). They are separate from the adb* baselines,
     * so the two CPU readers never disturb each other's deltas.
     */
    private long previousTotal;
    private long previousIdle;
    /**
     * Last parsed snapshot values. HDR and audio values are reset to "n/a" on every refresh, while
     * CPU, temperature and network keep their previous text when a refresh fails.
     */
    private String adbCpu = "n/a";
    private String adbTemperature = "n/a";
    private String adbNetwork = "n/a";
    private String adbHdr = "n/a";
    private String adbAudio = "n/a";
    private String adbPassthrough = "n/a";
    private String adbKodiCodec = "n/a";
    private boolean adbAudioSampleValid;
    private long adbPreviousTotal;
    private long adbPreviousIdle;
    private long previousNetwork;
    private long previousTime;
    private long adbPreviousNetwork;
    private long adbPreviousTime;
    /**
     * Both are elapsedRealtime stamps used as 3500 ms throttles: one for the shell snapshot, one
     * for the overlay log line.
     */
    private long lastAdbSnapshot;
    private long lastInfoLog;

    @Override public void onCreate() {
        super.onCreate();
        // Must run before anything else so the service enters the foreground early in its life.
        createForegroundNotification();
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TOGGLE_OVERLAY);
        filter.addAction(ACTION_POWER_MENU);
        filter.addAction(ACTION_GLOBAL_POWER_DIALOG);
        filter.addAction(ACTION_TAKE_SCREENSHOT);
        // From API 33 the receiver is registered as not exported. On older releases the same
        // broadcasts are only delivered from senders holding the package-specific permission
        // string.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(control, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(control, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        // Starts the repeating tick. It runs even while the overlay is hidden, but then it only
        // reposts itself.
        main.post(update);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system may restart the service with a null intent, hence the null
        // check before reading the action.
        if (intent != null && ACTION_TOGGLE_OVERLAY.equals(intent.getAction())) toggleOverlay();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    private void toggleOverlay() {
        // The overlay field doubles as the shown/hidden flag, so removing the view must also null
        // it.
        if (overlay != null) {
            windows.removeView(overlay);
            overlay = null;
            Log.i("TZ-XIAOMI-S3", "overlay=hidden");
            return;
        }
        overlay = new TextView(this);
        overlay.setTextColor(Color.WHITE);
        overlay.setTextSize(15f);
        overlay.setTypeface(Typeface.MONOSPACE);
        overlay.setPadding(22, 14, 22, 14);
        overlay.setBackgroundColor(0xD911171A);
        overlay.setText("SYVOLIX Xiaomi S3\nReading system data…");
        // The window is not focusable and not touchable, so key and touch input pass through to
        // whatever is underneath. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps
        // permission, or addView throws.
        WindowManager.LayoutParams params = overlayParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        // With TOP|END gravity these offsets move the box 32 px in from the top and end edges.
        params.x = 32;
        params.y = 32;
        windows.addView(overlay, params);
        Log.i("TZ-XIAOMI-S3", "overlay=shown");
    }

    private void launchPowerMenu() {
        try {
            // NEW_TASK is required when starting an activity from a Service context. CLEAR_TOP
            // with SINGLE_TOP reuses an existing menu instead of stacking another.
            Intent intent = new Intent(this, PowerMenuActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            Log.i("TZ-XIAOMI-S3", "power-menu=opened");
        } catch (Exception error) {
            Log.e("TZ-XIAOMI-S3", "Direct menu launch failed", error);
            // If the direct start throws, the same component is started through an am start shell
            // command on the worker, and its exit code and output are only logged.
            worker.execute(() -> {
                LocalAdbShell.Result result = LocalAdbShell.run(this,
                        "am start -n info.syvolix.xiaomis3modifier/info.syvolix.steshmodifier.PowerMenuActivity");
                Log.i("TZ-XIAOMI-S3", "ADB menu launch code=" + result.code + " output=" + result.output);
            });
        }
    }

    private final Runnable update = new Runnable() { @Override public void run() {
        // buildInfo may block on shell and getprop processes, so it runs on the worker. The posted
        // lambda checks overlay again because the overlay can be hidden between the worker
        // finishing and the main thread running the update.
        if (overlay != null) worker.execute(() -> {
            String info = buildInfo();
            long now = SystemClock.elapsedRealtime();
            // Logs the flattened text no more than once per 3500 ms, even though the text is
            // rebuilt every second.
            if (now - lastInfoLog >= 3500) {
                lastInfoLog = now;
                Log.i("TZ-XIAOMI-S3-OVERLAY", info.replace('\n', ' '));
            }
            main.post(() -> { if (overlay != null) overlay.setText(info); });
        });
        // Reposts itself unconditionally; onDestroy stops the loop through
        // removeCallbacksAndMessages.
        main.postDelayed(this, 1000);
    }};

    private WindowManager.LayoutParams overlayParams(int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    private String buildInfo() {
        // Only every 3500 ms or more does this refresh the snapshot fields. Between refreshes, the
        // CPU, TEMP, NET, HDR and audio parts reuse the last parsed values, while OUT and RAM are
        // read fresh each tick.
        if (SystemClock.elapsedRealtime() - lastAdbSnapshot >= 3500) refreshAdbSnapshot();
        Display display = windows.getDefaultDisplay();
        Display.Mode mode = display.getMode();
        String output = systemProperty("sys.nes.info.display_resolution",
                mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                        + "@" + String.format(Locale.US, "%.2f", mode.getRefreshRate()));
        return "SYVOLIX · Xiaomi S3\n"
                + "OUT  " + output + "\n"
                + "HDR  " + hdrType(display) + "\n"
                + "AUD  " + audioStatus() + "\n"
                + "CPU  " + adbCpu + "   TEMP " + adbTemperature + "\n"
                + "RAM  " + memory() + "   NET " + adbNetwork;
    }

    /**
     * Tries sources in priority order: the snapshot's HDR line, then three system properties, then
     * the display's HDR capabilities. The first source that normalizes to a known label wins.
     */
    private String hdrType(Display display) {
        String adbValue = normalizeHdr(adbHdr);
        if (!"n/a".equals(adbValue)) return adbValue;
        for (String property : new String[]{"sys.nes.info.hdr_status", "sys.nes.info.hdr_type", "sys.nes.info.video_format"}) {
            String resolved = normalizeHdr(systemProperty(property, ""));
            if (!"n/a".equals(resolved)) return resolved;
        }
        try {
            int[] types = display.getHdrCapabilities().getSupportedHdrTypes();
            // Capabilities only say what the display supports, not what is playing, so this branch
            // always reports SDR, optionally marked as HDR capable.
            if (types == null || types.length == 0) return "SDR";
            return "SDR (HDR capable)";
        } catch (Exception ignored) {
            return "n/a";
        }
    }

    private String audioStatus() {
        try {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            String route = "SPEAKER";
            // Any Bluetooth output returns at once, without the policy or format part. Otherwise
            // the last USB, HDMI or digital-line device in list order decides the route; with
            // none, it stays "SPEAKER".
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) return "BLUETOOTH";
                if (type == AudioDeviceInfo.TYPE_USB_DEVICE
                        || type == AudioDeviceInfo.TYPE_USB_HEADSET
                        || type == AudioDeviceInfo.TYPE_USB_ACCESSORY) route = "USB";
                else if (type == AudioDeviceInfo.TYPE_HDMI
                        || type == AudioDeviceInfo.TYPE_HDMI_ARC
                        || type == AudioDeviceInfo.TYPE_HDMI_EARC) route = "HDMI";
                else if (type == AudioDeviceInfo.TYPE_LINE_DIGITAL) route = "SPDIF";
            }

            // Maps the global encoded_surround_output value, missing means 0, to a label: 0 is
            // AUTO, 1 is PCM, 2 is PASSTHROUGH, and any other value is MANUAL.
            int surroundSetting = Settings.Global.getInt(getContentResolver(),
                    "encoded_surround_output", 0);
            String policy = surroundSetting == 0 ? "AUTO"
                    : surroundSetting == 1 ? "PCM"
                    : surroundSetting == 2 ? "PASSTHROUGH" : "MANUAL";

            // When the active HAL format is only a generic passthrough marker, the SPDIF format
            // and then the adbKodiCodec value are tried for a concrete codec name. Example: ACTIVE
            // "AUDIO_FORMAT_IEC61937" gives PASSTHROUGH, SPDIFB "E-AC3" gives "Dolby Digital+",
            // and an HDMI route shows "HDMI · Dolby Digital+".
            String effective = normalizeAudio(adbAudio);
            if ("PASSTHROUGH".equals(effective)) {
                String passthrough = normalizeAudio(adbPassthrough);
                if ("n/a".equals(passthrough) || "PCM".equals(passthrough)) passthrough = normalizeAudio(adbKodiCodec);
                if (!"n/a".equals(passthrough) && !"PCM".equals(passthrough)
                        && !"PASSTHROUGH".equals(passthrough)) effective = passthrough;
            }

            // Properties are consulted only when the snapshot had no audio section at all, not
            // merely when it found no active track.
            if (!adbAudioSampleValid && "n/a".equals(effective)) {
                effective = normalizeAudio(systemProperty("sys.nes.info.audio_mode", "") + " "
                        + systemProperty("sys.nes.info.digital_audio_format", ""));
            }
            // When no format is known, the surround policy label is shown instead, e.g. "HDMI ·
            // AUTO".
            return route + " · " + ("n/a".equals(effective) ? policy : effective);
        } catch (Exception ignored) {
            return "n/a";
        }
    }

    /**
     * Returns the first property whose trimmed value is neither empty nor the literal "null" (any
     * case), or "" if none qualifies.
     */
    private String firstProperty(String... names) {
        for (String name : names) {
            String value = systemProperty(name, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * Checks are ordered from most to least specific. The low-latency form is tested before plain
     * dolbyvision, and hdr10plus before hdr10, because the shorter tokens are substrings of the
     * longer ones. Underscores become hyphens first, so "dolbyvision_lowlatency" matches.
     * Unrecognized text returns "n/a", which callers treat as "try the next source".
     */
    private String normalizeHdr(String value) {
        if (value == null || value.trim().isEmpty()) return "n/a";
        String lower = value.toLowerCase(Locale.US).replace('_', '-');
        if (lower.contains("dolbyvision-lowlatency") || lower.contains("dolby vision low") || lower.contains("lldv")) return "Dolby Vision LL";
        if (lower.contains("dolbyvision") || lower.contains("dolby vision") || lower.matches(".*\\bdv\\b.*")) return "Dolby Vision";
        if (lower.contains("hdr10plus") || lower.contains("hdr10+") || lower.contains("vsif")) return "HDR10+";
        if (lower.contains("st2084") || lower.contains("hdr10")) return "HDR10";
        if (lower.contains("hlg")) return "HLG";
        // Exactly "0" counts as SDR, while "10" or other digits fall through to "n/a".
        if (lower.contains("sdr") || lower.equals("0") || lower.contains("none")) return "SDR";
        return "n/a";
    }

    /**
     * Order matters here too. Atmos wins over TrueHD in "TRUEHD ATMOS", DTS-HD MA is tested before
     * DTS-HD and DTS, and EAC3 before AC3 since "EAC3" contains "AC3". The generic PASSTHROUGH and
     * PCM markers come after every codec name, so a codec mentioned alongside them takes priority.
     */
    private String normalizeAudio(String value) {
        if (value == null || value.trim().isEmpty()) return "n/a";
        String upper = value.toUpperCase(Locale.US).replace('_', '-');
        if (upper.contains("ATMOS") || upper.contains("JOC")) return "Dolby Atmos";
        if (upper.contains("TRUEHD")) return "Dolby TrueHD";
        if (upper.startsWith("MAT") || upper.contains(" MAT") || upper.contains("-MAT")) return "Dolby MAT";
        if (upper.contains("DTS-HD-MA") || upper.contains("DTS-HD MA") || upper.contains("DTSHDMA")) return "DTS-HD MA";
        if (upper.contains("DTS-HD") || upper.contains("DTSHD")) return "DTS-HD";
        if (upper.contains("DTS") || upper.equals("DCA")) return "DTS";
        if (upper.contains("AC4") || upper.contains("AC-4")) return "Dolby AC-4";
        if (upper.contains("EAC3") || upper.contains("E-AC3") || upper.contains("E-AC-3") || upper.contains("DD+") || upper.contains("DOLBY-DIGITAL-PLUS")) return "Dolby Digital+";
        if (upper.contains("AC3") || upper.contains("AC-3") || upper.contains("DOLBY DIGITAL") || upper.contains("DOLBY-DIGITAL")) return "Dolby Digital";
        if (upper.contains("IEC61937") || upper.contains("IEC-61937") || upper.contains("BITSTREAM") || upper.contains("PASSTHROUGH")) return "PASSTHROUGH";
        if (upper.contains("PCM")) return "PCM";
        if (upper.contains("AUTO")) return "AUTO";
        // Digit-only input becomes "n/a". Any other unknown text is returned trimmed in its
        // original case, e.g. "flac" stays "flac".
        return upper.matches("[0-9\\s]+") ? "n/a" : value.trim();
    }

    /**
     * Returns the trimmed first line of a file, or "" when the file is empty or cannot be read.
     */
    private String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String value = reader.readLine();
            return value == null ? "" : value.trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Falls back to the snapshot value when the direct reading is unavailable or still warming up.
     */
    private String prefer(String direct, String adb) {
        return "n/a".equals(direct) || "…".equals(direct) ? adb : direct;
    }

    // Runs one shell script whose output sections are separated by __TZ_*__ marker lines.
    private void refreshAdbSnapshot() {
        // The stamp is set before the shell runs, so a failing or slow snapshot is not retried
        // until 3500 ms have passed.
        lastAdbSnapshot = SystemClock.elapsedRealtime();
        // Clearing these first means a failed run, or a run with fewer sections, shows no stale
        // HDR or audio format from an earlier snapshot.
        adbHdr = "n/a";
        adbAudio = "n/a";
        adbPassthrough = "n/a";
        adbKodiCodec = "n/a";
        adbAudioSampleValid = false;
        // Sections in order: first /proc/stat line, CPU temperature line, /proc/net/dev, the line
        // after hdmi_hdr_status, then audio lines. awk prints ACTIVE:<last HAL format> for each
        // track block reporting at least one active track, and at the end prints the SPDIF and
        // SPDIFB formats, cut to the text between "> " and the first comma. A JSON-RPC query to
        // local port 9090 adds a KODI:<codec> line.
        LocalAdbShell.Result result = LocalAdbShell.run(this,
                "head -n 1 /proc/stat; echo __TZ_TEMP__; "
                        + "dumpsys hardware_properties | grep 'CPU temperatures'; echo __TZ_NET__; "
                        + "cat /proc/net/dev; echo __TZ_HDR__; "
                        + "dumpstate_display 2>/dev/null | sed -n '/hdmi_hdr_status/{n;p;q}'; echo __TZ_AUDIO__; "
                        + "dumpsys media.audio_flinger | awk '/HAL format:/ { format=$0 } "
                        + "/Tracks of which [1-9][0-9]* are active/ { print \"ACTIVE:\" format } "
                        + "/Audio spdif format[ ]/ { line=$0; sub(/^.*> /,\"\",line); "
                        + "sub(/,.*/,\"\",line); spdif=line } /Audio spdif_b format[ ]/ { line=$0; "
                        + "sub(/^.*> /,\"\",line); sub(/,.*/,\"\",line); spdifb=line } "
                        + "END { print \"SPDIF:\" spdif; print \"SPDIFB:\" spdifb }'; "
                        + "printf '%s\\n' '{\"jsonrpc\":\"2.0\",\"method\":\"Player.GetProperties\",\"params\":{\"playerid\":1,\"properties\":[\"currentaudiostream\"]},\"id\":7}' | "
                        + "nc -w 1 -q 1 127.0.0.1 9090 2>/dev/null | "
                        + "grep -o '\"codec\":\"[^\"]*\"' | head -n 1 | sed 's/.*:\"//;s/\"$//' | sed 's/^/KODI:/'");
        if (!result.ok()) {
            Log.w("TZ-XIAOMI-S3", "snapshot code=" + result.code + " output=" + result.output);
            return;
        }
        // Splitting on the marker lines yields up to five sections. Each index is guarded because
        // a shortened output simply leaves the later fields untouched.
        String[] parts = result.output.split("__TZ_TEMP__|__TZ_NET__|__TZ_HDR__|__TZ_AUDIO__");
        if (parts.length > 0) updateAdbCpu(parts[0]);
        if (parts.length > 1) {
            // Takes the first number after a "[", so "CPU temperatures: [45.6, 47.0]" yields
            // "46°C".
            Matcher temperature = Pattern.compile("\\[\\s*([0-9]+(?:\\.[0-9]+)?)").matcher(parts[1]);
            if (temperature.find()) adbTemperature = String.format(Locale.US, "%.0f°C", Double.parseDouble(temperature.group(1)));
        }
        if (parts.length > 2) {
            long total = 0;
            for (String line : parts[2].split("\\n")) {
                if (!line.contains(":")) continue;
                // Splitting on colons and whitespace gives interface name, then receive bytes at
                // index 1 and transmit bytes at index 9. Loopback is excluded, and malformed lines
                // are skipped by the catch.
                String[] p = line.trim().split("[:\\s]+");
                try {
                    if (!"lo".equals(p[0])) total += Long.parseLong(p[1]) + Long.parseLong(p[9]);
                } catch (Exception ignored) {}
            }
            long now = SystemClock.elapsedRealtime();
            // Bytes per second since the previous snapshot, and 0 on the first one. Example:
            // 5,242,880 bytes over 2000 ms is 2,621,440 B/s, shown as "2.5MB/s". A counter drop
            // gives a negative rate, which is clamped to "0KB/s".
            long rate = adbPreviousTime == 0 ? 0 : (total - adbPreviousNetwork) * 1000L / Math.max(1L, now - adbPreviousTime);
            adbPreviousNetwork = total;
            adbPreviousTime = now;
            adbNetwork = rate >= 1048576 ? String.format(Locale.US, "%.1fMB/s", rate / 1048576f)
                    : String.format(Locale.US, "%dKB/s", Math.max(0L, rate / 1024));
        }
        if (parts.length > 3) adbHdr = parts[3].trim();
        if (parts.length > 4) {
            // Marks that the audio section exists even if it holds no usable line, which stops
            // audioStatus from using property fallbacks.
            adbAudioSampleValid = true;
            for (String line : parts[4].split("\\n")) {
                line = line.trim();
                // Several ACTIVE lines can appear, and the last one wins.
                if (line.startsWith("ACTIVE:")) adbAudio = line.substring(7).trim();
                else if (line.startsWith("SPDIFB:")) {
                    String value = line.substring(7).trim();
                    if (!value.isEmpty() && !value.toUpperCase(Locale.US).contains("STEREO PCM")) adbPassthrough = value;
                } else if (line.startsWith("SPDIF:") && "n/a".equals(adbPassthrough)) {
                    String value = line.substring(6).trim();
                    if (!value.isEmpty() && !value.toUpperCase(Locale.US).contains("STEREO PCM")) adbPassthrough = value;
                } else if (line.startsWith("KODI:")) {
                    String value = line.substring(5).trim();
                    if (!value.isEmpty()) adbKodiCodec = value;
                }
            }
        }
    }

    /**
     * Uses only the aggregate "cpu " line; per-core lines like "cpu0" lack the space. Idle is the
     * idle plus iowait columns. Example: a baseline of total 1000 / idle 800 followed by 1200 /
     * 950 gives (200 − 150) × 100 / 200 = 25.0%.
     */
    private void updateAdbCpu(String section) {
        for (String raw : section.split("\\n")) {
            String trimmed = raw.trim();
            if (!trimmed.startsWith("cpu ")) continue;
            String[] p = trimmed.split("\\s+");
            try {
                long total = 0;
                for (int i = 1; i < p.length; i++) total += Long.parseLong(p[i]);
                long idle = Long.parseLong(p[4]) + (p.length > 5 ? Long.parseLong(p[5]) : 0);
                // The first sample only records a baseline. Non-positive or inconsistent deltas
                // keep the previous text but still move the baseline.
                if (adbPreviousTotal > 0) {
                    long totalDelta = total - adbPreviousTotal;
                    long idleDelta = idle - adbPreviousIdle;
                    if (totalDelta > 0 && idleDelta >= 0) {
                        double usage = Math.max(0, Math.min(100, (totalDelta - idleDelta) * 100.0 / totalDelta));
                        adbCpu = String.format(Locale.US, "%.1f%%", usage);
                    }
                }
                adbPreviousTotal = total;
                adbPreviousIdle = idle;
            } catch (NumberFormatException invalid) {
                Log.w("TZ-XIAOMI-S3", "Invalid /proc/stat: " + trimmed);
            }
            // Returns after the first aggregate line, whether or not it parsed.
            return;
        }
    }

    /**
     * Runs getprop for one key and reads its first output line. An empty line or any exception
     * yields the fallback.
     */
    private String systemProperty(String key, String fallback) {
        try {
            Process process = new ProcessBuilder("getprop", key).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                return line == null || line.trim().isEmpty() ? fallback : line.trim();
            }
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Same delta method as updateAdbCpu, but it reads /proc/stat directly. It returns "…" for the
     * first call and for a zero interval, and "n/a" on any error.
     */
    private String cpu() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            String[] p = reader.readLine().trim().split("\\s+");
            long idle = Long.parseLong(p[4]) + (p.length > 5 ? Long.parseLong(p[5]) : 0);
            long total = 0;
            for (int i = 1; i < p.length; i++) total += Long.parseLong(p[i]);
            if (previousTotal == 0) {
                previousIdle = idle; previousTotal = total; return "…";
            }
            long totalDelta = total - previousTotal;
            long idleDelta = idle - previousIdle;
            previousIdle = idle; previousTotal = total;
            if (totalDelta <= 0) return "…";
            double usage = Math.max(0, Math.min(100, (totalDelta - idleDelta) * 100.0 / totalDelta));
            return String.format(Locale.US, "%.1f%%", usage);
        } catch (Exception ignored) {
            return "n/a";
        }
    }

    /**
     * Checks two thermal zones in order. Values above 1000 are treated as millidegrees, e.g. 52000
     * gives 52.0. Only readings strictly between 10 and 150 are accepted, so an out-of-range zone
     * falls through to the next one.
     */
    private String temperature() {
        for (String path : new String[]{"/sys/class/thermal/thermal_zone0/temp", "/sys/class/thermal/thermal_zone1/temp"}) {
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                float value = Float.parseFloat(reader.readLine().trim());
                if (value > 1000) value /= 1000f;
                if (value > 10 && value < 150) return String.format(Locale.US, "%.0f°C", value);
            } catch (Exception ignored) {}
        }
        return "n/a";
    }

    /**
     * Used share is (MemTotal − MemAvailable) × 100 / MemTotal in integer math. Example: 2,000,000
     * kB total and 500,000 available gives "75%". A missing MemAvailable counts as 0, so it shows
     * 100%.
     */
    private String memory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            long total = 0, available = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) total = number(line);
                if (line.startsWith("MemAvailable:")) available = number(line);
            }
            return total == 0 ? "n/a" : String.format(Locale.US, "%d%%", (total - available) * 100 / total);
        } catch (Exception ignored) { return "n/a"; }
    }

    /**
     * Same byte-rate method as the snapshot network section, but read directly from /proc/net/dev
     * with its own baseline. A parse error here ends the whole reading as "n/a".
     */
    private String network() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"))) {
            long total = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains(":")) continue;
                String[] p = line.trim().split("[:\\s]+");
                if (!"lo".equals(p[0])) total += Long.parseLong(p[1]) + Long.parseLong(p[9]);
            }
            long now = SystemClock.elapsedRealtime();
            long rate = previousTime == 0 ? 0 : (total - previousNetwork) * 1000L / Math.max(1L, now - previousTime);
            previousNetwork = total; previousTime = now;
            return rate >= 1048576 ? String.format(Locale.US, "%.1fMB/s", rate / 1048576f)
                    : String.format(Locale.US, "%dKB/s", rate / 1024);
        } catch (Exception ignored) { return "n/a"; }
    }

    /**
     * Keeps only the digits, so "MemTotal:  2000000 kB" parses as 2000000.
     */
    private long number(String line) { return Long.parseLong(line.replaceAll("[^0-9]", "")); }

    private void createForegroundNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Low importance keeps the persistent notification quiet. The ongoing flag stops it from
        // being swiped away while the service runs.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "SYVOLIX Xiaomi S3 overlay", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("SYVOLIX Modifier Xiaomi S3")
                .setContentText("Overlay and Power service")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override public void onDestroy() {
        // Stopping the tick first prevents a repost from touching the overlay after it is removed.
        // shutdownNow then interrupts any snapshot in progress.
        main.removeCallbacksAndMessages(null);
        if (overlay != null) windows.removeView(overlay);
        worker.shutdownNow();
        // The try guards against unregistering a receiver that is not registered.
        try { unregisterReceiver(control); } catch (Exception ignored) {}
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private final BroadcastReceiver control = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Each action is checked separately, and the last two hand their shell work to the
            // worker so onReceive returns quickly.
            if (ACTION_TOGGLE_OVERLAY.equals(intent.getAction())) toggleOverlay();
            if (ACTION_POWER_MENU.equals(intent.getAction())) launchPowerMenu();
            if (ACTION_GLOBAL_POWER_DIALOG.equals(intent.getAction())) {
                // Sends a long press of the power key code 26 through the shell.
                worker.execute(() -> LocalAdbShell.run(InfoOverlayService.this,
                        "input keyevent --longpress 26"));
            }
            if (ACTION_TAKE_SCREENSHOT.equals(intent.getAction())) {
                // Each screenshot writes to the same file name, replacing the previous capture.
                worker.execute(() -> LocalAdbShell.run(InfoOverlayService.this,
                        "mkdir -p /sdcard/Pictures; screencap -p /sdcard/Pictures/"
                                + "SYVOLIX_XIAOMI_S3.png"));
            }
        }
    };
}
