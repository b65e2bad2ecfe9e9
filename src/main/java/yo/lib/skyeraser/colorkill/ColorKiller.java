/*
 * Call setPhoto, setMask and setColor before apply. The mask must be mutable and the same size as
 * the photo. setPhoto copies the photo's pixels into an array once, so later applies reuse that
 * copy. Each apply copies the mask's pixels out, fills from the point using an explicit stack
 * rather than recursion, and writes the whole array back. Pixels outside the area keep their
 * earlier mask value, so successive applies add up. Closeness is always measured against the kill
 * colour, never against a neighbour, so the area cannot drift through a gradual gradient. release
 * drops the photo copy and the mask reference.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;

/**
 * Marks in the mask the area connected to a point (through its four neighbours) whose photo pixels
 * are close to the kill colour.
 */
public class ColorKiller {
	/** The largest sum of the red, green and blue differences that still counts as the colour. */
	static final int TOLERANCE = 48;

	private final int maskColor;
	/**
	 * The photo copy, stored row by row: the pixel at (x, y) sits at index y * width + x.
	 */
	private int[] photoPixels;
	private int width;
	private int height;
	private Bitmap mask;
	private int color;

	public ColorKiller(int maskColor) {
		this.maskColor = maskColor;
	}

	public void setPhoto(Bitmap photo) {
		width = photo.getWidth();
		height = photo.getHeight();
		photoPixels = new int[width * height];
		photo.getPixels(photoPixels, 0, width, 0, 0, width, height);
	}

	public void setMask(Bitmap mask) {
		this.mask = mask;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void apply(int x, int y) {
		int[] maskPixels = new int[width * height];
		mask.getPixels(maskPixels, 0, width, 0, 0, width, height);
		boolean[] reached = new boolean[width * height];
		// Sized for every pixel, which is enough because reached lets each index be pushed at most
		// once.
		int[] pending = new int[width * height];
		int count = 0;
		// The start pixel is marked without a colour check, so the tapped pixel is always masked;
		// x and y must lie inside the photo.
		pending[count++] = y * width + x;
		reached[y * width + x] = true;
		while (count > 0) {
			int i = pending[--count];
			maskPixels[i] = maskColor;
			int px = i % width;
			int py = i / width;
			// The column and row checks stop the fill from wrapping from one row's end to the next
			// row's start.
			if (px > 0) count = reach(i - 1, reached, pending, count);
			if (px < width - 1) count = reach(i + 1, reached, pending, count);
			if (py > 0) count = reach(i - width, reached, pending, count);
			if (py < height - 1) count = reach(i + width, reached, pending, count);
		}
		mask.setPixels(maskPixels, 0, width, 0, 0, width, height);
	}

	private int reach(int i, boolean[] reached, int[] pending, int count) {
		// reached doubles as the visited set, so a pixel that was already queued, or one that
		// failed the check, is never pushed again.
		if (reached[i] || !isClose(photoPixels[i])) return count;
		reached[i] = true;
		pending[count] = i;
		return count + 1;
	}

	private boolean isClose(int pixel) {
		// Alpha is ignored. For example, 0x808080 against 0x909090 differs by 16 in each channel,
		// a sum of 48, which is close; 0x9A9A9A differs by 26 in each, a sum of 78, which is not.
		int difference = Math.abs(((pixel >> 16) & 0xFF) - ((color >> 16) & 0xFF))
				+ Math.abs(((pixel >> 8) & 0xFF) - ((color >> 8) & 0xFF))
				+ Math.abs((pixel & 0xFF) - (color & 0xFF));
		return difference <= TOLERANCE;
	}

	public void release() {
		photoPixels = null;
		mask = null;
	}
}
