/*
 * Metadata for one photo capture section, read from JSON through Gson. It holds camera options,
 * guide presets, validation rules and paths to guide and help content. After deserialization, the
 * input key defaults to the layout item id. That key then answers lookups by input key and selects
 * the primary sample photo that the validation rules check. Validation rules run only when the
 * ERROR issue type is requested.
 */
package com.dorrovia.android.itelmobile.metadata.layout.section;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationError;
import com.dorrovia.android.itelmobile.metadata.attribute.ValidationRule;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.PhotoSectionLayoutItemView;
import com.dorrovia.android.itelmobile.model.SamplePhoto;
import com.dorrovia.android.itelmobile.validation.InputValidationIssue;
import com.dorrovia.android.itelmobile.validation.InputValidationIssueType;

import java.io.Serializable;
import java.util.List;

/**
 * Representation of one photo section.
 */
public class PhotoSectionLayoutItem extends SectionLayoutItem implements Serializable {

    private static final long serialVersionUID = -3896767867186993317L;

    /**
     * Input key which identifies this photo item. Same as {#link LayoutItem#layoutItemId} if not set in metadata.
     */
    @SerializedName("inputKey")
    private String inputKey;

    /**
     * Should user be allowed to interact with camera screen.
     */
    @SerializedName("AllowUserInteraction")
    private boolean allowUserInteraction;

    /**
     * Position of photo in sample test.
     */
    @SerializedName("PhotoPosition")
    private String photoPosition;

    /**
     * Stays null when the metadata has no guidePresets entry, so callers must handle a null list.
     */
    @SerializedName("guidePresets")
    private List<PhotoGuidePreset> guidePresets;

    @SerializedName("photoOverlayInstruction")
    private String photoOverlayInstruction;

    /**
     * A primitive, so it is 0 when the metadata omits it.
     */
    @SerializedName("photoResolution")
    private int photoResolution;

    @SerializedName("validationRules")
    private List<ValidationRule> validationRules;

    /**
     * A primitive, so it is false when the metadata omits it.
     */
    @SerializedName("usePhotoEncryption")
    private boolean shouldUsePhotoEncryption;

    /**
     * Path to image for picture guide.
     */
    @SerializedName("GuideImage")
    private String guideImagePath;

    /**
     * Path to help text for sample test guide.
     */
    @SerializedName("HelpText")
    private String helpTextPath;

    /**
     * Path to image for sample test guide.
     */
    @SerializedName("HelpImage")
    private String helpImagePath;

    /**
     * Path to text for Diagnostic Stand setup guide.
     */
    @SerializedName("StandConfigText")
    private String standConfigTextPath;

    /**
     * Boxed, so an absent value stays null and is distinct from a threshold of 0.
     */
    @SerializedName("LuminosityThreshold")
    private Float luminosityThreshold;

    /**
     * One selectable camera guide configuration. Its offsets and positions are kept as the raw
     * strings from the metadata, and nothing in this class parses them.
     */
    public static class PhotoGuidePreset implements Serializable {

        private static final long serialVersionUID = 3918491762902438059L;

        /**
         * Identifier of guide preset.
         */
        @SerializedName("id")
        private String photoGuidePresetId;

        /**
         * Flag which indicates if this item is default preset.
         */
        @SerializedName("isDefault")
        private boolean isDefault;

        /**
         * Text displayed for this preset.
         */
        @SerializedName("displayText")
        private String displayText;

        /**
         * The four offsets and two guide positions come in pairs, one value for portrait and one
         * for landscape orientation.
         */
        @SerializedName("FocalPointOffsetPortrait")
        private String focalPointOffsetPortrait;

        @SerializedName("FocalPointOffsetLandscape")
        private String focalPointOffsetLandscape;

        @SerializedName("ApertureOffsetPortrait")
        private String apertureOffsetPortrait;

        @SerializedName("ApertureOffsetLandscape")
        private String apertureOffsetLandscape;

        @SerializedName("PortraitGuidePosition")
        private String portraitGuidePosition;

        @SerializedName("LandscapeGuidePosition")
        private String landscapeGuidePosition;

