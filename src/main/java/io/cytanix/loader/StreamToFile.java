/*
 * Writes a file in fixed steps. writeFile makes sure the parent directory exists, replaces any
 * existing file, and lets the subclass's writeContent fill a buffered stream. It returns the File
 * on success. It returns null when the directory cannot be made or writing fails, and in that case
 * it deletes the partial file.
 */
package io.cytanix.loader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class StreamToFile {

    public abstract void writeContent(BufferedOutputStream out) throws IOException;

    public final File writeFile(String path) {
        if (!FileUtil.ensureParentDirectory(path)) {
            return null;
        }

        File dest = new File(path);

        FileOutputStream output = null;
        BufferedOutputStream out = null;
        try {
            // An existing file is deleted and recreated, so no old bytes remain beyond the new
            // content.
            if (dest.exists()) {
                dest.delete();
            }
            dest.createNewFile();
            output = new FileOutputStream(dest);
            out = new BufferedOutputStream(output);

            writeContent(out);

            // Flushing before returning pushes the buffered bytes to the file while the stream is
            // still open.
            out.flush();
            return dest;
        } catch (Exception e) {
            AppContext.instance.logger.log(getClass().getName(), e);
            try {
                if (dest.exists()) {
                    dest.delete();
                }
            } catch (Exception e1) {
                AppContext.instance.logger.log(getClass().getName(), e1);
            }
        } finally {
            // The buffered stream is closed before the file stream, and each close is guarded so
            // one failure does not skip the other.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    AppContext.instance.logger.log(getClass().getName(), e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    AppContext.instance.logger.log(getClass().getName(), e);
                }
            }
        }
        return null;
    }

}
