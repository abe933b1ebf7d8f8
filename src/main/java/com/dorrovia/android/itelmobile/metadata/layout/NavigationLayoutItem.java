/*
 * Describes a navigation entry with a label, an optional icon and a navigation tag; it comes from
 * JSON or is built in code under a parent. Its view is a NavigationLayoutItemView. The hosting
 * screen is the item's own screen if set, otherwise the parent's, and null when neither exists. A
 * null screen makes getSampleMetadataController throw IllegalStateException.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.NavigationLayoutItemView;

import java.io.Serializable;

public class NavigationLayoutItem extends TopLevelLayoutItem implements Serializable {

    private static final long serialVersionUID = -4950741370783885308L;

    @SerializedName("label")
    private String label;
    
    @SerializedName("icon")
    private String icon;

    @SerializedName("navigationTag")
    private String navigationTag;

    /**
     * Shorthand for an entry with no icon.
     */
    public NavigationLayoutItem(LayoutItem parentItem, String layoutItemId, String label, String navigationTag) {
    	this(parentItem, layoutItemId, null, label, navigationTag);
    }
    
    /**
     * Fixes the type to NAVIGATION_ITEM and sets the parent link directly, since items built in
     * code get no parent from JSON.
     */
    public NavigationLayoutItem(LayoutItem parentItem, String layoutItemId, String icon, String label, String navigationTag) {
        this.parentItem = parentItem;
        this.layoutItemId = layoutItemId;
        this.layoutItemType = LayoutItemType.NAVIGATION_ITEM;

        this.icon = icon;
        this.label = label;
        this.navigationTag = navigationTag;
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
    
    public String getNavigationTag() {
        return navigationTag;
    }

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView view = new NavigationLayoutItemView(context);
        view.setLayoutItem(this);
        return view;
    }

    @Override
    protected Screen getHostingScreen() {
        if (getScreen() != null) return getScreen();
        // Unlike LabelLayoutItem, a missing parent gives null here instead of a
        // NullPointerException.
        return parentItem != null ? parentItem.getHostingScreen() : null;
    }

}
