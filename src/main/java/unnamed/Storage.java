package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Settings and saved data, one RecordStore per key holding one record.
 */
public final class Storage {

    public static void saveBytes(String key, byte[] bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveValue(String key, short value) {
        saveBytes(key, new byte[]{(byte) (value >> 8), (byte) value});
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static byte[] read(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            byte[] bytes = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 when nothing is stored under the key.
     */
    public static short readShort(String key) {
        byte[] bytes = read(key);
        if (bytes == null || bytes.length < 2) {
            return -1;
        }
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }
}
