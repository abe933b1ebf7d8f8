/*
 * Converts points to and from the text form "{x,y}", adds points, and maps between pixel and dp
 * coordinates through UIUtils. Both parsers share parsePointParts, which checks the braces and
 * splits on the comma. Each parser then reads the two parts as int or float. Invalid input throws
 * IllegalArgumentException or NumberFormatException, never null.
 */
package com.dorrovia.android.itelmobile.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;

public final class PointUtils {

    private PointUtils() {
        throw new UnsupportedOperationException("Do not instantiate");
    }

    private static String[] parsePointParts(final String pointString) {
        // A null string throws NullPointerException here, before any check runs.
        String trimmedPointString = pointString.trim();

        // Five is the length of the shortest valid form, "{1,2}". "{ , }" passes this check, but
        // then fails in parsing with NumberFormatException on an empty part.
        if (TextUtils.isEmpty(trimmedPointString) || trimmedPointString.length() < 5
                || !trimmedPointString.startsWith("{") || !trimmedPointString.endsWith("}")) {
            throw new IllegalArgumentException("Invalid point string representation");
        }

        // split drops trailing empty strings, so "{12,}" yields one part and "{1,2,3}" yields
        // three; both are rejected.
        String[] pointParts = trimmedPointString.substring(1, trimmedPointString.length() - 1).split(",");
        if (pointParts.length != 2) {
            throw new IllegalArgumentException("Invalid point string represenation");
        }
        return pointParts;
    }

    public static Point parsePoint(final String pointString) {
        String[] pointParts = parsePointParts(pointString);
        // Parts are trimmed, so "{ 3 , -4 }" gives Point(3, -4); "1.5" throws
        // NumberFormatException.
        return new Point(Integer.parseInt(pointParts[0].trim()), Integer.parseInt(pointParts[1].trim()));
    }

    public static PointF parsePointF(final String pointString) {
        String[] pointParts = parsePointParts(pointString);
        return new PointF(Float.parseFloat(pointParts[0].trim()), Float.parseFloat(pointParts[1].trim()));
    }

    public static String toString(final Point point) {
        if (point == null) {
            throw new IllegalArgumentException("Point should not be null");
        }
        // Output has no spaces, so it reads back through parsePoint.
        return "{" + point.x + "," + point.y + "}";
    }

    public static String toString(final PointF point) {
        if (point == null) {
            throw new IllegalArgumentException("Point should not be null");
        }
        // Float concatenation gives "{1.0,2.0}", which parsePointF reads back but parsePoint
        // rejects.
        return "{" + point.x + "," + point.y + "}";
    }

    public static Point sum(final Point... points) {
        if (points == null || points.length == 0) {
            throw new IllegalArgumentException("points parameter is null or empty");
        }

        // The first point is copied, so inputs are not changed. {1,2}+{3,4}+{-1,0} gives {3,6}; a
        // null element throws NullPointerException.
        Point result = new Point(points[0]);
        for (int i = 1; i < points.length; i++) {
            Point currentPoint = points[i];
            result.offset(currentPoint.x, currentPoint.y);
        }
        return result;
    }

    public static Point toDpPoint(final Context context, final Point pixelPoint) {
        if (pixelPoint == null) {
            throw new IllegalArgumentException("pixelPoint should not be null");
        }

        // Each axis is converted separately by UIUtils.pxToDp with the given context.
        Point dpPoint = new Point(UIUtils.pxToDp(context, pixelPoint.x), UIUtils.pxToDp(context, pixelPoint.y));
        return dpPoint;
    }

    public static Point toPixelPoint(final Context context, final Point dpPoint) {
        if (dpPoint == null) {
            throw new IllegalArgumentException("dpPoint should not be null");
        }

        Point pixelPoint = new Point(UIUtils.dpToPx(context, dpPoint.x), UIUtils.dpToPx(context, dpPoint.y));
        return pixelPoint;
    }
}
