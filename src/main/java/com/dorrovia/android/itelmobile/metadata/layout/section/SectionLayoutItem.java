/*
 * An abstract base for screen sections. It adds a title and a section type read from JSON on top
 * of a top-level layout item.
 */
package com.dorrovia.android.itelmobile.metadata.layout.section;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.layout.TopLevelLayoutItem;

/**
 * Representation of one section of screen.
 */
public abstract class SectionLayoutItem extends TopLevelLayoutItem {

    private static final long serialVersionUID = 7397126861109186213L;

    /**
     * Gson maps the JSON strings to constants through the SerializedName annotations, and forName
     * performs the same mapping from code.
     */
    public static enum SectionLayoutItemType {

        @SerializedName("Input") INPUT("Input"),
        @SerializedName("Photo") PHOTO("Photo"),
        @SerializedName("Instructions") INSTRUCTIONS("Instructions"),
        @SerializedName("Navigation") NAVIGATION("Navigation"),
        @SerializedName("Barcode") BARCODE("Barcode"),
        @SerializedName("CascadingCombobox") CASCADING_COMBOBOX("CascadingCombobox");

        /**
         * This field differs from the built-in name(): CASCADING_COMBOBOX.name is
         * "CascadingCombobox", while name() returns "CASCADING_COMBOBOX".
         */
        public final String name;

        private SectionLayoutItemType(String name) {
            this.name = name;
        }

        public static final SectionLayoutItemType forName(String name) {
            // A linear, case-sensitive scan. "Photo" gives PHOTO, while "photo", an unknown string
            // or a null argument gives null.
            for (SectionLayoutItemType type : values()) {
                if (type.name.equals(name)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Header that is displayed in section. Can be null.
     */
    @SerializedName("title")
    protected String sectionTitle;

    /**
     * Section type.
     */
    @SerializedName("sectionType")
    protected SectionLayoutItemType sectionType;

    /**
     * Section type.
     */
    public SectionLayoutItemType getSectionType() {
        // Null when the metadata has no sectionType entry.
        return this.sectionType;
    }


    /**
     * Header that is displayed in section. Can be null.
     */
    public String getSectionTitle() {
        return sectionTitle;
    }
}
