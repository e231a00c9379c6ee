package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads and writes numbered records of the user data store.
 */

final class RecordHelper {
	/** The store in which RecordSaveThread keeps the user data. */
	static final String STORE_NAME = "user";

	public static void writeString(RecordStore store, int record, String value) throws Exception {
		// A null value is stored as an empty record and comes back as "", so null and "" read the
		// same.
		writeBytes(store, record, (value == null) ? null : value.getBytes("UTF-8"));
	}

	/**
	 * Sets record number record when it exists and adds it otherwise, so records
	 * written in order 1, 2, ... into a new store keep those numbers.
	 */

	public static void writeBytes(RecordStore store, int record, byte[] data) throws Exception {
		if (data == null) data = new byte[0];
		// IDs below getNextRecordID are taken to exist. In a new store the next ID is 1, so
		// writing record 1 adds it.
		if (record < store.getNextRecordID()) {
			store.setRecord(record, data, 0, data.length);
		} else {
			store.addRecord(data, 0, data.length);
		}
	}

	private static String readString(RecordStore store, int record) throws Exception {
		byte[] data = store.getRecord(record);
		// getRecord gives null for a record with no data, which reads as "".
		return (data == null) ? "" : new String(data, "UTF-8");
	}

	/**
	 * Reads the saved user data.
	 * @return login, token and extra, or null when nothing is saved.
	 */

	public static String[] readUserData() {
		RecordStore store = null;
		try {
			// false means do not create. A missing store throws, which gives the null "nothing
			// saved".
			store = RecordStore.openRecordStore(STORE_NAME, false);
			return new String[] { readString(store, 2), readString(store, 5), readString(store, 6) };
		} catch (Exception e) {
			return null;
		} finally {
			GameController.closeStore(store);
		}
	}
}
