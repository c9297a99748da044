/*
 * Checks the two saves against restarts of Mose2. After a wipe, the first start has no saved game,
 * writes savemose.dat and totChar.dat, and starts with 3000 coins. Fields changed across
 * playerData and saved with saveGame must all be read again after a restart. Character data is
 * saved with saveCharData, cleared and loaded back with loadCharData, and each character's nameA
 * must come from petProfiles.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aFirstStartWritesDefaultsAndARestartFindsTheSavedProgress() throws Exception {
        Emulator.start();
        Emulator.wipeStores();
        GameCanvas c = Emulator.toMainMenu();
        assertFalse("no save before the first start", c.hasSavedGame);
        assertTrue(RecordStoreUtil.hasRecords("savemose.dat"));
        assertTrue(RecordStoreUtil.hasRecords("totChar.dat"));
        assertEquals(3000, c.playerData.coins);

        // Each change touches a different part of playerData, so the reload checks every part of
        // the save.
        c.playerData.coins = 1234;
        c.playerData.reputation = 56;
        c.playerData.bestScores[21][2] = 789;
        c.playerData.eTable[3][0] = 7;
        c.playerData.frames[4].tag = 3;
        c.playerData.frames[4].sizeB = 99;
        c.playerData.goalsDone[17] = 1;
        c.playerData.pairValues[1] = 0x5a5a;
        assertTrue(c.saveGame());

        c = Emulator.toMainMenu();
        assertTrue(c.hasSavedGame);
        assertEquals(1234, c.playerData.coins);
        assertEquals(56, c.playerData.reputation);
        assertEquals(789, c.playerData.bestScores[21][2]);
        assertEquals(7, c.playerData.eTable[3][0]);
        assertEquals(3, c.playerData.frames[4].tag);
        assertEquals(99, c.playerData.frames[4].sizeB);
        assertEquals(1, c.playerData.goalsDone[17]);
        assertEquals(0x5a5a, c.playerData.pairValues[1]);
    }

    @Test
    public void charactersRoundTripThroughTotChar() throws Exception {
        GameCanvas c = Emulator.toMainMenu();
        // The expected triple is cloned before the change. After the save, the fields are cleared
        // so that only loadCharData can restore them.
        int[] triple = c.frames[3].triple.clone();
        triple[1] += 7;
        c.frames[3].triple[1] = triple[1];
        c.frames[0].headerA[2] = 42;
        assertTrue(c.saveCharData());
        c.frames[3].triple[1] = 0;
        c.frames[0].headerA[2] = 0;
        assertTrue(c.loadCharData());
        assertArrayEquals(triple, c.frames[3].triple);
        assertEquals(42, c.frames[0].headerA[2]);
        assertEquals(c.petProfiles[3][0], c.frames[3].nameA);
    }
}
