package info.syvolix.steshmodifier;

import android.content.Context;
import android.os.Build;

// Lets the app run only on the box its texts name: Xiaomi TV Box S 3rd Gen, MiTV-AFMU0 / twilight.
final class DeviceGuard {
    private DeviceGuard() {}

    /**
     * True only when both Build values match exactly, case included.
     */
    static boolean isTrusted(Context context) {
        return "MiTV-AFMU0".equals(Build.MODEL) && "twilight".equals(Build.DEVICE);
    }
}
