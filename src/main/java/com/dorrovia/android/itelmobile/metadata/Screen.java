/*
 * Represents one metadata screen: a list of top-level layout items plus flags for the landing,
 * measurement and landing-page navigation roles. Visibility combines an optional condition with
 * whether any top-level item is visible, and input validation runs over visible items only. After
 * reading, onAfterDeserialization drops null items and links the condition and the items back to
 * this screen; SampleMetadata then calls the navigation helpers on the landing screen. The user
 * and the controller are reached through the transient sampleMetadata back-link, which must be set
 * first.
 */
package com.dorrovia.android.itelmobile.metadata;

import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.attribute.VisibilityCondition;
import com.dorrovia.android.itelmobile.metadata.attribute.VisibilityContext;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.TopLevelLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.NavigationSectionLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.SectionLayoutItem;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.validation.InputValidation;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;
import com.dorrovia.android.itelmobile.validation.InputValidationScreenDescriptor;
import com.dorrovia.android.itelmobile.validation.SimpleInputValidationScreenDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Screen implements InputValidation, VisibilityContext, Serializable {

	private static final long serialVersionUID = -2023751189821474702L;

	private static final ItelLogger log = ItelLogger.getLogger();

	@SerializedName("id")
	private String screenId;

	@SerializedName("title")
	private String screenTitle;

	@SerializedName("isLanding")
	private boolean isLanding;

	@SerializedName("notMeasurementsScreen")
	private boolean notMeasurementsScreen;
	
	@SerializedName("navigationTag")
	private String navigationTag;

	@SerializedName("items")
	private List<TopLevelLayoutItem> items;
	
	@SerializedName("landingPageItemName")
	private String screenLandingPageItemName;
	
	@SerializedName("visibleAsItemOnLandingPage")
	private boolean visibleAsItemOnLandingPage;
	
	@SerializedName("visibleIf") 
	private VisibilityCondition visibilityCondition;

	/**
	 * Not stored; SampleMetadata.onAfterDeserialization sets it.
	 */
	private transient SampleMetadata sampleMetadata;

	/**
	 * Position in the metadata's screen list, assigned after reading.
	 */
	private int orderIndex;

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public SampleMetadata getSampleMetadata() {
		return sampleMetadata;
	}

	public void setSampleMetadata(SampleMetadata sampleMetadata) {
		this.sampleMetadata = sampleMetadata;
	}

	public String getScreenId() {
		return screenId;
	}

	public boolean isLanding() {
		return isLanding;
	}
	
	public boolean isNotMeasurementsScreen() {
		return notMeasurementsScreen;
	}
	
	public String getScreenTitle() {
		return screenTitle;
	}
	
	public String getNavigationTag() {
		return navigationTag;
	}

	public List<TopLevelLayoutItem> getItems() {
		return items;
	}
	
	public String getScreenLandingPageItemName() {
		return screenLandingPageItemName;
	}
	
	public boolean isVisibleAsItemOnLandingPage() {
		return visibleAsItemOnLandingPage;
	}
	
	public VisibilityCondition getVisibilityCondition() {
		return visibilityCondition;
	}
	
	/**
	 * Never null; empty when items is null.
	 */
	public List<TopLevelLayoutItem> getVisibleItems() {
		List<TopLevelLayoutItem> visible = new LinkedList<>();
		if (items != null) {
			for (TopLevelLayoutItem layoutItem : items) {
				if (layoutItem.isVisible()) {
					visible.add(layoutItem);
				}
			}
		}
		return visible;
	}

	/**
	 * Delegates to each top-level item in turn; the first non-null result wins.
	 */
	public LayoutItem getLayoutItemById(String layoutItemId) {
		LayoutItem layoutItemById = null;			
		if (items == null) {
			return null;
		}
		for (TopLevelLayoutItem topLevelLayoutItem : items) {
			layoutItemById = topLevelLayoutItem.getLayoutItemById(layoutItemId);
			if (layoutItemById != null) {
				break;
			}
		}
		return layoutItemById;
	}
	
	public LayoutItem getLayoutItemByInputKey(String inputKey) {
		LayoutItem layoutItemByInputKey = null;			
		if (items == null) {
			return null;
		}
		for (TopLevelLayoutItem topLevelLayoutItem : items) {
			layoutItemByInputKey = topLevelLayoutItem.getLayoutItemByInputKey(inputKey);
			if (layoutItemByInputKey != null) {
				break;
			}
		}
		return layoutItemByInputKey;
	}

	/**
	 * Requires a SampleMetadataController to have been built for this screen's metadata, else the
	 * chain reaches null.
	 */
	public User getUser() {
		getSampleMetadata().getSampleMetadataController();
		return getSampleMetadata().getSampleMetadataController().getUser();
	}
	
	public boolean isVisible() {
		
		boolean isVisible;
		boolean doVisibleItemsCheck = true;
		
		// checking the explicit condition if set
		if (visibilityCondition != null) {
			// A false condition decides the result, and the item check below is skipped.
			isVisible = visibilityCondition.checkVisibility();
			if (!isVisible) {
				doVisibleItemsCheck = false;
			}
		} else {
			isVisible = true;
		}
		// checking is there is at least 1 visible item on this screen
		if (getVisibleItems() != null && doVisibleItemsCheck == true) {
			// getVisibleItems never returns null, so this runs whenever the condition passed or is
			// absent: e.g. no condition and two visible items give true, while a true condition
			// with no visible items gives false.
			if (getVisibleItems().isEmpty() == false) {
				isVisible = true;
			} else {
				isVisible = false;
			}
		}
		log.d("isVisible for screen " + screenId + " is set to " + isVisible);
		
		return isVisible;
	}

	/**
	 * Each top-level item is added before its dependent children; the dependent children of items
	 * that do not depend on the key themselves are still collected.
	 */
	public List<LayoutItem> getDependentLayoutItems(String dependsOn) {
		List<LayoutItem> dependents = new LinkedList<LayoutItem>();
		if (items != null) {
			for (TopLevelLayoutItem layoutItem : items) {
				if (layoutItem.dependsOn(dependsOn)) {
					dependents.add(layoutItem);
				}
				List<LayoutItem> children = layoutItem.getDependentChildren(dependsOn);
				dependents.addAll(children);
			}
		}
		return dependents;
	}

	void onAfterDeserialization() {
		if (visibilityCondition != null) {
			visibilityCondition.setVisibilityContext(this);
		}
		if (items != null) {			
			// Items of an unrecognized type were deserialized as null and are skipped.
			items.removeAll(Collections.singleton(null));
			// Nulls are removed before this loop so setScreen is never called on one.
			for (TopLevelLayoutItem layoutItem : items) {
				layoutItem.setScreen(this);
				layoutItem.onAfterDeserialization();
			}
		}
	}

	/**
	 * Only a landing screen whose items include a navigation section can take entries; any other
	 * screen throws RuntimeException.
	 */
	public void addNavigationLayoutItem(Screen screen) {
		if (!isLanding) {
			throw new RuntimeException("Adding navigation item for not landing screen");
		}
		NavigationSectionLayoutItem navigationSectionLayoutItem = getNavigationSectionLayoutItem();
		if (navigationSectionLayoutItem == null) {
			throw new RuntimeException("Navigation section for landing screen should be defined in the metadata");
		}
		navigationSectionLayoutItem.addNavigationLayoutItem(screen);
	}

	/**
	 * A non-landing screen only logs an error and still goes on; without a navigation section the
	 * call does nothing.
	 */
	public void removeNavigationLayoutItems() {
		if (!isLanding()) {
			log.e("Only landing screen can have navigation section");
			
		}
		NavigationSectionLayoutItem navigationSectionLayoutItem = getNavigationSectionLayoutItem();
		if (navigationSectionLayoutItem != null) {
			navigationSectionLayoutItem.removeAllNavigationItems();
		}
	}

	/**
	 * Returns the first section item of type NAVIGATION, or null; items must not be null. The cast
	 * cannot fail because the type check comes first.
	 */
	private NavigationSectionLayoutItem getNavigationSectionLayoutItem() {
		NavigationSectionLayoutItem navigationSectionLayoutItem = null;
		for (TopLevelLayoutItem layoutItem : items) {
			if (layoutItem.getLayoutItemType() != LayoutItem.LayoutItemType.SECTION_ITEM) {
				continue;
			}
			SectionLayoutItem sectionLayoutItem = (SectionLayoutItem) layoutItem;
			if (sectionLayoutItem.getSectionType() == SectionLayoutItem.SectionLayoutItemType.NAVIGATION) {
				navigationSectionLayoutItem = (NavigationSectionLayoutItem) sectionLayoutItem;
				break;
			}
		}
		return navigationSectionLayoutItem;
	}

	public InputValidationScreenDescriptor getInputValidationScreenDescriptor() {
		// The bundle carries this screen's id under ScreenActivity's extra key; the descriptor
		// also holds the id, the title, the activity class and this screen.
		Bundle navigationArguments = new Bundle(1);
		navigationArguments.putString(ScreenActivity.EXTRA_SCREEN_ID, screenId);
		InputValidationScreenDescriptor screenDescriptor = new SimpleInputValidationScreenDescriptor(
				screenId, getScreenTitle(), ScreenActivity.class, navigationArguments, this);
		return screenDescriptor;
	}

	@Override
	public List<InputValidationIssue> validateInput(InputValidationIssueType issueType) {
		List<InputValidationIssue> issues = new LinkedList<InputValidationIssue>();
		if (items != null) {
			for (LayoutItem item : items) {
				if (item.isVisible()) {
					List<InputValidationIssue> validate = item.validateInput(issueType);
					issues.addAll(validate);
				}
			}
		}
		return issues;
	}

	@Override
	public SampleMetadataController getSampleMetadataController() {
		return getSampleMetadata().getSampleMetadataController();
	}
}
