/*
 * Static helpers that decode Bitmaps from files or content URIs, encode a Bitmap to a file
 * (optionally through an encrypting stream), and make scaled or rotated copies. The decode paths
 * log and return null on failure, while the save path throws IOException. scaledBitmap and
 * rotatedBitmap recycle their input, so callers must stop using the source bitmap after either
 * call.
 */
package com.dorrovia.android.itelmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    public static Bitmap bitmapFromFile(Context context, String filePath, BitmapFactory.Options decodeOptions) {
        return bitmapFromFile(context, new File(filePath), decodeOptions);
    }

    /**
     * If the file cannot be opened, the path is logged and null is returned. BitmapFactory also
     * returns null when the bytes are not an image. The stream is closed in finally whether
     * decoding succeeds or throws.
     */
    public static Bitmap bitmapFromFile(Context context, File downloadedFile, BitmapFactory.Options decodeOptions) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(downloadedFile);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open bitmap file from file: " + downloadedFile.getAbsolutePath());
            return bitmap;
        }
        try {
            // Null options selects the one-argument decodeStream. Otherwise options such as
            // inSampleSize apply, e.g. inSampleSize 4 turns 4000x3000 into 1000x750.
            bitmap = decodeOptions != null ? BitmapFactory.decodeStream(is, null, decodeOptions) : BitmapFactory.decodeStream(is);
        } finally {
            IOUtils.closeSilently(is);
        }
        return bitmap;
    }


    public static Bitmap bitmapWithUri(Context c, Uri bitmapUri) {
        // Null options means BitmapFactory defaults.
        return bitmapWithUri(c, bitmapUri, null);
    }

    /**
     * The URI is resolved through the ContentResolver. FileNotFoundException from opening and
     * IOException from close are logged and yield null.
     */
    public static Bitmap bitmapWithUri(Context c, Uri bitmapUri, BitmapFactory.Options decodeOptions) {
        Bitmap result = null;
        try {
            InputStream is = c.getContentResolver().openInputStream(bitmapUri);
            result = BitmapFactory.decodeStream(is, null, decodeOptions);
            is.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to creare bitmap", e);
        } catch (IOException e) {
            Log.e(TAG, "Failed to creare bitmap", e);
        }
        return result;
    }

    public static void compressAndSaveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path, String encodingKey) throws FileNotFoundException, IOException {
        OutputStream os = getOutputStream(path, encodingKey);
        try {
            // Quality 100 is the highest; PNG is lossless and ignores it. A false result becomes
            // an IOException naming the path.
            boolean result = bitmap.compress(format, 100, os);
            if (!result) {
                throw new IOException("Failed to compress and save bitmap. Path: " + path);
            }
        } finally {
            if (os != null) {
                IOUtils.closeSilently(os);
            }
        }
    }

    private static OutputStream getOutputStream(String path, String encodingKey) throws IOException {
        // A null or empty key writes plain bytes; otherwise the file stream is wrapped by
        // EncryptionUtils.encryptedStream with that key.
        return TextUtils.isEmpty(encodingKey) ? new FileOutputStream(path) : EncryptionUtils.encryptedStream(encodingKey, new FileOutputStream(path));
    }

    public static Bitmap scaledBitmap(Bitmap sourceBitmap, float scale) {
        Matrix matrix = matrixWithScale(scale);
        // filter=true smooths the result, and the output is the source size times scale, e.g.
        // 200x100 at 0.5 gives 100x50.
        Bitmap scaledBmp = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                matrix, true);
        sourceBitmap.recycle();
        return scaledBmp;
    }

    public static Bitmap rotatedBitmap(final Bitmap source, int drgrees) {
        Matrix mtx = new Matrix();
        // Rotation is about the origin, and createBitmap fits the rotated bounds, so 90 degrees on
        // 200x100 gives 100x200.
        mtx.setRotate(drgrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), mtx, true);
        source.recycle();
        return rotatedBitmap;
    }

    private static Matrix matrixWithScale(float scale) {
        Matrix matrix = new Matrix();
        // Equal x and y factors keep the aspect ratio.
        matrix.postScale(scale, scale);
        return matrix;
    }

    private BitmapUtils() {
        throw new UnsupportedOperationException("Do not instantiate");
    }
}
