/*
 * Draws a row of round dots for paging. setNumberOfDots requests a new layout as well as a redraw,
 * because the measured width grows with the count, while setCurrentDot only redraws. onMeasure and
 * onDraw both use getDotsWidth, so the drawn row fits the measured size.
 */
package com.dorrovia.android.itelmobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page, with the current page's dot drawn dark and the others light.
 */
public class DotPageIndicator extends View {

    private static final int DOT_RADIUS_DP = 4;
    private static final int DOT_SPACING_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private int numberOfDots;
    private int currentDot;

    public DotPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts the dp constants to pixels; at density 2 the radius is 8 px and the spacing 16
        // px.
        float density = getResources().getDisplayMetrics().density;
        radius = DOT_RADIUS_DP * density;
        spacing = DOT_SPACING_DP * density;
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
        requestLayout();
        invalidate();
    }

    /**
     * An index outside 0..numberOfDots-1 marks no dot.
     */
    public void setCurrentDot(int currentDot) {
        this.currentDot = currentDot;
        invalidate();
    }

    private float getDotsWidth() {
        // Three dots at radius 8 and spacing 16 give 48 + 32 = 80 px; zero dots give 0 rather than
        // a negative gap.
        return numberOfDots * 2 * radius + Math.max(0, numberOfDots - 1) * spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rounding up keeps a fractional width from clipping the last dot.
        int width = (int) Math.ceil(getDotsWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The row is centred in the view.
        float x = (getWidth() - getDotsWidth()) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < numberOfDots; i++) {
            paint.setColor(i == currentDot ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawCircle(x, y, radius, paint);
            // Advances one diameter plus the gap, from one centre to the next.
            x += 2 * radius + spacing;
        }
    }
}
