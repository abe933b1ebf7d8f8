/*
 * Converts points between a fixed 320x480 base layout and the actual screen in pixels, and scales
 * points by the screen's horizontal dpi relative to 163. The get factory picks a portrait or
 * landscape subclass from the current interface orientation, and the landscape one treats the base
 * as 480 wide and 320 tall. Every conversion truncates to int, so a round trip from base to screen
 * and back can be off by one.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.dorrovia.android.itelmobile.utils.UIUtils;

public abstract class ConversionHelper {
    protected static final float BASE_WIDTH = 320;
    protected static final float BASE_HEIGHT = 480;
    protected static final float BASE_DPI = 163;
    protected final float screenWidth;
    protected final float screenHeight;
    protected final float screenDpi;

    protected ConversionHelper(final int screenWidth, final int screenHeight, final float screenDpi) {
        super();
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.screenDpi = screenDpi;
    }

    protected abstract int fromBaseX(int baseX);

    protected abstract int fromBaseY(int baseY);

    protected abstract int toBaseX(int actual);

    protected abstract int toBaseY(int actual);

    /**
     * Both axes go through the orientation-specific subclass; in portrait on 1080x1920, base (160,
     * 240) becomes (540, 960).
     */
    public final Point fromBase(final Point srcPoint) {
        return new Point(fromBaseX(srcPoint.x), fromBaseY(srcPoint.y));
    }

    public final Point toBase(final Point srcPoint) {
        return new Point(toBaseX(srcPoint.x), toBaseY(srcPoint.y));
    }

    /**
     * Returns a scaled copy and leaves srcPoint unchanged, whereas scalePoint below modifies the
     * point it is given.
     */
    public final Point scaledPoint(final Point srcPoint) {
        final Point newPoint = new Point(srcPoint);
        newPoint.set((int) (srcPoint.x * getScaleFactor()), (int) (srcPoint.y * getScaleFactor()));
        return newPoint;
    }

    public final void scalePoint(final Point srcPoint) {
        srcPoint.set((int) (srcPoint.x * getScaleFactor()), (int) (srcPoint.y * getScaleFactor()));
    }

    /**
     * Example: an xdpi of 489 gives a factor of 3.
     */
    public final float getScaleFactor() {
        return screenDpi / BASE_DPI;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public float getScreenDpi() {
        return screenDpi;
    }

    private static class PortraitConversionHelper extends ConversionHelper {

        public PortraitConversionHelper(final int screenWidth, final int screenHeight,
                final float screenDpi) {
            super(screenWidth, screenHeight, screenDpi);
        }

        @Override
        protected int fromBaseX(final int baseX) {
            return (int) ((baseX / BASE_WIDTH) * screenWidth);
        }

        @Override
        protected int fromBaseY(final int baseY) {
            return (int) ((baseY / BASE_HEIGHT) * screenHeight);
        }

        @Override
        protected int toBaseX(final int actual) {
            return (int) ((actual / screenWidth) * BASE_WIDTH);
        }

        @Override
        protected int toBaseY(final int actual) {
            return (int) ((actual / screenHeight) * BASE_HEIGHT);
        }

    }

    private static class LandscapeConversionHelper extends ConversionHelper {

        public LandscapeConversionHelper(final int screenWidth, final int screenHeight,
                final float screenDpi) {
            super(screenWidth, screenHeight, screenDpi);
        }

        @Override
        protected int fromBaseX(final int x) {
            // Landscape swaps the base axes, measuring x against 480 and y against 320; on
            // 1920x1080, base x 240 maps to 960.
            return (int) (x / BASE_HEIGHT * screenWidth);
        }

        @Override
        protected int fromBaseY(final int y) {
            return (int) (y / BASE_WIDTH * screenHeight);
        }

        @Override
        protected int toBaseX(final int x) {
            return (int) (x / screenWidth * BASE_HEIGHT);
        }

        @Override
        protected int toBaseY(final int y) {
            return (int) (y / screenHeight * BASE_WIDTH);
        }

    }

    public static ConversionHelper get(final Activity activity) {
        final DisplayMetrics displayMetrics = UIUtils.getDefaultDisplayMetrics(activity);
        // Only the landscape constant selects the landscape helper, and any other value gets the
        // portrait one; both take their dpi from xdpi.
        final int surfaceRotation = UIUtils.getInterfaceOrientation(activity);
        if (surfaceRotation == Configuration.ORIENTATION_LANDSCAPE) {
            return new ConversionHelper.LandscapeConversionHelper(displayMetrics.widthPixels,
                    displayMetrics.heightPixels, displayMetrics.xdpi);
        } else {
            return new ConversionHelper.PortraitConversionHelper(displayMetrics.widthPixels,
                    displayMetrics.heightPixels, displayMetrics.xdpi);
        }
    }
}
