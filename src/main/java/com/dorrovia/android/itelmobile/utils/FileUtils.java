package com.dorrovia.android.itelmobile.utils;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.cache.LocalFilesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {

    private static final ItelLogger log = ItelLogger.getLogger();

    private static final int DOWNLOAD_TIMEOUT_MILLIS = 30000;

    /**
     * Stores the object with Java serialization, replacing the file's content.
     */
    public static void writeObjectToFile(final Serializable object, final String filePath) throws IOException {
        final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filePath));
        try {
            oos.writeObject(object);
        } finally {
            IOUtils.closeSilently(oos);
        }
    }

    /**
     * Reads back an object written by writeObjectToFile. A class that can't be found is reported
     * as an IOException.
     */
    public static Object readObjectFromFile(final String filePath) throws IOException {
        final FileInputStream fis = new FileInputStream(filePath);
        final ObjectInputStream ois;
        try {
            ois = new ObjectInputStream(fis);
        } catch (IOException e) {
            IOUtils.closeSilently(fis);
            throw e;
        }
        try {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown class in file: " + filePath, e);
        } finally {
            IOUtils.closeSilently(ois);
        }
    }

    /**
     * Deletes the directory with everything in it. Returns true when nothing is left at that
     * path, including when there was nothing to begin with.
     */
    public static boolean deleteDirectory(final File directory) {
        deleteChildren(directory);
        return deleteFile(directory);
    }

    public static void deleteDirectoryAsync(final File directory) {
        AsyncUtils.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!deleteDirectory(directory)) {
                    log.e("Failed to delete directory: " + directory.getAbsolutePath());
                }
                return null;
            }
        });
    }

    /**
     * Returns true when the file is gone, including when it never existed.
     */
    public static boolean deleteFile(final File file) {
        return file.delete() || !file.exists();
    }

    /**
     * Empties the directory of its files and folders and keeps the directory itself.
     */
    public static void deleteSubFolders(final String directoryPath) throws IOException {
        if (!deleteChildren(new File(directoryPath))) {
            throw new IOException("Failed to clear directory: " + directoryPath);
        }
    }

    private static boolean deleteChildren(final File directory) {
        boolean deleted = true;
        final File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted &= deleteDirectory(child);
            }
        }
        return deleted;
    }

    public static boolean fileExists(final String path) {
        return new File(path).exists();
    }

    /**
     * Downloads the zip at the URL to the local help zip path, which lies beside the help
     * directory rather than in it, replacing an earlier download, and returns that path. Returns
     * null when the download fails.
     */
    public static String downloadZipFile(final String zipUrl, final String helpDirectory) {
        final File zipFile = new File(LocalFilesUtils.getInstance().getLocalZippedHelpFileZipUrl());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(zipUrl).openConnection();
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                log.e("Failed to download help zip " + zipUrl + ", http status: " + connection.getResponseCode());
                return null;
            }
            final InputStream is = connection.getInputStream();
            try {
                IOUtils.copyStream(is, zipFile);
            } finally {
                IOUtils.closeSilently(is);
            }
            return zipFile.getAbsolutePath();
        } catch (IOException e) {
            log.e(e, "Failed to download help zip: " + zipUrl);
            deleteFile(zipFile);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Unpacks the zip file into the directory, creating the directory and the zip's folders, and
     * overwriting files of the same name.
     */
    public static void extractZipFile(final String zipFilePath, final String directoryPath) throws IOException {
        extractZipStream(new FileInputStream(zipFilePath), directoryPath);
    }

    /**
     * Unpacks a zip from the app's assets into the directory.
     */
    public static void extractZipFile(final String assetName, final String directoryPath, final AssetManager manager) throws IOException {
        extractZipStream(manager.open(assetName), directoryPath);
    }

    private static void extractZipStream(final InputStream is, final String directoryPath) throws IOException {
        final File directory = new File(directoryPath);
        final ZipInputStream zis = new ZipInputStream(is);
        try {
            final String canonicalDirectory = directory.getCanonicalPath();
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final File target = new File(directory, entry.getName());
                final String canonicalTarget = target.getCanonicalPath();
                if (!canonicalTarget.equals(canonicalDirectory)
                        && !canonicalTarget.startsWith(canonicalDirectory + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    IOUtils.copyStream(zis, target);
                }
                zis.closeEntry();
            }
        } finally {
            IOUtils.closeSilently(zis);
        }
    }

    /**
     * Compares the date written in the info file of the assets with the one in the directory,
     * which came with the help content unpacked there. The assets are newer when their date is
     * later, or when the directory has no readable info file. Dates are in the default date
     * format; text that isn't a date counts as newer whenever it differs.
     */
    public static boolean isNewerFile(final String directoryPath, final String infoFileName, final AssetManager manager) throws IOException {
        final String assetInfo = IOUtils.toString(manager.open(infoFileName), "UTF-8").trim();
        final File localInfoFile = new File(directoryPath, infoFileName);
        if (!localInfoFile.isFile()) {
            return true;
        }
        final String localInfo = IOUtils.toString(new FileInputStream(localInfoFile), "UTF-8").trim();
        try {
            return DateUtils.getDefaultDateFormat().parse(assetInfo)
                    .after(DateUtils.getDefaultDateFormat().parse(localInfo));
        } catch (ParseException e) {
            return !assetInfo.equals(localInfo);
        }
    }

    private FileUtils() {
        // intentionally empty
    }
}
