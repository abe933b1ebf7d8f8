/*
 * Binds one SampleMetadata to a SampleTest and answers screen navigation queries over it. The
 * constructor registers the controller on the metadata; screens reach the user and the shared
 * providers through that link. Visible screens and visible measurement screens are recomputed on
 * every call, and the index, next and previous lookups all work over the measurement list.
 * Providers and the user come from static ItelApplication accessors.
 */
package com.dorrovia.android.itelmobile.metadata;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.carrier.CarrierDataProvider;
import com.dorrovia.android.itelmobile.dict.DictionaryDataProvider;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;

import java.util.LinkedList;
import java.util.List;

public class SampleMetadataController {

	private final SampleMetadata sampleMetadata;

	private final SampleTest sampleTest;

	private final ItelApplication application;

	public SampleMetadataController(ItelApplication application, SampleMetadata sampleMetadata, SampleTest sampleTest) {
		this.sampleMetadata = sampleMetadata;
		this.sampleTest = sampleTest;
		this.application = application;
		// Replaces any earlier controller on this metadata; Screen.getUser and
		// Screen.getSampleMetadataController depend on this link.
		sampleMetadata.setSampleMetadataController(this);
	}

	public SampleMetadata getSampleMetadata() {
		return sampleMetadata;
	}

	public SampleTest getSampleTest() {
		return sampleTest;
	}

	public CarrierDataProvider getCarrierDataProvider() {
		return ItelApplication.getCarrierDataProvider();
	}

	public DictionaryDataProvider getDictionaryDataProvider() {
		return ItelApplication.getDictionaryDataProvider();
	}

	public MetadataProvider getMetadataProvider() {
		return ItelApplication.getMetadataProvider();
	}

	public Screen getLandingScreen() {
		return sampleMetadata.getLandingScreen();
	}

	public User getUser() {
		return ItelApplication.getUserProfile().getUser();
	}

	/**
	 * Visibility is evaluated again on each call, so results can differ between calls if screen
	 * conditions change.
	 */
	public List<Screen> getVisibleSampleScreens() {
		List<Screen> visibleScreens = new LinkedList<>();
		for (Screen screen : sampleMetadata.getScreens()) {
			if (screen.isVisible()) {
				visibleScreens.add(screen);
			}
		}
		return visibleScreens;
	}

	/**
	 * Count, index, next and previous all use this list, so an index from one call matches another
	 * call only while visibility stays unchanged.
	 */
	public List<Screen> getVisibleSampleMeasurementScreens() {
		List<Screen> visibleScreens = new LinkedList<>();
		for (Screen screen : sampleMetadata.getScreens()) {
			if (screen.isVisible() && !screen.isNotMeasurementsScreen()) {
				visibleScreens.add(screen);
			}
		}
		return visibleScreens;
	}

	public int getScreenCount() {
		List<Screen> screens = getVisibleSampleMeasurementScreens();
		return screens.size();
	}

	/**
	 * Returns -1 when the screen is hidden or is not a measurement screen; matching uses equals,
	 * which Screen does not override, so it is by identity.
	 */
	public int indexOfScreen(Screen screen) {
		List<Screen> screens = getVisibleSampleMeasurementScreens();
		return screens.indexOf(screen);
	}

	public Screen getScreenAtIndex(int screenIndex) {
		List<Screen> screens = getVisibleSampleMeasurementScreens();
		// Throws IndexOutOfBoundsException outside 0 to getScreenCount() - 1.
		return screens.get(screenIndex);
	}
	
	/**
	 * Searches every visible screen, including non-measurement ones, and returns the first match
	 * or null.
	 */
	public Screen getScreenForNavigationTag(String navigationTag) {
		if (navigationTag == null) {
			throw new IllegalArgumentException("Navigation tag shouldn't be null"); 
		}
		List<Screen> screens = getVisibleSampleScreens();
		Screen screenForNavigationTag = null;
		for (Screen screen : screens) {
			if (navigationTag.equals(screen.getNavigationTag())) {
				screenForNavigationTag= screen;
				break;
			}
		}
		return screenForNavigationTag;
	}


	public Screen getScreenByScreenId(String screenId) {
		if (screenId == null) {
			throw new IllegalArgumentException("Screen id shouldn't be null");
		}
		List<Screen> screens = getVisibleSampleScreens();
		Screen foundScreen = null;
		for (Screen screen : screens) {
			if (screenId.equals(screen.getScreenId())) {
				foundScreen= screen;
				break;
			}
		}
		return foundScreen;
	}
	
	/**
	 * Null for the last screen or for a screen not in the measurement list, e.g. with [L, A, B], A
	 * gives B and B gives null.
	 */
	public Screen getNextScreenForScreen(Screen screen) {
		List<Screen> screens = getVisibleSampleMeasurementScreens();
		Screen nextScreen = null;
		int screenIndex = screens.indexOf(screen);
		if (screenIndex != -1) {
			int nextScreenIndex = screenIndex + 1;
			if (nextScreenIndex < screens.size()) {
				nextScreen = screens.get(nextScreenIndex);
			}
		}
		return nextScreen;
	}
	
	public Screen getPreviousScreenForScreen(Screen screen) {
		Screen previousScreen = null;
		// A non-measurement screen goes back to the landing screen, which must itself be a visible
		// measurement screen; otherwise the index is -1 and get throws.
		if (screen.isNotMeasurementsScreen()) {
			int landingScreenIndex = indexOfScreen(getLandingScreen());
			previousScreen = getVisibleSampleMeasurementScreens().get(landingScreenIndex);
		} else {
			List<Screen> screens = getVisibleSampleMeasurementScreens();
			int screenIndex = screens.indexOf(screen);
			if (screenIndex != -1) {
				// With [L, A, B], B gives A and L gives null.
				int previousScreenIndex = screenIndex - 1;
				if (previousScreenIndex >= 0) {
					previousScreen = screens.get(previousScreenIndex);
				}
			}
		}
		return previousScreen;
	}
	
	/**
	 * Searches every screen, hidden ones too, in list order; the first hit wins, and the result is
	 * null if none matches.
	 */
	public LayoutItem getLayoutItemById(String layoutItemId) {
		LayoutItem layoutItemById = null;
		for (Screen screen : sampleMetadata.getScreens()) {
			layoutItemById = screen.getLayoutItemById(layoutItemId);
			if (layoutItemById != null) {
				break;
			}
		}
		return layoutItemById;
	}

}
