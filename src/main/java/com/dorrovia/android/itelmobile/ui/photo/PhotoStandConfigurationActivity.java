/*
 * Lets the user adjust where a guide image sits over the camera preview for one photo
 * configuration, then moves on to the next configuration. onCreate reads the configuration id from
 * the intent, looks up its metadata through the user's PhotoConfigurationController, and sets
 * orientation, help content and the guide image. Positions are stored in base coordinates:
 * ConversionHelper.fromBase converts them for display and toBase converts them back for saving. Up
 * and down events from the controls view move the guide. Next saves the position as a per-user
 * camera config, or removes that config when the position matches the default. Reset restores the
 * default.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationController;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationMetadata;

public class PhotoStandConfigurationActivity extends CameraActivity {
	/**
	 * Prefixing extra keys with the class name keeps them from colliding with other activities'
	 * extras.
	 */
	private static final String NAMESPACE = PhotoStandConfigurationActivity.class.getName(); 
	
	public static final String PHOTO_CONFIGURATION_METADATA_ID = NAMESPACE.concat(".PHOTO_CONFIGURATION_METADATA_ID");
	
	private PhotoConfigurationMetadata photoConfigurationMetadata;
	private String photoConfigurationMetadataId;
	
	private PhotoOverlayControlsView overlayControlsView;
	private PhotoOverlayGuideView overlayGuideView;
	private Button nextButton;
	private Button resetButton;
	
	private ConversionHelper conversionHelper;
	
	/**
	 * Forwards control events to the guide view; each event moves the guide by one step and throws
	 * if no guide bitmap is set.
	 */
	private final PhotoOverlayControlsView.OnGuidePositionChangedListener guidePositionChangedListener = new PhotoOverlayControlsView.OnGuidePositionChangedListener() {		
		@Override
		public void onGuideMovedUp() {
			overlayGuideView.moveGuideImageUp();
		}
		
		@Override
		public void onGuideMovedDown() {
			overlayGuideView.moveGuideImageDown();
		}
	};
	
	/**
	 * Sets the extra that onCreate requires; an intent without it makes onCreate throw.
	 */
	public static void start(Context context, String photoConfigurationMetadataId) {
		Intent intent = new Intent(context, PhotoStandConfigurationActivity.class);
		intent.putExtra(PHOTO_CONFIGURATION_METADATA_ID, photoConfigurationMetadataId);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// A missing extra or an id with no metadata throws IllegalArgumentException, so the screen
		// never runs without valid metadata.
		if(extras == null || !extras.containsKey(PHOTO_CONFIGURATION_METADATA_ID)) {
			throw new IllegalArgumentException("Photo stand configuration activity should be provided with the photo configuration metadata id");
		}
		
		photoConfigurationMetadataId = extras.getString(PHOTO_CONFIGURATION_METADATA_ID);
		photoConfigurationMetadata = getPhotoStandConfigurationController().getPhotoConfiguration(photoConfigurationMetadataId);
		if(photoConfigurationMetadata == null) {
			throw new IllegalArgumentException("Failed to find photo configuration metadata for id: " + photoConfigurationMetadataId);
		}
		
		// Must be assigned before setupGuideViewForConfigurationMetadata, which uses its scale
		// factor and fromBase.
		conversionHelper = ConversionHelper.get(this);
		
		setContentView(R.layout.activity_photo_stand_config);
		
		// cameraView is not declared in this class; it comes from the CameraActivity hierarchy.
		cameraView = (ItelCameraView) findViewById(R.id.activity_photo_stand_config_camera_view);
		
		overlayControlsView = (PhotoOverlayControlsView) findViewById(R.id.activity_photo_stand_config_overlay_controls_view);
		overlayControlsView.setOnGuidePositionChangedListener(guidePositionChangedListener);
		
		overlayGuideView = (PhotoOverlayGuideView) findViewById(R.id.activity_photo_stand_config_overlay_guide_view);
		
		// Both setup calls use overlayControlsView and overlayGuideView, so the lookups above must
		// come first.
		setupInterfaceOrientation(photoConfigurationMetadata);
		setupGuideViewForConfigurationMetadata(photoConfigurationMetadata);
		
		TextView photoConfigPositionTextView = (TextView) findViewById(R.id.activity_photo_stand_config_position_text_view);
		photoConfigPositionTextView.setText(photoConfigurationMetadata.getDisplayName());
		
		nextButton = (Button) findViewById(R.id.activity_photo_stand_config_next_button);
		// The label is chosen once: "Next" if the controller reports a configuration after this
		// id, otherwise "Finish".
		nextButton.setText(getPhotoStandConfigurationController().hasNextPhotoConfiguration(photoConfigurationMetadataId) ? "Next" : "Finish");		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// When a next configuration exists, its activity is launched first; in every case
				// the current position is saved and this screen closes.
				PhotoConfigurationMetadata photoConfigMetadata = getPhotoStandConfigurationController().getNextPhotoConfiguration(photoConfigurationMetadataId);
				if(photoConfigMetadata != null) {
					start(PhotoStandConfigurationActivity.this, photoConfigMetadata.getPhotoConfigurationId());
				}
				
				savePhotoConfigurationChanges();
				
				finish();
			}
		});
		 
		resetButton = (Button) findViewById(R.id.activity_photo_stand_config_reset_button);
		resetButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The default is converted to view coordinates and the stored override is removed
				// at once; no saveAsync call is made here.
				Point guidePosition = photoConfigurationMetadata.getDefaultGuidePositionAsPoint();
				Point convertedGuidePosition = conversionHelper.fromBase(guidePosition);
				
				overlayGuideView.setGuidePosition(convertedGuidePosition);
				
				User user = ItelApplication.getUserProfile().getUser();
				user.removeUserCameraConfig(photoConfigurationMetadataId);
			}
		});
	}
	
	@Override
	protected boolean mirrorPictureVertically() {
		return photoConfigurationMetadata.isMirrored();
	}
		
	private void setupInterfaceOrientation(PhotoConfigurationMetadata configMetadata) {
		// Landscape metadata locks the screen to landscape, and every other orientation value
		// locks it to portrait.
		if (photoConfigurationMetadata.getOrientation() == PhotoConfigurationMetadata.PhotoOrientation.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	private void setupGuideViewForConfigurationMetadata(PhotoConfigurationMetadata configMetadata) {
		overlayControlsView.setHelpImageBitmap(GuideAssetHelper.getAssetAsBitmap(this, configMetadata.getHelpImagePath()));
		overlayControlsView.setHelpText(GuideAssetHelper.getAssetAsString(this, configMetadata.getHelpTextPath()));
		overlayControlsView.setStandConfigText(GuideAssetHelper.getAssetAsString(this, configMetadata.getStandConfigTextPath()));
		overlayControlsView.setHelpViewsVisible(true);
		overlayControlsView.setGuideMovementAllowed(configMetadata.isGuideMovementAllowed());
		
		// The guide bitmap is scaled by half of the conversion scale factor, e.g. a factor of 3.0
		// scales it by 1.5.
		Bitmap guideImage = GuideAssetHelper.getAssetAsScaledBitmap(this, configMetadata.getGuideImagePath(), conversionHelper.getScaleFactor()/2.0f);
		log.d("Guide image dimensions: " + guideImage.getWidth() + "; " + guideImage.getHeight());
		
		// The bitmap must be set before setGuidePosition, because placing the guide needs the
		// bitmap's size.
		overlayGuideView.setGuideImageBitmap(guideImage);
		
		Point guidePosition = getGuidePosition(configMetadata);
		Point convertedGuidePosition = conversionHelper.fromBase(guidePosition);
		overlayGuideView.setGuidePosition(convertedGuidePosition);
	}
	
	private PhotoConfigurationController getPhotoStandConfigurationController() {
		return ItelApplication.getUserProfile().getUser().getPhotoStandConfigurationController();
	}
	
	private UserCameraConfig getUserCameraConfig() {
		User user = ItelApplication.getUserProfile().getUser();
		UserCameraConfig cameraConfig = user.getUserCameraConfig(photoConfigurationMetadataId);
		return cameraConfig;
	}
	
	private Point getGuidePosition(PhotoConfigurationMetadata configMetadata) {
		UserCameraConfig userCameraConfig = getUserCameraConfig();
		// A user's saved position, in base coordinates, takes priority over the metadata default.
		return userCameraConfig != null ? userCameraConfig.getGuidePositionAsPoint() : configMetadata.getDefaultGuidePositionAsPoint();
	}
	
	/**
	 * The current view center is converted back to base coordinates. A position equal to the
	 * default removes any existing override, as reset does. Otherwise the override is created or
	 * updated and the user is saved asynchronously.
	 */
	private void savePhotoConfigurationChanges() {
		Point guidePosition = overlayGuideView.getGuidePosition();
		Point convertedGuidePosition = conversionHelper.toBase(guidePosition);
		
		// Point.equals compares both x and y; e.g. a default of (100,200) and a converted center
		// of (100,200) take the removal branch.
		if(!convertedGuidePosition.equals(photoConfigurationMetadata.getDefaultGuidePositionAsPoint())) {
			User user = ItelApplication.getUserProfile().getUser();
			UserCameraConfig cameraConfig = user.getUserCameraConfig(photoConfigurationMetadataId);
			
			if(cameraConfig == null) {
				UserCameraConfig newCameraConfig = user.addUserCameraConfig(photoConfigurationMetadataId, convertedGuidePosition);
				log.d("Added new user camera config: " + newCameraConfig);
			}else {
				cameraConfig.setGuidePositionPoint(convertedGuidePosition);
				log.d("Updating existing camera config: " + cameraConfig);
			}
			
			// Only the add and update branches call saveAsync; the removal branch does not.
			user.saveAsync();
		} else {
			ItelApplication.getUserProfile().getUser().removeUserCameraConfig(photoConfigurationMetadataId);
		}
	}
}
