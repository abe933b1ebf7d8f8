/*
 * Holds an ordered list of photo configurations and navigates it by configuration id: lookup,
 * first, next and previous. Lookups and navigation use a linear scan for the matching id.
 * loadPhotoConfigurationMetadata must run before the instance queries, because the list starts
 * null and those methods dereference it. Static helpers read the last sync date from preferences
 * and decide whether to reload from the server.
 */
package com.dorrovia.android.itelmobile.photoconfig;

import android.content.Context;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;

import java.util.Date;
import java.util.List;

public class PhotoConfigurationController {
    private final Context context;
    /**
     * Null until loadPhotoConfigurationMetadata runs; the order returned by loadAll defines what
     * counts as next and previous.
     */
    private List<PhotoConfigurationMetadata> photoConfigurations;

    public PhotoConfigurationController(Context context) {
        this.context = context;
    }

    public void loadPhotoConfigurationMetadata() {
        photoConfigurations = PhotoConfigurationMetadata.loadAll(context);
    }

    public PhotoConfigurationMetadata getFirstPhotoConfiguration() {
        // An empty list is an error here rather than a null result.
        if(photoConfigurations.isEmpty())
            throw new IllegalStateException("There are no photo configurations available");

        return photoConfigurations.get(0);
    }

    public int getPhotoConfigurationsCount() {
        return photoConfigurations.size();
    }

    /**
     * Returns the first configuration with a matching id, or null when none matches.
     */
    public PhotoConfigurationMetadata getPhotoConfiguration(String photoConfigurationId) {
        if (photoConfigurationId == null)
            throw new IllegalArgumentException("Photo configuration id can not be null");
        for (PhotoConfigurationMetadata metadata : photoConfigurations) {
            if (photoConfigurationId.equals(metadata.getPhotoConfigurationId()))
                return metadata;
        }

        return null;
    }

    public boolean hasNextPhotoConfiguration(PhotoConfigurationMetadata photoConfigMetadata) {
        if (photoConfigMetadata == null) {
            throw new IllegalArgumentException("Photo config metadata should not be null");
        }
        return hasNextPhotoConfiguration(photoConfigMetadata.getPhotoConfigurationId());
    }

    public boolean hasNextPhotoConfiguration(String photoConfigMetadataId) {
        // False both for the last configuration and for an id that is not in the list.
        return getNextPhotoConfiguration(photoConfigMetadataId) != null;
    }

    /**
     * With ids [A, B, C], next of B is C, while next of C, of an unknown id or of null is null.
     */
    public PhotoConfigurationMetadata getNextPhotoConfiguration(String photoConfigMetadataId) {
        int photoConfigIndex = indexOfPhotoConfigurationMetadata(photoConfigMetadataId);
        if (photoConfigIndex != -1) {
            int photoConfigurationsSize = photoConfigurations.size();
            if (photoConfigIndex + 1 < photoConfigurationsSize) {
                return photoConfigurations.get(photoConfigIndex + 1);
            }
        }

        return null;
    }

    public PhotoConfigurationMetadata getNextPhotoConfiguration(PhotoConfigurationMetadata photoConfigMetadata) {
        if (photoConfigMetadata == null) {
            throw new IllegalArgumentException("Photo config metadata should not be null");
        }
        return getNextPhotoConfiguration(photoConfigMetadata.getPhotoConfigurationId());
    }

    public PhotoConfigurationMetadata getPreviousPhotoConfiguration(PhotoConfigurationMetadata photoConfigMetadata) {
        if (photoConfigMetadata == null) {
            throw new IllegalArgumentException("Photo config metadata should not be null");
        }
        return getPreviousPhotoConfiguration(photoConfigMetadata.getPhotoConfigurationId());
    }

    public PhotoConfigurationMetadata getPreviousPhotoConfiguration(String photoConfigMetadataId) {
        int photoConfigIndex = indexOfPhotoConfigurationMetadata(photoConfigMetadataId);
        if (photoConfigIndex != -1) {
            // The first configuration has no previous one, so index 0 falls through to null.
            if(photoConfigIndex - 1 >= 0) {
                return photoConfigurations.get(photoConfigIndex - 1);
            }
        }

        return null;
    }

    private int indexOfPhotoConfigurationMetadata(PhotoConfigurationMetadata photoConfig) {
        if (photoConfig != null) {
            return indexOfPhotoConfigurationMetadata(photoConfig.getPhotoConfigurationId());
        }

        return -1;
    }

    /**
     * Returns the position of the first matching id. A null id gives -1 without throwing, unlike
     * the public overloads that take metadata.
     */
    private int indexOfPhotoConfigurationMetadata(String photoConfigMetadataId) {
        if (photoConfigMetadataId != null) {
            PhotoConfigurationMetadata currentPhotoConfig;
            int photoConfigurationsCount = photoConfigurations.size();
            for (int i = 0; i < photoConfigurationsCount; i++) {
                currentPhotoConfig = photoConfigurations.get(i);
                if (photoConfigMetadataId.equals(currentPhotoConfig.getPhotoConfigurationId())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public static Date getPhotoConfigurationMetadataLastSyncDate(Context context) {
        ItelPreferences prefs = ItelPreferences.from(context);
        return prefs.getPhotoConfigurationLastSyncDate();
    }

    public static boolean shouldReloadPhotoConfigurationMetadataFromServer(Context context) {
        ItelApplication.from(context);
        Date lastSyncDate = getPhotoConfigurationMetadataLastSyncDate(context);

        // Reloads whenever a connection is available, and also offline if no sync has ever
        // happened. For example, offline with a stored date gives false, while online gives true
        // whatever the date.
        return ItelApplication.getConnectivityManager().isInternetConnectionAvailable() || lastSyncDate == null;
    }
}
