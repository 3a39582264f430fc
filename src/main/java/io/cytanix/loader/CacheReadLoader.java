package io.cytanix.loader;

import java.io.InputStream;

public final class CacheReadLoader extends SdCardStreamOpener {

    public final FileUtil store;

    @Override
    public final Object decode(InputStream stream) {
        return FileUtil.readStreamToString(store, stream);
    }

    public CacheReadLoader(FileUtil store) {
        this.store = store;
    }

}
