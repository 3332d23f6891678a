/*
 * Copies the bundled APK from assets into the external files dir on a single background worker,
 * installs it with pm install -r through LocalAdbShell, and reports the result in a long toast. A
 * failed copy becomes a Result with code -1 and the exception text, so it is logged and shown the
 * same way as an ADB failure.
 */
package info.syvolix.steshmodifier;

import static info.syvolix.steshmodifier.MainActivity.l;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Installs the SYVOLIX TV Search · СТЕША 2.1.25 build (ua.tvsearch.app) bundled in the app's assets.
final class VoiceSearchInstaller {
    private static final String APK = "syvolix_tv_search_2.1.25.apk";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private VoiceSearchInstaller() {}

    static void install(Activity activity) {
        worker.execute(() -> {
            // The shell user can read the copy in the external files dir.
            File apk = new File(activity.getExternalFilesDir(null), APK);
            LocalAdbShell.Result result;
            try (InputStream in = activity.getAssets().open(APK)) {
                // REPLACE_EXISTING overwrites a copy left by an earlier install.
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result = LocalAdbShell.run(activity, "pm install -r " + apk.getAbsolutePath());
            } catch (IOException error) {
                result = new LocalAdbShell.Result(-1, String.valueOf(error));
            }
            Log.i("TZ-XIAOMI-S3", "voice-search install code=" + result.code + " output=" + result.output);
            String message = result.ok()
                    ? l("SYVOLIX TV Search установлен.", "SYVOLIX TV Search встановлено.", "SYVOLIX TV Search installed.")
                    : l("Не удалось установить SYVOLIX TV Search: ", "Не вдалося встановити SYVOLIX TV Search: ",
                    "SYVOLIX TV Search install failed: ") + result.output.trim();
            // The toast is posted to the UI thread because this lambda runs on the worker.
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        });
    }
}
