/*
 * Writes a landscape into a document in the "my" directory by replacing the previous document in
 * steps. save first writes a zip to a new temporary document. For a new photo the zip content
 * comes from the in-memory bitmap; otherwise it comes from a local backup copy of the previous
 * document. save then renames the previous document aside, renames the temporary one to the
 * landscape's file name, deletes the renamed previous one and returns the photo data's uri. The
 * directory, temporary document, previous document and backup file are lazy values built once on
 * first use, and their IOExceptions pass through Function0.invoke() into save's catch.
 */
package yo.skyeraser.core.document;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.log.CrashReporter;
import rs.lib.log.Debug;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.stream.BitmapMaskSource;
import yo.skyeraser.core.stream.MaskSource;
import yo.skyeraser.core.stream.ZipMaskSource;
import yo.skyeraser.util.Log;
import yo.skyeraser.util.StreamUtils;

public final class DocumentStorageSaver extends PhotoSaver {
    @Override
    public Object save() {
        Log.d("DocumentStorageSaver", "save");
        try {
            // This first access creates the temporary document.
            Log.d("DocumentStorageSaver", "save: writing to %s", getNewTempDocument().getUri());

            ParcelFileDescriptor fileDescriptor =
                    getContext().getContentResolver().openFileDescriptor(getNewTempDocument().getUri(), "w");
            if (fileDescriptor == null) throw new IOException("Failed to open FD");

            FileOutputStream localSink = new FileOutputStream(fileDescriptor.getFileDescriptor());
            // For an existing photo this makes the backup copy now, before the previous document
            // is renamed and deleted below.
            MaskSource localReader = openPhotoReader();
            writeToZip(localSink, localReader);
            fileDescriptor.close();

            // The previous document is renamed aside before the temporary one takes its name, so
            // the two names never clash in the directory; if a later step throws, the renamed copy
            // is not deleted.
            renameCurrentDocument();
            renameTempToCurrent();
            DocumentFile previous = getPreviousDocument();
            if (previous != null) {
                // The previous document was renamed above; remove it.
                Log.d("DocumentStorageSaver", "save: removing previous file");
                previous.delete();
            }

            deleteSourcePhoto();
            // renameTempToCurrent set the photo data's source path to the new document's uri
            // before this point.
            return getPhotoData().getUri().toString();
        } catch (Exception e) {
            Log.d("DocumentStorageSaver", "save: error - %s", e.getMessage());
            e.printStackTrace();
            // Release builds report the failure with the photo data attached and fall through to
            // return null; debug builds rethrow it as an Error.
            if (!Debug.enabled) {
                CrashReporter.instance.putValue("photoData", getPhotoData().toString());
                CrashReporter.instance.report(e);
            }
            if (Debug.enabled)
                throw new Error(e);
        }
        // null means the save failed.
        return null;
    }

