import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreUtilTest {

    /** The least MIDlet the emulator can start; the record stores are the emulator's own. */
    public static class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void startEmulator() {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", Host.class.getName()});
    }

    static String[] stores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    static boolean exists(String name) {
        for (String s : stores()) {
            if (s.equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void hasRecordsTellsFullFromEmptyAndRemovesTheEmptyStore() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("full", true);
        rs.addRecord(new byte[] {1, 2}, 0, 2);
        rs.closeRecordStore();
        RecordStore.openRecordStore("empty", true).closeRecordStore();

        assertTrue(RecordStoreUtil.hasRecords("full"));
        assertTrue(exists("full"));
        assertFalse(RecordStoreUtil.hasRecords("empty"));
        assertFalse(exists("empty"));
        assertFalse(RecordStoreUtil.hasRecords("missing"));
        assertFalse(exists("missing"));
    }

    @Test
    public void deleteIfEmptyDeletesAStoreThatHoldsRecords() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("saved", true);
        rs.addRecord(new byte[] {7}, 0, 1);
        rs.closeRecordStore();

        RecordStoreUtil.deleteIfEmpty("saved");
        assertFalse(exists("saved"));
        RecordStoreUtil.deleteIfEmpty("never");
        assertFalse(exists("never"));
    }
}
