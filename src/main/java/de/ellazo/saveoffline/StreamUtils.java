package de.ellazo.saveoffline;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils {
	
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	
    /**
     * Copy the content of the input stream into the output stream, using a temporary
     * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
     *
     * @param in The input stream to copy from.
     * @param out The output stream to copy to.
     *
     * @return the number of bytes copied
     *
     * @throws IOException If any error occurs during the copy.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        long size = 0;
        byte[] buffer = new byte[IO_BUFFER_SIZE];
        int read;

        // Copies until read() returns -1. Neither stream is closed here; that is left to the
        // caller.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            size += read;
        }

        return size;
    }
    
	/**
	 * Null is ignored and a failing close is only logged, so this can run inside finally blocks.
	 */
	public static void closeStream(Closeable stream) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
            // Nothing to do here
            e.printStackTrace();
		}
	}
}
