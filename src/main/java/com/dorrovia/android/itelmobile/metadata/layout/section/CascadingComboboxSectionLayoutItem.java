package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.view.CascadingComboboxSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;

import java.io.Serializable;

/**
 * Representation of one cascading combobox section.
 */
public class CascadingComboboxSectionLayoutItem extends InputSectionLayoutItem implements Serializable {

    private static final long serialVersionUID = -8169268044870137367L;

    /**
     * Key used for identifying source of data for primary combo box.
     */
    @SerializedName("sourceDictionary")
    private String sourceDictionary;

    @Override
    public LayoutItemView getItemView(Context context) {
        // Each call creates a new view and binds it to this section before returning it.
        CascadingComboboxSectionLayoutItemView itemView = new CascadingComboboxSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }

    /**
     * Get key which identifies source of data for primary combo box.
     */
    public String getSourceDictionaryKey() {
        // Returns the raw "sourceDictionary" value from metadata, or null when the key is absent.
        return sourceDictionary;
    }
}
