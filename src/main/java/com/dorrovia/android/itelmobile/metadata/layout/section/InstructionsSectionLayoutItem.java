package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.view.InstructionsSectionLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;

import java.io.Serializable;

/**
 * Representation of one section of instructions.
 */
public class InstructionsSectionLayoutItem extends SectionLayoutItem implements Serializable {

    private static final long serialVersionUID = 7781386930213175393L;

    /**
     * Path to instructions page used in portrait orientation.
     */
    @SerializedName("instructionsPagePath")
    private String instructionsPagePath;

    /**
     * Height of instructions area used in portrait orientation.
     */
    @SerializedName("instructionsAreaHeight")
    private String instructionsAreaHeight;

    /**
     * Path to instructions page used in landscape orientation.
     */
    @SerializedName("instructionsHorizontalPageURL")
    private String instructionsLandscapePagePath;

    /**
     * Height of instructions area used in landscape orientation.
     */
    @SerializedName("instructionsHorizontalAreaHeight")
    private String instructionsLanscapeAreaHeight;

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView itemView = new InstructionsSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }

    public String getInstructionsPagePath() {
        return instructionsPagePath;
    }

    /**
     * Heights stay raw strings from metadata; nothing here parses or checks them.
     */
    public String getInstructionsAreaHeight() {
        return instructionsAreaHeight;
    }

    /**
     * Read from the "instructionsHorizontalPageURL" JSON key, whose name differs from the field
     * name.
     */
    public String getInstructionsLandscapePagePath() {
        return instructionsLandscapePagePath;
    }

    /**
     * Read from the "instructionsHorizontalAreaHeight" JSON key.
     */
    public String getInstructionsLanscapeAreaHeight() {
        return instructionsLanscapeAreaHeight;
    }
}
