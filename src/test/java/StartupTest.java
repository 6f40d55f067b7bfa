import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupReachesMainMenuOnTheFullScreen() throws Exception {
        Emu.start();
        assertTrue("the main menu (state 4) is reached; state is " + GameCanvas.gameState,
                Emu.waitFor(() -> GameCanvas.gameState == 4, 30000));
        assertEquals(176, cMIDlet.Game.getWidth());
        assertEquals(204, cMIDlet.Game.getHeight());
    }
}
