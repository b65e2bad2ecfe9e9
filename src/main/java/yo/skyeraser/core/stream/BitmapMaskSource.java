/*
 * The JPEG is encoded during construction, so the bytes are fixed and both reads of getBytes, for
 * the size and CRC and then for the data, see the same content.
 */
package yo.skyeraser.core.stream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import yo.lib.utils.IoUtils;

/** A photo, from its uri or from memory, as JPEG. */
public class BitmapMaskSource extends MaskSource {

    public BitmapMaskSource(Context context, Uri uri) throws IOException {
        // The photo is decoded from the uri and then re-encoded, so the stored JPEG does not
        // depend on the source's format.
        super(toJpeg(decode(context, uri)));
    }

    public BitmapMaskSource(Context context, Bitmap bitmap) {
        super(toJpeg(bitmap));
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot decode; that is turned into an
            // IOException here.
            if (bitmap == null) throw new IOException("Failed to decode " + uri);
            return bitmap;
        } finally {
            // The stream is closed whether decoding succeeds or fails.
            IoUtils.closeSilently(in);
        }
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 out of 100 is lossy, so the bytes differ from the source file.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}
