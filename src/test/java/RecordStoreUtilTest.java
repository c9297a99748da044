/*
 * Starts the emulator once before the tests, then checks hasRecords and deleteIfEmpty on stores
 * made here. A store holding a record is reported and kept. A store with no records is reported
 * empty and removed. A missing name is reported empty and not created.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreUtilTest {

    @BeforeClass
    public static void startEmulator() {
        Emulator.start();
    }

    static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores can return null when no store exists, which counts as absent.
        return names != null && Arrays.asList(names).contains(name);
    }

    @Test
    public void hasRecordsTellsFullFromEmptyAndRemovesTheEmptyStore() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("full", true);
        rs.addRecord(new byte[] {1, 2}, 0, 2);
        rs.closeRecordStore();
        // Opening with create set and closing leaves a store that holds zero records.
        RecordStore.openRecordStore("empty", true).closeRecordStore();

        assertTrue(RecordStoreUtil.hasRecords("full"));
        assertTrue(exists("full"));
        assertFalse(RecordStoreUtil.hasRecords("empty"));
        assertFalse(exists("empty"));
        assertFalse(RecordStoreUtil.hasRecords("missing"));
        assertFalse(exists("missing"));
    }

    @Test
    public void deleteIfEmptyKeepsAStoreThatHoldsRecords() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("saved", true);
        rs.addRecord(new byte[] {7}, 0, 1);
        rs.closeRecordStore();

        RecordStoreUtil.deleteIfEmpty("saved");
        assertTrue(exists("saved"));
        RecordStoreUtil.deleteIfEmpty("never");
        assertFalse(exists("never"));
    }
}
