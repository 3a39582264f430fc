/*
 * Static helpers for file and resource work in the application's own context. They look up
 * generated resource fields by reflection, read streams into text or bytes, and write text, raw
 * bytes and bitmaps to disk. They also delete directory trees with name exclusions and choose a
 * storage root. Write paths first go through ensureParentDirectory, and gallery or download copies
 * then broadcast a media-scan intent. Almost every failure is logged through the shared logger and
 * returned as null or false instead of thrown, so callers must check return values.
 */
package io.cytanix.loader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class FileUtil {

    /**
     * Looks up a field on the nested generated resource class named package + ".R$" + typeName;
     * for example ("string", "title") reads field title of R$string. A missing class or field, or
     * any other exception, is logged and yields null.
     */
    public static Object getResourceField(String typeName, String fieldName) {
        try {
            Class<?> clazz = Class.forName(AppContext.instance.application.getPackageName() + ".R$" + typeName);
            Field field = clazz.getDeclaredField(fieldName);
            // A null receiver works because generated resource fields are static.
            return field.get(null);
        }
        catch (Exception ex) {
            AppContext.instance.logger.log(FileUtil.class.getName(), ex);
            return null;
        }
    }

    /**
     * Reads line by line and joins the lines with no separator, so the text "a\nb" comes back as
     * "ab". A null stream returns null, and an IOException also returns null after logging, even
     * when some lines were already read.
     */
    public static String readStreamToString(FileUtil fileUtil, InputStream inputStream) {
        String result = null;
        if (inputStream != null) {
            InputStreamReader inputReader = null;
            BufferedReader bufferReader = null;
            try {
                inputReader = new InputStreamReader(inputStream);
                bufferReader = new BufferedReader(inputReader);
                StringBuilder resultBuffer = new StringBuilder();
                String line;
                while ((line = bufferReader.readLine()) != null) {
                    resultBuffer.append(line);
                }
                result = resultBuffer.toString();
            }
            catch (IOException ex) {
                AppContext.instance.logger.log(FileUtil.class.getName(), ex);
            }
            finally {
                // Each reader is closed in its own try, so a failure closing one still lets the
                // other close.
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    }
                    catch (IOException ex) {
                        AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                    }
                }
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    }
                    catch (IOException ex) {
                        AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                    }
                }
            }
        }
        return result;
    }

    public static String saveBitmapToGallery(String fileName, byte[] imageData, int quality) {
        String savedUri = null;
        if (imageData != null && imageData.length >= 1) {
            Bitmap sourceBitmap = null;
            try {
                sourceBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
            catch (Throwable ex) {
                AppContext.instance.logger.log(FileUtil.class.getName(), ex);
            }
            if (sourceBitmap == null) {
                return null;
            }

            // A quality below 1 falls back to 100, so 0 or -5 both save at full quality; larger
            // values pass through unchanged.
            quality = (quality >= 1) ? quality : 100;
            // The file name is fileName + ".jpg", or the current millisecond count + ".jpg" when
            // fileName is null or empty.
            String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + Environment.DIRECTORY_PICTURES + File.separator
                    + (TextUtils.isEmpty(fileName) ? System.currentTimeMillis() : fileName)
                    + ".jpg";
            File savedFile = new BitmapToFile(sourceBitmap, Bitmap.CompressFormat.JPEG, quality).writeFile(targetPath);
            if (savedFile != null) {
                Uri imageUri = Uri.fromFile(new File(targetPath));
                // Asks the media scanner to index the new file so it shows up in the gallery.
                AppContext.instance.application.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri)
                );
                savedUri = imageUri.toString();
            }

            // The decoded bitmap is recycled whether or not the write succeeded, so it must not be
            // used after this point.
            if (!sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
        }
        return savedUri;
    }

    /**
     * Deletes depth-first, children before the entry itself. An entry whose bare name is in
     * excludeNames is skipped with its whole subtree, at any depth. Its parent directories then
     * stay as well, because File.delete cannot remove a non-empty directory and its result is
     * ignored.
     */
    public static void deleteRecursively(File path, ArrayList<String> excludeNames) {
        try {
            if (path == null || !path.exists()) {
                return;
            }

            if (excludeNames != null && excludeNames.contains(path.getName())) {
                return;
            }

            if (path.isDirectory()) {
                File[] children = path.listFiles();
                if (children != null && children.length > 0) {
                    for (File child : children) {
                        deleteRecursively(child, excludeNames);
                    }
                }
            }

            path.delete();
        }
        catch (Exception ex) {
            AppContext.instance.logger.log(FileUtil.class.getName(), ex);
        }
    }

    /**
     * Copies the content at uri to path. True only when non-empty data was read and written.
     */
    public static boolean copyUriToFile(Uri uri, String path) {
        InputStream ins = null;
        try {
            // Exceptions from opening or reading are logged and turn into false; the stream is
            // closed in finally because readAllBytes leaves it open.
            ins = AppContext.instance.application.getContentResolver().openInputStream(uri);
            byte[] readBytes = readAllBytes(ins);
            // An empty source returns false without writing anything, so a zero-byte copy never
            // counts as success.
            if (readBytes != null && readBytes.length >= 1) {
                return new BytesToFile(readBytes).writeFile(path) != null;
            }
            else {
                return false;
            }
        }
        catch (Exception ex) {
            AppContext.instance.logger.log(FileUtil.class.getName(), ex);
            return false;
        }
        finally {
            if (ins != null) {
                try {
                    ins.close();
                }
                catch (Exception ex) {
                    AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                }
            }
        }
    }

    /**
     * Reads to the end in 512-byte chunks. An empty stream gives a zero-length array, while a null
     * stream or a read error gives null. The stream is left open for the caller.
     */
    public static byte[] readAllBytes(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        else {
            try {
                ByteArrayOutputStream resultStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    resultStream.write(buffer, 0, bytesRead);
                }
                return resultStream.toByteArray();
            }
            catch (Exception ex) {
                AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                return null;
            }
        }
    }

    /**
     * Returns the absolute path of the first existing directory among: the app's external files
     * directory, its internal files directory, then the external storage root. Returns null when
     * none of them exists.
     */
    public static String getStorageDirectory() {
        File storageDir = AppContext.instance.application.getExternalFilesDir(null);
        if (storageDir == null || !storageDir.exists()) {
            storageDir = AppContext.instance.application.getFilesDir();
            if (storageDir == null || !storageDir.exists()) {
                storageDir = Environment.getExternalStorageDirectory();
                if (storageDir == null || !storageDir.exists()) {
                    return null;
                }
            }
        }
        return storageDir.getAbsolutePath();
    }

    /**
     * Empties a directory but keeps it: each child goes through deleteRecursively with the same
     * exclusions, and a missing path or a plain file is left alone.
     */
    public static void deleteChildren(File path, ArrayList<String> excludeNames) {
        try {
            if (path != null && path.exists() && path.isDirectory()) {
                File[] children = path.listFiles();
                if (children != null && children.length > 0) {
                    for (File child : children) {
                        deleteRecursively(child, excludeNames);
                    }
                }
            }
        }
        catch (Exception ex) {
            AppContext.instance.logger.log(FileUtil.class.getName(), ex);
        }
    }

    /**
     * Makes sure the directory holding path exists, creating it with mkdirs when needed, and
     * returns whether it is there afterwards.
     */
    public static boolean ensureParentDirectory(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // This check runs for every path, so with no mounted external storage the result is false
        // even for internal paths.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        // The parent is everything before the last separator: "/sdcard/a/b.txt" gives "/sdcard/a".
        // An index of -1 (no separator) or 0 (only a leading separator, as in "/b.txt") is
        // rejected.
        int separatorIndex = path.lastIndexOf(File.separator);
        if (separatorIndex < 1) {
            return false;
        }

        String parentPath = path.substring(0, separatorIndex);
        File parentDir = new File(parentPath);
        try {
            return (parentDir.exists() && parentDir.isDirectory()) || parentDir.mkdirs();
        }
        catch (Exception ex) {
            AppContext.instance.logger.log(FileUtil.class.getName(), ex);
            return false;
        }
    }

    /**
     * Replaces any existing file with content and returns true only when the write and flush
     * completed. Null content or a failed parent check return false without touching disk, and an
     * empty string still creates an empty file.
     */
    public static boolean writeTextFile(String content, String filePath) {
        if (content == null) {
            return false;
        }

        boolean ensureResult = ensureParentDirectory(filePath);
        File savedFile = null;
        if (ensureResult) {
            File targetFile = new File(filePath);
            FileWriter writer = null;
            try {
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                targetFile.createNewFile();

                // FileWriter encodes with the platform default charset.
                writer = new FileWriter(filePath);
                writer.write(content);
                writer.flush();
                savedFile = targetFile;
            }
            catch (Exception ex) {
                AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                try {
                    // A failed write deletes the partly written file, so no truncated copy is left
                    // behind.
                    if (targetFile.exists()) {
                        targetFile.delete();
                    }
                }
                catch (Exception ex2) {
                    AppContext.instance.logger.log(FileUtil.class.getName(), ex2);
                }
            }
            finally {
                if (writer != null) {
                    try {
                        writer.close();
                    }
                    catch (IOException ex) {
                        AppContext.instance.logger.log(FileUtil.class.getName(), ex);
                    }
                }
            }
        }

        // A failure while closing is only logged; savedFile was already set, so the result stays
        // true.
        return savedFile != null;
    }

    public final String copyToDownloads(String sourcePath) {
        if (TextUtils.isEmpty(sourcePath)) {
            return null;
        }

        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            return null;
        }

        String downloadedPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + Environment.DIRECTORY_DOWNLOADS
                + File.separator + sourceFile.getName();

        File copiedFile = (File) new FileSaveLoader(this, downloadedPath).load(sourcePath);
        if (copiedFile != null) {
            Uri downloadedUri = Uri.fromFile(new File(downloadedPath));
            AppContext.instance.application.sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, downloadedUri)
            );
            return downloadedUri.toString();
        }
        return null;
    }

}
