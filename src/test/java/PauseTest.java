/*
 * In game 0, the left soft key sets phase3 to 12 and FIRE on row 0 sets it back to 3. On row 5,
 * two FIRE presses lead to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenuResumesAndQuitsToTheMenu() {
        GameCanvas c = Emulator.startGame(0);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("left soft key pauses", 12, c.phase3);
        Emulator.key(Emulator.FIRE);
        assertEquals("row 0 resumes", 3, c.phase3);

        Emulator.key(Emulator.SOFT_LEFT);
        // DOWN moves itemIndex until it reaches row 5.
        while (c.itemIndex != 5) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        assertTrue("row 5 quits to the main menu", Emulator.awaitState(GameCanvas.GAME_STATE_MENU, 5000));
    }
}
