/*
 * Maps a report recipient between three forms: JSON through Gson field names, a row in the
 * report_recipient table through ContentValues and Cursor, and this Java object in between. Rows
 * are reached through the Context's ContentResolver with Uris from ItelContract, either by claim
 * (forClaim, deleteForClaim) or by local row id (load, save, delete). create and copy insert a row
 * first so that the local _id is known. After that, setter changes stay in memory until save
 * writes every column back. The claim link lives only in the database, while the ID and ClientId
 * values travel in both forms.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ReportRecipient extends ItelDatabaseEntity {

    /**
     * These constants double as the JSON keys of the matching fields below, so changing one
     * changes the serialized form.
     */
    public static final String RECIPIENT_FIRST_NAME_FIELD_NAME = "FirstName";
    public static final String RECIPIENT_LAST_NAME_FIELD_NAME = "LastName";
    public static final String RECIPIENT_COMPANY_FIELD_NAME = "Company";
    public static final String RECIPIENT_EMAIL_FIELD_NAME = "Email";
    public static final String RECIPIENT_PHONE_FIELD_NAME = "Phone";
    public static final String RECIPIENT_FAX_FIELD_NAME = "Fax";

    /**
     * Read from the JSON key ID; being a primitive, it holds 0 when no value was ever set, and 0
     * is then what getContentValues writes.
     */
    @SerializedName("ID")
    private long recipientId;
    /**
     * A random UUID string assigned in create and serialized as ClientId; copy replaces it with
     * the source recipient's value.
     */
    @SerializedName("ClientId")
    private String recipientTemporaryId;
    /**
     * Gson skips transient fields, so claimId is never read from or written to JSON; it is filled
     * only from the recipient_claim_id column, by create or by setClaimId.
     */
    private transient Long claimId;

    @SerializedName(RECIPIENT_COMPANY_FIELD_NAME)
    private String company;

    @SerializedName(RECIPIENT_EMAIL_FIELD_NAME)
    private String email;

    @SerializedName(RECIPIENT_FAX_FIELD_NAME)
    private String fax;

    @SerializedName(RECIPIENT_FIRST_NAME_FIELD_NAME)
    private String firstName;

    @SerializedName(RECIPIENT_LAST_NAME_FIELD_NAME)
    private String lastName;

    /**
     * Stored in the database as text in DateUtils' default format and parsed back in fromCursor.
     */
    @SerializedName("LastTouched")
    private Date lastTouchedDate;

    @SerializedName(RECIPIENT_PHONE_FIELD_NAME)
    private String phone;

    @SerializedName("IsDeleted")
    private boolean recipientIsDeleted;

    /**
     * Leaves the context null; such an instance can be filled by Gson, but save and delete call
     * context.getContentResolver and so need an instance built with a Context, as create, load and
     * forClaim do.
     */
    public ReportRecipient() {
        this(null);
    }

    protected ReportRecipient(Context context) {
        super(context);
    }

    public Long getClaimId() {
        return claimId;
    }

    public void setClaimId(Long claimId) {
        this.claimId = claimId;
    }

    public String getRecipientTemporaryId() {
        return recipientTemporaryId;
    }

    public void setRecipientTemporaryId(String recipientTemporaryId) {
        this.recipientTemporaryId = recipientTemporaryId;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isDeleted() {
        return recipientIsDeleted;
    }

    public void setDeleted(boolean recipientIsDeleted) {
        this.recipientIsDeleted = recipientIsDeleted;
    }

    public Date getLastTouchedDate() {
        return lastTouchedDate;
    }

    public void setLastTouchedDate(Date lastTouchedDate) {
        this.lastTouchedDate = lastTouchedDate;
    }

    /**
     * Concatenates last name then first name with no separator, treating a missing part as empty:
     * "Lee" and "Ann" give "LeeAnn", null and "Ann" give "Ann", and both null give null.
     */
    public String getFullName() {
        String fullName = lastName;
        if (fullName != null) fullName += (firstName != null ? firstName : "");
        else fullName = firstName;
        return fullName;
    }

    @Override
    public ContentValues getContentValues() {
        // _id is added only when already known, so the insert in create leaves it to the database;
        // the claim id is likewise left out when null. Booleans are put as Boolean values and read
        // back in fromCursor as an int greater than zero.
        ContentValues cv = new ContentValues();
        if (id != null) cv.put("_id", id);
        if (claimId != null)
            cv.put("recipient_claim_id", claimId);
        cv.put("recipient_id", recipientId);
        cv.put("recipient_company", company);
        cv.put("recipient_email", email);
        cv.put("recipient_fax", fax);
        cv.put("recipient_first_name", firstName);
        cv.put("recipient_is_deleted", recipientIsDeleted);
        cv.put("recipient_last_name", lastName);
        // A null date is stored as a null column rather than formatted.
        cv.put("recipient_last_touched_date", lastTouchedDate != null ?
                DateUtils.getDefaultDateFormat().format(lastTouchedDate) : null);
        cv.put("recipient_phone", phone);
        cv.put("recipient_temp_id", recipientTemporaryId);
        return cv;
    }

    /**
     * Builds a recipient from the cursor's current row; the caller positions and closes the
     * cursor. Column indexes are looked up by name, so the query must return all of these columns.
     */
    private static ReportRecipient fromCursor(Context context, Cursor c) {
        ReportRecipient reportRecipient = new ReportRecipient(context);
        reportRecipient.id = c.getLong((c.getColumnIndex("_id")));
        reportRecipient.recipientId = c.getLong(
                c.getColumnIndex("recipient_id"));
        reportRecipient.recipientTemporaryId = c.getString(
                c.getColumnIndex("recipient_temp_id"));
        int claimIdIndex = c.getColumnIndex("recipient_claim_id");
        // The isNull check keeps a missing claim link as null instead of reading it as a number.
        reportRecipient.claimId = c.isNull(claimIdIndex) ? null : c.getLong(claimIdIndex);
        reportRecipient.company = c.getString(
                c.getColumnIndex("recipient_company"));
        reportRecipient.email = c.getString(
                c.getColumnIndex("recipient_email"));
        reportRecipient.fax = c.getString(
                c.getColumnIndex("recipient_fax"));
        reportRecipient.firstName = c.getString(
                c.getColumnIndex("recipient_first_name"));
        reportRecipient.lastName = c.getString(
                c.getColumnIndex("recipient_last_name"));
        reportRecipient.recipientIsDeleted =
                c.getInt(c.getColumnIndex("recipient_is_deleted")) > 0;
        reportRecipient.phone = c.getString(
                c.getColumnIndex("recipient_phone"));

        // A date that fails to parse is logged and left null; the recipient is still returned.
        String dateStr = c.getString(c.getColumnIndex("recipient_last_touched_date"));
        if (dateStr != null) {
            try {
                reportRecipient.lastTouchedDate = DateUtils.getDefaultDateFormat().parse(dateStr);
            } catch (ParseException e) {
                log.e(e, "Failed to parse report recipient last touched date");
            }
        }

        return reportRecipient;
    }

    /**
     * Synchronously delete all recipients for a claim.
     */
    public static void deleteForClaim(Context context, long claimId) {
        // Removes every row whose recipient_claim_id equals the argument, passed as its decimal
        // string; rows with a null claim id are untouched.
        ContentResolver contentResolver = context.getContentResolver();
        Uri recipientsForClaim = ItelContract.content("report_recipient");
        contentResolver.delete(recipientsForClaim,
                "recipient_claim_id = ?",
                new String[]{claimId + ""});
    }

    /**
     * Get all recipients for the claim.
     */
    public static List<ReportRecipient> forClaim(Context context, long claimId) {
        // Passes a null date, which selects the query without a date filter.
        return forClaim(context, claimId, null);
    }

    /**
     * Get all recipients for the claim touched after or on the given date.
     */
    public static List<ReportRecipient> forClaim(Context context, long claimId,
                                                 Date touchedSinceDate) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c;
        // The date is formatted with the same default format used when saving, so >= compares two
        // strings of that format, and a row touched exactly at the bound is included.
        if (touchedSinceDate != null) {
            c = contentResolver.query(ItelContract.content("report_recipient"),
                    null, "recipient_claim_id = ? and recipient_last_touched_date >= ?",
                    new String[]{claimId + "",
                            DateUtils.getDefaultDateFormat().format(touchedSinceDate)}, null);
        } else {
            c = contentResolver.query(ItelContract.content("report_recipient"),
                    null, "recipient_claim_id = ?",
                    new String[]{claimId + ""}, null);
        }
        List<ReportRecipient> reportRecipients;
        // A null cursor yields an immutable empty list; otherwise each row is converted in cursor
        // order and the cursor is closed afterwards.
        if (c != null) {
            reportRecipients = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    ReportRecipient reportRecipient = ReportRecipient.fromCursor(context, c);
                    reportRecipients.add(reportRecipient);
                } while (c.moveToNext());
            }
            c.close();
        } else {
            reportRecipients = Collections.emptyList();
        }
        return reportRecipients;
    }

    /**
     * Queries the single-row Uri for this local _id; logs and returns null when the cursor is null
     * or has no row.
     */
    public static ReportRecipient load(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ItelContract.content("report_recipient", id),
                null, null, null, null);
        ReportRecipient reportRecipient = null;
        if (c != null) {
            if (c.moveToFirst()) {
                reportRecipient = ReportRecipient.fromCursor(context, c);
            } else {
                log.e("Failed to find report recipient with id: " + id);
            }
            c.close();
        } else {
            log.e("Failed to find report recipient with id: " + id);
        }
        return reportRecipient;
    }

    /**
     * Sets a fresh temporary id, the given claim id (which may be null) and the current time, then
     * inserts so the row exists before the caller sets any other field.
     */
    public static ReportRecipient create(Context context, Long relatedClaimId) {
        ReportRecipient reportRecipient = new ReportRecipient(context);
        reportRecipient.recipientTemporaryId = UUID.randomUUID().toString();
        reportRecipient.claimId = relatedClaimId;
        reportRecipient.lastTouchedDate = new Date();
        // save the entity a first time to obtain the db id
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(ItelContract.content("report_recipient"),
                reportRecipient.getContentValues());
        // The new local _id is taken from the last segment of the Uri returned by insert.
        reportRecipient.id = Long.parseLong(uri.getLastPathSegment());
        return reportRecipient;
    }

    /**
     * Create a new recipient using the values of another one.
     */
    public static ReportRecipient copy(Context context, Long relatedClaimId,
                                       ReportRecipient toCopy) {
        // create inserts a row with a new temporary id and the current time; the setters below
        // then replace those, including the temporary id and recipientId, with the source's
        // values, but only in memory until save is called.
        ReportRecipient reportRecipient = ReportRecipient.create(context, relatedClaimId);
        reportRecipient.setCompany(toCopy.getCompany());
        reportRecipient.setEmail(toCopy.getEmail());
        reportRecipient.setFax(toCopy.getFax());
        reportRecipient.setFirstName(toCopy.getFirstName());
        reportRecipient.setLastName(toCopy.getLastName());
        reportRecipient.setLastTouchedDate(toCopy.getLastTouchedDate());
        reportRecipient.setPhone(toCopy.getPhone());
        reportRecipient.setDeleted(toCopy.isDeleted());
        reportRecipient.setRecipientTemporaryId(toCopy.getRecipientTemporaryId());
        reportRecipient.setRecipientId(toCopy.getRecipientId());
        return reportRecipient;
    }

    /**
     * Save the current state to the db.
     */
    @Override
    public void save() {
        // Updates the row addressed by id with every column from getContentValues; id must already
        // be set, as it is after create, copy, load or forClaim.
        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("report_recipient", this.id.longValue());
        cr.update(uri, getContentValues(), null, null);
    }

    /**
     * Delete the entity from the db.
     */
    @Override
    public void delete() {
        // Deletes only the one row addressed by the local id, and throws when no id has been
        // assigned yet.
        if (id != null) {
            ContentResolver cr = context.getContentResolver();
            Uri uri = ItelContract.content("report_recipient", this.id.longValue());
            cr.delete(uri, null, null);
        } else {
            throw new IllegalStateException("Entity doesn't have a db id");
        }
    }

}
