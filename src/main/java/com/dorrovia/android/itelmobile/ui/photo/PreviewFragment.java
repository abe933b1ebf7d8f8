/*
 * Shows one picture file in a TouchImageView, decoding it off the UI thread and, when a key is
 * given, reading it through a decrypting stream. newInstance stores the path and key as arguments.
 * onAttach reads them once, and setImagePath starts a BitmapLoadAsyncTask, which measures the
 * screen, decodes the bounds, then decodes a downsampled bitmap. The result lands in imageBitmap
 * and goes into the view if one exists; otherwise onViewCreated shows it later. The instance is
 * retained, so the bitmap outlives view recreation until onDestroy recycles it.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.BitmapUtils;
import com.dorrovia.android.itelmobile.utils.EncryptionUtils;
import com.dorrovia.android.itelmobile.utils.IOUtils;
import com.dorrovia.android.itelmobile.widget.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment which holds picture preview.
 *
 */
public class PreviewFragment extends Fragment {
    public static final String TAG = PreviewFragment.class.getName();
    private static final ItelLogger log = ItelLogger.getLogger();
    private static final String NAMESPACE = PreviewFragment.class.getName();
    /**
     * Keys are prefixed with the class name so they are unlikely to clash with other keys in the
     * same Bundle.
     */
    private static final String ARG_IMAGE_PATH = NAMESPACE.concat(".ARG_IMAGE_PATH");
    private static final String ARG_ENCRYPTION_KEY = NAMESPACE.concat(".ARG_ENCRYPTION_KEY");
    private String imagePath;
    private String encryptionKey;
    private Bitmap imageBitmap;
    private ImageView imageView;
    private BitmapLoadAsyncTask bitmapLoadAsyncTask;
    /**
     * Kept so that a view created later in onCreateView gets the enabled state that was set before
     * it existed.
     */
    private boolean userInteractionEnabled;

    public static PreviewFragment newInstance(String imagePath, String encryptionKey) {
        PreviewFragment previewFragment = new PreviewFragment();
        Bundle args = new Bundle(2);
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putString(ARG_ENCRYPTION_KEY, encryptionKey);
        previewFragment.setArguments(args);
        return previewFragment;
    }

    public void setUserInteractionEnabled(boolean userInteractionEnabled) {
        this.userInteractionEnabled = userInteractionEnabled;
        if (imageView != null) {
            imageView.setEnabled(this.userInteractionEnabled);
        }
    }

    /**
     * Returns the longer side of the default display in pixels, so the downsampling limit is the
     * same in portrait and landscape.
     */
    private int getScreenMaxDimension() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getWidth() > display.getHeight()
                ? display.getWidth() : display.getHeight();
    }

    public void setImagePath(String imagePath) {
        // Skips reloading when the path is unchanged. A null current path always goes on, and if
        // the new path is null or empty too, setupBitmap only cancels any running task.
        if (this.imagePath == null || !this.imagePath.equals(imagePath)) {
            this.imagePath = imagePath;
            setupBitmap(imagePath);
        }
    }

    private void setupBitmap(String bitmapPath) {
        // A running load is cancelled first so that an older decode cannot finish later and
        // overwrite the bitmap for the new path.
        if (bitmapLoadAsyncTask != null) {
            bitmapLoadAsyncTask.cancel(true);
        }
        if (!TextUtils.isEmpty(imagePath)) {
            bitmapLoadAsyncTask = new BitmapLoadAsyncTask();
            AsyncUtils.execute(bitmapLoadAsyncTask, imagePath);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With the instance retained, imagePath is already set when the fragment reattaches after
        // recreation, so the arguments are read and the load started only on the first attach.
        if (imagePath == null) {
            encryptionKey = getArguments().getString(ARG_ENCRYPTION_KEY);
            setImagePath(getArguments().getString(ARG_IMAGE_PATH));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, with its decoded bitmap and running task, across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new TouchImageView(getActivity());
        imageView.setEnabled(userInteractionEnabled);
        return imageView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Covers a task that finished before this view existed, and a retained instance that gets
        // a new view.
        if (imageBitmap != null) {
            imageView.setImageBitmap(imageBitmap);
        }
    }

    @Override
    public void onDestroy() {
        if (imageBitmap != null) {
            // Frees the pixel memory at once; the bitmap must not be drawn after this.
            imageBitmap.recycle();
        }
        super.onDestroy();
    }

    private class BitmapLoadAsyncTask extends AsyncTask<String, Void, Bitmap> {
        private int screenMaxDimension;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the display is measured here and the background decode
            // only reads the stored number.
            screenMaxDimension = getScreenMaxDimension();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String imagePath = params[0];
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels, so a
            // non-null result means the options were ignored.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = decodeBitmap(imagePath, options);
            if (bitmap != null) {
                throw new RuntimeException("Only bitmap bounds should be decoded");
            }
            log.d("Bitmap bounds: " + options.outWidth + "; " + options.outHeight);
            int bitmapMaxDimension = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            if (bitmapMaxDimension > screenMaxDimension) {
                // Integer ratio: a 4000-pixel side on a 1080-pixel screen gives 4000 / 1080 = 3.
                // Images no larger than the screen keep the default sample size.
                options.inSampleSize = bitmapMaxDimension / screenMaxDimension;
            }
            log.d("options.inSampleSize: " + options.inSampleSize);
            bitmap = decodeBitmap(imagePath, options);
            return bitmap;
        }

        /**
         * Decodes the file as it is, or through the decrypting stream when a key is set.
         */
        private Bitmap decodeBitmap(String imagePath, BitmapFactory.Options options) {
            // A null or empty key means the file is read without decryption.
            if (TextUtils.isEmpty(encryptionKey)) {
                return BitmapUtils.bitmapFromFile(getActivity(), imagePath, options);
            }
            InputStream stream = null;
            try {
                stream = EncryptionUtils.decryptedStream(encryptionKey, new File(imagePath));
                // Returns null if the decrypted bytes cannot be decoded, and onPostExecute then
                // sets that null on the view.
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                log.e(e, "Failed to read and decrypt bitmap");
                return null;
            } finally {
                // Runs both on success and after an IOException, so the stream is closed in either
                // case.
                IOUtils.closeSilently(stream);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread. Clearing the task field marks that no load is pending, and
            // the bitmap is kept for onViewCreated if no view exists yet.
            imageBitmap = bitmap;
            bitmapLoadAsyncTask = null;
            if (imageView != null) {
                imageView.setImageBitmap(imageBitmap);
            }
        }
    }
}
