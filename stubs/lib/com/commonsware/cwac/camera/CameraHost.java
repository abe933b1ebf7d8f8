/*
 * Stand-in for the CWAC camera library's CameraHost, which no registry serves here: what the
 * CameraView stand-in asks of its host. SimpleCameraHost holds the other hooks with their defaults.
 */
package com.commonsware.cwac.camera;

public interface CameraHost {

    enum RecordingHint {
        STILL_ONLY
    }

    enum FailureReason {
        UNKNOWN
    }

    boolean processPreviewFrames();

    void onPreviewFrame(byte[] data, int previewWidth, int previewHeight);

    int getPreviewFrameBuffersCount();

    int getPreviewFrameImageFormat();

    void saveImage(byte[] image);

    void onCameraFail(FailureReason reason);
}
