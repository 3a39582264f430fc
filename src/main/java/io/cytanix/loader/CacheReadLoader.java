/*
 * Decodes the stream that SdCardStreamOpener opens into a string through
 * FileUtil.readStreamToString; ErrorReporter passes a log file path as the key.
 */
package io.cytanix.loader;

import java.io.InputStream;

public final class CacheReadLoader extends SdCardStreamOpener {

    public final FileUtil fileUtil;

    @Override
    public final Object decode(InputStream stream) {
        return FileUtil.readStreamToString(fileUtil, stream);
    }

    public CacheReadLoader(FileUtil fileUtil) {
        this.fileUtil = fileUtil;
    }

}
