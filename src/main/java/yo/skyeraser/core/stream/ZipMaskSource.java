/*
 * Reads the whole entry into memory during construction and closes the given ZipFile, so the
 * caller must not use that ZipFile afterwards.
 */
package yo.skyeraser.core.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import yo.skyeraser.util.StreamUtils;

/** The photo entry of a landscape ZIP. Reads it and closes the ZipFile. */
public class ZipMaskSource extends MaskSource {

    public ZipMaskSource(ZipEntry entry, ZipFile zipFile) throws IOException {
        super(read(entry, zipFile));
    }

    private static byte[] read(ZipEntry entry, ZipFile zipFile) throws IOException {
        // Try-with-resources closes the entry stream and then the zip, even if reading fails
        // partway.
        try (ZipFile zip = zipFile; InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copy(in, out);
            return out.toByteArray();
        }
    }
}
