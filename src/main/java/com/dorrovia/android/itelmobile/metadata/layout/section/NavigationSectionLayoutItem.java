package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;

import com.dorrovia.android.itelmobile.metadata.Screen;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.NavigationLayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.NavigationSectionLayoutItemView;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Representation of screen navigation section (to easier navigate between multiple screens which might exist at the same time).
 */
public class NavigationSectionLayoutItem extends SectionLayoutItem implements Serializable {

    private static final long serialVersionUID = -2836732344162455074L;

    /**
     * Check if screen represented by given argument has its own navigation layout item in this navigation section layout item.
     */
    public boolean containsNavigationLayoutItemForScreen(Screen screen) {
        NavigationLayoutItem navigationItem = getNavigationLayoutItemForScreen(screen);
        return navigationItem != null;
    }

    /**
     * Create new navigation layout item for screen and add it to this section.
     */
    public NavigationLayoutItem addNavigationLayoutItem(Screen screen) {
        // The screen id becomes the navigation item's layout item id.
        String layoutItemId = screen.getScreenId();
        String name = screen.getScreenLandingPageItemName();
        // Falls back to the screen title when the screen has no landing page item name.
        if (name == null) {
            name = screen.getScreenTitle();
        }

        NavigationLayoutItem navigationItem = new NavigationLayoutItem(this, layoutItemId , name, screen.getNavigationTag());
        // The item takes the screen's visibility condition, so it is shown or hidden under the
        // same rule as the screen.
        navigationItem.setVisibilityCondition(screen.getVisibilityCondition());
        addNavigationItem(navigationItem);

        return navigationItem;
    }

    /**
     * Get navigation item for screen. Return <code>null</code> if such navigation layout item doesn't exist.
     */
    public NavigationLayoutItem getNavigationLayoutItemForScreen(Screen screen) {
        if (childItems == null) {
            return null;
        }

        for (LayoutItem navigationChild : childItems) {
            // The cast assumes every child is a NavigationLayoutItem. Any other child type throws
            // ClassCastException.
            NavigationLayoutItem navigationLayoutItem = (NavigationLayoutItem) navigationChild;
            // Items are matched by navigation tag, not by screen id. A stored item with a null tag
            // throws here.
            if (navigationLayoutItem.getNavigationTag().equals(screen.getNavigationTag())) {
                return navigationLayoutItem;
            }
        }

        return null;
    }

    /**
     * Remove all navigation items from this navigation section.
     */
    public void removeAllNavigationItems() {
        // The list is dropped rather than cleared. Lookups treat null as empty, and the next add
        // creates a new list.
        this.childItems = null;
    }

    /*
     **********************************************************************************************************************************************************************
     * Private *
     *****************
     */
    private void addNavigationItem(NavigationLayoutItem navigationItem) {
        if (childItems == null) {
            childItems = new LinkedList<>();
        }

        childItems.add(navigationItem);
        // The parent is set here because items created at runtime do not pass through
        // onAfterDeserialization.
        navigationItem.setParentItem(this);
    }

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView itemView = new NavigationSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }
}
