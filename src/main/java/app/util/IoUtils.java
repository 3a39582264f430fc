/*
 * Two stream helpers: closeQuietly swallows any Exception from close, and copy moves bytes through
 * a fixed buffer until end of stream.
 */
package app.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // ignored
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[1195];
        int count;
        // Neither stream is flushed or closed here; the caller owns both.
        while ((count = is.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, count);
        }
    }
}
