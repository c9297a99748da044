/*
 * Opens screens from the main menu by pressing DOWN until menuSel equals the row, then FIRE, and
 * waits for the screen to finish sliding in. backToMenu leaves with the right soft key. The rows
 * used are 1 for mode select, 2 for help, 4 for options, 5 for the card collection and 6 for
 * about. Each test checks one key the screen handles and the way back. The options test also
 * restarts the MIDlet to read the saved speed and frameDelay again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /** From the main menu, the screen of the given row, once it has slid in. */
    static GameCanvas open(int row, int state) {
        GameCanvas c = Emulator.toMainMenu();
        Emulator.awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        while (c.menuSel != row) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        assertTrue("row " + row + " opens state " + state, Emulator.awaitStill(state, 5000));
        return c;
    }

    static void backToMenu() {
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("back to the menu", Emulator.awaitState(GameCanvas.GAME_STATE_MENU, 5000));
    }

    @Test
    public void helpPagesTurnAndGoBack() {
        GameCanvas c = open(2, GameCanvas.GAME_STATE_HELP);
        Emulator.key(Emulator.LEFT);
        // On the help screen, idleTimer holds the page. LEFT from the first page goes to 22, and
        // RIGHT from there returns to 0.
        assertEquals("page 1 wraps to the last page", 22, c.idleTimer);
        Emulator.key(Emulator.RIGHT);
        assertEquals(0, c.idleTimer);
        backToMenu();
    }

    @Test
    public void optionsAreSavedAndStillSetAfterARestart() {
        GameCanvas c = open(4, GameCanvas.GAME_STATE_OPTION);
        // the second row is the speed; the sound is asked again at every start
        Emulator.key(Emulator.RIGHT);
        // The speed level before UP, which must change it. frameDelay is recorded after the change
        // so the restart can be compared to it.
        byte speed = c.playerData.speedLevel;
        Emulator.key(Emulator.UP);
        assertNotEquals(speed, c.playerData.speedLevel);
        byte changed = c.playerData.speedLevel;
        int frameDelay = c.frameDelay;
        backToMenu();
        // toMainMenu starts a new Mose2 with the record stores kept, so both values must come back
        // from the save.
        c = Emulator.toMainMenu();
        assertEquals(changed, c.playerData.speedLevel);
        assertEquals(frameDelay, c.frameDelay);
    }

    @Test
    public void theCardCollectionOpensAndGoesBack() {
        GameCanvas c = open(5, GameCanvas.GAME_STATE_SHOW_CHAR);
        // On this screen idleTimer holds the card set, which '#' must change.
        int set = c.idleTimer;
        Emulator.key('#');
        assertNotEquals("# shows the next card set", set, c.idleTimer);
        backToMenu();
    }

    @Test
    public void theAboutPagesOpenAndGoBack() {
        open(6, GameCanvas.GAME_STATE_ABOUT);
        backToMenu();
    }

    @Test
    public void modeSelectIntroPetViewAndItemsOpenAndGoBack() {
        // Goes forward with FIRE, FIRE and '#', then returns one screen per right soft key in
        // reverse order.
        GameCanvas c = open(1, GameCanvas.GAME_STATE_EASY_NORMAL_SEL);
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_GAME_INTRO, 5000));
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_VIEW_CHAR, 5000));
        Emulator.key('#');
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_ITEM_SEL, 5000));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_VIEW_CHAR, 5000));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_GAME_INTRO, 5000));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_EASY_NORMAL_SEL, 5000));
        backToMenu();
        assertEquals(GameCanvas.GAME_STATE_MENU, c.nextState);
    }

    @Test
    public void aTapOnTheCornerButtonGoesBack() {
        open(2, GameCanvas.GAME_STATE_HELP);
        // A tap near the top-left corner of the 240 by 320 screen must return to the menu like the
        // right soft key.
        Emulator.tap(17, 17);
        assertTrue(Emulator.awaitState(GameCanvas.GAME_STATE_MENU, 5000));
    }
}
