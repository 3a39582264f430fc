/*
 * Copies the stream that SdCardStreamOpener opens into the file at path. It returns the written
 * File, or null when there is no stream or the write fails.
 */
package io.cytanix.loader;

import java.io.InputStream;

public final class FileSaveLoader extends SdCardStreamOpener {

    public final FileUtil fileUtil;
    public final String path;

    @Override
    public final Object decode(InputStream stream) {
        return stream == null ? null : new InputStreamToFile(stream).writeFile(path);
    }

    public FileSaveLoader(FileUtil fileUtil, String path) {
        this.fileUtil = fileUtil;
        this.path = path;
    }

}
