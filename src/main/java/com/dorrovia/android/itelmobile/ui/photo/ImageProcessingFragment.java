/*
 * Turns encoded camera photo bytes into a saved JPEG on a background thread, optionally flipped
 * upside down and rotated to match the photo's EXIF orientation. A caller hands the bytes to
 * processImage, which cancels any running task and starts a new ProcessImageAsyncTask. The task
 * reports its start and finish through the ImageProcessingCallbacks that the host activity
 * implements. The fragment retains its instance so a task in flight survives activity recreation,
 * and onAttach and onDetach rebind or drop the callbacks around it. A finish reported with null
 * means saving failed.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;
import com.dorrovia.android.itelmobile.utils.BitmapUtils;

import java.io.IOException;

public class ImageProcessingFragment extends Fragment  {

    public static final String TAG = ImageProcessingFragment.class.getName();
    private static final ItelLogger log = ItelLogger.getLogger();

    // ==========================================================================================
    // ImageProcessingCallbacks interface
    // ==========================================================================================
    public interface ImageProcessingCallbacks {
        public void onStartImageProcessing(String photoFileName);

        public void onFinishImageProcessing(String photoFileName);
    }

    /**
     * Points at the attached activity only between onAttach and onDetach and is null otherwise, so
     * every notification checks it first.
     */
    private ImageProcessingCallbacks processingCallbacks;

    // ==========================================================================================
    // Public API
    // ==========================================================================================

    private ProcessImageAsyncTask imageProcessingAsyncTask;

    public static ImageProcessingFragment newInstance() {
        ImageProcessingFragment processingFragment = new ImageProcessingFragment();
        return processingFragment;
    }

    public void processImage(byte[] byteScaledPhoto, String photoFileName, boolean flipPictureVertical) {
        if (imageProcessingAsyncTask != null) {
            // A cancelled AsyncTask gets no onPostExecute call, so only the newest request
            // delivers onFinishImageProcessing.
            imageProcessingAsyncTask.cancel(true);
        }
        imageProcessingAsyncTask = new ProcessImageAsyncTask(byteScaledPhoto, photoFileName, flipPictureVertical);
        AsyncUtils.execute(imageProcessingAsyncTask, new Void[0]);
    }

    // ==========================================================================================
    // Fragment's lifecycle methods
    // ==========================================================================================

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ImageProcessingCallbacks; otherwise this cast throws
        // ClassCastException during attach.
        processingCallbacks = (ImageProcessingCallbacks) activity;
    }

    @Override
    public void onDetach() {
        processingCallbacks = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment, and the task it holds, alive across configuration changes; the next
        // onAttach points the callbacks at the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class ProcessImageAsyncTask extends AsyncTask<Void, Void, String> {

        /**
         * Encoded photo data to process
         */
        private final byte[] image;

        /**
         * A photo file the image is being processed into
         */
        private final String filePath;
        private final boolean mirrorVertically;

        public ProcessImageAsyncTask(byte[] byteScaledPhoto, String photoFileName, boolean flipPictureVertical) {
            image = byteScaledPhoto;
            filePath = photoFileName;
            mirrorVertically = flipPictureVertical;
        }

        @Override
        protected void onPreExecute() {
            // notify photo processing was started
            if (processingCallbacks != null) {
                processingCallbacks.onStartImageProcessing(filePath);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultPhotoPath = null;
            // The bytes are decoded here, but the EXIF orientation is read below from the original
            // bytes, because a decoded Bitmap carries no EXIF data.
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, null);

            if (mirrorVertically) {
                // Mirroring runs before the EXIF rotation and recycles the decoded bitmap, so from
                // here bitmap refers only to the flipped copy.
                bitmap = applyVerticalMirroring(bitmap);
            }

            try {
                // fix rotation
                int exifOrientation = CameraUtil.getExifPhotoOrientation(getActivity(), image);
                log.d("Photo exif orientation: " + exifOrientation);

                // Zero means no rotation is needed, so the bitmap is saved as decoded; otherwise
                // the rotated copy is saved and recycled instead.
                if (exifOrientation != 0) {
                    log.d("Rotating picture to exif orientation: " + exifOrientation);

                    Bitmap rotatedBitmap = BitmapUtils.rotatedBitmap(bitmap, exifOrientation);
                    BitmapUtils.compressAndSaveBitmap(rotatedBitmap, Bitmap.CompressFormat.JPEG, filePath, null /* options */);
                    rotatedBitmap.recycle();
                } else {
                    BitmapUtils.compressAndSaveBitmap(bitmap, Bitmap.CompressFormat.JPEG, filePath, null /* options */);
                    bitmap.recycle();
                }

                // Reached only when saving did not throw; an IOException leaves the result null,
                // which onPostExecute reports as a failure.
                resultPhotoPath = filePath;
            } catch (IOException e) {
                log.e(e, "Failed to process bitmap");
            }

            return resultPhotoPath;
        }

        private Bitmap applyVerticalMirroring(Bitmap sourceBitmap) {
            Matrix matrix = new Matrix();
            // Scale (1, -1) flips y around the top edge, and translating by the height moves the
            // image back into positive space: with height 100, row 10 maps to -10 and then to 90.
            matrix.setScale(1, -1);
            matrix.postTranslate(0, sourceBitmap.getHeight());
            Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            // The source is recycled, so callers must switch to the returned bitmap.
            sourceBitmap.recycle();
            return resultBitmap;
        }

        @Override
        protected void onPostExecute(String resultPhotoFileName) {
            // The field is cleared first so a later processImage does not cancel a task that has
            // already finished.
            imageProcessingAsyncTask = null;

            if (resultPhotoFileName != null) {
                // notify processing was finished
                if (processingCallbacks != null) {
                    processingCallbacks.onFinishImageProcessing(filePath);
                }
            } else {
                // notify processing was finished
                if (processingCallbacks != null) {
                    processingCallbacks.onFinishImageProcessing(null);
                }
            }
        }

    }
}
