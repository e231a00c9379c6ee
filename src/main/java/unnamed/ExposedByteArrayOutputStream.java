package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream which exposes its internal buffer and byte count.
 */

public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

	public ExposedByteArrayOutputStream(int size) {
		super(size);
	}

	public final byte[] getBuffer() {
		// Returns the live buffer, not a copy; only the first getCount bytes are valid.
		return this.buf;
	}

	public final int getCount() {
		return this.count;
	}

}
