package info.syvolix.steshmodifier;

import android.content.Context;

import java.io.File;

import dadb.AdbKeyPair;
import dadb.AdbShellResponse;
import dadb.Dadb;

// The app's shell with ADB rights: the box's own adbd over network debugging on 127.0.0.1:5555.
final class LocalAdbShell {
    static final class Result {
        final int code;
        final String output;

        Result(int code, String output) { this.code = code; this.output = output; }

        /**
         * Only exit code 0 counts; run reports any exception as -1 with the error's text.
         */
        boolean ok() { return code == 0; }
    }

    private LocalAdbShell() {}

    // The key pair stays in the app's files dir, so the box asks only once to allow debugging.
    static synchronized Result run(Context context, String command) {
        File privateKey = new File(context.getFilesDir(), "adbkey");
        File publicKey = new File(context.getFilesDir(), "adbkey.pub");
        try {
            // A pair is generated only while adbkey is missing; every later call reuses it.
            if (!privateKey.exists()) AdbKeyPair.generate(privateKey, publicKey);
            // A fresh connection per command, closed once the shell returns.
            try (Dadb adb = Dadb.create("127.0.0.1", 5555, AdbKeyPair.read(privateKey, publicKey))) {
                AdbShellResponse response = adb.shell(command);
                return new Result(response.getExitCode(), response.getAllOutput());
            }
        } catch (Exception error) {
            // Any failure, including a refused connection, becomes code -1 with the error's text
            // as output.
            return new Result(-1, String.valueOf(error));
        }
    }
}
