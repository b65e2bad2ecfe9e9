/*
 * setPhoto must come before the first layout, because onSizeChanged reads the photo's size.
 * setController must come before drawing or touches, because both use the controller. The two
 * matrices are kept in step: photoToView scales for drawing, and its inverse turns touch points
 * into photo pixels.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo scaled to fit from the top left, with the controller's mask over it, and hands
 * touches on to the controller in photo pixels.
 */
public class DrawingView extends View {
	/**
	 * Opaque magenta; maskPaint's alpha makes it translucent over the photo.
	 */
	private static final int MASK_COLOR = 0xFFFF00FF;

	private final Matrix photoToView = new Matrix();
	private final Matrix viewToPhoto = new Matrix();
	private final Paint maskPaint = new Paint();
	private Bitmap photo;
	private ColorKillController controller;

	public DrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 160 out of 255 is about 63% opacity for the mask layer.
		maskPaint.setAlpha(160);
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public int getMaskColor() {
		return MASK_COLOR;
	}

	public void setController(ColorKillController controller) {
		this.controller = controller;
		controller.updateBounds();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		// A single factor keeps the aspect ratio, and with no translation the photo sits at the
		// top left. For example, a 48x32 photo in a view 320 wide and at least 214 tall gets
		// 320/48, about 6.67.
		float scale = Math.min((float) width / photo.getWidth(), (float) height / photo.getHeight());
		photoToView.setScale(scale, scale);
		// Touches use the inverse, so a view point at (40, 150) maps to about (6, 22.5) at that
		// scale.
		photoToView.invert(viewToPhoto);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(photo, photoToView, null);
		Bitmap mask = controller.getMask();
		// A null mask means nothing has been marked, so only the photo is drawn.
		if (mask != null) canvas.drawBitmap(mask, photoToView, maskPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A cancel is passed on without mapping coordinates.
		if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			controller.cancelTouch();
			return true;
		}
		float[] point = {event.getX(), event.getY()};
		// Points past the photo's edge map beyond its width or height and are passed on unchanged.
		viewToPhoto.mapPoints(point);
		controller.onTouch(event, point[0], point[1]);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
