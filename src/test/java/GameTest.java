/*
 * Starts each game with Emulator.startGame, presses that game's keys, and uses until to wait up to
 * 10 seconds for the GameCanvas fields the keys should change. endsToResult then shortens
 * frameDelay to 5 ms and waits up to 60 seconds for phase3 to reach 11, restoring frameDelay in a
 * finally block. Games that would run too long have their timer, gauge or life count written near
 * its end first. runsOut then requires phase3 to leave 3 within 2 seconds before waiting for the
 * result. Game 10's SessionState is also tested on its own, outside the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.state.SessionState;
import org.junit.Test;

/**
 * Each of the 18 games started from the menu, played with its own keys to a changed score,
 * position or state, then left to end by its own rule to the result screen (phase3 11).
 */
public class GameTest {
    static final int FIRE = Emulator.FIRE, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;

    /**
     * Polls the current canvas every 30 ms through Emulator.await and fails with the given message
     * when 10 seconds pass.
     */
    static void until(String what, Emulator.Condition condition) {
        assertTrue(what, Emulator.await(condition, 10000));
    }

    /**
     * Waits for the result screen. The game paces its frames with frameDelay alone and counts
     * every timer in frames, so a shorter frameDelay plays the same frames sooner.
     */
    static void endsToResult(GameCanvas c) {
        int frameDelay = c.frameDelay;
        c.frameDelay = 5;
        try {
            boolean ended = Emulator.await(g -> g.phase3 == 11, 60000);
            assertTrue("game " + c.difficulty + " reaches its result screen, phase " + c.phase3, ended);
        } finally {
            // Restored even when the assertion fails, so the canvas keeps its own pace afterwards.
            c.frameDelay = frameDelay;
        }
    }

    /** After a field its end check reads was set near its end: the round ends within a few frames. */
    static void runsOut(GameCanvas c, String what) {
        // Phase 3 is play. Leaving it within 2 seconds shows that the written value, not ordinary
        // play, ended the round.
        assertTrue(what + " ends the round", Emulator.await(g -> g.phase3 != 3, 2000));
        endsToResult(c);
    }

    @Test
    public void game0FireTurnsTheRunnerAndAStarEndsTheRun() {
        GameCanvas c = Emulator.startGame(0);
        Emulator.key(FIRE);
        // FIRE sets flagB to -1, and countD then falls below -10. The next FIRE sets it to 1, and
        // countD must climb more than 10 above the value saved in left.
        assertEquals(-1, c.players[0].flagB);
        until("the runner drifts left", g -> g.players[0].countD < -10);
        // Copied into a local because the lambda needs an effectively final value.
        int left = c.players[0].countD;
        Emulator.key(FIRE);
        assertEquals(1, c.players[0].flagB);
        until("and back right", g -> g.players[0].countD > left + 10);
        endsToResult(c);
    }

    @Test
    public void game1LeftAndRightChangeLane() {
        GameCanvas c = Emulator.startGame(1);
        Emulator.key(RIGHT);
        // The sign of flagB names the lane, and countD past 100 or -100 shows the runner has
        // arrived there. From the right lane, two LEFT presses are expected to reach the left
        // lane.
        until("right lane", g -> g.players[0].flagB == 1 && g.players[0].countD > 100);
        Emulator.key(LEFT);
        Emulator.key(LEFT);
        until("left lane", g -> g.players[0].flagB == -1 && g.players[0].countD < -100);
        endsToResult(c);
    }

    @Test
    public void game2EachKeyHopsOneRowAndScores() {
        GameCanvas c = Emulator.startGame(2);
        for (int row = 1; row <= 2; row++) {
            // Each hop must end with countD equal to the row, flagA 0 (landed), and score2 at
            // least the row number.
            int next = row;
            Emulator.key(hopKey(c));
            until("row " + row + ", landed and scored",
                    g -> g.players[0].countD == next && g.players[0].flagA == 0 && g.score2 >= next);
        }
        endsToResult(c);
    }

    /** Game 2: the key whose cell on the next row is there (rows are staggered by half a cell). */
    static int hopKey(GameCanvas c) {
        // The cell is shifted by row % 2 for the stagger. For example, at row 1 with countE 2, the
        // cell is 3. The next row, (1 + 1) % 8 = 2, is read from bubbles2. LEFT is chosen when
        // levels[3] exists and is nonzero; otherwise RIGHT is chosen, including when the cell is
        // past the end of the row.
        int row = c.players[0].countD, cell = c.players[0].countE + row % 2;
        int[] next = c.bubbles2[(row + 1) % 8].levels;
        return cell < next.length && next[cell] != 0 ? LEFT : RIGHT;
    }

