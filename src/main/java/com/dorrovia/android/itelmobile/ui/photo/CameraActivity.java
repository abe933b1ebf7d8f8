/*
 * Base activity for a still-photo screen built on a camera library. It gives the library a camera
 * host that picks preview and picture sizes, passes preview frames and volume keys to overridable
 * methods, and hands each captured image to a processing fragment added without a container.
 * Subclasses supply the camera view in cameraView and may override the hooks for volume keys,
 * mirroring, frame processing, the target picture dimension and the sizing mode. Lifecycle calls
 * are relayed to the view in onResume and onPause. The host is created the first time the library
 * asks for it.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraHostProvider;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.dorrovia.android.itelmobile.ui.ItelActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class CameraActivity extends ItelActivity implements CameraHostProvider,
        ImageProcessingFragment.ImageProcessingCallbacks {
    /**
     * Serves as the minimum side length in the bounded sizing mode and as the default target
     * returned by getNearAppropriateSize.
     */
    public static final int DEFAULT_MIN_PHOTO_DIMENSION = 1920; // minimum dimension of the photo
    /**
     * Not assigned here, yet onResume, onPause and the host callbacks dereference it, so a
     * subclass must set it before onResume.
     */
    protected ItelCameraView cameraView;
    private ImageProcessingFragment processingFragment;
    private ItelCameraHost cameraHost;

    public static void start(final Context context) {
        final Intent intent = new Intent(context, CameraActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // The fragment is looked up by tag first, so a recreated activity reuses the existing
        // instance rather than adding a second one.
        processingFragment =
                (ImageProcessingFragment) fragmentManager.findFragmentByTag(ImageProcessingFragment.TAG);
        if (processingFragment == null) {
            processingFragment = new ImageProcessingFragment();
            // Added with a tag and no container, so it has no place in the layout; it only
            // receives captured images through processImage.
            fragmentManager.beginTransaction().add(processingFragment, ImageProcessingFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    public void onPause() {
        // The view is paused before super.onPause, the reverse of the order used in onResume.
        cameraView.onPause();
        super.onPause();
    }

    /**
     * Subclasses return true to take over both volume keys; the default false leaves volume
     * handling to the system.
     */
    protected boolean shouldReceiveVolumeButtonsEvents() {
        return false;
    }

    protected void onVolumeButtonDown() {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (shouldReceiveVolumeButtonsEvents()) {
                    onVolumeButtonDown();
                }
                // Returning the same flag consumes the key only when a subclass opted in; with
                // false the key falls through to the system volume control.
                return shouldReceiveVolumeButtonsEvents();

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Key-up is consumed under the same rule as key-down, so press and release go to
                // the same place; onVolumeButtonDown is not called again on release.
                return shouldReceiveVolumeButtonsEvents();

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public CameraHost getCameraHost() {
        // Created on the first request and reused after that, so every later call returns the same
        // host instance.
        if (cameraHost == null) {
            cameraHost = new ItelCameraHost(this);
        }
        return cameraHost;
    }

    private static String makeFilePathForImage(final Context context) {
        File tempDirectory = context.getCacheDir();
        // A unique path in the app cache directory, named by a random UUID with no file extension;
        // a new one is made for each captured image.
        return tempDirectory.getAbsolutePath() + File.separator + UUID.randomUUID().toString();
    }

    protected boolean mirrorPictureVertically() {
        return false;
    }

    @Override
    public void onStartImageProcessing(String imageFilePath) {
        //Implements as you wish in child classes
    }

    @Override
    public void onFinishImageProcessing(String imageFilePath) {
        //Implements as you wish in child classes
    }

    public boolean processPreviewFrames() {
        return false;
    }

    public void onPreviewFrame(byte[] data, int previewWidth, int previewHeight) {
        //stub
    }

    private static Camera.Size getSizeWithMinWidthDifference(final List<Camera.Size> inputSizes,
            final float desiredWidth) {
        // A minimum of zero admits every width, so this returns null only for an empty list.
        return getSizeWithMinWidthDifference(inputSizes, desiredWidth, 0.0f);
    }

    /**
     * Picks the size whose width is nearest desiredWidth among sizes at least minWidth wide, and
     * on a tie the earlier size wins because the comparison is strict. It returns null for an
     * empty list or when no width reaches minWidth. Example: widths 1280, 1920 and 2560 with
     * desired 1920 and minimum 2000 give 2560.
     */
    private static Camera.Size getSizeWithMinWidthDifference(final List<Camera.Size> inputSizes,
            final float desiredWidth,
            final float minWidth) {
        if (inputSizes.isEmpty()) {
            return null;
        }

        Camera.Size minWidthDiffSize = null;
        float viewWidthDiff = Float.MAX_VALUE;
        for (final Camera.Size size : inputSizes) {
            if (size.width >= minWidth && Math.abs(size.width - desiredWidth) < viewWidthDiff) {
                minWidthDiffSize = size;
                viewWidthDiff = Math.abs(size.width - desiredWidth);
            }
        }

        return minWidthDiffSize;
    }

    /**
     * The mode comes from isDefaultNearAppropriateSize: -1 means no minimum and the nearest match
     * on either side, while DEFAULT_MIN_PHOTO_DIMENSION switches on the bounded search below.
     */
    private Camera.Size getSizeWithMinDifference(final List<Camera.Size> inputSizes,
            final float desiredValue) {
        Camera.Size appropriateSize = null;
        if (isDefaultNearAppropriateSize()) {
            log.d("Diff: default handler");
            appropriateSize = getSizeWithMinDifference(inputSizes, desiredValue, -1.0f);
        } else {
            log.d("Diff: non default handler");
            appropriateSize =
                    getSizeWithMinDifference(inputSizes, desiredValue, DEFAULT_MIN_PHOTO_DIMENSION);
        }
        return appropriateSize;
    }

    /**
     * Keeps a running best difference, valueDiff, and replaces the choice whenever either side of
     * a size is closer to desiredValue than that best. valueDiff then becomes the smaller of the
     * size's two side differences. The result is null for an empty list or when nothing qualifies.
     */
    private static Camera.Size getSizeWithMinDifference(final List<Camera.Size> inputSizes,
            final float desiredValue,
            final float minValue) {

        if (inputSizes.isEmpty()) {
            return null;
        }

        Camera.Size minDifferenceSize = null;
        float valueDiff = Float.MAX_VALUE;
        for (final Camera.Size size : inputSizes) {
            final int differenceValue;
            if (size.height > size.width) {
                differenceValue = size.height;
            } else {
                differenceValue = size.width;
            }
            // In the -1 mode every size passes this test; otherwise at least one side must reach
            // minValue.
            if (size.height >= minValue || size.width >= minValue) {

                // In bounded mode the longer side must also stay below desiredValue, so a size
                // needs its longer side in [minValue, desiredValue). When desiredValue equals
                // minValue, as with the default 1920 target, no size passes and null is returned.
                if (minValue != -1.0f && differenceValue < desiredValue
                        && (Math.abs(size.height - desiredValue) < valueDiff
                        || Math.abs(size.width - desiredValue) < valueDiff)) {
                    minDifferenceSize = size;
                    if (Math.abs(size.height - desiredValue) < Math.abs(size.width - desiredValue)) {
                        valueDiff = Math.abs(size.height - desiredValue);
                    } else {
                        valueDiff = Math.abs(size.width - desiredValue);
                    }
                }
                // Unbounded mode example, desired 1920 with sizes 1600x1200 then 1920x1080: the
                // first sets valueDiff to 320 from its width, then the second's width difference
                // of 0 makes it the choice.
                if (minValue == -1.0f && (Math.abs(size.height - desiredValue) < valueDiff
                        || Math.abs(size.width - desiredValue) < valueDiff)) {
                    minDifferenceSize = size;
                    final float differenceHeight = Math.abs(Math.abs(size.height - desiredValue));
                    final float differenceWidth = Math.abs(Math.abs(size.width - desiredValue));
                    if (differenceHeight < differenceWidth) {
                        valueDiff = differenceHeight;
                    } else {
                        valueDiff = differenceWidth;
                    }
                }
            }
        }

        return minDifferenceSize;
    }

    /**
     * Keeps, in input order, the sizes whose width/height ratio is within 0.4 of desiredRatio.
     * With a target of 1.78, 16:10 (1.6) stays and 4:3 (1.33, off by 0.44) is dropped. Callers
     * treat an empty result as a signal to search the full list.
     */
    private static List<Camera.Size> getAspectAppropriateSizes(final List<Camera.Size> inputSizes,
            final float desiredRatio) {
        final List<Camera.Size> appropriateSizes = new LinkedList<>();
        for (final Camera.Size size : inputSizes) {
            final double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - desiredRatio) <= 0.4) {
                appropriateSizes.add(size);
            }
        }
        return appropriateSizes;
    }

    private static Camera.Size getOptimalPreviewSize(final List<Camera.Size> sizes,
            final Camera.Size sizeWindow,
            final int mDeviceOrientation) {
        // An exact match for the requested window size is returned as is; Camera.Size equality
        // compares width and height.
        if (sizes.contains(sizeWindow)) {
            return sizeWindow;
        }
        float targetRatio = (float) sizeWindow.width / sizeWindow.height;
        // For a display rotated 90 or 270 degrees, the ratio is taken as height over width; for
        // example, a 1080x1920 view at 90 degrees gives 1920/1080, about 1.78.
        if (mDeviceOrientation == 90 || mDeviceOrientation == 270) {
            targetRatio = (float) sizeWindow.height / sizeWindow.width;
        }

        final List<Camera.Size> appropriateSizes = getAspectAppropriateSizes(sizes, targetRatio);
        Camera.Size size;
        if (!appropriateSizes.isEmpty()) {
            // Among the ratio-matched sizes, takes the width nearest the window height, with the
            // window height as the minimum width. If none is that wide, it retries without the
            // minimum, and if nothing matches the ratio it searches all sizes.
            size = getSizeWithMinWidthDifference(appropriateSizes, sizeWindow.height,
                    sizeWindow.height);
            if (size == null) {
                size = getSizeWithMinWidthDifference(appropriateSizes, sizeWindow.height);
            }
        } else {
            size = getSizeWithMinWidthDifference(sizes, sizeWindow.height);
        }

        return size;
    }

    /**
     * The picture size follows the preview's aspect ratio. It first searches the ratio-matched
     * picture sizes for the one nearest getNearAppropriateSize, and if that finds nothing, for the
     * one nearest the preview width. With no ratio match it searches all supported picture sizes
     * for the target, and the result can still be null when every search comes back empty.
     */
    private Camera.Size pictureSizeForPreview(final Camera.Parameters parameters,
            final Camera.Size previewSize) {
        final List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        float targetRatio = (float) previewSize.width / previewSize.height;

        log.d("target preview ratio " + targetRatio);

        final List<Camera.Size> appropriateSizes =
                getAspectAppropriateSizes(supportedPictureSizes, targetRatio);
        Camera.Size pictureSize;
        if (!appropriateSizes.isEmpty()) {

            pictureSize = getSizeWithMinDifference(appropriateSizes, getNearAppropriateSize());
            if (pictureSize != null) {
                log.d("Picture size: " + pictureSize.width + " x " + pictureSize.height);
            }
            final boolean isNull = pictureSize == null;
            log.d("Picture size is null: " + isNull);
            final boolean needRecalculatePictureSize = pictureSize == null;
            if (needRecalculatePictureSize) {
                pictureSize = getSizeWithMinDifference(appropriateSizes, previewSize.width);
                log.d("Picture size: " + pictureSize);
            }
        } else {
            pictureSize =
                    getSizeWithMinDifference(supportedPictureSizes, getNearAppropriateSize());
            log.d("Diff: Picture size: " + pictureSize);
        }

        return pictureSize;
    }

    /**
     * Target side length for picture selection, which subclasses may override; in bounded mode a
     * size's longer side must lie below this value.
     */
    public int getNearAppropriateSize() {
        return DEFAULT_MIN_PHOTO_DIMENSION;
    }

    /**
     * true selects the unbounded nearest-side search, and false requires a side of at least
     * DEFAULT_MIN_PHOTO_DIMENSION.
     */
    public boolean isDefaultNearAppropriateSize() {
        return true;
    }

    @TargetApi(14)
    private class ItelCameraHost extends SimpleCameraHost implements Camera.FaceDetectionListener {
        public ItelCameraHost(final Context context) {
            super(context);
        }

        @Override
        public boolean useFrontFacingCamera() {
            return false;
        }

        @Override
        public boolean useSingleShotMode() {
            return true;
        }

        @Override
        public boolean mirrorPictureVertically() {
            return CameraActivity.this.mirrorPictureVertically();
        }

        @Override
        public boolean processPreviewFrames() {
            return CameraActivity.this.processPreviewFrames();
        }

        @Override
        public void onPreviewFrame(final byte[] data, final int previewWidth, final int previewHeight) {
            CameraActivity.this.onPreviewFrame(data, previewWidth, previewHeight);
        }

        @Override
        public int getPreviewFrameBuffersCount() {
            // A single preview buffer, in the NV21 layout that CameraUtil's YUV helpers decode.
            return 1;
        }

        @Override
        public int getPreviewFrameImageFormat() {
            return ImageFormat.NV21;
        }

        @Override
        public RecordingHint getRecordingHint() {
            return RecordingHint.STILL_ONLY;
        }

        @Override
        public void saveImage(final byte[] image) {
            // useSingleShotMode always returns true here, so every saved image goes to the
            // processing fragment under a fresh cache path.
            if (useSingleShotMode()) {
                final String pictureFilePath = makeFilePathForImage(CameraActivity.this);
                processingFragment.processImage(image, pictureFilePath, mirrorPictureVertically());
            }
        }

        @Override
        public void autoFocusAvailable() {
            // Focus is requested as soon as the library reports autofocus support.
            cameraView.autoFocus();
        }

        @Override
        public void autoFocusUnavailable() {
            //Stub
        }

        @Override
        public void onCameraFail(final FailureReason reason) {
            super.onCameraFail(reason);
            Toast.makeText(CameraActivity.this, "Sorry, but you cannot use the camera now!",
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public boolean rotateBasedOnExif() {
            return false;
        }

        @Override
        public Camera.Parameters adjustPreviewParameters(final Camera.Parameters parameters) {
            return super.adjustPreviewParameters(parameters);
        }

        @Override
        public void onFaceDetection(final Camera.Face[] faces, final Camera camera) {
        }

        @Override
        public Camera.Size getPictureSize(final Camera.Parameters parameters) {
            // Derived from the view's current preview size, so the picture's ratio stays within
            // the 0.4 tolerance of what the preview shows whenever a ratio match exists.
            final Camera.Size previewSize = cameraView.getPreviewSize();
            final Camera.Size size = pictureSizeForPreview(parameters, previewSize);
            return size;
        }

        @Override
        public Camera.Size getPreviewSize(final int displayOrientation, final int width,
                final int height,
                final Camera.Parameters parameters) {
            log.d("CameraActivity: getPreviewSize");
            log.d("Size: " + width + "; " + height);
            log.d("displayOrientation: " + displayOrientation);

            // Camera.Size is a non-static inner class, so a Camera instance from the view is
            // needed to build the requested window size.
            final Camera.Size size = cameraView.getCamera().new Size(width, height);
            final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            Camera.Size currentSize = getOptimalPreviewSize(sizes, size, displayOrientation);
            return currentSize;
        }
    }
}
