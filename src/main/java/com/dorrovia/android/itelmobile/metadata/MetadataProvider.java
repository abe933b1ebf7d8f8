/*
 * Stores each sample metadata object as its own file, named sampleType_serviceType, in a private
 * app directory, and reads those files back. saveMetadata replaces the whole directory contents.
 * The instance methods list sample and service types by splitting file names, and load one object
 * or all of them; each is rebuilt through its onAfterDeserialization hook before it is returned.
 * Static helpers read sync dates from ItelPreferences and decide whether to reload from the
 * server. Each instance resolves the directory once, while each static call resolves it again.
 */
package com.dorrovia.android.itelmobile.metadata;

import android.content.Context;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.ItelPreferences;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MetadataProvider {

	/**
	 * Service type for which getSampleMetadata falls back to the "None_None" file when no service
	 * level is given, unless the sample type is "27".
	 */
	public static final String ON_SITE_SERVICE_TYPE = "1";

	private static final ItelLogger log = ItelLogger.getLogger();

	private static final String METADATA_DIRECTORY = "metadata";

	/**
	 * Yields sampleType_serviceType, e.g. sample "12" and service "1" give "12_1"; the parse
	 * helpers split on the same underscore, so neither type may contain one.
	 */
	private static final String SAMPLE_METADATA_FILE_PATH_FORMAT = "%s_%s";

	private final Context context;
	/**
	 * Resolved once in the constructor; clearMetadata can delete it later, so the readers check
	 * exists() before listing.
	 */
	private final File metadataDirectory;

	public MetadataProvider(Context context) {
		this.context = context;
		this.metadataDirectory = getMetadataDirectory(this.context);
	}

	public static boolean saveMetadata(Context context,
	                                   List<SampleMetadata> metadata) {
		// Deletes the old files first so that types absent from the new list disappear; the
		// directory is then fetched again, and getDir recreates it.
		clearMetadata(context);
		File metadataDirectory = getMetadataDirectory(context);
		boolean result = false;
		try {
			for (SampleMetadata sampleMetadata : metadata) {
				String sampleMetadataFilePath = getFilePathForSampleMetadata(
						metadataDirectory, sampleMetadata);
				FileUtils.writeObjectToFile(sampleMetadata,
						sampleMetadataFilePath);
			}
			// Set only after every write succeeds; on an IOException, files written before the
			// failure stay on disk and false is returned.
			result = true;
		} catch (IOException e) {
			log.e(e, "Failed to write metadata to file");
		}
		return result;
	}

	public static boolean clearMetadata(Context context) {
		File metadataDirectory = getMetadataDirectory(context);
		log.d("Deleting metadata directory: " + metadataDirectory.getAbsolutePath());
		return FileUtils.deleteDirectory(metadataDirectory);
	}

	public static void clearMetadataAsync(Context context) {
		File metadataDirectory = getMetadataDirectory(context);
		log.d("Deleting metadata directory: " + metadataDirectory.getAbsolutePath());
		FileUtils.deleteDirectoryAsync(metadataDirectory);
	}

	/**
	 * With a null sample type, lists the service types of every file; otherwise only of files
	 * whose sample part matches, e.g. files "12_1" and "12_2" with sample "12" give ["1", "2"]. An
	 * absent directory yields an immutable empty list.
	 */
	public List<String> getAvailableServiceTypes(String sampleType) {
		List<String> availableTypes;
		if (sampleType == null) {
			availableTypes = getAvailableServiceTypes();
		} else if (metadataDirectory.exists()) {
			availableTypes = new LinkedList<String>();
			for (String file : metadataDirectory.list()) {
				String fileSampleType = getSampleTypeFromFilename(file);
				if (sampleType.equals(fileSampleType)) {
					String fileServiceType = getServiceTypeFromFilename(file);
					availableTypes.add(fileServiceType);
				}
			}
			// List.remove drops only the first "None" entry, such as the service part of the
			// "None_None" fallback file.
			availableTypes.remove("None");
		} else {
			availableTypes = Collections.emptyList();
		}
		return availableTypes;
	}

	/**
	 * One entry per file, so a service type shared by several sample types appears once for each
	 * of those files.
	 */
	private List<String> getAvailableServiceTypes() {
		List<String> availableTypes;
		if (metadataDirectory.exists()) {
			availableTypes = new LinkedList<String>();
			for (String file : metadataDirectory.list()) {
				String fileServiceType = getServiceTypeFromFilename(file);
				availableTypes.add(fileServiceType);
			}
			availableTypes.remove("None");
		} else {
			availableTypes = Collections.emptyList();
		}
		return availableTypes;
	}

	private List<String> getAvailableSampleTypes() {
		List<String> availableTypes;
		if (metadataDirectory.exists()) {
			availableTypes = new LinkedList<String>();
			for (String file : metadataDirectory.list()) {
				String fileSampleType = getSampleTypeFromFilename(file);
				availableTypes.add(fileSampleType);
			}
			availableTypes.remove("None");
		} else {
			availableTypes = Collections.emptyList();
		}
		return availableTypes;
	}

	public List<String> getAvailableSampleTypes(String serviceType) {
		List<String> availableTypes;
		if (serviceType == null) {
			availableTypes = getAvailableSampleTypes();
		} else if (metadataDirectory.exists()) {
			availableTypes = new LinkedList<String>();
			for (String file : metadataDirectory.list()) {
				String fileServiceType = getServiceTypeFromFilename(file);
				if (serviceType.equals(fileServiceType)) {
					String fileSampleType = getSampleTypeFromFilename(file);
					availableTypes.add(fileSampleType);
				}
			}
			availableTypes.remove("None");
		} else {
			availableTypes = Collections.emptyList();
		}
		return availableTypes;
	}

	/**
	 * Loads every file in the directory; a single missing or unreadable file makes the whole call
	 * throw, because readSampleMetadataFromFile throws RuntimeException.
	 */
	public List<SampleMetadata> getMetadata() {
		List<SampleMetadata> metadata;
		if (metadataDirectory.exists()) {
			metadata = new LinkedList<SampleMetadata>();
			for (String sampleMetadataFilename : metadataDirectory.list()) {
				SampleMetadata sampleMetadata = readSampleMetadataFromFile(sampleMetadataFilename);
				metadata.add(sampleMetadata);
			}
		} else {
			metadata = Collections.emptyList();
		}
		return metadata;
	}

	public SampleMetadata getSampleMetadata(String sampleType,
	                                        String serviceType,
	                                        String serviceLevel) {
		// A null sample or service type falls back to the "None_None" file.
		if (sampleType == null || serviceType == null) {
			sampleType = "None";
			serviceType = "None";
		} else {
			// Trace: sample "12", service "1" and a null level read "None_None"; sample "27" with
			// service "1", or any non-null level, read the requested file, e.g. "12_1".
			// serviceLevel has no other effect.
			if (serviceLevel == null) {
				if (serviceType.equals(ON_SITE_SERVICE_TYPE)) {
					if (sampleType == null ||
							!sampleType.equals("27")) {
						sampleType = "None";
						serviceType = "None";
					}
				}
			}
		}
		// Throws RuntimeException if the chosen file is missing or unreadable.
		return readSampleMetadata(sampleType, serviceType);
	}
	
	public static Date getMetadataLastSyncDate(Context context) {
		ItelPreferences preferences = ItelPreferences.from(context);
		return preferences.getMetadataLastSyncDate();
	}

	public static boolean shouldReloadMetadataFromServer(Context context) {
		ItelApplication itelApplication = ItelApplication.from(context);
		Date metadataLastSyncDate = getMetadataLastSyncDate(context);
		// True whenever an internet connection is available, or when no sync date was ever stored;
		// offline with a stored date gives false. The date's age is not compared.
		boolean isMetadataLastSyncDateOutdated = ItelApplication.getConnectivityManager().isInternetConnectionAvailable() ||
				metadataLastSyncDate == null;
		return isMetadataLastSyncDateOutdated;
	}

	public static Date getUserLayoutRestrictionsLastGetDate(Context context) {
		ItelPreferences preferences = ItelPreferences.from(context);
		return preferences.getUserLayoutRestrictionsLastGetDate();
	}

	public static boolean shouldReloadUserLayoutRestrictionsFromServer(Context context) {
		ItelApplication itelApp = ItelApplication.from(context);
		Date getDate = getUserLayoutRestrictionsLastGetDate(context);
		// Same rule as for metadata: being online, or never having fetched, means reload.
		boolean isGetDateOutdated = ItelApplication.getConnectivityManager().isInternetConnectionAvailable() ||
				getDate == null;
		return isGetDateOutdated;
	}

	private SampleMetadata readSampleMetadata(String sampleType,
	                                          String serviceType) {
		String filename = getFilenameForSampleTypeServiceType(sampleType, serviceType);
		return readSampleMetadataFromFile(filename);
	}

	private SampleMetadata readSampleMetadataFromFile(String filename) {
		String filepath = metadataDirectory.getAbsolutePath() + File.separator + filename;
		try {
			SampleMetadata sampleMetadata = (SampleMetadata) FileUtils
					.readObjectFromFile(filepath);
			// Transient links such as screen back-references are not part of the stored object, so
			// they are rebuilt here before the object is handed out.
			sampleMetadata.onAfterDeserialization();
			return sampleMetadata;
		} catch (FileNotFoundException e) {
			log.e(e, "Failed to find file with metadata: " + filepath);
			// Failures become unchecked exceptions, so callers never receive a null to test.
			throw new RuntimeException("Failed to find sample metadata");
		} catch (IOException e) {
			log.e(e, "Failed to read file with metadata: " + filepath);
			throw new RuntimeException("Failed to read sample metadata");
		}
	}

	private static File getMetadataDirectory(Context context) {
		// getDir creates the directory when it is absent, so this also recreates it after a
		// delete.
		return context.getDir(METADATA_DIRECTORY, Context.MODE_PRIVATE);
	}

	private static String getFilePathForSampleMetadata(File metadataDirectory,
	                                                   SampleMetadata sampleMetadata) {
		String sampleType = sampleMetadata.getSampleType();
		String serviceType = sampleMetadata.getSampleServiceType();
		return metadataDirectory.getAbsolutePath() + File.separator + getFilenameForSampleTypeServiceType(sampleType, serviceType);
	}

	private static String getFilenameForSampleTypeServiceType(String sampleType, String serviceType) {
		return String.format(SAMPLE_METADATA_FILE_PATH_FORMAT, sampleType, serviceType);
	}

	private static String getSampleTypeFromFilename(String filename) {
		return filename.split("_")[0];
	}

	private static String getServiceTypeFromFilename(String filename) {
		// A name without an underscore makes index 1 throw ArrayIndexOutOfBoundsException.
		return filename.split("_")[1];
	}

}
