/*
 * Shows a text label whose text comes from the "Labels" dictionary, looked up by the stored key.
 * Items can come from JSON or be built in code under a parent. The hosting screen is the item's
 * own screen if set, otherwise the parent's.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.view.LabelLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;

import java.io.Serializable;

public class LabelLayoutItem extends TopLevelLayoutItem implements Serializable {
	
	private static final long serialVersionUID = -1627773311438300489L;

	@SerializedName("dictionaryKey")
	private String textDictionaryKey;
	
	public String getLabelTextDictionaryKey() {
		return textDictionaryKey;
	}
	
	/**
	 * For items built in code: sets the parent link, id and the LABEL_ITEM type, since these do
	 * not come from JSON here.
	 */
	public LabelLayoutItem(LayoutItem parentItem, String layoutItemId, String textDictionaryKey) {
		super();
		
		this.parentItem = parentItem;
		this.layoutItemId = layoutItemId;
		this.layoutItemType = LayoutItemType.LABEL_ITEM;
		this.textDictionaryKey = textDictionaryKey;
	}
	
	/**
	 * Looks up the text on each call through the hosting screen's controller, so the item must
	 * reach a screen, directly or through its parent.
	 */
	public String getLabelText() {
		return getDictionaryDataProvider().getDictionaryData("Labels").getDictionaryValueForKey(textDictionaryKey);
	}

	@Override
	protected Screen getHostingScreen() {
		if (getScreen() != null) return getScreen();
		
		// Needs a non-null parentItem whenever no screen was set on this item.
		return parentItem.getHostingScreen();
	}
	
	@Override
	public LayoutItemView getItemView(Context context) {
		LayoutItemView view = new LabelLayoutItemView(context);
		view.setLayoutItem(this);
		return view;
	}	
}
