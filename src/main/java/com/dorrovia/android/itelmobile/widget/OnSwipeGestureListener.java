package com.dorrovia.android.itelmobile.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns horizontal flings into onSwipeLeft and onSwipeRight. A fling counts when it moves further
 * sideways than up or down, by more than the paging slop and faster than the minimum fling
 * velocity.
 */
public class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private final int minSwipeDistance;
    private final int minSwipeVelocity;

    public OnSwipeGestureListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minSwipeDistance = configuration.getScaledPagingTouchSlop();
        minSwipeVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float deltaX = e2.getX() - e1.getX();
        float deltaY = e2.getY() - e1.getY();
        if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > minSwipeDistance
                && Math.abs(velocityX) > minSwipeVelocity) {
            if (deltaX > 0) {
                onSwipeRight();
            } else {
                onSwipeLeft();
            }
            return true;
        }
        return false;
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
