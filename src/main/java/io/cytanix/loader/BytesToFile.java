/*
 * Supplies the body for StreamToFile.writeFile by writing a whole byte array in one call;
 * writeFile catches anything the write throws.
 */
package io.cytanix.loader;

import java.io.BufferedOutputStream;
import java.io.IOException;

public final class BytesToFile extends StreamToFile {

    public final byte[] bytes;

    public BytesToFile(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final void writeContent(BufferedOutputStream out) throws IOException {
        out.write(bytes, 0, bytes.length);
    }

}
