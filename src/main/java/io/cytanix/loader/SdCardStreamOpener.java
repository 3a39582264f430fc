/*
 * Opens a read stream on the file whose path is the key. It returns null when the key is empty,
 * external storage is not mounted, or the path is missing or not a regular file. A key that is not
 * a String makes the cast throw.
 */
package io.cytanix.loader;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class SdCardStreamOpener extends StreamLoader {

    @Override
    public final InputStream openStream(Object key) throws IOException {
        String fileName = (String) key;
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        File file = new File(fileName);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(Paths.get(fileName)) : new FileInputStream(fileName);
    }

}
