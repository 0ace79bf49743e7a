import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps text records in a MIDP record store, one open store at a time.
 */
public class SaveData {

	private RecordStore store;

	public void open(String name) {
		try {
			// true creates the store if it is absent. On failure, store keeps its previous value,
			// which is null before the first open.
			store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every record's value, in the order they were appended. Records are only ever appended and
	 * whole stores deleted, so the record ids run from 1 without gaps.
	 */
	public Vector readAll() {
		Vector values = new Vector();
		try {
			for (int id = 1; id <= store.getNumRecords(); id++) {
				// Same default encoding as getBytes in append, so values round-trip on one device.
				values.addElement(new String(store.getRecord(id)));
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return values;
	}

	public void append(String value) {
		try {
			byte[] bytes = value.getBytes();
			store.addRecord(bytes, 0, bytes.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public void deleteRecord(String name) {
		try {
			// The store must be closed first, or this throws. A missing store also throws, and
			// both are only printed.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
