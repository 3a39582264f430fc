/*
 * Computes how far to shrink a bitmap so it matches a target size and stays within the GL texture
 * limit. getTargetSize caps the target by a provider's dimensions. computeSampleSize picks an
 * integer sample size and passes it through adjustSampleSize, which enforces maxTextureSize.
 * computeScale gives a float scale toward the target.
 */
package app.util;

import android.opengl.GLES10;

import assist.Size;
import assist.ScaleType;
import display.SizeProvider;

public abstract class BitmapSampler {

    // Largest texture the GL driver reports, never below 2048
    public static Size maxTextureSize;
    static {
        int[] result = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, result, 0);
        int max = Math.max(result[0], 2048);
        maxTextureSize = new Size(max, max);
    }

    /**
     * A provider dimension of 0 or less takes the target's; otherwise the smaller wins, e.g.
     * provider 0x600 with target 2048x2048 gives 2048x600.
     */
    public static Size getTargetSize(SizeProvider provider, Size target) {
        int targetWidth = provider.getWidth();
        targetWidth = targetWidth <= 0 ? target.getWidth() : Math.min(targetWidth, target.getWidth());
        int targetHeight = provider.getHeight();
        targetHeight = targetHeight <= 0 ? target.getHeight() : Math.min(targetHeight, target.getHeight());
        return new Size(targetWidth, targetHeight);
    }


    public static int computeSampleSize(Size physicalSize, Size targetSize, ScaleType scaleType, boolean powerOfTwo) {

        int width = physicalSize.getWidth();
        int height = physicalSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        int scale = 1;
        switch (scaleType) {
            case FIT_INSIDE:
                if (powerOfTwo) {
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    // For 4000x3000 into 1000x1000 the halves are 2000x1500; scale 1 fails the
                    // test, and at 2 they are 1000x750, so 2. The non-power path gives max(4,3)=4.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.max(width / targetWidth, height / targetHeight);
                }
                break;
            case CROP:
                if (powerOfTwo) {
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    // CROP doubles only while both halves exceed the target, so the same input
                    // also ends at 2; the non-power path gives min(4,3)=3.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) {
                        scale *= 2;
                    }
                } else {
                    scale = Math.min(width / targetWidth, height / targetHeight);
                }
                break;
        }

        // The clamp keeps adjustSampleSize from dividing by zero when integer division gives 0 for
        // an image smaller than the target.
        if (scale < 1) {
            scale = 1;
        }
        scale = adjustSampleSize(width, height, scale, powerOfTwo);

        return scale;
    }

    public static float computeScale(Size physicalSize, Size targetSize, ScaleType scaleType, boolean powerOfTwo) {

        int width = physicalSize.getWidth();
        int height = physicalSize.getHeight();
        int targetWidth = targetSize.getWidth();
        int targetHeight = targetSize.getHeight();

        float widthRatio = width * 1F / targetWidth;
        float heightRatio = height * 1F / targetHeight;

        // The side with the larger ratio (FIT_INSIDE) or the smaller ratio (CROP) keeps its
        // target, and the other follows the image's aspect: 4000x3000 into 1000x1000 under
        // FIT_INSIDE gives 1000x750 and a scale of 0.25.
        if (scaleType == ScaleType.FIT_INSIDE && widthRatio >= heightRatio
                || scaleType == ScaleType.CROP && widthRatio < heightRatio) {
            targetHeight = (int) (height / widthRatio);
        } else {
            targetWidth = (int) (width / heightRatio);
        }

        float scale = 1F;
        // Without powerOfTwo the scale can only shrink. With it, 500x400 into 1000x1000 becomes
        // 1000x800 and a scale of 2.0, while the non-power path returns 1.
        if (!powerOfTwo && targetWidth < width && targetHeight < height
                || powerOfTwo && (targetWidth != width && targetHeight != height)) {
            scale = targetWidth * 1F / width;
        }

        return scale;
    }

    // Grows the sample size until the sampled image fits within the max texture size
    public static int adjustSampleSize(int width, int height, int sampleSize, boolean powerOfTwo) {

        int widthMax = maxTextureSize.getWidth();
        int heightMax = maxTextureSize.getHeight();

        // With a max of 2048 and a width of 5000 starting from 1, doubling ends at 4 (1250) and
        // incrementing ends at 3 (1666).
        while ((width / sampleSize) > widthMax || (height / sampleSize) > heightMax) {
            if (powerOfTwo) {
                sampleSize *= 2;
            } else {
                sampleSize++;
            }
        }
        return sampleSize;
    }

}
