/*
 * A section that holds one barcode scanner input. It reuses the input section's child list,
 * exposes the first child as the scanner item, and renders through its own barcode section view.
 */
package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;

import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.BarcodeSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;

import java.io.Serializable;

/**
 * Representation of section of one barcode scanner item.
 */
public class BarcodeSectionLayoutItem extends InputSectionLayoutItem implements Serializable {

    private static final long serialVersionUID = 2269839294851516699L;

    /**
     * Get barcode scanner item from this section.
     */
    public InputLayoutItem getBarcodeLayoutItem() {
        // The scanner item is the first input child. A null list throws NullPointerException, and
        // an empty list throws IndexOutOfBoundsException.
        return inputChildItems.get(0);
    }

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView itemView = new BarcodeSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }
}
