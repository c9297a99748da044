import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts Mose2 in MicroEmulator, headless with in-memory record stores, the way the emulator starts
 * any MIDlet, and drives its canvas through the emulator's display with key codes and taps.
 */
public final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds(GameCanvas c);
    }

    private static boolean started;

    private Emulator() {
    }

    /** A new Mose2, started by the emulator; the record stores of earlier starts stay. */
    static synchronized GameCanvas start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                    "--resizableDevice", "240", "320", "Mose2"});
            started = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return canvas();
    }

    static GameCanvas canvas() {
        return ((Mose2) MIDletBridge.getCurrentMIDlet()).gameCanvas;
    }

    /** Deletes every record store, as on a phone the game was never run on. */
    static void wipeStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) {
        display().keyPressed(key);
    }

    static void release(int key) {
        display().keyReleased(key);
    }

    /** A key press and release, then a few frames for the game to take it. */
    static void key(int key) {
        press(key);
        sleep(40);
        release(key);
        sleep(350);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(40);
        display().pointerReleased(x, y);
        sleep(350);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds on the current canvas; false after the time runs out. */
    static boolean await(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.holds(canvas())) {
                return true;
            }
            sleep(30);
        }
        return condition.holds(canvas());
    }

    static boolean awaitState(final int state, long ms) {
        return await(new Condition() {
            public boolean holds(GameCanvas c) {
                return c.nextState == state;
            }
        }, ms);
    }

    /** Waits until the screen is the state and its slide-in is over. */
    static boolean awaitStill(final int state, long ms) {
        return await(new Condition() {
            public boolean holds(GameCanvas c) {
                return c.nextState == state && c.slideDirection == 0;
            }
        }, ms);
    }

    /** Starts the game and plays it to the main menu: sound on at the logo, then the title. */
    static GameCanvas toMainMenu() {
        GameCanvas c = start();
        await(new Condition() {
            public boolean holds(GameCanvas g) {
                return g.popup != null && g.nextState == GameCanvas.GAME_STATE_TITLE;
            }
        }, 10000);
        sleep(300);
        key(SOFT_LEFT);
        if (!awaitStill(GameCanvas.GAME_STATE_DIFFICULTY, 20000)) {
            throw new AssertionError("no title screen, state " + canvas().nextState);
        }
        key(FIRE);
        if (!awaitState(GameCanvas.GAME_STATE_MENU, 5000)) {
            throw new AssertionError("no main menu, state " + canvas().nextState);
        }
        return canvas();
    }

    /**
     * From the main menu to a game in play (phase 3): mode select, the game's intro, the pet view,
     * loading, ready and go. Every game counts as bought. The intro's list holds the games of
     * boardPositions; any other game is picked by setting difficulty on the intro.
     */
    static GameCanvas startGame(int game) {
        GameCanvas c = toMainMenu();
        // the menus and the loading count frames, not time: they run at a short frameDelay and
        // the game is handed over at its own
        int frameDelay = c.frameDelay;
        c.frameDelay = 10;
        c.playerData.unlockedGames = (1 << 18) - 1;
        awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        int row = c.hasSavedGame ? 1 : 0;
        while (c.menuSel != row) {
            key(DOWN);
        }
        key(FIRE);
        if (!awaitStill(GameCanvas.GAME_STATE_EASY_NORMAL_SEL, 5000)) {
            throw new AssertionError("no mode select, state " + c.nextState);
        }
        key(FIRE);
        awaitStill(GameCanvas.GAME_STATE_GAME_INTRO, 5000);
        int listed = -1;
        for (int i = 0; i < c.boardPositions.length; i++) {
            if (c.boardPositions[i] == game) {
                listed = i;
            }
        }
        for (int i = 0; i < listed; i++) {
            key(RIGHT);
        }
        if (listed < 0) {
            c.difficulty = game;
        }
        if (c.difficulty != game) {
            throw new AssertionError("the intro shows game " + c.difficulty);
        }
        for (int i = 0; i < 5 && c.nextState != GameCanvas.GAME_STATE_GAME; i++) {
            key(FIRE);
            sleep(400);
        }
        if (!await(new Condition() {
            public boolean holds(GameCanvas g) {
                return g.nextState == GameCanvas.GAME_STATE_GAME && g.menuIndex == 3;
            }
        }, 10000)) {
            throw new AssertionError("game " + game + " did not load");
        }
        key(FIRE);
        if (!await(new Condition() {
            public boolean holds(GameCanvas g) {
                return g.phase3 == 3;
            }
        }, 15000)) {
            throw new AssertionError("game " + game + " did not start, phase " + c.phase3);
        }
        c.frameDelay = frameDelay;
        return c;
    }

    /** The last frame the canvas drew, read from its back buffer without painting again. */
    static int[] frame() {
        Image img = canvas().backBuffer;
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }
}
