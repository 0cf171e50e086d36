import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The record store that saving and loading go through; one store is open at a time.
 */
public final class SaveStorage {
    private static RecordStore store;

    /**
     * Opens the store, creating it if needed, and adds records holding data until recordId
     * exists.
     */
    public static final void openStore(String name, int recordId, byte[] data) {
        try {
            store = RecordStore.openRecordStore(name, true);
            while (store.getNumRecords() < recordId) {
                store.addRecord(data, 0, data == null ? 0 : data.length);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    public static final void writeStore(byte[] bytes, int recordId) {
        try {
            store.setRecord(recordId, bytes, 0, bytes.length);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A record never written reads as an empty stream, so the first read throws EOFException.
     */
    public static final DataInputStream openRead(int recordId) {
        byte[] data = null;
        try {
            data = store.getRecord(recordId);
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    public static final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
