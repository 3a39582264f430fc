/*
 * Supplies the body for StreamToFile.writeFile by copying an input stream in 1024-byte chunks. The
 * input is not closed here.
 */
package io.cytanix.loader;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputStreamToFile extends StreamToFile {

    public final InputStream input;

    public InputStreamToFile(InputStream input) {
        this.input = input;
    }

    @Override
    public final void writeContent(BufferedOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 only at end of stream, and each chunk writes just the bytes read.
        while ((len = input.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

}
