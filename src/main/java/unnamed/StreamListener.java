package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives a loaded stream.
 */

interface StreamListener {
	/**
	 * Called with a loaded stream.
	 * @param reply the server reply as a Hashtable.
	 */
	public void onStreamLoaded(Hashtable reply, String mimeType, long size, InputStream stream) throws IOException;
	/**
	 * Called when loading stops before a stream was delivered.
	 */
	public void onCancelled();
	public void onFinished();
}
