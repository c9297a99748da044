import javax.microedition.rms.RecordStore;

public class RecordStoreUtil {

	/**
	 * Opening with create set to true makes a missing store exist briefly, and the empty branch
	 * deletes it again. Any failure, including on close or delete, returns false.
	 */
	public static boolean hasRecords(String recordStoreName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				rs = null;
				return true;
			} else {
				// an empty store is removed again
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreName);
				rs = null;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
        	public static void deleteIfEmpty(String recordStoreName){
        		try{
                        			// hasRecords removes the store when it is empty and keeps it otherwise
                        			hasRecords(recordStoreName);
        		}catch(Exception e){
        			e.printStackTrace();
        		}
        	}

}
