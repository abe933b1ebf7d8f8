/*
 * Android view helpers: dp/px conversion from display metrics, replacing or appending TextView
 * input filters, reading default display metrics to derive orientation, and a touch listener that
 * toggles whether ScrollView ancestors may intercept a child's touches. The listener's down and
 * up/cancel branches both use the private walk up the parent chain.
 */
package com.dorrovia.android.itelmobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class UIUtils {
    /**
     * Scales by the horizontal dpi over the 160 dpi baseline; with xdpi 320, 10 dp gives 20 px.
     */
    public static int dpToPx(final Context ctx, final int dp) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;
    }

    /**
     * The int px is divided by a float ratio, so the fraction survives until rounding; with xdpi
     * 320, 25 px gives 12.5, which rounds to 13.
     */
    public static int pxToDp(final Context ctx, final int px) {
        final DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        final int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }

    /**
     * Leaves exactly one LengthFilter on the view: every existing one is dropped and the given
     * filter is appended after the remaining filters.
     */
    public static void addInputLengthFilter(final TextView textView, final InputFilter.LengthFilter legthFilter) {
        final InputFilter[] currentFilters = textView.getFilters();

        if (currentFilters != null) {
            // Copied into a LinkedList because the list from Arrays.asList cannot shrink or grow.
            final List<InputFilter> filtersList = new LinkedList<InputFilter>(Arrays.asList(currentFilters));

            for (int i = 0; i < filtersList.size(); ++i) {
                final InputFilter currentFilter = filtersList.get(i);

                if (currentFilter instanceof InputFilter.LengthFilter) {
                    // Stepping i back after a removal makes the loop re-check the element that
                    // shifted into this slot.
                    filtersList.remove(i--);
                }
            }

            filtersList.add(legthFilter);
            textView.setFilters(filtersList.toArray(new InputFilter[filtersList.size()]));
        }
        else {
            textView.setFilters(new InputFilter[]{legthFilter});
        }
    }

    /**
     * Appends without removing anything, so repeated calls stack filters of the same kind.
     */
    public static void addInputFilter(final TextView textView, final InputFilter inputFilter) {
        final InputFilter[] currentFilters = textView.getFilters();

        if (currentFilters != null) {
            final List<InputFilter> filtersList = new LinkedList<InputFilter>(Arrays.asList(currentFilters));

            filtersList.add(inputFilter);
            textView.setFilters(filtersList.toArray(new InputFilter[filtersList.size()]));
        }
        else {
            textView.setFilters(new InputFilter[]{inputFilter});
        }
    }

    public static DisplayMetrics getDefaultDisplayMetrics(final Activity context) {
        final Display display = context.getWindowManager().getDefaultDisplay();
        final DisplayMetrics displayMetrics = new DisplayMetrics();

        display.getMetrics(displayMetrics);

        return displayMetrics;
    }

    /**
     * Compares pixel width and height of the default display; equal sides give the square value.
     */
    public static int getInterfaceOrientation(final Activity context) {
        final DisplayMetrics displayMetrics = getDefaultDisplayMetrics(context);
        final int orientation;

        if (displayMetrics.widthPixels == displayMetrics.heightPixels) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }
    
    /*
     * This function is adding ability to scroll any specific view even if its inside
     * a parent scroll view
     */
    public static void setInnerViewScrolling(final View v, final boolean isScrolling ){
    	v.setOnTouchListener(new View.OnTouchListener() {
    		
    		@Override
    	    public boolean onTouch(View v, MotionEvent event) {
    			
    	        // On touch down, every ScrollView ancestor receives isScrolling as its
    	        // disallow-intercept flag; up or cancel sends the opposite value.
    	        if (event.getAction() == MotionEvent.ACTION_DOWN) 
    	        {
    	        	requestDisallowParentInterceptTouchEvent(v, isScrolling);
    	        } 
    	        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
    	        {	   
    	        	requestDisallowParentInterceptTouchEvent(v, !isScrolling);
    	        }
    	        // Returning false leaves the event unconsumed, so the view's own touch handling
    	        // still runs.
    	        return false;
    	    }
    	});  
    }
    
    private static void requestDisallowParentInterceptTouchEvent(View v, boolean isScrolling)
    {
    	// Walks up while the parent is a View, flagging every ScrollView on the way, not just the
    	// nearest one.
    	while (v.getParent() != null && v.getParent() instanceof View) 
        {
            if (v.getParent() instanceof ScrollView)
            {
                v.getParent().requestDisallowInterceptTouchEvent(isScrolling);
            }

            v = (View) v.getParent();
        }
    }

    private UIUtils() {
        throw new UnsupportedOperationException("Do not instantiate");
    }
}
