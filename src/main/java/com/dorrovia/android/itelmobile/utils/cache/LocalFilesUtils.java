/*
 * Process-wide singleton that builds the local help paths from a base directory and unpacks the
 * bundled help zip from the app assets. setAssetManager and setLocalFileBaseDirUrl must be called
 * before the path getters or initDefaultHelpInstance, since every path is built from baseDir and
 * extraction reads through the asset manager. The flavor check picks the ICC asset name or the
 * default one.
 */
package com.dorrovia.android.itelmobile.utils.cache;

import android.content.res.AssetManager;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.utils.FileUtils;

import java.io.IOException;

public class LocalFilesUtils {
	private static final String HELP_DEFAULT_ASSET_URL = "Mobile_Help.zip";
	private static final String HELP_DEFAULT_ASSET_URL_ICC = "ICC_Mobile_Help.zip";
	private static final String HElP_BASE_LOCAL_URL = "/Mobile_Help";
	private static final LocalFilesUtils INSTANCE = new LocalFilesUtils();

	private String baseDir;
	private AssetManager manager;

	private LocalFilesUtils() {
        //intentionally empty
	}

	public static LocalFilesUtils getInstance() {
		return INSTANCE;
	}

    public void setAssetManager(final AssetManager manager) {
        this.manager = manager;
    }

    public void setLocalFileBaseDirUrl(final String baseDir) {
		this.baseDir = baseDir;
	}

	public String getLocalFileBaseDirUrl() {
			return baseDir;
	}

	/**
	 * With base directory "/d" this gives "/d/Mobile_Help"; the StringBuilder constructor throws
	 * NullPointerException while baseDir is still null.
	 */
	public String getLocalHelpFilesBaseDirUrl() {
		return new StringBuilder(baseDir).append(HElP_BASE_LOCAL_URL).toString();
	}

	public String getLocalZippedHelpFileZipUrl() {
        if (ItelApplication.FLAVOR == ItelApplication.Flavor.ICC) {
            return new StringBuilder(getLocalFileBaseDirUrl()).append("/").append(HELP_DEFAULT_ASSET_URL_ICC).toString();
        } else {
            return new StringBuilder(getLocalFileBaseDirUrl()).append("/").append(HELP_DEFAULT_ASSET_URL).toString();
        }
	}

	public String getLocalHelpFilesBaseDirUrlForWeb() {
		return "file://" + baseDir + HElP_BASE_LOCAL_URL + "/";
	}

	public void initDefaultHelpInstance() {
		try {
            String infoFileName = "helpSyncInfo.txt";
            boolean bIsZipFileNewer = FileUtils.isNewerFile(getLocalHelpFilesBaseDirUrl(), infoFileName, manager);
            boolean bHelpFolderExists = FileUtils.fileExists(getLocalHelpFilesBaseDirUrl());
            // Logically this reduces to extracting when isNewerFile reported true or the folder is
            // missing; an existing folder that is not reported newer is left as it is.
            if (bIsZipFileNewer && bHelpFolderExists || !bHelpFolderExists) { //If both conditions are met, delete the existing help folder. If only the latter condition is true, the app must be a new install.
                if(bHelpFolderExists) {
                    FileUtils.deleteSubFolders(getLocalHelpFilesBaseDirUrl());
                }

                if (ItelApplication.FLAVOR == ItelApplication.Flavor.ICC) {
                    FileUtils.extractZipFile(HELP_DEFAULT_ASSET_URL_ICC, getLocalHelpFilesBaseDirUrl(), manager);
                } else {
                    FileUtils.extractZipFile(HELP_DEFAULT_ASSET_URL, getLocalHelpFilesBaseDirUrl(), manager);
                }
            }
		} catch (final IOException e) {
			// An IOException from the check, the deletion or the extraction is only printed, and
			// the method returns normally.
			e.printStackTrace();
		}
	}
}
