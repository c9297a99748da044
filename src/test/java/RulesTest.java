/*
 * Checks prices, pay and key routing on a fresh save. firstIntro wipes every store, so Mose2
 * starts with 3000 coins and unlockedGames 129 (bits 0 and 7 for games 0 and 7), then goes on to
 * game 0's intro. Buying game 2 and a character is tried one coin short and then with enough
 * coins. A round's pay is compared to its score, coins and goals. Writing every brick to 5 tests
 * how game 0 ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.state.Frame;
import org.junit.Test;

/** The rules the jobs rest on: what things cost, what a round pays, a collision, key routing. */
public class RulesTest {
    static final int FIRE = Emulator.FIRE, RIGHT = Emulator.RIGHT, BACK = Emulator.SOFT_RIGHT;

    /** A first start (no save: 3000 coins, games 0 and 7 open), on to the intro of game 0. */
    static GameCanvas firstIntro() throws Exception {
        // The emulator is started first so the stores can be listed. toMainMenu then starts a
        // Mose2 that finds no save.
        Emulator.start();
        Emulator.wipeStores();
        GameCanvas c = Emulator.toMainMenu();
        Emulator.awaitStill(GameCanvas.GAME_STATE_MENU, 5000);
        Emulator.key(FIRE);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_EASY_NORMAL_SEL, 5000));
        Emulator.key(FIRE);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_GAME_INTRO, 5000));
        return c;
    }

    /** The intro's next game, game 2, still locked. */
    static void nextLockedGame(GameCanvas c) {
        Emulator.key(RIGHT);
        assertEquals(2, c.difficulty);
        // 1 << 2 is 4, game 2's bit, which must be clear.
        assertEquals(0, c.playerData.unlockedGames & 1 << 2);
    }

    @Test
    public void aLockedGameCosts500CoinsUnlocksAndIsSaved() throws Exception {
        GameCanvas c = firstIntro();
        nextLockedGame(c);
        // One coin short of the 500 price, so the purchase shows the shortage overlay and changes
        // nothing.
        c.playerData.coins = 499;
        Emulator.key(FIRE);
        assertEquals("the buy dialog", 1, c.dialogState);
        Emulator.key(FIRE);
        assertEquals("coins short", 1, c.overlayState);
        assertEquals(499, c.playerData.coins);
        assertEquals(0, c.playerData.unlockedGames & 1 << 2);
        Emulator.key(BACK);
        assertEquals(0, c.overlayState);

        c.playerData.coins = 600;
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        assertEquals(100, c.playerData.coins);
        // 600 - 500 leaves 100 coins, and 129 + 4 = 133 sets bits 0, 2 and 7. The restart must
        // read both values back from the save.
        assertEquals(129 + (1 << 2), c.playerData.unlockedGames);

        c = Emulator.toMainMenu();
        assertEquals(100, c.playerData.coins);
        assertEquals(129 + (1 << 2), c.playerData.unlockedGames);
    }

    @Test
    public void whileARewardIsShownKeysGoToItAlone() throws Exception {
        GameCanvas c = firstIntro();
        nextLockedGame(c);
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        // The start's 3000 coins pay for game 2. While the reward shows (screenState 1), RIGHT
        // must not change the intro's game. The first FIRE closes only the reward, and the second
        // closes the notice.
        assertEquals("buying game 2 pays a card piece", 1, c.screenState);
        assertEquals("and shows a notice below it", 5, c.dialogState);
        Emulator.key(RIGHT);
        assertEquals("the intro keeps its game", 2, c.difficulty);
        Emulator.key(FIRE);
        assertEquals("fire closes the reward", 0, c.screenState);
        assertEquals("and not the notice", 5, c.dialogState);
        Emulator.key(FIRE);
        assertEquals(0, c.dialogState);
    }

    @Test
    public void aCharacterCostsItsExpCost() throws Exception {
        GameCanvas c = firstIntro();
        Emulator.key(FIRE);
        assertTrue(Emulator.awaitStill(GameCanvas.GAME_STATE_VIEW_CHAR, 5000));
        // characters are sold once six games are bought
        c.playerData.unlockCount = 6;
        Emulator.key(RIGHT);
        // RIGHT selects character 1, whose Frame tag is 0 while it is not owned. cost - 1 is
        // refused. With cost + 7, the purchase leaves 7 coins and tag 1.
        assertEquals(1, c.laneIndex[0]);
        Frame pet = c.playerData.frames[1];
        int cost = c.expCost[1];
        c.playerData.coins = cost - 1;
        Emulator.key(FIRE);
        assertEquals("the buy dialog", 1, c.dialogState);
        Emulator.key(FIRE);
        assertEquals("coins short", 1, c.overlayState);
        assertEquals(cost - 1, c.playerData.coins);
        assertEquals(0, pet.tag);
        Emulator.key(BACK);

        c.playerData.coins = cost + 7;
        Emulator.key(FIRE);
        Emulator.key(FIRE);
        assertEquals(7, c.playerData.coins);
        assertEquals("the character is owned", 1, pet.tag);
    }

    @Test
    public void aRoundPaysItsCoinsAndExperience() throws Exception {
        Emulator.start();
        Emulator.wipeStores();
        GameCanvas c = Emulator.startGame(0);
        Frame pet = c.playerData.frames[c.laneIndex[0]];
        int coins = c.playerData.coins, exp = pet.tagExtra, level = pet.tag;
        // a round worth 43 experience and 7 coins so far
        while (c.score2 < 4321 || c.hitCount < 7) {
            // Math.max only raises the values, and the loop writes again until both read back at
            // least 4321 and 7.
            c.score2 = Math.max(c.score2, 4321);
            c.hitCount = Math.max(c.hitCount, 7);
        }
        GameTest.endsToResult(c);
        // Goals are the first three pendingHits entries equal to 1. With hitCount 7 and one goal,
        // coins rise by 7 + 20 = 27. Experience rises by 4321 / 100 = 43, and the level must stay
        // the same.
        int goals = 0;
        for (int i = 0; i < 3; i++) {
            goals += c.pendingHits[i] == 1 ? 1 : 0;
        }
        assertEquals("coins: one a coin taken, 20 a goal", coins + c.hitCount + 20 * goals, c.playerData.coins);
        assertEquals(level, pet.tag);
        assertEquals("experience: score / 100", exp + c.score2 / 100, pet.tagExtra);
    }

    @Test
    public void aBlackStarEndsGame0() {
        GameCanvas c = Emulator.startGame(0);
        int coins = c.hitCount;
        for (int i = 0; i < c.bricks.length; i++) {
            // Every brick's three trio entries are set to 5. Game 0 must then leave play for
            // phase3 4, with the runner on the row of bricks[order[27]] and hitCount unchanged.
            c.bricks[i].trio[0] = c.bricks[i].trio[1] = c.bricks[i].trio[2] = 5;
        }
        assertTrue("the run ends", Emulator.await(g -> g.phase3 != 3, 3000));
        assertEquals(4, c.phase3);
        assertEquals("the runner stands on the star's row",
                c.bricks[c.order[27]].initialSlot.third, c.players[0].trackA.third);
        assertEquals("a star is no coin", coins, c.hitCount);
    }
}