        public String getPhotoGuidePresetId() {
            return photoGuidePresetId;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public String getDisplayText() {
            return displayText;
        }

        public String getFocalPointOffsetPortrait() {
            return focalPointOffsetPortrait;
        }

        public String getFocalPointOffsetLandscape() {
            return focalPointOffsetLandscape;
        }

        public String getApertureOffsetPortrait() {
            return apertureOffsetPortrait;
        }

        public String getApertureOffsetLandscape() {
            return apertureOffsetLandscape;
        }

        public String getPortraitGuidePosition() {
            return portraitGuidePosition;
        }

        public String getLandscapeGuidePosition() {
            return landscapeGuidePosition;
        }
    }

    public String getInputKey() {
        return inputKey;
    }

    public String getPhotoOverlayInstruction() {
        return photoOverlayInstruction;
    }

    public boolean shouldUsePhotoEncryption() {
        return shouldUsePhotoEncryption;
    }

    public List<ValidationRule> getValidationRules() {
        return validationRules;
    }

    public int getPhotoResolution() {
        return photoResolution;
    }

    public List<PhotoGuidePreset> getGuidePresets() {
        return guidePresets;
    }

    public String getPhotoPosition() {
        return photoPosition;
    }

    /**
     * Check if photo position is specified in metadata.
     */
    public boolean hasPhotoConfiguration() {
        // Both null and the empty string count as not configured.
        return !TextUtils.isEmpty(photoPosition);
    }

    public boolean isAllowUserInteraction() {
        return allowUserInteraction;
    }

    /**
     * The only setter here, so this flag can be changed after the metadata has loaded.
     */
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        this.allowUserInteraction = allowUserInteraction;
    }

    /**
     * Path to image for picture guide.
     */
    public String getGuideImagePath() {
        return guideImagePath;
    }

    /**
     * Path to help text for sample test guide.
     */
    public String getHelpTextPath() {
        return helpTextPath;
    }

    /**
     * Path to image for sample test guide.
     */
    public String getHelpImagePath() {
        return helpImagePath;
    }

    /**
     * Path to text for Diagnostic Stand setup guide.
     */
    public String getStandConfigTextPath() {
        return standConfigTextPath;
    }

    /**
     * Luminosity threshold of this photo item.
     */
    public Float getLuminosityThreshold() {
        return this.luminosityThreshold;
    }

    @Override
    public void onAfterDeserialization() {
        super.onAfterDeserialization();

        // The superclass hook runs first, and the id is copied only when the metadata gave no
        // input key. For example, id "photo1" without an inputKey gets inputKey "photo1".
        if (inputKey == null) {
            this.inputKey = layoutItemId;
        }
    }

    @Override
    public LayoutItem getLayoutItemByInputKey(String inputKey) {
        // Needs onAfterDeserialization to have run; otherwise a missing input key makes equals
        // throw. On no match, the search falls back to the superclass lookup.
        if (this.inputKey.equals(inputKey)) {
            return this;
        }

        return super.getLayoutItemByInputKey(inputKey);
    }

    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView itemView = new PhotoSectionLayoutItemView(context);
        itemView.setLayoutItem(this);
        return itemView;
    }

    public boolean hasRequiredValidationRule() {
        // A null rule list means no rules, so the result is false. A single REQUIRED rule anywhere
        // in the list is enough for true.
        if (validationRules != null) {
            for (ValidationRule rule : validationRules) {
                if (rule.getRuleType() == ValidationRule.ValidationRuleType.REQUIRED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<InputValidationIssue> validateInput(InputValidationIssueType issueType) {
        List<InputValidationIssue> validationIssues = super.validateInput(issueType);

        // For any issue type other than ERROR, only the superclass issues are returned and no rule
        // is evaluated.
        if (issueType == InputValidationIssueType.ERROR && validationRules != null) {
            // The sample photo is fetched once and passed to every rule, keyed by this section's
            // input key.
            SamplePhoto testPhoto = getSampleTest().getPrimarySamplePhotoForInputItemWithKey(this.inputKey);
            for (ValidationRule rule : validationRules) {
                ValidationError validationError = rule.validateValue(testPhoto);
                if (validationError != null) {
                    // Each error is tied to this section before it is added, so a reported issue
                    // points back to the photo item that produced it.
                    validationError.setLayoutItem(this);
                    validationIssues.add(validationError);
                }
            }
        }

        return validationIssues;
    }
}
