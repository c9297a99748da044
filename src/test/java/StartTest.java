/*
 * Drives the emulator from start to the menu, then checks the next state, the stored volume step
 * and that the frame is not one flat colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void logoSplashAndLoadingLeadToTheTitleAndMenu() throws Exception {
        Emulator.start();
        Emulator.wipeStores();
        GameCanvas c = Emulator.toMainMenu();
        assertEquals(GameCanvas.GAME_STATE_MENU, c.nextState);
        // the sound choice at the logo (left soft key) is kept in the settings
        assertEquals(5, c.playerData.volumeStep);
        int[] frame = Emulator.frame();
        boolean drawn = false;
        for (int i = 0; i < frame.length && !drawn; i++) {
            // Masks off alpha and compares each pixel with the first; the loop stops at the first
            // differing pixel.
            drawn = (frame[i] & 0xffffff) != (frame[0] & 0xffffff);
        }
        assertTrue("the menu draws something", drawn);
    }
}
