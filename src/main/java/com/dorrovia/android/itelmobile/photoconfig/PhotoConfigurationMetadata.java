/*
 * Holds one photo configuration record and moves it between JSON, the app's content provider and
 * memory. Gson fills the fields from the keys in the SerializedName annotations, getContentValues
 * maps the fields to provider columns, and fromCursor maps a row back. The static loaders query
 * through ItelContract URIs, build each instance with the caller's Context and close their
 * cursors. save and delete address the row by the inherited id through the inherited context, so
 * they suit instances built by the loaders.
 */
package com.dorrovia.android.itelmobile.photoconfig;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.model.ItelDatabaseEntity;
import com.dorrovia.android.itelmobile.utils.PointUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoConfigurationMetadata extends ItelDatabaseEntity {
    /**
     * The same string serves as the JSON value and as the value stored in the orientation column,
     * so renaming one side breaks reading the other.
     */
    public enum PhotoOrientation {
        @SerializedName("Portrait")
        PORTRAIT("Portrait"),
        @SerializedName("Landscape")
        LANDSCAPE("Landscape");

        public final String name;

        /**
         * Linear, case-sensitive scan over both constants: "Portrait" gives PORTRAIT, but
         * "portrait", an unknown string or null gives null, because name.equals(null) is false.
         */
        public static final PhotoOrientation forName(String name) {
            for (PhotoOrientation orientation : values()) {
                if (orientation.name.equals(name)) {
                    return orientation;
                }
            }

            return null;
        }

        private PhotoOrientation(String name) {
            this.name = name;
        }
    }

    /**
     * Columns and JSON keys both hold these values as raw strings; only the default guide position
     * gets a parsed form.
     */
    @SerializedName("Id") private String photoConfigurationId;
    @SerializedName("Position") private String position;
    @SerializedName("Orientation") private PhotoOrientation orientation;
    @SerializedName("DefaultGuidePosition") private String defaultGuidePosition;
    @SerializedName("Mirrored") private boolean mirrored;
    @SerializedName("ReferencePointOffset") private String referencePointOffset;
    @SerializedName("DisplayName") private String displayName;
    @SerializedName("AllowGuideToMove") private boolean guideMovementAllowed;
    @SerializedName("GuideImage") private String guideImagePath;
    @SerializedName("HelpText") private String helpTextPath;
    @SerializedName("HelpImage") private String helpImagePath;
    @SerializedName("StandConfigText") private String standConfigTextPath;

    /**
     * Passes a null Context, so an instance built here has no context to use in save or delete.
     */
    public PhotoConfigurationMetadata() {
        this(null);
    }

    protected PhotoConfigurationMetadata(Context ctx) {
        super(ctx);
    }

    public String getPhotoConfigurationId() {
        return photoConfigurationId;
    }

    public String getPosition() {
        return position;
    }

    public PhotoOrientation getOrientation() {
        return orientation;
    }

    public String getDefaultGuidePosition() {
        return defaultGuidePosition;
    }

    /**
     * Returns null when the position is unset rather than handing null to PointUtils.parsePoint.
     */
    public Point getDefaultGuidePositionAsPoint() {
        return defaultGuidePosition != null ? PointUtils.parsePoint(defaultGuidePosition)
                                            : null;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public String getReferencePointOffset() {
        return referencePointOffset;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isGuideMovementAllowed() {
        return guideMovementAllowed;
    }

    public String getGuideImagePath() {
        return guideImagePath;
    }

    public String getHelpTextPath() {
        return helpTextPath;
    }

    public String getHelpImagePath() {
        return helpImagePath;
    }

    public String getStandConfigTextPath() {
        return standConfigTextPath;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The _id column is written only when the entity already has a database id, so values for
        // a new row leave it out.
        if (id != null) {
            values.put("_id", id);
        }

        values.put("photo_configuration_id", photoConfigurationId);
        values.put("photo_configuration_default_guide_position", defaultGuidePosition);
        values.put("photo_configuration_display_name", displayName);
        values.put("photo_configuration_guide_image_path", guideImagePath);
        // Booleans are stored as 1 or 0 and read back in fromCursor as true for any value above 0.
        values.put("photo_configuration_guide_movement", guideMovementAllowed ? 1 : 0);
        values.put("photo_configuration_help_image_path", helpImagePath);
        values.put("photo_configuration_help_text_path", helpTextPath);
        values.put("photo_configuration_metadata_mirrored", mirrored ? 1 : 0);
        // A null orientation leaves the column out of the values instead of writing an empty
        // value.
        if (orientation != null) {
            values.put("photo_configuration_orientation", orientation.name);
        }
        values.put("photo_configuration_position", position);
        values.put("photo_configuration_reference_point_offset", referencePointOffset);
        values.put("photo_configuration_stand_config_text_path", standConfigTextPath);

        return values;
    }

    private static PhotoConfigurationMetadata fromCursor(Context ctx, Cursor cursor) {
        PhotoConfigurationMetadata entity = new PhotoConfigurationMetadata(ctx);
        // Reads by column name from the cursor's current row, so the caller must have positioned
        // the cursor first.
        entity.id = cursor.getLong(cursor.getColumnIndex("_id"));
        entity.photoConfigurationId = cursor.getString(cursor.getColumnIndex("photo_configuration_id"));
        entity.defaultGuidePosition = cursor.getString(cursor.getColumnIndex("photo_configuration_default_guide_position"));
        entity.displayName = cursor.getString(cursor.getColumnIndex("photo_configuration_display_name"));
        entity.guideImagePath = cursor.getString(cursor.getColumnIndex("photo_configuration_guide_image_path"));
        entity.guideMovementAllowed = cursor.getInt(cursor.getColumnIndex("photo_configuration_guide_movement")) > 0;
        entity.helpImagePath = cursor.getString(cursor.getColumnIndex("photo_configuration_help_image_path"));
        entity.helpTextPath = cursor.getString(cursor.getColumnIndex("photo_configuration_help_text_path"));
        entity.mirrored = cursor.getInt(cursor.getColumnIndex("photo_configuration_metadata_mirrored")) > 0;
        // An orientation string that matches neither constant becomes null here.
        entity.orientation = PhotoOrientation.forName(cursor.getString(cursor.getColumnIndex("photo_configuration_orientation")));
        entity.position = cursor.getString(cursor.getColumnIndex("photo_configuration_position"));
        entity.referencePointOffset = cursor.getString(cursor.getColumnIndex("photo_configuration_reference_point_offset"));
        entity.standConfigTextPath = cursor.getString(cursor.getColumnIndex("photo_configuration_stand_config_text_path"));

        return entity;
    }

    public static List<PhotoConfigurationMetadata> loadAll(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        // Sorted by plain string comparison, both columns descending; within one position a
        // "Portrait" row comes before a "Landscape" row because "P" sorts after "L".
        Cursor cursor = cr.query(ItelContract.content("photo_configuration_metadata"), null, null, null, "photo_configuration_position DESC, photo_configuration_orientation DESC");
        List<PhotoConfigurationMetadata> results;
        // A null cursor gives an empty list that cannot be added to, so callers never receive null
        // from this method.
        if (cursor != null) {
            results = new ArrayList<PhotoConfigurationMetadata>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    PhotoConfigurationMetadata photoConf = fromCursor(ctx, cursor);
                    results.add(photoConf);
                } while (cursor.moveToNext());
            }

            // Closed only after every row has been copied into entities, because each entity reads
            // from the cursor while it is still open.
            cursor.close();
        } else {
            results = Collections.emptyList();
        }

        return results;
    }

    /**
     * Returns null and logs when the provider gives no cursor or the cursor has no row for the id.
     */
    public static PhotoConfigurationMetadata load(Context ctx, long id) {
        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(ItelContract.content("photo_configuration_metadata", id), null, null, null, null);
        PhotoConfigurationMetadata photoConf = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                photoConf = PhotoConfigurationMetadata.fromCursor(ctx, cursor);
            } else {
                log.e("Failed to find photo config metadata with id: " + id);
            }

            cursor.close();
        } else {
            log.e("Failed to find photo config metadata with id: " + id);
        }

        return photoConf;
    }

    /**
     * Unlike loadAll, a null cursor here yields null rather than an empty list, so callers must
     * check for null; a cursor with no rows yields an empty list.
     */
    public static List<PhotoConfigurationMetadata> forPosition(Context ctx, String position) {
        ContentResolver cr = ctx.getContentResolver();
        // The position is bound as a selection argument and must match exactly.
        Cursor cursor = cr.query(ItelContract.content("photo_configuration_metadata"), null, "photo_configuration_position = ?", new String[]{position}, null);
        List<PhotoConfigurationMetadata> results;
        if (cursor != null) {
            results = new ArrayList<PhotoConfigurationMetadata>(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    PhotoConfigurationMetadata photoConf = fromCursor(ctx, cursor);
                    results.add(photoConf);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } else {
            log.e("Failed to find photo config metadata for position: " + position);
            results = null;
        }

        return results;
    }

    @Override
    public void save() {
        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("photo_configuration_metadata", id);
        cr.update(uri, getContentValues(), null, null);
    }

    @Override
    public void delete() {
        // Refuses to build a row URI without an id, so delete fails loudly instead of addressing
        // no row.
        if (id == null) {
            throw new IllegalStateException("Entity doesn't have a db id");
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("photo_configuration_metadata", id);
        cr.delete(uri, null, null);
    }
}
