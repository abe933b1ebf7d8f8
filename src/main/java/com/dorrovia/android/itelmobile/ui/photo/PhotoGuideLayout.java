package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Places each child at the x, y of its PhotoGuideLayout.LayoutParams (AbsoluteLayout's), in
 * pixels from the top left corner.
 */
@SuppressWarnings("deprecation")
public class PhotoGuideLayout extends AbsoluteLayout {

    public PhotoGuideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
