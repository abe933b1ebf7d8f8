/*
 * Starts through start with an image path and an optional key. onCreate adds the PreviewFragment
 * only when none is registered under PreviewFragment.TAG.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.ItelActivity;

/**
 * Shows the image at the path passed in PHOTO_IMAGE_PATH in a PreviewFragment, decrypted with
 * PHOTO_ENCRYPTION_KEY when that is set.
 */
public class PhotoViewActivity extends ItelActivity {
	private static final String NAMESPACE = PhotoViewActivity.class.getName();
	
	public static final String PHOTO_IMAGE_PATH = NAMESPACE.concat(".PHOTO_IMAGE_PATH");
	public static final String PHOTO_ENCRYPTION_KEY = NAMESPACE.concat(".PHOTO_ENCRYPTION_KEY");
	
	public static void start(Activity context, String imagePath, String encryptionKey) {
		Intent intent = new Intent(context, PhotoViewActivity.class);
		intent.putExtra(PHOTO_IMAGE_PATH, imagePath);
		intent.putExtra(PHOTO_ENCRYPTION_KEY, encryptionKey);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_view_photo);
		
		String imagePath = getImagePath();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// After the activity is recreated, the fragment manager restores the fragment, so looking
		// it up by tag prevents adding a second copy.
		PreviewFragment previewFragment = (PreviewFragment) fragmentManager.findFragmentByTag(PreviewFragment.TAG);
		if(previewFragment == null) {
			previewFragment = PreviewFragment.newInstance(imagePath, getIntent().getStringExtra(PHOTO_ENCRYPTION_KEY));
			fragmentManager
				.beginTransaction()
				.add(R.id.activity_view_photo_container, previewFragment, PreviewFragment.TAG)
				.commit();	
			// User interaction is enabled only on a fragment created here; when a restored
			// instance is found, this call is skipped.
			previewFragment.setUserInteractionEnabled(true);
		}
	}
	
	private String getImagePath() {
		Bundle extras = getIntent().getExtras();
		// A missing extra throws IllegalArgumentException, but a key that is present with a null
		// value passes and returns null.
		if(extras == null || !extras.containsKey(PHOTO_IMAGE_PATH)) {
			throw new IllegalArgumentException("Preview activity should be provided with the image path");
		}
		
		return extras.getString(PHOTO_IMAGE_PATH);
	}
}
