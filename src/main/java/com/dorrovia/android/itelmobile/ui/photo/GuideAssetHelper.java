/*
 * Loads files bundled in the app's assets as streams, bitmaps or text. Every name-based method
 * resolves fileName under the "Guide" asset folder through getAssetAsStream, while the
 * getFileAssetAsString pair opens the given path from the asset root as it stands. A failure to
 * open is logged and turns into a null result rather than an exception. Each convenience overload
 * supplies null decode options or UTF-8 before delegating.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.BitmapUtils;
import com.dorrovia.android.itelmobile.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class GuideAssetHelper {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Asset subfolder put before every fileName: "tips.json" opens as "Guide/tips.json", since
     * File.separator is "/" on Android.
     */
    private static final String GUIDE_BASE_DIR = "Guide";

    private GuideAssetHelper() {
        // The class holds static helpers only; throwing here also stops an instance being built
        // through reflection.
        throw new UnsupportedOperationException("Do not instantiate");
    }

    public static Bitmap getAssetAsBitmap(Context context, String fileName) {
        return getAssetAsBitmap(context, fileName, null);
    }

    public static Bitmap getAssetAsScaledBitmap(Context context, String fileName, float scale) {
        return getAssetAsScaledBitmap(context, fileName, null, scale);
    }

    public static Bitmap getAssetAsScaledBitmap(Context context, String fileName, BitmapFactory.Options options, float scale) {
        Bitmap loadedBitmap = getAssetAsBitmap(context, fileName, options);
        // A null decode, from a missing asset or undecodable data, skips scaling and yields null.
        return loadedBitmap != null ? BitmapUtils.scaledBitmap(loadedBitmap, scale) : null;
    }


    public static Bitmap getAssetAsBitmap(Context context, String fileName, BitmapFactory.Options options) {
        InputStream is = getAssetAsStream(context, fileName);
        Bitmap bitmap = null;
        try {
            // A stream that failed to open leaves bitmap null; the finally closes the stream
            // whether decoding succeeds or throws.
            bitmap = is != null ? BitmapFactory.decodeStream(is, null /* Rect */, options) : null;
        } finally {
            IOUtils.closeSilently(is);
        }
        return bitmap;
    }

    public static String getAssetAsString(Context context, String fileName) {
        return getAssetAsString(context, fileName, "UTF-8");
    }

    public static String getAssetAsString(Context context, String fileName, String charsetName) {
        String assetAsString = null;

        try {
            InputStream is = getAssetAsStream(context, fileName);
            assetAsString = is != null ? IOUtils.toString(is, charsetName) : null;
        } catch (IOException e) {
            log.e(e, "Failed to open asset: " + fileName);
        }

        return assetAsString;
    }

    public static String getFileAssetAsString(Context context, String filePath) {
        return getFileAssetAsString(context, filePath, "UTF-8");
    }

    public static String getFileAssetAsString(Context context, String filePath, String charsetName) {
        String assetAsString = null;

        try {
            // The path is taken relative to the assets root, without the Guide prefix.
            InputStream is = context.getAssets().open(filePath);
            assetAsString = is != null ? IOUtils.toString(is, charsetName) : null;
        } catch (IOException e) {
            log.e(e, "Failed to open asset: " + filePath);
        }

        return assetAsString;
    }

    public static InputStream getAssetAsStream(Context context, String fileName) {
        InputStream stream = null;

        try {
            // The IOException is swallowed here, so callers learn that an asset is missing only
            // from the null return.
            stream = context.getAssets().open(GUIDE_BASE_DIR + File.separator + fileName);
        } catch (IOException e) {
            log.e(e, "Failed to open stream for file: " + fileName);
        }

        return stream;
    }
}
