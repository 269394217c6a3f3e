import javax.microedition.rms.RecordStore;

/**
 * Saved byte slots in one RMS record. Slot 2 counts launches, slots 3 to 9 hold the statistics
 * and slot 10 on the saved match (10 is -1 when nothing is saved).
 */
public final class SaveData {

    private static final String STORE_NAME = "TennisData";
    private static final int SLOTS = 24;
    private static byte[] values = newValues();
    private RecordStore store;

    private static byte[] newValues() {
        byte[] fresh = new byte[SLOTS];
        fresh[10] = -1;
        return fresh;
    }

    public void open() {
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        } catch (Exception ex) {
            System.out.println(" ERROR OPENING STORE " + ex);
        }
    }

    /** Reads the record, or the fresh values when the store holds none yet. */
    public void load() {
        values = newValues();
        try {
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                System.arraycopy(record, 0, values, 0, Math.min(record.length, SLOTS));
            }
        } catch (Exception ex) {
            System.out.println(" ERROR LOADING STORE " + ex);
        }
    }

    public void save() {
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(values, 0, SLOTS);
            } else {
                store.setRecord(1, values, 0, SLOTS);
            }
        } catch (Exception ex) {
            System.out.println(" ERROR SAVING STORE " + ex);
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(" ERROR CLOSING STORE " + ex);
        }
        store = null;
    }

    public static byte getValue(byte slot) {
        return values[slot];
    }

    public static void setValue(byte slot, byte value) {
        values[slot] = value;
    }
}
