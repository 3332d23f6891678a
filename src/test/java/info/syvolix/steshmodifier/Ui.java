/*
 * Reads texts off a view tree, clicks by label, reads the StandInAdbd log and waits with a
 * deadline. texts() and press() walk the tree depth-first, a parent before its children in child
 * order, so click() presses the first TextView, buttons included, whose text equals the label
 * exactly.
 */
package info.syvolix.steshmodifier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adbd.StandInAdbd;

// What the tests read off a screen built in code and the stand-in's log, and a bounded wait for the app's worker threads.
final class Ui {
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static void click(View view, String text) {
        if (!press(view, text)) throw new AssertionError("no button " + text);
    }

    private static boolean press(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (press(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static List<String> log(StandInAdbd adbd) {
        // The file is read anew on each call, so polling sees lines written by other processes; a
        // read error fails the test.
        try { return Files.readAllLines(adbd.log.toPath()); } catch (IOException error) { throw new AssertionError(error); }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds, idling the main looper on each round so work
        // posted from worker threads, such as toasts, runs.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
