/*
 * Static helpers for camera images and geometry. They build matrices that map camera-driver or
 * preview coordinates to view coordinates, decode NV21 frames into ARGB pixels or bitmaps through
 * an in-memory JPEG, and average the luminance of a region. They also write a frame as JPEG, read
 * the EXIF rotation and round the device orientation with hysteresis. The class holds no state,
 * and its private constructor throws even when called by reflection.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.OrientationEventListener;

import com.dorrovia.android.itelmobile.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CameraUtil {

    /**
     * Amount of hysteresis required by default to assume orientation change.
     */
    public static final int ORIENTATION_HYSTERESIS = 5;

    private CameraUtil() {
        throw new UnsupportedOperationException("Do not instantiate");
    }

    /**
     * @param outMatrix Resulting matrix to apply rotation, scaling, mirroring and translation on
     * the image. Parameters isFrontCamera, orientation and previewRect are used.
     */
    public static void prepareMatrix(final Matrix outMatrix, final boolean isFrontCamera,
            final int displayOrientation, final Rect previewRect) {
        // Need mirror for front camera
        outMatrix.setScale(isFrontCamera ? -1 : 1, 1);
        outMatrix.postRotate(displayOrientation);
        // Camera driver coordinates range from (-1000, -1000) to (1000, 1000).
        // UI coordinates range from (0, 0) to (width, height)
        final Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(-1000, -1000, 1000, 1000), rectToRectF(previewRect),
                Matrix.ScaleToFit.FILL);
        // setConcat(matrix, outMatrix) applies the mirror and rotation first and the
        // driver-to-preview mapping last.
        outMatrix.setConcat(matrix, outMatrix);
    }

    /**
     * Each edge is rounded on its own, so left 0.5 and right 10.9 become 1 and 11.
     */
    public static void rectFToRect(final RectF rectF, final Rect rect) {
        rect.left = Math.round(rectF.left);
        rect.top = Math.round(rectF.top);
        rect.right = Math.round(rectF.right);
        rect.bottom = Math.round(rectF.bottom);
    }

    public static Rect rectFToRect(final RectF rectF) {
        final Rect rect = new Rect();
        rectFToRect(rectF, rect);
        return rect;
    }

    public static RectF rectToRectF(final Rect r) {
        return new RectF(r.left, r.top, r.right, r.bottom);
    }

    /**
     * max is checked before min, so if min exceeds max the result is max for x above max and min
     * otherwise.
     */
    public static int clamp(final int x, final int min, final int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    public static float clamp(final float x, final float min, final float max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    /**
     * Decodes an NV21 frame made of width*height luma bytes followed by one row of interleaved V,U
     * pairs for every two luma rows. Each even/odd pixel pair shares the V at the even offset and
     * the U after it, and the limited-range BT.601 formula is applied with each channel clamped to
     * 0–255. result needs width*height entries, and yuv needs at least 1.5 times that many bytes.
     */
    public static void YUV_NV21_TO_ARGB(final int[] result, final byte[] yuv, final int width,
            final int height) {
        final int size = width * height;
        int offsetYuv = size;
        int offsetRgb = 0;
        for (int k = 0; k < height; k++) {
            final int offsetY = k * width;
            for (int i = 0; i < width; i++) {
                int y = yuv[offsetY + i] & 0xff;
                final int cr = yuv[offsetYuv + ((i & ~1) + 0)] & 0xff;
                final int cb = yuv[offsetYuv + ((i & ~1) + 1)] & 0xff;
                // Luma below 16 is raised to 16, so the luma term never goes negative.
                if (y < 16) {
                    y = 16;
                }
                int r = (int) (1.164f * (y - 16) + 1.596f * (cr - 128));
                int g = (int) (1.164f * (y - 16) - 0.813f * (cr - 128) - 0.391f * (cb - 128));
                int b = (int) (1.164f * (y - 16) + 2.018f * (cb - 128));

                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }
                // Opaque alpha, with red, green and blue packed into bytes 2, 1 and 0.
                int color = 0xff000000 | r << 16 | g << 8 | b;
                result[offsetRgb++] = color;
            }
            // One chroma row is shared by two luma rows
            if ((k & 1) == 1) {
                // With width 4 and height 2 the chroma row starts at offset 8 and moves to 12
                // after row 1.
                offsetYuv += width;
            }
        }
    }

    /**
     * Goes through yuvDataToBitmap, so the pixels come from the crop rect after a quality-100 JPEG
     * round trip. The array length is the crop width times its height, and the bitmap is recycled
     * once copied.
     */
    public static int[] yuvDataToArgbPixels(final byte[] data, final int imageWidth,
            final int imageHeight, final Rect previewRect) {
        final Bitmap bitmap = yuvDataToBitmap(data, imageWidth, imageHeight, previewRect);
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        return pixels;
    }

    public static Bitmap yuvDataToBitmap(final byte[] data, final int imageWidth, final int imageHeight,
            final Rect previewRect) {
        final YuvImage yuvInputImage = new YuvImage(data, ImageFormat.NV21, imageWidth, imageHeight, null);
        // A null rect means the whole frame.
        final Rect rect = previewRect == null ? new Rect(0, 0, imageWidth, imageHeight) : previewRect;
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuvInputImage.compressToJpeg(rect, 100, outputStream);
        final byte[] byteImage = outputStream.toByteArray();
        IOUtils.closeSilently(outputStream);
        return BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
    }

    public static float luminosityForPreviewRect(final byte[] data, final int previewImageWidth,
            final int previewImageHeight, final Rect luminosityRegionRect) {
        final int[] pixels =
                yuvDataToArgbPixels(data, previewImageWidth, previewImageHeight, luminosityRegionRect);
        return luminosityForArgbPixels(pixels);
    }

    /**
     * Averages the Rec. 601 luma weights 0.299, 0.587 and 0.114 over all pixels and scales the
     * result to 0..1, so all white gives 1.0 and all black gives 0. Alpha is ignored, and an empty
     * array yields NaN from 0/0.
     */
    public static float luminosityForArgbPixels(int[] pixels) {
        float sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int r = (pixel & 0xff0000) >> 16;
            int g = (pixel & 0xff00) >> 8;
            int b = (pixel & 0xff);
            sum += (0.299 * r + 0.587 * g + 0.114 * b);
        }
        return (float) ((sum / pixels.length) / 255.0);
    }

    /**
     * Writes the frame as JPEG at quality 100, cropped to previewRect or covering the full frame
     * when it is null.
     */
    public static void saveYuvDataAsBitmap(final byte[] data, final int imageWidth, final int imageHeight,
            final Rect previewRect,
            final File outputFile) {
        final YuvImage yuvInputImage = new YuvImage(data, ImageFormat.NV21, imageWidth, imageHeight, null);
        final Rect rect = previewRect == null ? new Rect(0, 0, imageWidth, imageHeight) : previewRect;
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(outputFile);
        } catch (final FileNotFoundException e) {
            // A file that cannot be opened becomes an unchecked exception.
            throw new RuntimeException("Failed to save image to file");
        }
        yuvInputImage.compressToJpeg(rect, 100, outputStream);
        IOUtils.closeSilently(outputStream);
    }

    /**
     * Builds the forward mapping from preview image to view and returns its inverse, which maps
     * view points to image points. The forward mapping rotates by displayOrientation about the
     * origin, translates back into the positive range, then scales uniformly to fit previewRect.
     */
    public static Matrix getPreviewConversionMatrix(final int displayOrientation, final int previewImageWidth,
            final int previewImageHeight, final Rect previewRect) {
        final Matrix matrix = new Matrix();

        final int rotatedImageWidth;
        final int rotatedImageHeight;
        if (displayOrientation == 90 || displayOrientation == 270) {
            rotatedImageWidth = previewImageHeight;
            rotatedImageHeight = previewImageWidth;
        } else {
            rotatedImageWidth = previewImageWidth;
            rotatedImageHeight = previewImageHeight;
        }

        final float horizontalScale = previewRect.width() / (float) rotatedImageWidth;
        final float verticalScale = previewRect.height() / (float) rotatedImageHeight;
        // Uniform fit by the smaller ratio: a 1920x1080 preview at 90 degrees in a 540x960 rect
        // has a rotated size of 1080x1920, both scales are 0.5, and the scale is 0.5.
        final float scale = Math.min(horizontalScale, verticalScale);

        if (displayOrientation == 90) {
            matrix.setTranslate(rotatedImageWidth, 0);
        } else if (displayOrientation == 270) {
            matrix.setTranslate(0, rotatedImageHeight);
        } else if (displayOrientation == 180) {
            matrix.setTranslate(rotatedImageWidth, rotatedImageHeight);
        }

        matrix.postScale(scale, scale);
        // preRotate makes the rotation apply first, then the translation, then the scale; at 90
        // degrees image (x, y) goes to (rotatedImageWidth - y, x) before scaling.
        matrix.preRotate(displayOrientation);
        final Matrix invertedMatrix = new Matrix();
        matrix.invert(invertedMatrix);
        return invertedMatrix;
    }

    /**
     * The EXIF reader here takes a path, so the bytes are first written to DCIM/exif_photo.jpg
     * under the cache directory. Every call reuses that one file and replaces any earlier copy.
     */
    public static int getExifPhotoOrientation(final Context context, final byte[] data)
            throws IOException {
        final File tempFileDirectory =
                new File(context.getCacheDir(), Environment.DIRECTORY_DCIM);
        tempFileDirectory.mkdirs();
        final File tempFile = new File(tempFileDirectory, "exif_photo.jpg");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        final FileOutputStream out = new FileOutputStream(tempFile.getPath());
        out.write(data);
        IOUtils.closeSilently(out);
        return getExifPhotoOrientation(tempFile.getAbsolutePath());
    }

    // Maps the EXIF orientation tag to a rotation in degrees
    public static int getExifPhotoOrientation(final String absolutePath) throws IOException {
        final ExifInterface exif = new ExifInterface(absolutePath);
        final int orientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int rotation = 0;
        // Only the three pure rotations map to degrees; a missing tag reads as normal, and
        // mirrored or transposed values also give 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    /**
     * Rounds the orientation so that the drawn bounding box and indicator line
     * are always up or down and left or right corresponding to the image.
     *
     * @param orientation as returned by {@link OrientationEventListener#onOrientationChanged(int)}.
     * @param orientationHistory the previous rounded orientation value. {@code OrientationEventListener.ORIENTATION_UNKNOWN}
     * if unknown or this is the first call.
     * @return the new rounded orientation value.
     */
    public static int roundOrientation(int orientation, int orientationHistory) {
        boolean changeOrientation = false;
        if (orientationHistory == OrientationEventListener.ORIENTATION_UNKNOWN) {
            changeOrientation = true;
        } else {
            int dist = Math.abs(orientation - orientationHistory);
            // Distance around the circle: 350 against 0 gives 10, not 350.
            dist = Math.min(dist, 360 - dist);
            // A change needs 50 degrees from the held value (45 plus the hysteresis), so history 0
            // stays 0 for a reading of 48 but moves on at 60.
            changeOrientation = (dist >= 45 + ORIENTATION_HYSTERESIS);
        }
        if (changeOrientation) {
            // Rounds to the nearest multiple of 90 and folds 360 to 0: 60 gives 105/90*90 = 90,
            // while 350 gives 395/90*90 = 360, which becomes 0.
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }
}
