/*
 * Captures a photo for one photo section of a metadata screen. It can overlay a movable guide
 * image and refuse capture while measured luminosity is too low. onCreate resolves the screen and
 * section from intent extras, restores or builds a PhotoConfiguration, and wires views and
 * listeners; for enhanced configurations on screens of at least 320x480 it also places the guide.
 * Guide moves and preset changes schedule a delayed recomputation of the camera focus and exposure
 * points from the guide position plus scaled offsets. A capture is processed and shown in
 * PreviewActivity, and an accepted preview's image path is returned to this activity's caller.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.layout.section.PhotoSectionLayoutItem;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.model.UserCameraConfig;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationMetadata;
import com.dorrovia.android.itelmobile.utils.PointUtils;

public class TakePhotoActivity extends CameraActivity {

	/**
	 * Request code used by startForResult; callers match it in their own onActivityResult to
	 * receive the image path.
	 */
	public static final int TAKE_PHOTO_FROM_CAMERA_REQUEST_CODE = 18;

	/**
	 * Delay in milliseconds before updateCameraConfig runs; each guide change re-posts the
	 * runnable, so a burst of changes within 300 ms triggers one update only.
	 */
	private static final long CAMERA_CONFIG_UPDATE_DELAY = 300;

	/**
	 * Extras and saved-state keys are prefixed with the fully qualified class name.
	 */
	private static final String NAMESPACE = TakePhotoActivity.class.getName();
	public static final String PHOTO_IMAGE_PATH = NAMESPACE + ".PHOTO_IMAGE_PATH";

	public static final String PHOTO_SECTION_LAYOUT_ITEM_ID = NAMESPACE + ".PHOTO_IMAGE_PATH";

	public static final String PHOTO_SECTION_SCREEN_ID = NAMESPACE + ".PHOTO_SECTION_SCREEN_ID";

	/**
	 * Saved-state keys are kept per orientation, so a guide position saved in one orientation
	 * survives a rotation to the other and back.
	 */
	private static final String KEY_GUIDE_POSITION_LANDSCAPE = NAMESPACE + ".GUIDE_POSITION_LANDSCAPE";

	private static final String KEY_GUIDE_POSITION_PORTRAIT = NAMESPACE + ".GUIDE_POSITION_PORTRAIT";

	private String photoSectionLayoutItemId;
	private Screen screen;
	/**
	 * Read once in onCreate; metadata lookups, guide placement and saved positions all use this
	 * value rather than re-reading the orientation.
	 */
	private int initialInterfaceOrientation;

	/**
	 * Puts both extras that onCreate requires; without either one, onCreate throws.
	 */
	public static void startForResult(Activity from, String screenId, String photoSectionLayoutItemId) {
		Intent intent = new Intent(from, TakePhotoActivity.class);
		intent.putExtra(PHOTO_SECTION_SCREEN_ID, screenId);
		intent.putExtra(PHOTO_SECTION_LAYOUT_ITEM_ID, photoSectionLayoutItemId);
		from.startActivityForResult(intent, TAKE_PHOTO_FROM_CAMERA_REQUEST_CODE);
	}

	public static void start(Context from) {
		Intent intent = new Intent(from, TakePhotoActivity.class);
		from.startActivity(intent);
	}

	private final GestureDetector.SimpleOnGestureListener tapGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			// Tap-to-focus is honoured only when the configuration allows user interaction; plain
			// mode turns this on in onCreate.
			if (photoConfiguration.isAllowUserInteraction()) {
				// The tap's view coordinates are truncated to whole pixels, and the same point
				// drives both focus and exposure.
				Point point = new Point((int) event.getX(), (int) event.getY());
				cameraView.setFocusPoint(point);
				cameraView.setExposurePoint(point);
			}
			return true;
		}
	};

	private final ItelCameraView.OnLuminosityChangeListener luminosityChangedListener = new ItelCameraView.OnLuminosityChangeListener() {
		@Override
		public void onLuminosityChange(float luminosity) {
			// Only the latest value is stored; it is checked when a capture is requested, not per
			// frame.
			handleLuminosityUpdate(luminosity);
		}
	};

	private final View.OnClickListener takePhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onTakePicture();
		}
	};

	private final View.OnClickListener showHelpClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			overlayControlsView.toggleHelpViewsVisibility();
		}
	};

	private ViewGroup photoControlsContainer;

	private Button takePhotoButton;
	private Button showHelpViewButton;
	private ConversionHelper conversionHelper;

	private PhotoConfiguration photoConfiguration;
	private PhotoOverlayControlsView overlayControlsView;
	private PhotoOverlayGuideView overlayGuideView;
	private TextView luminosityTextView;

	/**
	 * Latest luminosity from preview frames. It starts at 0, so with a non-negative threshold,
	 * capture is refused until a frame reports a value above the threshold.
	 */
	private float currentLuminosityValue = 0;

	/**
	 * Posted on overlayGuideView so it runs on the UI thread and can be removed again by
	 * cancelScheduledCameraConfigUpdate.
	 */
	private final Runnable updateCameraConfigRunnable = new Runnable() {
		@Override
		public void run() {
			updateCameraConfig();
		}
	};

	private GestureDetector tapGestureDetector;
	/**
	 * Last restored guide positions per orientation, carried forward by onSaveInstanceState so the
	 * other orientation's value is not lost.
	 */
	private Point previousGuidePositionLandscape;
	private Point previousGuidePositionPortrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get the screen and photo section ids
		Bundle intentExtras = getIntent().getExtras();
		// Without both ids the activity cannot find its section, so it fails immediately.
		if (intentExtras == null || !intentExtras.containsKey(PHOTO_SECTION_LAYOUT_ITEM_ID)
				|| !intentExtras.containsKey(PHOTO_SECTION_SCREEN_ID)) {
			throw new IllegalArgumentException(
					"Camera activity should be provided with the screen and photo section ids");
		}

		String screenId = intentExtras.getString(PHOTO_SECTION_SCREEN_ID);
		photoSectionLayoutItemId = intentExtras.getString(PHOTO_SECTION_LAYOUT_ITEM_ID);

		screen = ItelApplication.getClaimController().getSampleMetadataController().getScreenByScreenId(screenId);
		if (screen == null) {
			throw new IllegalArgumentException("Failed to find screen for id: " + screenId);
		}

		// The cast assumes the item with this id is a PhotoSectionLayoutItem; an item of another
		// type would throw ClassCastException here.
		PhotoSectionLayoutItem photoSectionLayoutItem = (PhotoSectionLayoutItem) screen
				.getLayoutItemById(photoSectionLayoutItemId);
		if (photoSectionLayoutItem == null) {
			throw new IllegalArgumentException("Failed to find photo section layout item for id: "
					+ photoSectionLayoutItemId);
		}

		initialInterfaceOrientation = getInterfaceOrientation();

		// A retained configuration keeps state such as the selected guide preset across rotation;
		// only a fresh start builds one from the section.
		if (getLastCustomNonConfigurationInstance() != null) {
			// we are restoring PhotoConfiguration object after screen rotation
			photoConfiguration = (PhotoConfiguration) getLastCustomNonConfigurationInstance();
		} else {
			// it's a brand new start, we need to create PhotoConfiguration
			// object for the screen
			photoConfiguration = PhotoConfiguration.forPhotoSection(getApplicationContext(), photoSectionLayoutItem);
		}

		setContentView(R.layout.activity_photo_camera);

		tapGestureDetector = new GestureDetector(this, tapGestureListener);

		cameraView = (ItelCameraView) findViewById(R.id.activity_camera_camera_view);
		cameraView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Because onDown returns true, the detector consumes every touch on the camera
				// view.
				return tapGestureDetector.onTouchEvent(event);
			}
		});

		overlayControlsView = (PhotoOverlayControlsView) findViewById(R.id.activity_camera_photo_overlay_controls_view);
		overlayControlsView.setOnGuidePositionChangedListener(guidePositionChangedListener);
		overlayControlsView.setOnGuidePresetChangedListener(guidePresetChangedListener);

		overlayGuideView = (PhotoOverlayGuideView) findViewById(R.id.activity_camera_photo_overlay_guide_view);

		photoControlsContainer = (ViewGroup) findViewById(R.id.activity_camera_controls_container);

		takePhotoButton = (Button) findViewById(R.id.activity_camera_take_photo_button);
		takePhotoButton.setOnClickListener(takePhotoClickListener);

		showHelpViewButton = (Button) findViewById(R.id.activity_camera_help_button);
		showHelpViewButton.setOnClickListener(showHelpClickListener);

		luminosityTextView = (TextView) findViewById(R.id.activity_camera_photo_luminosity_text_view);
		luminosityTextView.setVisibility(View.GONE);

		// Frames are only analysed when a threshold exists; processPreviewFrames uses the same
		// condition, so the listener and frame processing agree.
		if (shouldMeasureLuminosity()) {
			cameraView.setOnLuminosityChangeListener(luminosityChangedListener);
		}

		conversionHelper = ConversionHelper.get(this);

		// The guide is used only for enhanced configurations on screens at least 320 wide and 480
		// high; for example, a 240x400 screen falls back to plain mode.
		if (photoConfiguration.isEnhanced()
				&& !(conversionHelper.getScreenWidth() < 320 || conversionHelper.getScreenHeight() < 480)) {
			Point previousGuidePosition = null;
			if (savedInstanceState != null) {
				previousGuidePositionLandscape = savedInstanceState.getParcelable(KEY_GUIDE_POSITION_LANDSCAPE);
				previousGuidePositionPortrait = savedInstanceState.getParcelable(KEY_GUIDE_POSITION_PORTRAIT);
				// Picks the saved position for the current orientation; both values are kept in
				// fields so the other one can be saved again later.
				previousGuidePosition = initialInterfaceOrientation == Configuration.ORIENTATION_LANDSCAPE ? previousGuidePositionLandscape
						: previousGuidePositionPortrait;
				log.d("TakePhotoActivity: restoring previous guide position: " + previousGuidePosition
						+ ". For orientation: " + initialInterfaceOrientation);
			}
			setupGuideViewForConfiguration(photoConfiguration, previousGuidePosition);
		} else {
			// photo is not enhanced or the screen is too small for the guide
			overlayControlsView.setVisibility(View.INVISIBLE);
			overlayGuideView.setVisibility(View.GONE);
			showHelpViewButton.setVisibility(View.GONE);
			photoConfiguration.setAllowUserInteraction(true);
		}
	}

	@Override
	protected boolean shouldReceiveVolumeButtonsEvents() {
		return true;
	}

	@Override
	protected void onVolumeButtonDown() {
		onTakePicture();
	}

	private void onTakePicture() {
		// The comparison is strict: with a threshold of 40, a reading of 35 or exactly 40 shows
		// the dialog, while 45 lets the capture proceed.
		if (shouldMeasureLuminosity() && !isCurrentLuminosityAcceptable()) {
			showAlertDialog("Can't take a photo", "Luminosity level is low! Please turn on the light");
		} else {
			// Stops continuous guide movement before the picture is taken.
			overlayControlsView.cancelContinuosGuideMovement();
			cameraView.takePicture(false, true);
			// Each capture attempt that passes the luminosity check is logged as a custom
			// analytics event.
			Answers.getInstance().logCustom(new CustomEvent("Photos").putCustomAttribute("TakePicture", 1));
		}
	}

	@Override
	protected boolean mirrorPictureVertically() {
		// Plain configurations are never mirrored; enhanced ones follow the metadata for the
		// current orientation.
		return photoConfiguration.isEnhanced() ? photoConfiguration
				.getPhotoConfigurationMetadata(getInterfaceOrientation()).isMirrored() : false;
	}

	@Override
	public boolean processPreviewFrames() {
		return shouldMeasureLuminosity();
	}

	private boolean shouldMeasureLuminosity() {
		return photoConfiguration.isEnhanced() && photoConfiguration.getLuminosityThreshold() != null;
	}

	private boolean isCurrentLuminosityAcceptable() {
		// Returns true whenever measurement is off, so only enhanced configurations with a
		// threshold can block capture.
		return !shouldMeasureLuminosity() || currentLuminosityValue > photoConfiguration.getLuminosityThreshold();
	}

	@SuppressLint("DefaultLocale")
	private void handleLuminosityUpdate(final float luminosity) {
		currentLuminosityValue = luminosity;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return photoConfiguration;
	}

	private void setupGuideViewForConfiguration(PhotoConfiguration photoConfiguration, Point previousGuidePosition) {
		// Help image, help text and stand text are loaded from the asset paths named in the
		// configuration.
		overlayControlsView.setHelpImageBitmap(GuideAssetHelper.getAssetAsBitmap(this,
				photoConfiguration.getHelpImagePath()));
		overlayControlsView.setHelpText(GuideAssetHelper.getAssetAsString(this, photoConfiguration.getHelpTextPath()));
		overlayControlsView.setStandConfigText(GuideAssetHelper.getAssetAsString(this,
				photoConfiguration.getStandConfigTextPath()));
		overlayControlsView.setGuidePresets(photoConfiguration.getGuidePresets());
		overlayControlsView.setSelectedGuidePresetIndex(photoConfiguration.getSelectedGuidePresetIndex());
		overlayControlsView.setHelpViewsVisible(false);

		log.d("Screen dimensions: " + conversionHelper.getScreenWidth() + "; " + conversionHelper.getScreenHeight());
		log.d("Screen dpi: " + conversionHelper.getScreenDpi());
		log.d("Conversion scale factor: " + conversionHelper.getScaleFactor());

		// The guide image is scaled by the same conversion factor used for positions, so its size
		// matches the converted coordinates.
		Bitmap guideImageBitmap = GuideAssetHelper.getAssetAsScaledBitmap(this,
				photoConfiguration.getGuideImagePath(), conversionHelper.getScaleFactor());

		log.d("Guide image dimensions: " + guideImageBitmap.getWidth() + "; " + guideImageBitmap.getHeight());

		overlayGuideView.setGuideImageBitmap(guideImageBitmap);

		// A fresh position is the user's saved position, or else the metadata default, converted
		// from base to screen coordinates, plus the converted preset offset. For example, if the
		// base point converts to (150,300) and the preset offset converts to (0,30), the guide is
		// placed at (150,330).
		if (previousGuidePosition == null) {
			PhotoConfigurationMetadata metadata = photoConfiguration
					.getPhotoConfigurationMetadata(initialInterfaceOrientation);
			Point basePoint = getGuidePosition(metadata);

			Point converted = conversionHelper.fromBase(basePoint);

			log.d("Guide position base: " + basePoint);
			log.d("Guide position converted: " + converted);
			log.d("Converter: " + conversionHelper.getClass().getSimpleName());

			Point presetPositionRelativeToBaseGuidePoint = conversionHelper
					.fromBase(photoConfiguration.getPresetGuidePositionForOrientation(initialInterfaceOrientation));

			overlayGuideView.setGuidePosition(PointUtils.sum(presetPositionRelativeToBaseGuidePoint, converted));
		} else {
			log.d("Setting previous guide position: " + previousGuidePosition);
			overlayGuideView.setGuidePosition(previousGuidePosition);
		}
	}

	private final PhotoOverlayControlsView.OnGuidePresetChangedListener guidePresetChangedListener = new PhotoOverlayControlsView.OnGuidePresetChangedListener() {

		@Override
		public void onGuidePresetChanged(int newPresetIndex) {
			log.d("onGuidePresetChanged: " + newPresetIndex);
			// The index is stored in the configuration, which is retained across rotation.
			photoConfiguration.setSelectedGuidePresetIndex(newPresetIndex);
			Point presetPosition = conversionHelper.fromBase(photoConfiguration
					.getPresetGuidePositionForOrientation(initialInterfaceOrientation));
			Point basePosition = conversionHelper
					.fromBase(photoConfiguration.getGuidePositionForOrientation(initialInterfaceOrientation));
			overlayGuideView.setGuidePosition(PointUtils.sum(presetPosition, basePosition));
			// A delayed update follows so focus and exposure track the new guide position.
			scheduleCameraConfigUpdateDelayed();
		}
	};

	private final PhotoOverlayControlsView.OnGuidePositionChangedListener guidePositionChangedListener = new PhotoOverlayControlsView.OnGuidePositionChangedListener() {
		@Override
		public void onGuideMovedUp() {
			overlayGuideView.moveGuideImageUp();
			// Each step reschedules the pending update rather than adding another one.
			scheduleCameraConfigUpdateDelayed();
		}

		@Override
		public void onGuideMovedDown() {
			overlayGuideView.moveGuideImageDown();
			scheduleCameraConfigUpdateDelayed();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// After resume, the focus and exposure points are applied again once the delay passes.
		if (photoConfiguration.isEnhanced()) {
			scheduleCameraConfigUpdateDelayed();
		}
	}

	@Override
	public void onPause() {
		if (photoConfiguration.isEnhanced()) {
			// A pending update is removed before pausing, so it does not run while the activity is
			// paused.
			cancelScheduledCameraConfigUpdate();
		}
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoConfiguration.isEnhanced()) {
			log.d("TakePhotoActivity:onSaveInstanceState");
			log.d("TakePhotoActivity: interfaceOrientation: " + initialInterfaceOrientation);
			// The current guide position is saved under the current orientation's key, and the
			// other orientation's earlier value is passed through unchanged, so repeated rotations
			// keep both.
			if (initialInterfaceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				outState.putParcelable(KEY_GUIDE_POSITION_LANDSCAPE, overlayGuideView.getGuidePosition());
				outState.putParcelable(KEY_GUIDE_POSITION_PORTRAIT, previousGuidePositionPortrait);
			} else {
				outState.putParcelable(KEY_GUIDE_POSITION_PORTRAIT, overlayGuideView.getGuidePosition());
				outState.putParcelable(KEY_GUIDE_POSITION_LANDSCAPE, previousGuidePositionLandscape);
			}
		}
	}

	private void scheduleCameraConfigUpdateDelayed() {
		scheduleCameraConfigUpdateAfterDelay(CAMERA_CONFIG_UPDATE_DELAY);
	}

	private void cancelScheduledCameraConfigUpdate() {
		overlayGuideView.removeCallbacks(updateCameraConfigRunnable);
	}

	private void scheduleCameraConfigUpdateAfterDelay(long delay) {
		// Removing first keeps at most one update pending at a time.
		overlayGuideView.removeCallbacks(updateCameraConfigRunnable);
		overlayGuideView.postDelayed(updateCameraConfigRunnable, delay);
	}

	private Point getGuidePosition(PhotoConfigurationMetadata metadata) {
		UserCameraConfig userCameraConfig = getUserCameraConfig(metadata);
		// A position the user saved for this photo configuration id takes precedence over the
		// metadata default.
		return userCameraConfig != null ? userCameraConfig.getGuidePositionAsPoint() : metadata
				.getDefaultGuidePositionAsPoint();
	}

	private UserCameraConfig getUserCameraConfig(PhotoConfigurationMetadata metadata) {
		User user = ItelApplication.getUserProfile().getUser();
		UserCameraConfig userCameraConfig = user.getUserCameraConfig(metadata.getPhotoConfigurationId());
		return userCameraConfig;
	}

	private void updateCameraConfig() {
		log.d("Starting updateCameraConfig()");
		log.d("Current orientation: " + initialInterfaceOrientation);

		PhotoConfigurationMetadata photoConfigurationMetadata = photoConfiguration
				.getPhotoConfigurationMetadata(initialInterfaceOrientation);

		int selectedGuidePresetIndex = photoConfiguration.getSelectedGuidePresetIndex();
		log.d("Selected guide preset index: " + selectedGuidePresetIndex);

		// -1 means no preset is selected
		if (selectedGuidePresetIndex != -1) {
			overlayControlsView.setSelectedGuidePresetIndex(selectedGuidePresetIndex);
		}

		// The guide position is already in screen coordinates.
		Point converted = overlayGuideView.getGuidePosition();
		log.d("Guide position: " + converted);

		Point referencePointOffset = PointUtils
				.parsePoint(photoConfigurationMetadata.getReferencePointOffset());
		log.d("Reference point offset: " + referencePointOffset);

		// scalePoint changes the point in place, which is why the logs before and after show the
		// raw and the scaled values.
		conversionHelper.scalePoint(referencePointOffset);
		log.d("Converted reference point offset: " + referencePointOffset);

		Point focalOffset = photoConfiguration
				.getFocalOffsetForOrientation(initialInterfaceOrientation);
		log.d("Focal offset: " + focalOffset);

		conversionHelper.scalePoint(focalOffset);
		log.d("Converted focal offset: " + focalOffset);

		Point apertureOffset = photoConfiguration
				.getApertureOffsetForOrientation(initialInterfaceOrientation);
		log.d("Aperture offset: " + apertureOffset);

		conversionHelper.scalePoint(apertureOffset);
		log.d("Converted aperture offset: " + apertureOffset);

		cameraView.setMirrored(photoConfigurationMetadata.isMirrored());

		// Focus is the guide position plus the reference and focal offsets; for example, guide
		// (150,330), reference (10,-20) and focal (5,5) give (165,315). Exposure below uses the
		// aperture offset in place of the focal one.
		Point focusPoint = PointUtils.sum(converted, referencePointOffset, focalOffset);
		cameraView.setFocusPoint(focusPoint);
		log.d("Focus point: " + focusPoint);

		Point exposurePoint = PointUtils.sum(converted, referencePointOffset, apertureOffset);
		cameraView.setExposurePoint(exposurePoint);
		log.d("Exposure point: " + exposurePoint);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// request code of the preview activity
			case 21: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
					if (extras == null) {
						throw new RuntimeException("There is no image provided by preview activity");
					}
					String imagePath = extras.getString(PreviewActivity.PHOTO_IMAGE_PATH);
					if (TextUtils.isEmpty(imagePath)) {
						throw new RuntimeException("There is no image provided by preview activity");
					}
					// The preview's image path is forwarded to this activity's caller, and
					// finishing returns control there.
					Intent result = new Intent();
					result.putExtra(PHOTO_IMAGE_PATH, imagePath);
					setResult(Activity.RESULT_OK, result);
					finish();
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onStartImageProcessing(final String path) {
		// The progress view stays up until onFinishImageProcessing hides it.
		showProgress(-1, R.string.activity_camera_processing_image_message);
	}

	@Override
	public void onFinishImageProcessing(final String path) {
		hideProgress();
		// A null path means saving failed; the user stays on the camera to try again.
		if (path != null) {
			PreviewActivity.startForResult(this, path);
		} else {
			log.e("Failed to save bitmap");
			Toast.makeText(this, "Failed to save image from camera.", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public int getNearAppropriateSize() {
		// Uses the section's photo resolution when it is positive, otherwise the superclass
		// default; the screen is always set once onCreate has passed its checks.
		int nearAppropriateSize;
		if (screen != null) {
			PhotoSectionLayoutItem photoSectionLayoutItem = (PhotoSectionLayoutItem) screen
					.getLayoutItemById(photoSectionLayoutItemId);
			if (photoSectionLayoutItem.getPhotoResolution() > 0) {
				nearAppropriateSize = photoSectionLayoutItem.getPhotoResolution();
			} else {
				nearAppropriateSize = super.getNearAppropriateSize();
			}
		} else {
			nearAppropriateSize = super.getNearAppropriateSize();
		}
		return nearAppropriateSize;
	}

	@Override
	public boolean isDefaultNearAppropriateSize() {
		// Sizes of 1920 or more count as the default size.
		return this.getNearAppropriateSize() >= 1920;
	}

}
