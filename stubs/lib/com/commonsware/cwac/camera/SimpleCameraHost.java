/*
 * Stand-in for the CWAC camera library's SimpleCameraHost, which no registry serves here: a
 * CameraHost with a default for each hook an app may override. saveImage keeps nothing.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

public class SimpleCameraHost implements CameraHost {

    private static final String TAG = "SimpleCameraHost";

    /**
     * The context is ignored in this stub; the library's SimpleCameraHost keeps it.
     */
    public SimpleCameraHost(Context context) {
    }

    public boolean useFrontFacingCamera() {
        return false;
    }

    public boolean useSingleShotMode() {
        return false;
    }

    public boolean mirrorPictureVertically() {
        return false;
    }

    @Override
    public boolean processPreviewFrames() {
        return false;
    }

    @Override
    public void onPreviewFrame(byte[] data, int previewWidth, int previewHeight) {
    }

    @Override
    public int getPreviewFrameBuffersCount() {
        return 1;
    }

    @Override
    public int getPreviewFrameImageFormat() {
        return ImageFormat.NV21;
    }

    public RecordingHint getRecordingHint() {
        return RecordingHint.STILL_ONLY;
    }

    @Override
    public void saveImage(byte[] image) {
    }

    public void autoFocusAvailable() {
    }

    public void autoFocusUnavailable() {
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(TAG, "Camera failed: " + reason);
    }

    public boolean rotateBasedOnExif() {
        return true;
    }

    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    /**
     * This stub returns the camera's current picture size, while the library's SimpleCameraHost
     * picks the largest supported one.
     */
    public Camera.Size getPictureSize(Camera.Parameters parameters) {
        return parameters.getPictureSize();
    }

    public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
            Camera.Parameters parameters) {
        return parameters.getPreviewSize();
    }
}
