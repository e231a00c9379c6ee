/*
 * Posts a form-encoded sign-in request and saves the reply, as a background task. doWork builds
 * the body, sends it, gathers the reply's header fields under lower-case keys and hands them with
 * the body to onStreamLoaded, which runs a RecordSaveThread to its end. Only after the connection
 * is closed does doWork check the save: its error is rethrown first, then a state of "0" becomes a
 * refusal.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Signs in over HTTP: posts the app id, login and password to the sign-in
 * URL and saves the reply with RecordSaveThread.
 */

final class SignInTask extends BackgroundTask implements StreamListener {
	private static final String HEX = "0123456789ABCDEF";
	private final String url;
	private final NamedValue[] arguments;
	private final String login;
	private final String password;
	private RecordSaveThread save;

	public SignInTask(GameController controller, String url, String appId, String login, String password) {
		super(controller);
		this.url = url;
		this.login = login;
		this.password = password;
		// This order is the field order of the body: appId, login, password.
		this.arguments = new NamedValue[] { new NameValuePair("appId", appId), new NameValuePair("login", login), new NameValuePair("password", password) };
	}

	/**
	 * Encodes a value for an application/x-www-form-urlencoded body.
	 */

	private static void encode(StringBuffer out, String value) throws IOException {
		byte[] bytes = value.getBytes("UTF-8");
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			// Every byte of the UTF-8 form outside letters, digits, '-', '_' and '.' is escaped; a
			// space, 0x20, gives nibbles 2 and 0 and so %20, not '+'.
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.') {
				out.append((char) b);
			} else {
				out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
	}

	protected final void doWork() throws Exception {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < arguments.length; i++) {
			// Values x, ann and secret give appId=x&login=ann&password=secret.
			if (i > 0) body.append('&');
			encode(body, arguments[i].getName());
			body.append('=');
			encode(body, arguments[i].getValue());
		}
		byte[] data = body.toString().getBytes("UTF-8");
		HttpConnection connection = (HttpConnection) Connector.open(url);
		try {
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.openOutputStream();
			out.write(data);
			out.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			Hashtable reply = new Hashtable();
			// The loop ends when getHeaderFieldKey returns null past the last field; lower-case
			// keys let the lookups of state, token and extra ignore the server's casing.
			for (int i = 0; connection.getHeaderFieldKey(i) != null; i++) {
				reply.put(connection.getHeaderFieldKey(i).toLowerCase(), connection.getHeaderField(i));
			}
			long length = connection.getLength();
			onStreamLoaded(reply, connection.getType(), length, new LimitedInputStream(connection.openInputStream(), length));
		} finally {
			// The connection is closed before the save is checked, also when the status is not
			// HTTP_OK.
			connection.close();
		}
		if (save.getError() != null) {
			throw save.getError();
		}
		if ("0".equals(save.state)) {
			throw new Exception("Sign-in refused");
		}
	}

	/**
	 * Reads the reply's body and saves it with the reply's fields.
	 */

	public final void onStreamLoaded(Hashtable reply, String mimeType, long size, InputStream stream) throws IOException {
		ExposedByteArrayOutputStream body = new ExposedByteArrayOutputStream((int) size);
		byte[] buffer = new byte[256];
		int count;
		while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
			body.write(buffer, 0, count);
		}
		// The stream's buffer can be longer than what was written, so only getCount bytes are
		// copied.
		byte[] payload = new byte[body.getCount()];
		System.arraycopy(body.getBuffer(), 0, payload, 0, payload.length);
		save = new RecordSaveThread(RecordHelper.STORE_NAME, url, login, password, (String) reply.get("state"), (String) reply.get("token"), (String) reply.get("extra"), payload);
		save.start();
		try {
			// Joining here means save holds its finished result by the time doWork checks it.
			save.join();
		} catch (InterruptedException e) {
		}
	}

	public final void onCancelled() {
	}

	public final void onFinished() {
	}
}
