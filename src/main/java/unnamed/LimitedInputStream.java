package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A limited InputStream decorator. Limits the number of bytes returned by the
 * wrapped stream.
 */

final class LimitedInputStream extends InputStream {
	private final InputStream source;

	private final int length;
	private int bytesRead;

	public LimitedInputStream(InputStream source, long length) {
		this.source = source;
		// The long limit is cut to int, so limits above Integer.MAX_VALUE wrap.
		this.length = (int) length;
	}

	public final int read() throws IOException {
		if (bytesRead >= length) {
			return -1;
		} else {
			int value = source.read();
			if (value != -1) {
				bytesRead++;
			}
			return value;
		}
	}

	public final int read(byte[] buffer, int offset, int limit) throws IOException {
		int amount;
		if (bytesRead >= length) {
			return -1;
		}
		// Trims the request so no more than the remaining limit is read, e.g. 10 left and 64 asked
		// reads at most 10.
		if (bytesRead + limit >= length) {
			limit = length - bytesRead;
		}
		// A -1 from the source at end of stream is not counted.
		if ((amount = source.read(buffer, offset, limit)) > 0) {
			bytesRead += amount;
		}
		return amount;
	}

	public final long skip(long n) throws IOException {
		if (n + bytesRead > length) {
			n = length - bytesRead;
		}
		n = source.skip(n);
		this.bytesRead += n;
		return n;
	}

	public final int getBytesRead() {
		return this.bytesRead;
	}

}
