/*
 * Shows a guide bitmap on top of a container layout and lets callers place it by its center point
 * or nudge it up and down. The position is kept only in the image view's
 * PhotoGuideLayout.LayoutParams x and y, which hold the top-left corner. The getters add half the
 * bitmap size to turn that corner into a center, and the setter subtracts it. A non-null bitmap
 * must be set through setGuideImageBitmap before any position call, or those calls throw
 * IllegalStateException.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.UIUtils;

public class PhotoOverlayGuideView extends FrameLayout {
	private static final ItelLogger log = ItelLogger.getLogger(); 
	
	private PhotoGuideLayout guideImageContainerLayout;
	private ImageView guideImageView;
	
	/**
	 * Step size in pixels, where 0 means not yet computed; the first call to
	 * getGuideImageMovementStep fills it from UIUtils.dpToPx(context, 1).
	 */
	private int guideImageMovementDelta;
	
	public PhotoOverlayGuideView(Context context) {
		super(context);
		init();
	}
	
	public PhotoOverlayGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Inflating with this view as the parent attaches the layout's children to it, so both
		// lookups search the inflated content; the casts require those ids to be a
		// PhotoGuideLayout and an ImageView.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.photo_overlay_guide_view, this);
		guideImageContainerLayout = (PhotoGuideLayout) root.findViewById(R.id.photo_overlay_guide_view_image_container);
		
		guideImageView = (ImageView) root.findViewById(R.id.photo_overlay_guide_view_image);
	}
	
	private int getGuideImageMovementStep() {
		// If dpToPx itself returns 0, the cache never holds and the value is recomputed on every
		// move.
		if (guideImageMovementDelta == 0) {
			guideImageMovementDelta = UIUtils.dpToPx(getContext(), 1);
		}
		
		return guideImageMovementDelta;
	}
	
	public void moveGuideImageUp() {
		checkGuideImageInitialized();
		
		Point guideCenterPosition = getGuideCenterPosition();
		// Only y changes: subtracting one step moves the center up, and the clamp bounds take 0
		// and the container's height as the limits for the center.
		guideCenterPosition.y = CameraUtil.clamp(guideCenterPosition.y - getGuideImageMovementStep(), 0, guideImageContainerLayout.getHeight());
		setGuideCenterPosition(guideCenterPosition);
	}
	
	public void moveGuideImageDown() {
		checkGuideImageInitialized();
		
		Point guideCenterPosition = getGuideCenterPosition();
		// Mirrors moveGuideImageUp, adding the step to move the center down within the same
		// bounds.
		guideCenterPosition.y = CameraUtil.clamp(guideCenterPosition.y + getGuideImageMovementStep(), 0, guideImageContainerLayout.getHeight());
		setGuideCenterPosition(guideCenterPosition);
	}
	
	public void setGuidePosition(Point guidePosition) {
		log.d("setGuidePosition: " + guidePosition);
		
		setGuideCenterPosition(guidePosition);
	}
	
	/**
	 * Turns a center into a top-left corner and sizes the view to the bitmap's pixel size; e.g.
	 * center (200,150) with a 100x60 bitmap gives x 150, y 120, and getGuideCenterPosition turns
	 * that back into (200,150).
	 */
	private void setGuideCenterPosition(Point guideCenterPosition) {
		Bitmap guideImageBitmap = getGuideImageBitmapOrThrow();		
		
		// The cast requires the image view's parent to be a PhotoGuideLayout.
		PhotoGuideLayout.LayoutParams params = 
			(PhotoGuideLayout.LayoutParams) guideImageView.getLayoutParams(); 
		
		params.width = guideImageBitmap.getWidth();
		params.height = guideImageBitmap.getHeight();
		
		int center = guideCenterPosition.y;
		
		params.x = guideCenterPosition.x - guideImageBitmap.getWidth()/2;  
		params.y = center - guideImageBitmap.getHeight()/2;
		
		guideImageView.setLayoutParams(params);
	}
	
	private Point getGuideCenterPosition() {
		PhotoGuideLayout.LayoutParams params = 
			(PhotoGuideLayout.LayoutParams) guideImageView.getLayoutParams();
		
		Bitmap guideImageBitmap = getGuideImageBitmapOrThrow();
		
		Point guidePoint = new Point(params.x + guideImageBitmap.getWidth()/2, params.y + guideImageBitmap.getHeight()/2);
		
		return guidePoint;
	}
	
	/**
	 * Computes the same center as getGuideCenterPosition, but checks for the bitmap before reading
	 * the layout params.
	 */
	public Point getGuidePosition() {
		Bitmap guideImageBitmap = getGuideImageBitmapOrThrow();
		
		PhotoGuideLayout.LayoutParams params = 
			(PhotoGuideLayout.LayoutParams) guideImageView.getLayoutParams();
		
		Point guidePoint = new Point(
			params.x + guideImageBitmap.getWidth()/2, 
			params.y + guideImageBitmap.getHeight()/2);
		
		return guidePoint;
	}
	
	public void setGuideImageBitmap(Bitmap bitmap) {
		guideImageView.setImageBitmap(bitmap);
		
		// A null bitmap hides the view with GONE, and every position call then throws until a
		// bitmap is set again.
		if (bitmap != null) {
			guideImageView.setVisibility(View.VISIBLE);
		}else {
			guideImageView.setVisibility(View.GONE);
		}
	}
	
	public Bitmap getGuideImageBitmap() {
		Bitmap bitmap;
		
		if (guideImageView.getDrawable() != null) {
			// setImageBitmap installs a BitmapDrawable, so the cast holds for images set through
			// setGuideImageBitmap.
			BitmapDrawable guideDrawable = (BitmapDrawable) guideImageView.getDrawable();
			bitmap = guideDrawable.getBitmap();
		} else {
			bitmap = null;
		}					
		
		return bitmap;
	}
	
	private Bitmap getGuideImageBitmapOrThrow() {
		Bitmap guideImageBitmap = getGuideImageBitmap();
		
		if (guideImageBitmap == null) {
			throw new IllegalStateException("Guide image should be set before proceeding further");
		}	
		
		return guideImageBitmap;
	}
	
	/**
	 * Performs the same check as getGuideImageBitmapOrThrow but discards the bitmap.
	 */
	private void checkGuideImageInitialized() {
		Bitmap guideImageBitmap = getGuideImageBitmap();
		if(guideImageBitmap == null) {
			throw new IllegalStateException("Guide image should be set before proceeding further");
		}
	}
}
