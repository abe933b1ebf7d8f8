/*
 * Stores photo records of sample tests in the sample_photo table through the ContentResolver and
 * ItelContract Uris. Each create method inserts a row to learn its _id; setters then change only
 * memory until save writes every column back. A record has two optional handles on its image:
 * photoId for the copy on the server and imagePath for a file on this device. isUploaded,
 * isDownloaded, hasImage and photosToUpload all decide by whether these are null. Queries select
 * by sample test id, optionally narrowed by input key, and convert each row with fromCursor.
 */
package com.dorrovia.android.itelmobile.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorrovia.android.itelmobile.db.ItelContract;
import com.dorrovia.android.itelmobile.utils.DateUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unused")
public class SamplePhoto extends ItelDatabaseEntity {

    /**
     * Set by the four-argument create or setPhotoId; null means no server copy, which isUploaded
     * and photosToUpload both test.
     */
    private String photoId;
    private Date addedDate;
    /**
     * Local image file; removeDownloadedImage deletes the file but leaves this field set.
     */
    private String imagePath;
    /**
     * A generated file path kept apart from imagePath; only the four-argument create sets it.
     */
    private String imageDownloadPath;
    private boolean isDeleted;
    private boolean isEncrypted;
    private boolean isPrimary;
    private long sampleTestId;
    /**
     * Optional key that forSampleTest can filter on; null in rows made by the two-argument create.
     */
    private String inputKey;

    /**
     * Leaves the context null; save and delete call context.getContentResolver, so they need an
     * instance built with a Context, as create, load and the query methods do.
     */
    public SamplePhoto() {
        this(null);
    }

