/*
 * A section that calls reloadData after the inherited child-event handling, for every event its
 * children raise, whatever the event code.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;

import com.dorrovia.android.itelmobile.metadata.layout.section.CascadingComboboxSectionLayoutItem;

/**
 * This class provides the view for cascading combobox section layout item types.
 *
 */
public class CascadingComboboxSectionLayoutItemView extends InputSectionLayoutItemView {

    public CascadingComboboxSectionLayoutItemView(Context context) {
        super(context);
    }

    public CascadingComboboxSectionLayoutItem getCascadingComboboxSectionLayoutItem() {
        return (CascadingComboboxSectionLayoutItem)layoutItem;
    }

    @Override
    protected void onChildEvent(LayoutItemView layoutItemView, int eventCode, Object data) {
        // The superclass runs first, so the reload sees the result of its handling.
        super.onChildEvent(layoutItemView, eventCode, data);
        reloadData();
    }
}
