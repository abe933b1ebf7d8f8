/*
 * Holds the list of screens for one sample/service type pair, mapped from JSON field names through
 * Gson annotations and kept as a Serializable. After it is read back, onAfterDeserialization
 * numbers the screens, links each one back to this object and fills the landing screen's
 * navigation section. The controller link is transient; the SampleMetadataController constructor
 * sets it.
 */
package com.dorrovia.android.itelmobile.metadata;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SampleMetadata implements Serializable {

	private static final long serialVersionUID = -3316878959008514430L;

	@SerializedName("id")
	private String sampleMetadataId;

	@SerializedName("serviceType")
	private String sampleServiceType;

	@SerializedName("sampleType")
	private String sampleType;

	@SerializedName("screens")
	private List<Screen> screens;

	private transient SampleMetadataController sampleMetadataController;

	public SampleMetadataController getSampleMetadataController() {
		return sampleMetadataController;
	}

	public void setSampleMetadataController(
			SampleMetadataController sampleMetadataController) {
		this.sampleMetadataController = sampleMetadataController;
	}

	public String getSampleServiceType() {
		return sampleServiceType;
	}

	public String getSampleType() {
		return sampleType;
	}

	public List<Screen> getScreens() {
		return screens;
	}
	
	/**
	 * Returns the first screen flagged as landing, or null if there is none; screens must not be
	 * null here.
	 */
	public Screen getLandingScreen() {
		Screen landingScreen = null;
		for (Screen screen : screens) {
			if (screen.isLanding()) {
				landingScreen = screen;
				break;
			}
		}
		return landingScreen;
	}

	/**
	 * Screens are linked and their own hooks run before the navigation section is touched; indices
	 * follow list order, 0 to n-1. The section is emptied first so a repeated call adds no
	 * duplicates, then each non-landing screen flagged for the landing page is added in list
	 * order. A missing landing screen, or one without a navigation section, makes this throw.
	 */
	void onAfterDeserialization() {
		if (screens != null) {
			int index = 0;
			for (Screen screen : screens) {
				screen.setOrderIndex(index++);
				screen.setSampleMetadata(this);
				screen.onAfterDeserialization();
			}
			Screen landingScreen = getLandingScreen();
			landingScreen.removeNavigationLayoutItems();
			for (Screen screen : screens) {
				if (!screen.isLanding() &&
						screen.isVisibleAsItemOnLandingPage()) {
					landingScreen.addNavigationLayoutItem(screen);
				}
			}
		}
	}
}
