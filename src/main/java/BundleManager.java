import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the two games of the suite apart. The 1 methods serve game 1 (AdMidlet), the 2 methods
 * game 2 (AdMidlet2): each game's JAD attributes, resources and record stores carry the game's
 * number in front, e.g. "1-AdWrap-AppID", "/1/k13.hex" and "1rms_data".
 */
public final class BundleManager {
    private BundleManager() {
    }

    public static String rewriteJadParam1(String name) {
        return "1-" + name;
    }

    public static String rewriteJadParam2(String name) {
        return "2-" + name;
    }

    public static String rewriteResource1(String path) {
        return "/1" + path;
    }

    public static String rewriteResource2(String path) {
        return "/2" + path;
    }

    public static RecordStore rewriteOpenRecordStore1(String name, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(rewriteDeleteRecordStore1(name), create);
    }

    public static RecordStore rewriteOpenRecordStore2(String name, boolean create) throws RecordStoreException {
        return RecordStore.openRecordStore(rewriteDeleteRecordStore2(name), create);
    }

    public static String rewriteDeleteRecordStore1(String name) {
        return "1" + name;
    }

    public static String rewriteDeleteRecordStore2(String name) {
        return "2" + name;
    }
}
