package info.syvolix.steshmodifier;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

// SYVOLIX Power Menu: only performs the power menu's global actions. It reads no screen and intercepts no keys.
public final class PowerMenuAccessibilityService extends AccessibilityService {
    /**
     * Non-null from connection until destroy; PowerMenuActivity uses ADB whenever it is null.
     */
    static volatile PowerMenuAccessibilityService connected;

    @Override protected void onServiceConnected() { connected = this; }

    /**
     * Events are ignored; only performGlobalAction is used.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        connected = null;
        super.onDestroy();
    }
}
