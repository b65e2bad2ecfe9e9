/*
 * Provides the shared saving steps for an edited photo, holding the PhotoData, a log tag and a
 * Context taken from RsSystemContext at construction. writeToZip packs the landscape manifest, the
 * photo and the mask into a ZIP. When no mask exists, createEmptyBitmap supplies a fully
 * transparent one sized like the photo. deleteSourcePhoto removes the picked image only after
 * setDeleteSource(true) has been called. The PhotoLandscapeHelper and LandscapeInfo are created
 * lazily on first use, and subclasses implement save to decide the order of these steps.
 */
package yo.skyeraser.core.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import rs.lib.RsSystemContext;
import rs.lib.log.CrashReporter;
import rs.lib.util.Assert;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.stream.MaskSource;
import yo.skyeraser.util.Log;

public abstract class PhotoSaver {

    /**
     * Lazy creation defers getContext() until first use; field initializers run before the
     * constructor assigns context, so an eager call here would see null.
     */
    private final Lazy photoLandscapeHelper = LazyKt.lazy(new Function0<PhotoLandscapeHelper>() {
        
        public final PhotoLandscapeHelper invoke() {
            return new PhotoLandscapeHelper(getContext());
        }

    });

    protected final PhotoLandscapeHelper getPhotoLandscapeHelper() {
        return (PhotoLandscapeHelper) photoLandscapeHelper.getValue();
    }

    private final PhotoData photoData;

    /**
     * Read from photoData once and cached, so a later reassignment of photoData.landscapeInfo is
     * not seen by this saver.
     */
    private final Lazy landscapeInfo = LazyKt.lazy(new Function0<LandscapeInfo>() {
        
        public final LandscapeInfo invoke() {
            return getPhotoData().landscapeInfo;
        }

    });

    protected final LandscapeInfo getLandscapeInfo() {
        return (LandscapeInfo) landscapeInfo.getValue();
    }

    private final Context context;

    private final String logTag;

    /**
     * Defaults to false, so the source photo is kept unless setDeleteSource(true) is called.
     */
    private boolean deleteSource;

    protected final Context getContext() {
        return context;
    }

    /**
     * Writes three entries in order: "landscape.ywlj" (manifest JSON), "photo.jpg" and "mask.png".
     * Closing the ZIP stream writes its central directory and closes the given FileOutputStream:
     * at the end, where a failure throws, and silently in finally when an earlier step failed.
     */
    protected final void writeToZip(
            FileOutputStream fileOutputStream,
            MaskSource photoBitmapStreamProvider
    ) throws IOException {
        Log.debug(logTag, "writeToZip");
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
        try {
            // The level only affects DEFLATED entries such as the manifest; the photo and mask
            // entries are STORED.
            zos.setLevel(Deflater.NO_COMPRESSION);

            ZipEntry entry = new ZipEntry("landscape.ywlj");
            zos.putNextEntry(entry);
            LandscapeInfo landscapeInfo = getLandscapeInfo();
            landscapeInfo.getManifest().saveJson(zos);
            zos.flush();

            CRC32 crc = new CRC32();

            ZipEntry photoEntry = new ZipEntry("photo.jpg");
            // ZipOutputStream requires size, compressed size and CRC on STORED entries before
            // putNextEntry, or it throws ZipException; prepareEntry receives the provider and
            // entry before that call.
            photoEntry.setMethod(ZipEntry.STORED);

            Log.debug(logTag, "writeToZip: writing photo blob entry ...");
            getPhotoLandscapeHelper().prepareEntry(photoBitmapStreamProvider, photoEntry);
            zos.putNextEntry(photoEntry);
            getPhotoLandscapeHelper().writePhoto(zos, photoBitmapStreamProvider);

            ZipEntry maskEntry = new ZipEntry("mask.png");
            maskEntry.setMethod(ZipEntry.STORED);
            // Falling back to createEmptyBitmap requires photoData.photo to be non-null.
            Bitmap mask = photoData.mask != null ? photoData.mask : createEmptyBitmap();
            mask.setHasAlpha(true);
            ByteArrayOutputStream maskOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 for this format.
            boolean compressed = mask.compress(Bitmap.CompressFormat.PNG, 100, maskOutputStream);
            Log.debug(logTag, "writeToZip: mask compressed=%b", compressed);
            maskOutputStream.flush();

            Assert.check(compressed, "Mask compressing FAILED");
            if (!compressed) {
                CrashReporter.instance.report(new IllegalStateException("Failed to compress mask bitmap"));
                throw new IOException("Failed to compress mask bitmap");
            }
            // Only a bitmap created here is recycled; the caller's mask stays usable.
            if (mask != photoData.mask) {
                mask.recycle();
            }

            // Both sizes are equal because the entry is stored uncompressed, e.g. a 52,000-byte
            // PNG sets both to 52000.
            maskEntry.setSize(maskOutputStream.size());
            maskEntry.setCompressedSize(maskOutputStream.size());
            byte[] maskBytes = maskOutputStream.toByteArray();
            crc.reset();
            crc.update(maskBytes);
            maskEntry.setCrc(crc.getValue());
            zos.putNextEntry(maskEntry);

            Log.debug(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", maskBytes.length);
            zos.write(maskBytes, 0, maskBytes.length);
            zos.flush();
            zos.closeEntry();
            // This close writes the central directory, and any failure here propagates; the silent
            // close in finally then has no effect.
            zos.close();
        } finally {
            IoUtils.closeSilently(zos);
        }
        Log.debug(logTag, "writeToZip: finished");
    }

    /**
     * Needs photoData.photo to be non-null. ARGB_8888 takes 4 bytes per pixel, e.g. 4000x3000
     * needs 48,000,000 bytes.
     */
    protected final Bitmap createEmptyBitmap() {
        Bitmap photo = photoData.photo;
        Bitmap buffer = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        if (buffer == null) {
            throw new Error("Failed to allocate buffer");
        }
        buffer.eraseColor(Color.TRANSPARENT);
        return buffer;
    }

    public final PhotoData getPhotoData() {
        return photoData;
    }

    public final String getLogTag() {
        return logTag;
    }

    /**
     * Returns true only when a "file" URI's file was deleted or the content resolver removed at
     * least one row; any other scheme, or no scheme, returns false.
     */
    protected final boolean deleteSourcePhoto() {
        if (!deleteSource) return false;
        Uri photoUri = photoData.sourcePhotoUri;
        String scheme = photoUri.getScheme();
        // A null scheme becomes "" so that the equals calls below cannot throw.
        if (scheme == null) {
            scheme = "";
        }
        boolean isFile = scheme.equals("file");

        if (isFile) {
            String path = photoUri.getPath();
            if (path == null) {
                path = "";
            }
            File file = new File(path);
            return file.delete();
        }

        boolean isContent = scheme.equals("content");
        if (isContent) {
            int deletedCount = context.getContentResolver().delete(photoUri, null, null);
            if (deletedCount > 0) {
                return true;
            }
        }

        return false;
    }

    public final void setDeleteSource(boolean deleteSource) {
        this.deleteSource = deleteSource;
    }

    public PhotoSaver(PhotoData photoData, String logTag) {
        this.photoData = photoData;
        this.logTag = logTag;
        // The Context comes from the global system context at construction, not from the caller.
        this.context = RsSystemContext.geti().getContext();
    }

    public abstract Object save();
}
