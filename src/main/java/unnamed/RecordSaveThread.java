/*
 * Writes a set of login and state values to a record store on its own thread, using record ids 1
 * to 6 for the strings and 7 for the payload. A state of "0" skips the write. Any failure is kept
 * for getError, and the store is closed in every case.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class RecordSaveThread extends Thread {
	String state;
	String extra;
	String token;
	byte[] payload;
	String password;
	String login;
	private String url;
	private String storeName;
	private Exception error;

	public RecordSaveThread(String storeName, String url, String login, String password, String state, String token, String extra, byte[] payload) {
		this.storeName = storeName;
		this.url = url;
		this.login = login;
		this.password = password;
		this.state = state;
		this.token = token;
		this.extra = extra;
		this.payload = payload;
	}

	public final void run() {
		if (("0").equals(state)) {
			return;
		}
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			Thread.yield();
			RecordHelper.writeString(recordStore, 1, url);
			RecordHelper.writeString(recordStore, 2, login);
			RecordHelper.writeString(recordStore, 3, password);
			RecordHelper.writeString(recordStore, 4, state);
			RecordHelper.writeString(recordStore, 5, token);
			RecordHelper.writeString(recordStore, 6, extra);
			Thread.yield();
			RecordHelper.writeBytes(recordStore, 7, payload);
			// Drops the payload reference once it is written so the byte array can be collected.
			this.payload = null;
		} catch (Exception e) {
			this.error = e;
		} finally {
			GameController.closeStore(recordStore);
		}
	}

	/**
	 * Null while the write has not failed, including when it was skipped or is still running.
	 */
	public final Exception getError() {
		return this.error;
	}
}
