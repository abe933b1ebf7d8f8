/*
 * Shows a just-taken photo and returns the user's choice to a caller that used startForResult.
 * Retake finishes with RESULT_CANCELED. Use finishes with RESULT_OK and the same image path in
 * PHOTO_IMAGE_PATH. When the user's setting asks for it, Use first copies the file into the public
 * Pictures directory and asks the media scanner to index the copy. The PreviewFragment is created
 * with a null key and is reused by tag after recreation.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.ui.ItelActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PreviewActivity extends ItelActivity {
	private static final String NAMESPACE = PreviewActivity.class.getName();
	
	public static final String PHOTO_IMAGE_PATH = NAMESPACE.concat(".PHOTO_IMAGE_PATH");	
	
	/**
	 * Passed to startActivityForResult, so the caller receives this screen's result under request
	 * code 21.
	 */
	public static final int PREVIEW_PHOTO_FROM_CAMERA_REQUEST_CODE = 21;
	
	private PreviewFragment previewFragment;
	
	private final View.OnClickListener retakeOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	private final View.OnClickListener useOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra(PHOTO_IMAGE_PATH, getImagePath());
			
			// The copy runs synchronously in the click handler, before setResult and finish.
			if(ItelApplication.getUserProfile().getUser().getSavePicturesToCameraRoll()) {
				galleryAddImage(getImagePath());
			}
			
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	public static void startForResult(Activity context, String imagePath) {
		Intent intent = new Intent(context, PreviewActivity.class);
		intent.putExtra(PHOTO_IMAGE_PATH, imagePath);
		context.startActivityForResult(intent, PREVIEW_PHOTO_FROM_CAMERA_REQUEST_CODE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_photo_preview);

		Button retakeButton = (Button) findViewById(R.id.activity_photo_preview_retake_button);
		retakeButton.setOnClickListener(retakeOnClickListener);
		
		Button useButton = (Button) findViewById(R.id.activity_photo_preview_use_button);
		useButton.setOnClickListener(useOnClickListener);
		
		String imagePath = getImagePath();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		previewFragment = (PreviewFragment) fragmentManager.findFragmentByTag(PreviewFragment.TAG);
		if(previewFragment == null) {
			// A null key is passed, so this screen always previews the file without a decryption
			// key.
			previewFragment = PreviewFragment.newInstance(imagePath, null);
			fragmentManager
				.beginTransaction()
				.add(R.id.activity_photo_preview_container, previewFragment, PreviewFragment.TAG)
				.commit();	
		}
	}
	
	private String getImagePath() {
		Bundle extras = getIntent().getExtras();
		if(extras == null || !extras.containsKey(PHOTO_IMAGE_PATH)) {
			throw new IllegalArgumentException("Preview activity should be provided with the image path");
		}
		
		return extras.getString(PHOTO_IMAGE_PATH);
	}
	
	private static String makePublicFilePathForImage() {
        // Each copy gets a fresh random UUID name in the public Pictures directory, so copies do
        // not overwrite one another.
        File tempDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return tempDirectory.getAbsolutePath() + File.separator + UUID.randomUUID() + ".jpg";
	}
	
	private void galleryAddImage(String currentPhotoPath) {
		// create photo backup in public directory 
		String publicImagePath = makePublicFilePathForImage();
		
		// The nested try/finally blocks close the output before the input, and each one even if
		// the copy throws. An IOException is only printed, so the broadcast below still goes out
		// for a file that may be missing or only partly written.
		try {
		    InputStream in = new FileInputStream(currentPhotoPath);        
		    try {
		        OutputStream out = new FileOutputStream(publicImagePath);
		        try {
		            // Copies the file in 1024-byte chunks until read returns -1 at end of file.
		            byte[] buf = new byte[1024];
		            int len;
		            while((len=in.read(buf)) != -1) {
		                out.write(buf, 0, len);
		            }
		        } finally {
		            out.close();
		        }
		    } finally {
		        in.close();
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	    // The scan broadcast carries a file URI for the copy, so the media scanner indexes it and
	    // it appears in gallery apps.
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    File f = new File(publicImagePath);
	    Uri contentUri = Uri.fromFile(f);
	    mediaScanIntent.setData(contentUri);
	    sendBroadcast(mediaScanIntent);
	}
}
