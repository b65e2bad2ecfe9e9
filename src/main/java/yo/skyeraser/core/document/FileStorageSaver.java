/*
 * Writes the photo's landscape as a ZIP at its storage location without losing the previous file
 * on failure. It writes a temporary file first, then renames the existing landscape file to a
 * ".old" backup, then renames the temporary file into place, and finally deletes the backup and,
 * if enabled, the source photo. When the photo is new, the photo bytes come from the picked image;
 * otherwise they come from the "photo.jpg" entry of the previous landscape ZIP. The current,
 * backup and temporary files are each computed once per instance and shared by these steps. Errors
 * are reported and yield null, unless Debug.enabled is set, in which case they are rethrown as
 * Error.
 */
package yo.skyeraser.core.document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.log.CrashReporter;
import rs.lib.log.Debug;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.stream.BitmapMaskSource;
import yo.skyeraser.core.stream.MaskSource;
import yo.skyeraser.core.stream.ZipMaskSource;
import yo.skyeraser.util.Log;

/**
 *  Saves a landscape to file storage
 *  File structure (ZIP):
 *  - mask file
 *  - landscape manifest
 *  - photo.jpg file (stored without compression)
 */
public final class FileStorageSaver extends PhotoSaver {

    public FileStorageSaver(PhotoData photoData) {
        super(photoData, "FileStorageSaver");
    }

    @Override
    public Object save() {
        Log.debug(getLogTag(), "save");
        try {
            // The storage directory is created up front so that the later rename into
            // getStorageFile() has a destination directory.
            getStorageFile().getParentFile().mkdirs();
            // The thumbnail belonging to the current file is removed before writing; a failed
            // delete is only logged and does not stop the save.
            deleteOldThumbnail();

            // The first call evaluates the lazy temp file, which deletes any leftover temp file
            // and throws IllegalStateException if it cannot; the catch below handles that.
            getNewTempFile().getParentFile().mkdirs();
            Log.debug(getLogTag(), "save: writing to %s", getNewTempFile().getAbsolutePath());
            FileOutputStream os = new FileOutputStream(getNewTempFile());
            // writeToZip closes os through the ZIP stream, so it is not closed separately here.
            writeToZip(os, createPhotoBitmapStreamProvider());

            // The new archive is complete before the current file is moved aside; if the backup
            // rename fails, the save returns null and the current file stays where it was.
            if (!backupCurrentFile()) return null;

            // renameTo reports failure by returning false, not by throwing. If it fails here, the
            // previous file is renamed back from its ".old" name.
            if (!getNewTempFile().renameTo(getStorageFile())) {
                Log.error(getLogTag(), "save: moving temp new file to gallery FAILED!");
                File oldFile = getLandscapeFileBackup();
                if (oldFile != null) oldFile.renameTo(getCurrentFile());
                return null;
            }

            // On success the ".old" backup is deleted; when there was no current file the backup
            // is null and this step is skipped.
            File oldFile = getLandscapeFileBackup();
            if (oldFile != null) {
                Log.debug(getLogTag(), "save: removing previous file");
                oldFile.delete();
            }
            // Runs only after the new file is in place and only if setDeleteSource(true) was
            // called; its boolean result is ignored.
            deleteSourcePhoto();

            // Callers get the absolute path as a String on success and null on any failure.
            return getStorageFile().getAbsolutePath();

        } catch (Exception e) {
            Log.debug(getLogTag(), "save: error - %s", e.getMessage());
            e.printStackTrace();

            if (!Debug.enabled) {
                // The PhotoData text is attached as a context value before the exception itself is
                // reported.
                CrashReporter
                        .instance
                        .putValue("photoData", getPhotoData().toString());
                CrashReporter
                        .instance
                        .report(e);
            }

            /** Ignoring errors on release! */
            if (Debug.enabled) throw new Error(e);
            return null;
        }
    }