    /**
     * Appends '.' plus System.currentTimeMillis() to the previous document's name; the result is
     * Unit when a previous document exists and null otherwise, and save ignores it.
     */
    private final Unit renameCurrentDocument() {
        DocumentFile previous = getPreviousDocument();
        Unit result;
        if (previous != null) {
            String name = previous.getName();
            if (name != null) {
                String newName = name + '.' + System.currentTimeMillis();
                Log.d("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName);
                previous.renameTo(newName);
            }
            result = Unit.INSTANCE;
        } else {
            result = null;
        }
        return result;
    }

    private final void renameTempToCurrent() {
        String fileName = PhotoLandscapeHelper.buildFileName(getLandscapeInfo());
        boolean success = getNewTempDocument().renameTo(fileName);
        // A failed rename aborts the save through save's catch, which then returns null.
        if (!success) throw new IllegalStateException("Check failed.");
        Log.d(getLogTag(), "renameTempDocumentToCurrent: -> %s", getNewTempDocument().getUri());
        PhotoData photoData = getPhotoData();
        photoData.setSourcePath(getNewTempDocument().getUri());
    }

    private final MaskSource openPhotoReader() throws IOException {
        // The backup file is created on its first access here, and its photo.jpg entry feeds the
        // zip.
        if (getPhotoData().isNewPhoto())
            return new BitmapMaskSource(getContext(), getPhotoData().photo);

        File backupFile = getBackupFile();
        ZipFile photoZipFile = new ZipFile(backupFile.getAbsolutePath());
        ZipEntry photoZipEntry = photoZipFile.getEntry("photo.jpg");
        return new ZipMaskSource(photoZipEntry, photoZipFile);
    }

    private final DocumentFile getPreviousDocument() {
        return (DocumentFile) previousDocument.getValue();
    }

    private final File getBackupFile() {
        return (File) backupFile.getValue();
    }

    private final DocumentFile getMyDir() {
        return (DocumentFile) myDir.getValue();
    }

    private final DocumentFile getNewTempDocument() {
        return (DocumentFile) newTempDocument.getValue();
    }

    /**
     * Each Lazy runs its loader on the first getValue and then returns the same object; myDir uses
     * the single MyDirectoryProvider instance.
     */
    private final Lazy previousDocument = LazyKt.lazy(new DocumentStorageSaver.PreviousDocumentLoader());
    private final Lazy backupFile = LazyKt.lazy(new DocumentStorageSaver.BackupFileCreator());
    private final Lazy myDir = LazyKt.lazy(MyDirectoryProvider.INSTANCE);
    private final Lazy newTempDocument = LazyKt.lazy(new DocumentStorageSaver.NewTempDocumentCreator());

    public DocumentStorageSaver(PhotoData photoData) {
        super(photoData, "DocumentStorageSaver");
    }

    // Lets a checked exception leave Function0.invoke() unwrapped.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final class BackupFileCreator extends Lambda implements Function0 {
        public final File backup() throws IOException {

            // Replaces the local backup file with a byte copy of the document at the photo data's
            // uri; openPhotoReader later reads that copy as a zip.
            File localFile = DocumentStorageSaver.this.getPhotoLandscapeHelper().getFile(getPhotoData().landscapeInfo, 5);
            File localParent = localFile.getParentFile();
            if (localParent != null) {
                localParent.mkdirs();
            }

            localFile.delete();
            FileOutputStream localSink = new FileOutputStream(localFile);
            Context localContext = DocumentStorageSaver.this.getContext();

            ParcelFileDescriptor localPfd = localContext.getContentResolver().openFileDescriptor(getPhotoData().getUri(), "r");
            if (localPfd == null) throw new IOException("Failed to open FD");

            FileInputStream localSource = new FileInputStream(localPfd.getFileDescriptor());

            Log.d("DocumentStorageSaver", "backupPreviousDocument: to %s", localFile.getAbsolutePath());
            StreamUtils.copy(localSource, localSink);

            localSource.close();
            localSink.close();
            localPfd.close();

            return localFile;
        }

        @Override
        public Object invoke() {
            try {
                return this.backup();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        BackupFileCreator() {
            super(0);
        }
    }

    private final class NewTempDocumentCreator extends Lambda implements Function0 {
        public final DocumentFile create() throws IOException {
            String fileName = PhotoLandscapeHelper.buildFileName(getLandscapeInfo());
            // The temporary name is the final file name plus '.' and the current time in ms; a
            // leftover document with exactly that name is deleted first.
            String temp = fileName + '.' + System.currentTimeMillis();

            DocumentFile existing = getMyDir().findFile(temp);
            if (existing != null) {
                existing.delete();
            }
            DocumentFile result = getMyDir()
                    .createFile("application/yowindow", temp);
            if (result == null) throw new IOException("Failed to create document " + fileName);
            return result;
        }

        @Override
        public Object invoke() {
            try {
                return this.create();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        NewTempDocumentCreator() {
            super(0);
        }
    }

    private final class PreviousDocumentLoader extends Lambda implements Function0 {
        public final DocumentFile load() throws IOException {
            DocumentFile result;
            if (getPhotoData().isNewPhoto()) {
                result = null;
            } else {
                DocumentFile file = DocumentFile.fromSingleUri(getContext(), getPhotoData().getUri());
                if (file == null) throw new IOException("Failed to open document");
                String name = file.getName();
                if (name == null) throw new IOException("Failed get document name");
                // Looks the document up by name in the "my" directory; when it is not found there
                // the result is null, and save skips renaming and deleting a previous document.
                result = getMyDir().findFile(name);
            }
            return result;
        }

        @Override
        public Object invoke() {
            try {
                return this.load();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        PreviousDocumentLoader() {
            super(0);
        }
    }
}
