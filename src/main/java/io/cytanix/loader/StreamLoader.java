/*
 * Reads a resource in two steps: subclasses open a stream for a key and decode it. load logs any
 * exception, always closes the stream, and returns null on failure.
 */
package io.cytanix.loader;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamLoader {

    public final Object load(Object key) {
        InputStream stream = null;
        try {
            stream = openStream(key);
            // If openStream returns null, decode receives null, and FileSaveLoader checks for that
            // case.
            return decode(stream);
        } catch (Exception e) {
            AppContext.instance.logger.log(getClass().getName(), e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    AppContext.instance.logger.log(getClass().getName(), e);
                }
            }
        }
        return null;
    }

    public abstract InputStream openStream(Object key) throws IOException;

    public abstract Object decode(InputStream stream);

}
