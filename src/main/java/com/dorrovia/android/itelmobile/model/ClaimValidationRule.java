/*
 * Stores per-carrier rules saying whether a claim field is required and visible, persisted through
 * the ContentResolver at the "claim_validation_rule" content URI. Rows are turned into objects by
 * fromCursor. load finds a single row, create reuses a loaded row or inserts a new one, and
 * getClaimValidationRuleList reads every row. Boolean flags are written through ContentValues and
 * read back as integers, where any value above zero counts as true. The Gson names on the fields
 * allow the same class to be filled from JSON.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;

import java.util.ArrayList;
import java.util.List;

public class ClaimValidationRule extends ItelDatabaseEntity {

  @SerializedName("carrierName")
  private String carrierName;

  @SerializedName("fieldId")
  private String fieldId;

  @SerializedName("isRequired")
  private boolean isRequired;

  @SerializedName("isVisible")
  private boolean isVisible;

  /**
   * Leaves the context null, for example when Gson builds the object. save and delete need a
   * context set through setContext first.
   */
  public ClaimValidationRule() {
    this(null);
  }

  protected ClaimValidationRule(Context context) {
    super(context);
  }

  /**
   * The "_id" column is only included once an id exists, so an insert of a new rule lets the
   * provider assign the id.
   */
  @Override public ContentValues getContentValues() {
    final ContentValues contentValues = new ContentValues();
    if (id != null) {
      contentValues.put("_id", id);
    }
    contentValues.put("claim_validation_carrier_name", carrierName);
    contentValues.put("claim_validation_field_id", fieldId);
    contentValues.put("claim_validation_rule_is_required", isRequired);
    contentValues.put("claim_validation_rule_is_visible", isVisible);
    return contentValues;
  }

  /**
   * Reads the current cursor row without moving the cursor. It assumes every named column is
   * present in the projection, which the callers ensure by querying with a null projection.
   */
  private static ClaimValidationRule fromCursor(Context context, Cursor cursor) {
    ClaimValidationRule claimValidationRule = new ClaimValidationRule(context);
    claimValidationRule.id = cursor.getLong(cursor.getColumnIndex("_id"));
    claimValidationRule.setCarrierName(cursor.getString(cursor.getColumnIndex("claim_validation_carrier_name")));
    claimValidationRule.setFieldId(cursor.getString(cursor.getColumnIndex("claim_validation_field_id")));
    // Stored flags are compared with zero rather than one, so any positive stored integer reads as
    // true.
    claimValidationRule.setRequired(cursor.getInt(cursor.getColumnIndex("claim_validation_rule_is_required")) > 0);
    claimValidationRule.setVisible(cursor.getInt(cursor.getColumnIndex("claim_validation_rule_is_visible")) > 0);
    return claimValidationRule;
  }

  public static ClaimValidationRule load(Context context, String carrierName, String fieldId, boolean isRequired) {
    return load(context, carrierName, fieldId, isRequired, false);
  }

    /**
     * Returns the first row that matches the field id and the required flag, also matching the
     * carrier name only when it is non-empty, or null if nothing matches. For example, carrierName
     * "" with fieldId "zip" and isRequired true gives selection "claim_validation_field_id = ? AND
     * claim_validation_rule_is_required = ?" with args ["zip", "1"], so a row for any carrier can
     * match.
     */
    public static ClaimValidationRule load(Context context, String carrierName, String fieldId, boolean isRequired, boolean visible) {
        ClaimValidationRule claimValidationRule = null;
        final ContentResolver db = context.getContentResolver();

        String selection = "claim_validation_field_id = ? ";
        List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add(fieldId);
        if (!TextUtils.isEmpty(carrierName)) {
            selection += " AND claim_validation_carrier_name = ? ";
            selectionArgs.add(carrierName);
        }
        selection += " AND claim_validation_rule_is_required = ? ";
        selectionArgs.add(isRequired ? "1" : "0");

        final Cursor cursor = db.query(ItelContract.content("claim_validation_rule"), null,
                selection, selectionArgs.toArray(new String[selectionArgs.size()]), null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                claimValidationRule = fromCursor(context, cursor);
            } else {
                log.d("Can't find claimValidationRule with carrierName: " + carrierName
                        + " fieldId: " + fieldId + " isRequired: " + String.valueOf(isRequired));
            }
            cursor.close();
        } else {
            log.e("Can't find claimValidationRule with carrierName: " + carrierName
                    + " fieldId: " + fieldId + " isRequired: " + String.valueOf(isRequired));
        }
        return claimValidationRule;
    }

  public static ClaimValidationRule create(Context context, String carrierName, String fieldId, boolean isRequired) {
    return create(context, carrierName, fieldId, isRequired, false);
  }

    /**
     * Looks for an existing rule with load first. If one is found it is returned as stored, with
     * its own id and flags, and the newly built object is discarded. Otherwise the new object is
     * inserted.
     */
    public static ClaimValidationRule create(Context context, String carrierName, String fieldId,
                                             boolean isRequired, boolean visible) {
        ClaimValidationRule claimValidationRule = new ClaimValidationRule(context);
        claimValidationRule.setCarrierName(carrierName);
        claimValidationRule.setFieldId(fieldId);
        claimValidationRule.setRequired(isRequired);
        claimValidationRule.setVisible(visible);
        final ContentResolver db = context.getContentResolver();
        ClaimValidationRule loadingClaimValidationRule =  load(context, carrierName, fieldId, isRequired, visible);

        if (loadingClaimValidationRule == null) {
            final Uri uri = db.insert(ItelContract.content("claim_validation_rule"), claimValidationRule.getContentValues());
            // The new row id is taken from the last path segment of the URI returned by insert,
            // which the code expects to be numeric.
            claimValidationRule.id = Long.parseLong(uri.getLastPathSegment());
            log.d("Insert new claimValidationRule with carrierName: " + carrierName + " and fieldId: " + fieldId);
        } else {
            claimValidationRule = loadingClaimValidationRule;
        }
        return claimValidationRule;

  }

  /**
   * Returns every stored rule in cursor order. The result is an empty list when the table has no
   * rows and null when the query returns no cursor, so callers must handle both.
   */
  public static List<ClaimValidationRule> getClaimValidationRuleList(Context context) {
      List<ClaimValidationRule> claimValidationRuleList = null;
      ClaimValidationRule claimValidationRule;
      final ContentResolver db = context.getContentResolver();
      final Cursor cursor = db.query(ItelContract.content("claim_validation_rule"),
                                     null, null, null, null);
      if (cursor != null) {
          claimValidationRuleList = new ArrayList<ClaimValidationRule>();
          if (cursor.moveToFirst()) {
              do {
                  claimValidationRule = fromCursor(context, cursor);
                  claimValidationRuleList.add(claimValidationRule);
              } while (cursor.moveToNext());
          } else {
              log.d("Failed to find required claim fields");
          }
          cursor.close();
      } else {
          log.e("Failed to find required claim fields");
      }
      return claimValidationRuleList;
  }

  /**
   * Updates the single row addressed by id. id must already be set, as it is after create or
   * fromCursor.
   */
  @Override public void save() {
    ContentResolver db = context.getContentResolver();
    final Uri uri = ItelContract.content("claim_validation_rule", id.longValue());
    db.update(uri, getContentValues(), null, null);
  }

  /**
   * Rejects entities that were never stored, so delete only ever targets one row by its id URI.
   */
  @Override public void delete() {
    if (id == null) {
      throw new IllegalStateException("Entity doesn't have a db id");
    }
    final ContentResolver db = context.getContentResolver();
    final Uri uri = ItelContract.content("claim_validation_rule", id.longValue());
    db.delete(uri, null, null);
  }

  public String getCarrierName() {
    return carrierName;
  }

  public void setCarrierName(String carrierName) {
    this.carrierName = carrierName;
  }

  public String getFieldId() {
    return fieldId;
  }

  public void setFieldId(String fieldId) {
    this.fieldId = fieldId;
  }

  public boolean isRequired() {
    return isRequired;
  }

  public void setRequired(boolean required) {
    isRequired = required;
  }

  public boolean isVisible() {
    return isVisible;
  }

  public void setVisible(boolean isVisible) {
    this.isVisible = isVisible;
  }
}