    protected SamplePhoto(Context context) {
        super(context);
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getInputKey() {
        return inputKey;
    }

    public Date getAddedDate() {
        return addedDate;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageDownloadPath() {
        return imageDownloadPath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public void setEncrypted(boolean encrypted) {
        isEncrypted = encrypted;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public long getSampleTestId() {
        return sampleTestId;
    }

    /**
     * Check if the image has been uploaded to the server.
     *
     * @return boolean
     */
    public boolean isUploaded() {
        return photoId != null;
    }

    /**
     * Check if the image has a local file path.
     *
     * @return boolean
     */
    public boolean isDownloaded() {
        return imagePath != null;
    }

    /**
     * Check if the image is available on the server or on this device.
     *
     * @return boolean
     */
    public boolean hasImage() {
        return isUploaded() || isDownloaded();
    }

    /**
     * Delete the downloaded image file from the disk.
     *
     * @return false only if an existing file could not be deleted
     */
    public boolean removeDownloadedImage() {
        // Returns true when there is no path or the file is already missing, so only a failed
        // File.delete gives false. imagePath is not cleared, so isDownloaded still returns true
        // afterwards.
        if (imagePath != null) {
            File f = new File(imagePath);
            if (f.exists()) {
                return f.delete();
            }
        }
        return true;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // _id is added only when known, so the insert in create lets the database assign it; the
        // date goes in as formatted text or null, and the flags as Boolean values.
        if (id != null) {
            cv.put("_id", id);
        }
        cv.put("sample_photo_sample_test_id", sampleTestId);
        cv.put("sample_photo_id", photoId);
        cv.put("sample_photo_added_date",
                addedDate != null ? DateUtils.getDefaultDateFormat().format(addedDate) : null);
        cv.put("sample_photo_input_key", inputKey);
        cv.put("sample_photo_image_path", imagePath);
        cv.put("sample_photo_image_download_path", imageDownloadPath);
        cv.put("sample_photo_is_deleted", isDeleted);
        cv.put("sample_photo_is_encrypted", isEncrypted);
        cv.put("sample_photo_is_primary", isPrimary);
        cv.put("sample_photo_sample_test_id", sampleTestId);
        return cv;
    }

    /**
     * Builds a photo from the cursor's current row; the caller positions and closes the cursor,
     * and the query must return every column read here.
     */
    private static SamplePhoto fromCursor(Context context, Cursor c) {
        SamplePhoto photo = new SamplePhoto(context);
        photo.id = c.getLong(c.getColumnIndex("_id"));
        photo.photoId = c.getString(c.getColumnIndex("sample_photo_id"));

        // A date that fails to parse is logged and left null; the photo is still returned.
        String dateStr = c.getString(c.getColumnIndex("sample_photo_added_date"));
        if (dateStr != null) {
            try {
                photo.addedDate = DateUtils.getDefaultDateFormat().parse(dateStr);
            } catch (ParseException e) {
                log.e(e, "Failed to parse sample photo added date");
            }
        }

        photo.sampleTestId = c.getLong(c.getColumnIndex("sample_photo_sample_test_id"));
        photo.inputKey = c.getString(c.getColumnIndex("sample_photo_input_key"));
        photo.imagePath = c.getString(c.getColumnIndex("sample_photo_image_path"));
        photo.imageDownloadPath = c.getString(
                c.getColumnIndex("sample_photo_image_download_path"));
        // Flags are read as longs, any value above zero counting as true.
        photo.isDeleted = c.getLong(c.getColumnIndex("sample_photo_is_deleted")) > 0;
        photo.isEncrypted = c.getLong(c.getColumnIndex("sample_photo_is_encrypted")) > 0;
        photo.isPrimary = c.getLong(c.getColumnIndex("sample_photo_is_primary")) > 0;
        return photo;
    }

    /**
     * Synchronously delete all sample photos for a sample test.
     */
    public static void deleteForSampleTest(Context context, long sampleTestId) {
        // Removes every photo row whose sample test id equals the argument, passed as its decimal
        // string.
        ContentResolver contentResolver = context.getContentResolver();
        Uri photosForSample = ItelContract.content("sample_photo");
        contentResolver.delete(photosForSample,
                "sample_photo_sample_test_id = ?",
                new String[]{sampleTestId + ""});
    }

    /**
     * Synchronously save the current state to the db.
     */
    @Override
    public void save() {
        // Updates the row addressed by id with every column from getContentValues; id must already
        // be set, as it is after create, load or a query.
        ContentResolver cr = context.getContentResolver();
        Uri uri = ItelContract.content("sample_photo", this.id.longValue());
        cr.update(uri, getContentValues(), null, null);
    }

    public static SamplePhoto load(Context context, long samplePhotoId) {
        ContentResolver cr = context.getContentResolver();
        // Queries the single-row Uri for this local id; logs and returns null when the cursor is
        // null or has no row.
        Cursor c = cr.query(ItelContract.content("sample_photo",
                samplePhotoId), null, null, null, null);
        SamplePhoto samplePhoto = null;
        if (c != null) {
            if (c.moveToFirst()) {
                samplePhoto = SamplePhoto.fromCursor(context, c);
            } else {
                log.e("Failed to find sample photo with id: " + samplePhotoId);
            }
            c.close();
        } else {
            log.e("Failed to find sample photo with id: " + samplePhotoId);
        }
        return samplePhoto;
    }

    /**
     * Create an empty SamplePhoto.
     *
     * @return the persisted instance
     */
    public static SamplePhoto create(Context context, long sampleTestId) {
        SamplePhoto samplePhoto = new SamplePhoto(context);
        // Only the sample test id is set, so the row starts with null photo id, date, input key
        // and paths, and all flags false.
        samplePhoto.sampleTestId = sampleTestId;
        // save the entity a first time to obtain the db id
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(ItelContract.content("sample_photo"),
                samplePhoto.getContentValues());
        samplePhoto.id = Long.parseLong(uri.getLastPathSegment());
        return samplePhoto;
    }

    /**
     * Create a new SamplePhoto, persist it and return the persisted instance.
     */
    public static SamplePhoto create(Context context, long sampleTestId,
                                     String inputKey, String photoId) {
        SamplePhoto samplePhoto = new SamplePhoto(context);
        // Records the given photo id and input key, the current time and a newly generated path,
        // then inserts to obtain the local _id from the returned Uri. No file is created at that
        // path here.
        samplePhoto.photoId = photoId;
        samplePhoto.sampleTestId = sampleTestId;
        samplePhoto.inputKey = inputKey;
        samplePhoto.addedDate = new Date();
        samplePhoto.imageDownloadPath = makeFilePathForSampleImage(context);
        // save the entity a first time to obtain the db id
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(ItelContract.content("sample_photo"),
                samplePhoto.getContentValues());
        samplePhoto.id = Long.parseLong(uri.getLastPathSegment());
        return samplePhoto;
    }

    /**
     * Get all photos for the sample test, optionally limited to one input key.
     */
    public static List<SamplePhoto> forSampleTest(Context context, long sampleTestId,
                                                  String inputKey) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c;
        // With a null inputKey every photo of the test is returned; otherwise only those with
        // exactly that key. A null cursor gives an immutable empty list.
        if (inputKey != null) {
            c = contentResolver.query(ItelContract.content("sample_photo"),
                    null, "sample_photo_sample_test_id = ? and sample_photo_input_key = ?",
                    new String[]{sampleTestId + "", inputKey}, null);
        } else {
            c = contentResolver.query(ItelContract.content("sample_photo"),
                    null, "sample_photo_sample_test_id = ?",
                    new String[]{sampleTestId + ""}, null);
        }
        List<SamplePhoto> samplePhotos;
        if (c != null) {
            samplePhotos = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    SamplePhoto samplePhoto = SamplePhoto.fromCursor(context, c);
                    samplePhotos.add(samplePhoto);
                } while (c.moveToNext());
            }
            c.close();
        } else {
            samplePhotos = Collections.emptyList();
        }
        return samplePhotos;
    }

    public static List<SamplePhoto> photosToUpload(Context context, long sampleTestId) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c;
        // Selects photos of the test that have a local image path but no photoId and are not
        // marked deleted; the deleted flag is compared with 0, the form a false Boolean is stored
        // in.
        c = contentResolver.query(ItelContract.content("sample_photo"),
                null, "sample_photo_sample_test_id = ? and " +
                        "sample_photo_id is null and " +
                        "sample_photo_is_deleted=0 and " +
                        "sample_photo_image_path is not null",
                new String[]{sampleTestId + ""}, null);
        List<SamplePhoto> samplePhotos;
        if (c != null) {
            samplePhotos = new ArrayList<>(c.getCount());
            if (c.moveToFirst()) {
                do {
                    SamplePhoto samplePhoto = SamplePhoto.fromCursor(context, c);
                    samplePhotos.add(samplePhoto);
                } while (c.moveToNext());
            }
            c.close();
        } else {
            samplePhotos = Collections.emptyList();
        }
        return samplePhotos;
    }

    /**
     * Search for photo in a list of photos by photo id.
     */
    public static SamplePhoto getById(List<SamplePhoto> samplePhotos, String photoId) {
        // Returns the first photo in list order whose photoId equals the argument, or null if none
        // does; entries with a null photoId never match.
        for (SamplePhoto samplePhoto : samplePhotos) {
            if (photoId.equals(samplePhoto.photoId)) {
                return samplePhoto;
            }
        }
        return null;
    }

    private static String makeFilePathForSampleImage(Context context) {
        File directory = SamplePhotoController.getSamplePhotosDirectory(context);
        // Joins the directory's absolute path, the platform separator and a random UUID with no
        // extension; it neither creates the file nor checks the directory.
        String imageFileName = directory.getAbsolutePath() + File.separator + UUID.randomUUID();
        return imageFileName;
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
            Uri uri = ItelContract.content("sample_photo", this.id.longValue());
            cr.delete(uri, null, null);
        } else {
            throw new IllegalStateException("Entity doesn't have a db id");
        }
    }

}
