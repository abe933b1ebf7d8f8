/*
 * Extends a camera preview view with tap-to-focus, tap-to-meter and a live brightness reading of
 * the metered area. A screen point given to setFocusPoint or setExposurePoint becomes a square
 * around the touch, sized from the preview. That square is mapped through the inverted display
 * matrix into camera area coordinates and applied as the focus or metering area. The metering
 * rectangle stays in a field that onPreviewFrame reuses: when no worker is busy, a buffered
 * preview frame goes to one ProcessPreviewDataTask, which measures the luminosity inside that
 * rectangle and reports it to OnLuminosityChangeListener. Buffers go back to the camera either at
 * once or when the task ends, so frames keep arriving.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.commonsware.cwac.camera.CameraView;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.AsyncUtils;

import java.util.Collections;
import java.util.List;

public class ItelCameraView extends CameraView {

    private static final ItelLogger log = ItelLogger.getLogger();

    /**
     * Non-null exactly while a luminosity task runs; it doubles as the busy flag that makes
     * onPreviewFrame drop frames.
     */
    private ProcessPreviewDataTask processPreviewDataTask = null;

    private OnLuminosityChangeListener luminosityChangeListener;

    public ItelCameraView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ItelCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ItelCameraView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (isPreviewFrameProcessingInProgress()) {
            // Cancelling makes the task run onCancelled, which still hands its buffer back if a
            // camera is present.
            processPreviewDataTask.cancel(true);
        }
        super.onDetachedFromWindow();
    }

    public void setMirrored(boolean flag) {
    }

    private static boolean isSupported(String value, List<String> supported) {
        // A camera that reports no list counts as not supporting the value.
        return supported == null ? false : supported.indexOf(value) >= 0;
    }

    private boolean autoFocusSupported() {
        Camera.Parameters cameraParameters = getCamera().getParameters();
        // Both a positive focus-area count and FOCUS_MODE_AUTO are required, because setFocusPoint
        // sets that mode together with one focus area.
        return cameraParameters.getMaxNumFocusAreas() > 0 &&
                isSupported(Camera.Parameters.FOCUS_MODE_AUTO, cameraParameters.getSupportedFocusModes());
    }

    // ==========================================================================================
    // Auto-focus
    // ==========================================================================================

    private RectF focusScreenRect;

    public void setFocusPoint(Point focusScreenPoint) {
        log.d("Preview rect: " + getPreviewRect());
        log.d("Setting focus point: " + focusScreenPoint);

        if (getCamera() != null && isPreviewRectValid()) {
            Point focusPreviewPoint = convertToPreviewPoint(focusScreenPoint);
            log.d("Converted preview point: " + focusPreviewPoint);

            if (focusPreviewPoint != null) {
                // Focus uses the base square size (multiplier 1); metering below uses 1.5 times
                // it.
                focusScreenRect = calculateScreenRect(focusPreviewPoint.x, focusPreviewPoint.y, 1f);
                log.d("Focus screen rect: " + focusScreenRect);

                if (autoFocusSupported()) {
                    // Any focus cycle in progress is stopped before the parameters change;
                    // autoFocus afterwards starts a new cycle with the new area.
                    cancelAutoFocus();

                    Camera.Parameters cameraParameters = getCamera().getParameters();
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // One area of weight 1 with an empty Rect, which convertScreenRect fills in
                    // place with the converted coordinates.
                    List<Camera.Area> focusAreas = Collections.singletonList(new Camera.Area(new Rect(), 1 /* weight */));
                    convertScreenRect(focusScreenRect, focusAreas.get(0).rect);
                    log.d("Setting focus rect: " + focusAreas.get(0).rect);
                    cameraParameters.setFocusAreas(focusAreas);

                    // Changes to the parameters object apply only once written back, so the mode
                    // and area are in place before autoFocus starts.
                    getCamera().setParameters(cameraParameters);
                    autoFocus();
                } else {
                    log.d("Focus point is outside of preview boundaries " + focusPreviewPoint);
                }
            } else {
                log.w("Camera: Setting focus areas is not supported");
            }
        } else {
            log.w("Camera is detached. Skip setting focus");
        }
    }

    /**
     * Builds a square of getAreaSize() * areaMultiple pixels centred on (x, y), with left and top
     * passed through CameraUtil.clamp between 0 and the preview size minus the square. Example: a
     * 1080x1920 preview gives an area of 240; a tap at x=100 gives left = clamp(-20, 0, 840), so
     * the square starts at 0 and stays inside the preview.
     */
    private RectF calculateScreenRect(int x, int y, float areaMultiple) {
        Rect previewRect = getPreviewRect();
        int areaSize = (int) (getAreaSize() * areaMultiple);

        int left = CameraUtil.clamp(x - areaSize / 2, 0, previewRect.width() - areaSize);
        int top = CameraUtil.clamp(y - areaSize / 2, 0, previewRect.height() - areaSize);

        RectF rect = new RectF(left, top, left + areaSize, top + areaSize);

        return rect;
    }

    private void convertScreenRect(RectF sourceScreenRect, Rect targetRect) {
        Matrix matrix = getConversionMatrix();
        RectF cRectF = new RectF(sourceScreenRect);
        // mapRect maps the corners and takes their bounding box, so a rotated square stays an
        // axis-aligned rectangle.
        matrix.mapRect(cRectF);
        CameraUtil.rectFToRect(cRectF, targetRect);
    }

    private Matrix getConversionMatrix() {
        Rect previewRect = getPreviewRect();
        Matrix matrix;

        if (previewRect.width() > 0 && previewRect.height() > 0) {
            Matrix rawMatrix = new Matrix();
            // Mirroring is off here; the display orientation and the preview size decide the
            // mapping that the inverse reverses.
            CameraUtil.prepareMatrix(rawMatrix, false /* mirrorPreView */, getDisplayOrientation(),
                    new Rect(0, 0, previewRect.width(), previewRect.height()));

            matrix = new Matrix();
            // The inverse turns view coordinates back into the space that prepareMatrix maps from;
            // Camera.Area expects -1000..1000 on each axis. A matrix that cannot be inverted is
            // treated as fatal.
            boolean ok = rawMatrix.invert(matrix);
            if (!ok) {
                throw new RuntimeException("Failed to invert conversion matrix");
            }
        } else {
            log.w("CameraView bounds aren't initialized");
            // With no laid-out preview the identity matrix is returned, so the rect passes through
            // in view pixels.
            matrix = new Matrix();
        }
        return matrix;
    }

    public boolean isPreviewRectValid() {
        Rect previewRect = getPreviewRect();
        // Focus and metering requests give up unless this holds, because every area size and clamp
        // bound is derived from the preview rect.
        return previewRect != null && previewRect.width() > 0 && previewRect.height() > 0;
    }

    @Override
    public Camera.Size getPreviewSize() {
        return super.getPreviewSize();
    }

    private int getAreaSize() {
        Rect previewRect = getPreviewRect();
        // One eighth of the longer preview side: a 1080x1920 preview gives 240 px focus squares
        // and 360 px metering squares.
        return Math.max(previewRect.width(), previewRect.height()) / 8;
    }

    private boolean meteringAreaSupported() {
        Camera.Parameters cameraParameters = getCamera().getParameters();
        return cameraParameters.getMaxNumMeteringAreas() > 0;
    }

    // ==========================================================================================
    // Exposure metering
    // ==========================================================================================

    private RectF meteringScreenRect;

    public void setExposurePoint(Point meteringScreenPoint) {
        log.d("Preview rect: " + getPreviewRect());
        log.d("Setting exposure point: " + meteringScreenPoint);

        if (getCamera() != null && isPreviewRectValid()) {
            Point meteringPreviewPoint = convertToPreviewPoint(meteringScreenPoint);
            log.d("Converted preview point: " + meteringPreviewPoint);

            if (meteringPreviewPoint != null) {
                // Stored for onPreviewFrame as well, which measures brightness inside this region
                // even when the camera lacks metering areas.
                meteringScreenRect = calculateScreenRect(meteringPreviewPoint.x, meteringPreviewPoint.y, 1.5f);
                log.d("Metering screen rect: " + meteringScreenRect);

                if (meteringAreaSupported()) {
                    Camera.Parameters parameters = getCamera().getParameters();
                    List<Camera.Area> meteringAreas = Collections.singletonList(new Camera.Area(new Rect(), 1));
                    convertScreenRect(meteringScreenRect, meteringAreas.get(0).rect);
                    log.d("Setting metering area rect: " + meteringAreas.get(0).rect);
                    parameters.setMeteringAreas(meteringAreas);
                    getCamera().setParameters(parameters);
                } else {
                    log.d("Exposure point is outside of preview boundaries " + meteringPreviewPoint);
                }
            } else {
                log.w("Camera: Setting metering areas is not supported");
            }
        } else {
            log.w("Camera is detached. Skip setting exposure");
        }
    }

    // ==========================================================================================
    // Preview processing
    // ==========================================================================================

    public void setOnLuminosityChangeListener(OnLuminosityChangeListener luminosityChangeListener) {
        this.luminosityChangeListener = luminosityChangeListener;
    }

    private boolean isPreviewFrameProcessingInProgress() {
        return processPreviewDataTask != null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With setPreviewCallbackWithBuffer the camera fills only buffers that were handed back,
        // so a busy worker returns this one unprocessed, dropping the frame without starving the
        // queue.
        if (isPreviewFrameProcessingInProgress() && camera != null) {
            // worker is busy now, return buffer for next iteration
            camera.addCallbackBuffer(data);
        } else if (camera != null && data != null) {
            int bufferSizeBytes = getPreviewFrameSizeBytes();

            // Every buffer must match the frame size of the current preview; on a mismatch the
            // callback is unregistered and an IllegalStateException is thrown.
            if (bufferSizeBytes != data.length) {
                log.e("Mismatched size of buffer! Expected ");
                // passing null also clears the queued callback buffers
                camera.setPreviewCallbackWithBuffer(null);
                throw new IllegalStateException("Mismatched size of buffer! Expected");
            }

            Rect previewRect = getPreviewRect();

            // Before an exposure point is set there is no region to measure, so the buffer goes
            // straight back.
            if (previewRect != null && meteringScreenRect != null) {
                // The task owns the buffer until onPostProcessPreviewData returns it; orientation,
                // size and rect are captured now so the background work uses values that belong to
                // this frame.
                processPreviewDataTask = new ProcessPreviewDataTask(data, getDisplayOrientation(),
                        getPreviewSize(), previewRect, meteringScreenRect);
                AsyncUtils.execute(processPreviewDataTask, new Void[0]);
            } else {
                camera.addCallbackBuffer(data);
            }
        }
    }

    private class ProcessPreviewDataTask extends AsyncTask<Void, Void, Float> {

        private final Camera.Size previewImageSize;
        private final byte[] data;
        private final int displayOrientation;
        private final Rect previewRect;
        private final RectF luminosityRegionScreenRectF;

        public ProcessPreviewDataTask(byte[] data, int displayOrientation, Camera.Size previewImageSize,
                                      Rect previewRect, RectF luminosityRegionScreenRectF) {
            this.previewImageSize = previewImageSize;
            this.data = data;
            this.displayOrientation = displayOrientation;
            this.previewRect = previewRect;
            this.luminosityRegionScreenRectF = luminosityRegionScreenRectF;
        }

        @Override
        protected Float doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();

            // Maps the screen-space metering rect into pixel coordinates of the preview frame,
            // which has the camera's size and orientation rather than the view's.
            Matrix conversionMatrix = CameraUtil.getPreviewConversionMatrix(displayOrientation,
                    previewImageSize.width, previewImageSize.height, previewRect);
            RectF luminosityRegionRectF = new RectF(luminosityRegionScreenRectF);
            conversionMatrix.mapRect(luminosityRegionRectF);

            Rect luminosityRegionRect = new Rect();
            CameraUtil.rectFToRect(luminosityRegionRectF, luminosityRegionRect);

            float luminosity = 0;
            Rect previewBitmapRect = new Rect(0, 0, previewImageSize.width, previewImageSize.height);

            // Only a region wholly inside the frame is measured; otherwise 0 is returned, so
            // listeners also see 0 in that case.
            if (previewBitmapRect.contains(luminosityRegionRect)) {
                luminosity = CameraUtil.luminosityForPreviewRect(data, previewImageSize.width,
                        previewImageSize.height, luminosityRegionRect);
            } else {
                log.w("Luminosity rectangle is not inside the image");
            }

            long endTime = System.currentTimeMillis();

            return luminosity;
        }

        @Override
        protected void onPostExecute(Float luminosity) {
            onPostProcessPreviewData(luminosity);
        }

        @Override
        protected void onCancelled(Float result) {
            // Shares the finishing path so a cancelled task still returns its buffer; the result
            // may be null if the task was cancelled before it had a value, and then the listener
            // is skipped.
            onPostProcessPreviewData(result);
        }

        private void onPostProcessPreviewData(Float luminosity) {
            // Clearing the field lets the next preview frame start a new task.
            processPreviewDataTask = null;
            Camera camera = getCamera();
            if (camera != null) {
                // Returning the buffer after processing keeps the camera supplied; if the camera
                // is gone, the buffer is simply dropped.
                camera.addCallbackBuffer(data);
            }

            if (luminosity != null && luminosityChangeListener != null) {
                luminosityChangeListener.onLuminosityChange(luminosity);
            }
        }
    }

    // ==========================================================================================
    // LuminosityChangeListener interface implementation
    // ==========================================================================================

    public interface OnLuminosityChangeListener {
        /**
         * Receives, on the main thread, the luminosity measured inside the metering region, or 0
         * when that region fell outside the frame.
         */
        void onLuminosityChange(float luminosity);
    }

}