    /**
     * Returns true when there is no current file, since nothing needs preserving; otherwise
     * renames it to the path plus ".old" (e.g. "/x/a" becomes "/x/a.old") and returns false if the
     * rename fails.
     */
    private final boolean backupCurrentFile() {
        File currentFile = getCurrentFile();
        if (currentFile == null) return true;
        File file = new File(currentFile.getAbsolutePath());
        File oldFile = getLandscapeFileBackup();
        if (oldFile == null) return false;
        Log.verbose(getLogTag(), "backupCurrentLandscapeFile: " + oldFile.getAbsolutePath());
        if (!file.renameTo(oldFile)) {
            Log.debug(getLogTag(), "save: Can't save old file: " + getStorageFile());
            return false;
        }
        return true;
    }

    private final void deleteOldThumbnail() {
        File file = getCurrentFile();
        if (file == null) return;
        // directory 3 holds the thumbnails
        File thumbnail = new File(getPhotoLandscapeHelper().getDirectory(3), file.getName() + ".thumb_new2");
        if (thumbnail.exists()) {
            Log.debug(getLogTag(), "save: deleting thumb %s", thumbnail.getAbsolutePath());
            if (!thumbnail.delete()) {
                Log.debug(getLogTag(), "save: Can't delete existing thumbnail!");
            }
        }
    }

    /**
     * Picks where the photo bytes come from: the source URI for a new photo, or the previous
     * landscape ZIP when re-saving.
     */
    private final MaskSource createPhotoBitmapStreamProvider() throws IOException {
        if (getPhotoData().isNewPhoto()) {
            return new BitmapMaskSource(getContext(), getPhotoData().sourcePhotoUri);
        } else {
            File previousLandscapeFile = getCurrentFile();
            if (previousLandscapeFile == null) {
                // Without a previous file there is nothing to read the existing photo from, so the
                // save fails through the catch in save().
                throw new IOException("Failed to open old file");
            }
            // The opened ZipFile is handed to ZipMaskSource and is not closed here.
            ZipFile zipFile = new ZipFile(previousLandscapeFile.getAbsolutePath());
            ZipEntry entry = zipFile.getEntry("photo.jpg");
            return new ZipMaskSource(entry, zipFile);
        }
    }

    private final File getStorageFile() {
        File file = getPhotoLandscapeHelper().getFile(getLandscapeInfo(), PhotoLandscapeHelper.STORAGE_FILES);
        return file;
    }

    /**
     * Resolved once from the landscape's local path; stays null when LandscapeInfo has no local
     * path.
     */
    private final Lazy previousLandscapeFile = LazyKt
            .lazy(new Function0<File>() {

                public final File invoke() {
                    File result = null;
                    LandscapeInfo landscapeInfo = getLandscapeInfo();
                    String localPath = landscapeInfo.getLocalPath();
                    if (localPath != null) {
                        result = new File(localPath);
                    }
                    return result;
                }

            });

    private final File getCurrentFile() {
        return (File) previousLandscapeFile.getValue();
    }

    /**
     * Depends on the current file; it is null exactly when that file is null.
     */
    private final Lazy landscapeFileBackup = LazyKt.lazy(new Function0<File>() {

        public final File invoke() {
            File file = getCurrentFile();
            File backup = null;
            if (file != null) {
                backup = new File(file.getAbsolutePath() + ".old");
            }
            return backup;
        }

    });

    private final File getLandscapeFileBackup() {
        return (File) landscapeFileBackup.getValue();
    }

    /**
     * On first access any existing temp file is deleted, so writeToZip always starts from a fresh
     * file.
     */
    private final Lazy newTempFile = LazyKt.lazy(new Function0<File>() {

        public final File invoke() {
            File tempNewFile = getPhotoLandscapeHelper().getFile(getLandscapeInfo(), PhotoLandscapeHelper.LANDSCAPE_TEMP_FILES);
            if (tempNewFile.exists()) {
                Log.debug(FileStorageSaver.this.getLogTag(), "save: removing previous temp file");
                if (!tempNewFile.delete()) {
                    throw new IllegalStateException("Check failed.");
                }
            }
            return tempNewFile;
        }

    });

    private final File getNewTempFile() {
        return (File) newTempFile.getValue();
    }
}
