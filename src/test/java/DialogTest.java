/*
 * Drives Mose2 in the emulator from the main menu into the exit dialog and into a suspend, then
 * reads GameCanvas fields to check the result. toExitDialog moves the selection to row 0 and
 * presses UP once more, which wraps to row 7, the exit dialog. The first test backs out with the
 * left soft key, reopens the dialog, and confirms twice with the right soft key. The second test
 * hides the canvas behind a Form and checks that keys are ignored until FIRE resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DialogTest {

    /** Row 7 of the main menu, one step up from row 0, is the exit dialog. */
    static GameCanvas toExitDialog() {
        GameCanvas c = Emulator.toMainMenu();
        Emulator.awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        // The menu need not open on row 0, so UP is pressed until it gets there.
        while (c.menuSel != 0) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.UP);
        assertEquals(7, c.menuSel);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.awaitState(GameCanvas.GAME_STATE_GAME_MENU, 5000));
        return c;
    }

    @Test
    public void theExitDialogGoesBackToTheMenuOrEndsTheMidlet() {
        GameCanvas c = toExitDialog();
        Emulator.key(Emulator.SOFT_LEFT);
        assertTrue("no: back to the menu", Emulator.awaitState(GameCanvas.GAME_STATE_MENU, 5000));

        // The test expects menuSel to still be 7 after returning. Once the slide-in ends, FIRE on
        // that row reopens the dialog.
        Emulator.awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.awaitState(GameCanvas.GAME_STATE_GAME_MENU, 5000));
        Emulator.key(Emulator.SOFT_RIGHT);
        // The first right soft key only sets the popup's dialogState to 1. The second one ends the
        // MIDlet, so the current MIDlet is no longer a Mose2.
        assertEquals(1, c.popup.dialogState);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse("yes: the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof Mose2);
    }

    @Test
    public void aSuspendPausesEveryKeyButFire() {
        GameCanvas c = Emulator.toMainMenu();
        Emulator.awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        int row = c.menuSel;
        Display display = Display.getDisplay(c.midlet);
        // Making a Form current hides the canvas. The test expects the canvas to set debugMode
        // within 3 seconds.
        display.setCurrent(new Form("call"));
        assertTrue("hidden: paused", Emulator.await(new Emulator.Condition() {
            public boolean holds(GameCanvas g) {
                return g.debugMode;
            }
        }, 3000));
        display.setCurrent(c);
        // Gives the canvas time to be shown again before a key is sent.
        Emulator.sleep(300);
        Emulator.key(Emulator.DOWN);
        assertEquals("a key while paused does nothing", row, c.menuSel);
        assertTrue(c.debugMode);
        Emulator.key(Emulator.FIRE);
        assertFalse("fire resumes", c.debugMode);
        // Resuming keeps the menu state, so the next DOWN moves exactly one row.
        assertEquals(GameCanvas.GAME_STATE_MENU, c.nextState);
        Emulator.key(Emulator.DOWN);
        assertEquals(row + 1, c.menuSel);
    }
}
