/*
 * Wraps a photo section layout item together with the orientation-specific photo configuration
 * metadata loaded for its photo position, and tracks which guide preset is selected.
 * forPhotoSection is the entry point: it loads metadata only when the section asks for it. The
 * constructor orders the presets so a default one comes first and selects it. The orientation
 * lookups pick the portrait or landscape metadata entry, while the offset getters parse point
 * strings from the selected preset, so those getters need a valid selected index. The remaining
 * getters pass straight through to the layout item.
 */
package com.dorrovia.android.itelmobile.ui.photo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.dorrovia.android.itelmobile.metadata.layout.section.PhotoSectionLayoutItem;
import com.dorrovia.android.itelmobile.photoconfig.PhotoConfigurationMetadata;
import com.dorrovia.android.itelmobile.utils.PointUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoConfiguration {

    private final List<PhotoSectionLayoutItem.PhotoGuidePreset> guidePresets;
    private final PhotoSectionLayoutItem photoSectionLayoutItem;
    private final List<PhotoConfigurationMetadata> photoConfigurations;

    /**
     * -1 means no preset is selected. The constructor sets 0 only when the first sorted preset is
     * a default, and setSelectedGuidePresetIndex changes it later without any range check.
     */
    private int selectedGuidePresetIndex = -1;

    private PhotoConfiguration(final PhotoSectionLayoutItem photoSectionLayoutItem,
                               final List<PhotoConfigurationMetadata> photoConfigurations) {
        this.photoSectionLayoutItem = photoSectionLayoutItem;
        this.photoConfigurations = photoConfigurations;

        // Sort the list of guide presets so the default preset would be on top of list
        final List<PhotoSectionLayoutItem.PhotoGuidePreset> guidePresets = photoSectionLayoutItem.getGuidePresets();
        if (guidePresets != null) {
            // Sorts the list returned by getGuidePresets in place: defaults come before
            // non-defaults, then presets are ordered by display text. For presets "B" (default),
            // "C" and "A" the order becomes B, A, C.
            Collections.sort(guidePresets, new Comparator<PhotoSectionLayoutItem.PhotoGuidePreset>() {
                @Override
                public int compare(PhotoSectionLayoutItem.PhotoGuidePreset lhs,
                                   PhotoSectionLayoutItem.PhotoGuidePreset rhs) {
                    return lhs.isDefault() != rhs.isDefault() ? (lhs.isDefault() ? -1 : 1) : lhs.getDisplayText().compareTo(rhs.getDisplayText());
                }
            });
        }

        this.guidePresets = guidePresets;

        // Only a default preset is preselected; a list whose first entry after sorting is not a
        // default leaves the index at -1.
        if (this.guidePresets != null && !this.guidePresets.isEmpty()) {
            final PhotoSectionLayoutItem.PhotoGuidePreset init = this.guidePresets.get(0);

            if (init.isDefault()) {
                selectedGuidePresetIndex = 0;
            }
        }
    }

    public static PhotoConfiguration forPhotoSection(final Context ctx, final PhotoSectionLayoutItem photoSectionLayoutItem) {

        List<PhotoConfigurationMetadata> photoConfigurations = null;
        // Without this flag photoConfigurations stays null, which makes isEnhanced false and
        // leaves the portrait and landscape lookups with no list to search.
        if (photoSectionLayoutItem.hasPhotoConfiguration()) {
            final String photoPos = photoSectionLayoutItem.getPhotoPosition();
            photoConfigurations = PhotoConfigurationMetadata.forPosition(ctx, photoPos);
        }

        return new PhotoConfiguration(photoSectionLayoutItem, photoConfigurations);
    }

    public int getSelectedGuidePresetIndex() {
        return selectedGuidePresetIndex;
    }

    public void setSelectedGuidePresetIndex(final int selectedGuidePresetIndex) {
        this.selectedGuidePresetIndex = selectedGuidePresetIndex;
    }

    public PhotoSectionLayoutItem getPhotoSectionLayoutItem() {
        return photoSectionLayoutItem;
    }

    public int getGuidePresetsCount() {
        return guidePresets != null ? guidePresets.size() : 0;
    }

    public PhotoSectionLayoutItem.PhotoGuidePreset getGuidePreset(final int index) {
        // Tells a section with no presets apart from an out-of-range index. getGuidePresetsCount
        // returns 0 for the null case, so callers can check the count first.
        if (guidePresets == null) {
            throw new IllegalArgumentException("There are no guide presets in photo configuration");
        } else if (index < 0 || index >= guidePresets.size()) {
            throw new IllegalArgumentException("Invalid guide preset index");
        }

        return guidePresets.get(index);
    }

    public List<PhotoSectionLayoutItem.PhotoGuidePreset> getGuidePresets() {
        return guidePresets;
    }

    /**
     * Only portrait and landscape are mapped; any other Configuration orientation value throws
     * rather than falling back to either one.
     */
    public PhotoConfigurationMetadata getPhotoConfigurationMetadata(final int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return getPortraitConfigurationMetadata();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return getLandscapeConfigurationMetadata();
        } else {
            throw new IllegalStateException(
                    new StringBuilder("There was no configuration for given orientation found: ")
                            .append(orientation).toString());
        }
    }

    public PhotoConfigurationMetadata getPortraitConfigurationMetadata() {
        // Returns the first portrait entry in the loaded list and throws if there is none. The
        // list must have been loaded, which isEnhanced reports.
        for (PhotoConfigurationMetadata configMetadata : photoConfigurations) {
            if (configMetadata.getOrientation() == PhotoConfigurationMetadata.PhotoOrientation.PORTRAIT) {
                return configMetadata;
            }
        }

        throw new IllegalStateException("There was no portrait photo configuration found");
    }

    public PhotoConfigurationMetadata getLandscapeConfigurationMetadata() {
        // Same search as the portrait lookup, but for the first landscape entry.
        for (PhotoConfigurationMetadata configMetadata : photoConfigurations) {
            if (configMetadata.getOrientation() == PhotoConfigurationMetadata.PhotoOrientation.LANDSCAPE) {
                return configMetadata;
            }
        }

        throw new IllegalStateException("There was no landscape photo configuration found");
    }

    public Point getFocalOffsetForOrientation(final int orientation) {
        // selectedGuidePresetIndex must point into guidePresets; at -1 the list lookup throws. Any
        // orientation other than portrait reads the landscape string.
        final PhotoSectionLayoutItem.PhotoGuidePreset preset = guidePresets.get(selectedGuidePresetIndex);
        final String focalOffSt = orientation == Configuration.ORIENTATION_PORTRAIT ?
                preset.getFocalPointOffsetPortrait() : preset.getFocalPointOffsetLandscape();

        return PointUtils.parsePoint(focalOffSt);
    }

    public Point getApertureOffsetForOrientation(final int orientation) {
        final PhotoSectionLayoutItem.PhotoGuidePreset preset = guidePresets.get(selectedGuidePresetIndex);
        final String apertureOffSt = orientation == Configuration.ORIENTATION_PORTRAIT ?
                preset.getApertureOffsetPortrait() : preset.getApertureOffsetLandscape();

        return PointUtils.parsePoint(apertureOffSt);
    }

    public Point getPresetGuidePositionForOrientation(final int orientation) {
        final PhotoSectionLayoutItem.PhotoGuidePreset preset = guidePresets.get(selectedGuidePresetIndex);
        final String ptOffSt = orientation == Configuration.ORIENTATION_PORTRAIT ?
                preset.getPortraitGuidePosition() : preset.getLandscapeGuidePosition();

        // A missing position string yields new Point(), which is (0, 0). The focal and aperture
        // getters, by contrast, pass their string straight to the parser.
        return (ptOffSt != null ? PointUtils.parsePoint(ptOffSt) : new Point());
    }

    public String getHelpTextPath() {
        return photoSectionLayoutItem.getHelpTextPath();
    }

    public String getHelpImagePath() {
        return photoSectionLayoutItem.getHelpImagePath();
    }

    public String getStandConfigTextPath() {
        return photoSectionLayoutItem.getStandConfigTextPath();
    }

    public String getGuideImagePath() {
        return photoSectionLayoutItem.getGuideImagePath();
    }

    public boolean isAllowUserInteraction() {
        return photoSectionLayoutItem.isAllowUserInteraction();
    }

    public void setAllowUserInteraction(final boolean allowUserInteraction) {
        photoSectionLayoutItem.setAllowUserInteraction(allowUserInteraction);
    }

    public Float getLuminosityThreshold() {
        return photoSectionLayoutItem.getLuminosityThreshold();
    }

    /**
     * Unlike getPresetGuidePositionForOrientation, this takes the default guide position from the
     * orientation's metadata, not from the selected preset.
     */
    public Point getGuidePositionForOrientation(final int orientation) {
        Point guidePosition = null;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            guidePosition = getPortraitConfigurationMetadata().getDefaultGuidePositionAsPoint();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            guidePosition = getLandscapeConfigurationMetadata().getDefaultGuidePositionAsPoint();
        } else {
            throw new IllegalStateException("Shouldn't reach here");
        }

        return guidePosition;
    }

    public boolean isEnhanced() {
        // True only when the section asks for photo configuration and forPhotoSection loaded a
        // list for its photo position.
        return photoSectionLayoutItem.hasPhotoConfiguration() && photoConfigurations != null;
    }
}
