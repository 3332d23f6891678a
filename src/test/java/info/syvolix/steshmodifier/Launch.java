package info.syvolix.steshmodifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start: Robolectric starts MainActivity as the TV's launcher would, on its own device, and prints the screen.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * It only prints; without onTheBox() this shows the blocked screen.
     */
    @Test public void start() {
        for (String text : Ui.texts(LauncherTest.screen(LauncherTest.launch()))) System.out.println(text);
    }
}
