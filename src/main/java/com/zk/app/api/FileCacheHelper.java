/*
 * Thin instance wrappers over the loader's file helpers. They cover a cache presence check through
 * a loader built for the given directory, recursive and child deletion, bitmap compression to
 * bytes, and an integer resource lookup by type and name. Failures in compressBitmap are logged
 * and turned into null rather than thrown.
 */
package com.zk.app.api;

import android.graphics.Bitmap;

import io.cytanix.loader.FileSaveLoader;
import io.cytanix.loader.FileUtil;
import io.cytanix.loader.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/** APP存储相关辅助 */
public final class FileCacheHelper {

    /**
     * Created eagerly; getInstance always returns this object.
     */
    public static final FileCacheHelper instance = new FileCacheHelper();

    public static FileCacheHelper getInstance() {
        return instance;
    }

    public boolean hasCachedFile(String key, String dir) {
        // True when the loader returns any non-null value for the key in that directory.
        return new FileSaveLoader(AppContext.instance.fileUtils, dir).load(key) != null;
    }

    public void deleteRecursively(File dir, ArrayList files) {
        // Deletes the directory recursively, passing the list to FileUtil.
        FileUtil.deleteRecursively(dir, files);
    }

    public void deleteChildren(File file, ArrayList files) {
        // Deletes the file's children, passing the list to FileUtil.
        FileUtil.deleteChildren(file, files);
    }

    /**
     * quality is passed as given; Android ignores it for lossless formats such as PNG.
     */
    public byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        byte[] bytes;
        try {
            // An in-memory stream needs no closing, so nothing is released on either path.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(format, quality, stream);
            bytes = stream.toByteArray();
        } catch (Exception e) {
            // Logged under FileUtil's class name, so the entry reads as coming from FileUtil.
            AppContext.instance.logger.log(FileUtil.class.getName(), e);
            bytes = null;
        }
        return bytes;
    }

    public int readInt(String type, String name) {
        Object res = FileUtil.getResourceField(type, name);
        // Returns 0 when the field is missing or not an Integer, so 0 also means "not found".
        return (res instanceof Integer) ? (int) res : 0;
    }
}
