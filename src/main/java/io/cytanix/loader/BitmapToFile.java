/*
 * Supplies the body for StreamToFile.writeFile by compressing a bitmap, in the given format and
 * quality, into the buffered stream.
 */
package io.cytanix.loader;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;

public final class BitmapToFile extends StreamToFile {

    public final Bitmap bitmap;
    public final Bitmap.CompressFormat format;
    /**
     * Passed to Bitmap.compress, which reads it on a 0 to 100 scale.
     */
    public final int quality;

    public BitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        this.bitmap = bitmap;
        this.format = format;
        this.quality = quality;
    }

    @Override
    public final void writeContent(BufferedOutputStream out) {
        bitmap.compress(format, quality, out);
    }

}
