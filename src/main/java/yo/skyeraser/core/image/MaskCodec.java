/*
 * Bitmap helpers for masks: blank masks the photo's size, mutable masks decoded from bytes, and
 * recycling that accepts null.
 */
package yo.skyeraser.core.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class MaskCodec {

	/** A mutable, fully transparent mask of the photo's size. */
	public static Bitmap createMask(Bitmap photo) {
		return Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
	}

	public static Bitmap decodeMask(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A decoded mask has to be mutable so that it can be painted into with setPixels, just
		// like a created one.
		options.inMutable = true;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	public static void recycle(Bitmap bitmap) {
		if (bitmap != null) bitmap.recycle();
	}
}
