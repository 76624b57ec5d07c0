package ads;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the outside ad SDK's user id, written from its callers (EventReporter, AdReporter).
 */
public final class Identity {
    public static String userId;

    private Identity() {
    }

    /** The id kept in the record store, made and stored on the first call; null when that fails. */
    public static String createUserId() {
        try {
            RecordStore store = RecordStore.openRecordStore("adsuid", true);
            if (store.getNumRecords() == 0) {
                byte[] id = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36).getBytes();
                store.addRecord(id, 0, id.length);
            }
            String id = new String(store.getRecord(1));
            store.closeRecordStore();
            return id;
        } catch (Exception e) {
            return null;
        }
    }
}
