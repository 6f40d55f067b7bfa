import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupReachesMainMenuOnTheFullScreen() throws Exception {
        // Emu.start records whether the one start-up of the JVM reached the menu, whichever test ran first
        assertTrue("the main menu (state 4) is reached; " + Emu.describe(), Emu.start());
        assertEquals(176, cMIDlet.Game.getWidth());
        assertEquals(204, cMIDlet.Game.getHeight());
    }
}