    @Test
    public void game3FireTurnsTheRingAndAnEmptyGaugeEndsIt() {
        GameCanvas c = Emulator.startGame(3);
        Emulator.key(FIRE);
        assertEquals(-1, c.players[0].flagB);
        Emulator.key(FIRE);
        assertEquals(1, c.players[0].flagB);
        // FIRE toggles flagB between -1 and 1, and countD must pass 30000 while the ring runs.
        until("the radius grows", g -> g.players[0].countD > 30000);
        // the time gauge the game drains by itself
        while (c.players[0].countB > 1) {
            c.players[0].countB = 1;
        }
        runsOut(c, "the empty gauge");
    }

    @Test
    public void game4EachKeyRaisesItsOwnShield() {
        GameCanvas c = Emulator.startGame(4);
        // The characters are sent as key codes by their char values. Each key is held until its
        // shield's offsetC goes from 0 to 1, then released.
        char[] keys = {'4', '5', '6'};
        for (int i = 0; i < 3; i++) {
            assertEquals(0, c.enemies2[i].offsetC);
            int shield = i;
            Emulator.press(keys[i]);
            until("shield " + i + " up", g -> g.enemies2[shield].offsetC == 1);
            Emulator.release(keys[i]);
        }
        endsToResult(c);
    }

    @Test
    public void game5FireReversesTheTurn() {
        GameCanvas c = Emulator.startGame(5);
        Emulator.key(FIRE);
        // For game 5, flagB and the sign of countA must agree after each FIRE.
        until("turning back", g -> g.players[0].flagB == -1 && g.players[0].countA < 0);
        Emulator.key(FIRE);
        until("turning on", g -> g.players[0].flagB == 1 && g.players[0].countA > 0);
        endsToResult(c);
    }

    @Test
    public void game6FireReversesTheHeading() {
        GameCanvas c = Emulator.startGame(6);
        // The heading before the key, used to check that countC falls once flagB is -1.
        int heading = c.players[0].countC;
        Emulator.key(FIRE);
        until("heading turns back", g -> g.players[0].flagB == -1 && g.players[0].countC < heading);
        endsToResult(c);
    }

    @Test
    public void game7RunsByItselfUntilItsTimerIsOut() {
        GameCanvas c = Emulator.startGame(7);
        // The timer must first fall by itself. It is then held at 10 so that runsOut sees the
        // round end soon.
        int timer = c.bonus2;
        until("its timer runs", g -> g.bonus2 < timer);
        // ten minutes of play: the timer is set near its end
        while (c.bonus2 > 10) {
            c.bonus2 = 10;
        }
        runsOut(c, "the timer");
    }

    @Test
    public void game8FireSwapsTheArms() {
        GameCanvas c = Emulator.startGame(8);
        Emulator.key(FIRE);
        // direction 1 grows aimX[0] past aimX[1], and the next FIRE, with direction -1, reverses
        // that.
        until("the first arm grows", g -> g.direction == 1 && g.aimX[0] > g.aimX[1]);
        Emulator.key(FIRE);
        until("the second arm grows", g -> g.direction == -1 && g.aimX[1] > g.aimX[0]);
        endsToResult(c);
    }

    @Test
    public void game9FireBoostsTheSpringboard() {
        GameCanvas c = Emulator.startGame(9);
        // FIRE is held, not tapped, until boostUsed goes above 0.
        Emulator.press(FIRE);
        until("a boost", g -> g.boostUsed > 0);
        Emulator.release(FIRE);
        endsToResult(c);
    }

    @Test
    public void game10LeftAndRightPopOneWeightEach() {
        GameCanvas c = Emulator.startGame(10);
        // keys count while the stacks stand (phase 2); unequal sides keep the round from settling
        Emulator.Condition standing = g -> g.anchor.phase == 2 && g.anchor.leftWeight != g.anchor.rightWeight;
        until("weights stacked", standing);
        // Each side key must lower its own top by exactly one. Before RIGHT, the test waits for
        // the stacks to stand again.
        int left = c.anchor.leftTop;
        Emulator.key(LEFT);
        until("a left weight drops", g -> g.anchor.leftTop == left - 1);
        until("weights stacked", standing);
        int right = c.anchor.rightTop;
        Emulator.key(RIGHT);
        until("a right weight drops", g -> g.anchor.rightTop == right - 1);
        endsToResult(c);
    }

