/*
 * Stand-in for the CWAC camera library's CameraView, which no registry serves here. A camera is a
 * device, so this view draws no preview. onResume opens android.hardware.Camera (shadowed under
 * Robolectric) and, when the host processes preview frames, queues the host's count of buffers
 * for them; the preview fills the view and is not rotated. takePicture hands the host's
 * saveImage a small solid grey JPEG made with Bitmap.compress.
 */
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class CameraView extends View implements Camera.PreviewCallback {

    private Camera camera;
    private Camera.Size previewSize;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private CameraHost getHost() {
        return ((CameraHostProvider) getContext()).getCameraHost();
    }

    public void onResume() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        // Camera.open gives null when the device has no back-facing camera.
        if (camera == null) {
            getHost().onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        if (getHost().processPreviewFrames()) {
            camera.setPreviewCallbackWithBuffer(this);
            for (int i = 0; i < getHost().getPreviewFrameBuffersCount(); i++) {
                camera.addCallbackBuffer(new byte[getPreviewFrameSizeBytes()]);
            }
        }
        camera.startPreview();
    }

    public void onPause() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getDisplayOrientation() {
        return 0;
    }

    public Rect getPreviewRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    /**
     * Gives the point in preview coordinates, or null when it lies outside the preview.
     */
    public Point convertToPreviewPoint(Point point) {
        return getPreviewRect().contains(point.x, point.y) ? new Point(point) : null;
    }

    public int getPreviewFrameSizeBytes() {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(getHost().getPreviewFrameImageFormat());
        return previewSize.width * previewSize.height * bitsPerPixel / 8;
    }

    public void autoFocus() {
        camera.autoFocus(null);
    }

    public void cancelAutoFocus() {
        camera.cancelAutoFocus();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        getHost().onPreviewFrame(data, previewSize.width, previewSize.height);
        camera.addCallbackBuffer(data);
    }

    public void takePicture(boolean needsPreview, boolean needsUpdate) {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        picture.recycle();
        getHost().saveImage(jpeg.toByteArray());
    }
}
