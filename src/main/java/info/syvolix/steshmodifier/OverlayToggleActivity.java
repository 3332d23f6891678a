/*
 * A screenless trampoline for remote-button shortcuts. Every launch, whether it creates the
 * activity or reuses a live one, sends ACTION_TOGGLE_OVERLAY to InfoOverlayService and then closes
 * its own task without animation.
 */
package info.syvolix.steshmodifier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class OverlayToggleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toggleAndFinish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest launch when an existing instance is reused.
        setIntent(intent);
        toggleAndFinish();
    }

    private void toggleAndFinish() {
        try {
            Intent service = new Intent(this, InfoOverlayService.class)
                    .setAction(InfoOverlayService.ACTION_TOGGLE_OVERLAY);
            startForegroundService(service);
        } catch (Exception error) {
            Log.e("TZ-XIAOMI-S3", "Remote toggle failed", error);
        } finally {
            // Inside finally, so the activity closes even when starting the service throws.
            finishAndRemoveTask();
            overridePendingTransition(0, 0);
        }
    }
}