    /** Game 10 clears its one SessionState with reset at each start; no weight of the last game stays. */
    @Test
    public void game10sStateResetsAndCopiesTheRightSidesWeights() {
        // copyFrom must carry the right side's arrays. Weight 2 and kind 24 at index 3 appear in
        // the copy, and reset then sets both to 0 in the source.
        SessionState last = new SessionState();
        last.rightWeights[3] = 2;
        last.rightKinds[3] = 24;
        SessionState copy = new SessionState();
        copy.copyFrom(last);
        assertEquals(2, copy.rightWeights[3]);
        assertEquals(24, copy.rightKinds[3]);
        last.reset();
        assertEquals(0, last.rightWeights[3]);
        assertEquals(0, last.rightKinds[3]);
    }

    @Test
    public void game11FireFlipsTheSteering() {
        GameCanvas c = Emulator.startGame(11);
        // Each FIRE negates flipDirection, so two presses return it to steer. flags[0][1] is
        // expected to read 2 afterwards.
        int steer = c.flipDirection;
        Emulator.key(FIRE);
        assertEquals(-steer, c.flipDirection);
        Emulator.key(FIRE);
        assertEquals(steer, c.flipDirection);
        assertEquals(2, c.flags[0][1]);
        endsToResult(c);
    }

    @Test
    public void game12FireReversesTheCircleAndAnEmptyGaugeEndsIt() {
        GameCanvas c = Emulator.startGame(12);
        Emulator.key(FIRE);
        assertEquals(-1, c.players[0].flagB);
        Emulator.key(FIRE);
        assertEquals(1, c.players[0].flagB);
        // Movement shows as a nonzero trackA.second.
        until("the player moves", g -> g.players[0].trackA.second != 0);
        // the energy the game drains by itself
        while (c.players[0].countB > 1) {
            c.players[0].countB = 1;
        }
        runsOut(c, "the empty gauge");
    }

    @Test
    public void game13FireJumps() {
        GameCanvas c = Emulator.startGame(13);
        Emulator.press(FIRE);
        // flagA 1 marks the jump, and trackA.third must rise above its value when the jump began.
        until("a jump", g -> g.players[0].flagA == 1);
        int height = c.players[0].trackA.third;
        until("it rises", g -> g.players[0].trackA.third > height);
        Emulator.release(FIRE);
        endsToResult(c);
    }

    @Test
    public void game14FireSwapsTheFloorsAndJumps() {
        GameCanvas c = Emulator.startGame(14);
        // Slots are 0 and 1. With side 0, FIRE moves hurdle 0 to slot 1 and hurdle 1 to slot 0. A
        // negative trackA.second then shows the jump.
        int side = c.hurdles[0].slot;
        Emulator.key(FIRE);
        assertEquals(1 - side, c.hurdles[0].slot);
        assertEquals(side, c.hurdles[1].slot);
        until("it jumps", g -> g.players[0].trackA.second < 0);
        // one life slot left
        while (c.activeCount2 > 1) {
            c.activeCount2 = 1;
        }
        endsToResult(c);
    }

    @Test
    public void game15HeldKeyMovesThePaddleAndAMissEndsIt() {
        GameCanvas c = Emulator.startGame(15);
        // LEFT stays held through the whole round and is released only after the result screen.
        // startSlot.first below -5000 shows the paddle moved.
        Emulator.press(LEFT);
        until("the paddle goes left", g -> g.controller.startSlot.first < -5000);
        endsToResult(c);
        Emulator.release(LEFT);
        assertTrue("the paddle is whole", c.controller.thirdValue > 0);
        // The round must have ended by a miss. The distance between the ball's lead.first and the
        // paddle is at least the sum of their sizes, third and thirdValue, so the two do not
        // overlap.
        assertTrue("and the ball came down beside it",
                Math.abs(c.ball.lead.first - c.controller.startSlot.first) >= c.ball.third + c.controller.thirdValue);
    }

    @Test
    public void game16FireReversesTheTurret() {
        GameCanvas c = Emulator.startGame(16);
        fireReversesTheTurn(c);
        endsToResult(c);
    }

    @Test
    public void game17FireReversesTheTurn() {
        GameCanvas c = Emulator.startGame(17);
        fireReversesTheTurn(c);
        endsToResult(c);
    }

    /** Games 16 and 17: fire flips flagB, and the angle countC turns the other way. */
    static void fireReversesTheTurn(GameCanvas c) {
        // The first FIRE must set flagB to -1 and bring countC below angle. The second must set it
        // to 1 and raise countC above back, the angle read between the presses.
        int angle = c.players[0].countC;
        Emulator.key(FIRE);
        until("turning back", g -> g.players[0].flagB == -1 && g.players[0].countC < angle);
        int back = c.players[0].countC;
        Emulator.key(FIRE);
        until("turning on", g -> g.players[0].flagB == 1 && g.players[0].countC > back);
    }
}
