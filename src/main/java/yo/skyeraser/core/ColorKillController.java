/*
 * Turns a tap on the photo into a color-kill pass over a mask bitmap, with undo. A touch-up posts
 * MSG_PREPARE_MASK to the handler on the constructing thread, which hands the photo to ColorKiller
 * and posts MSG_START_COLOR_KILL to a private worker thread. There the mask is prepared, the kill
 * is applied at the sampled pixel and a PNG compression is queued, and then
 * MSG_COLOR_KILL_FINISHED goes back to the first thread. maskReady is closed while a compression
 * is pending, so readers of maskBytes block until the worker reopens it. Each pass after the first
 * pushes the previous compressed mask onto undoStack.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.skyeraser.core.image.MaskCodec;
import yo.skyeraser.util.Log;

public class ColorKillController implements Handler.Callback {

	private Handler workerHandler;
	private Handler uiHandler;

	private ColorKiller colorKiller;
	private boolean touching;
	private DrawingView view;
	private long lastTouchTime = 0;
	/**
	 * PNG bytes of the mask as of its last completed compression; null before the first pass,
	 * after reset, or after undo empties the stack.
	 */
	private byte[] maskBytes;
	private float touchX = 0;
	private float touchY = 0;
	private List<byte[]> undoStack = new ArrayList<byte[]>();
	private MaskPixel pixelSample;
	private boolean finishing;
	private boolean preparing;
	/**
	 * Open when maskBytes reflects mask; compressAsync closes it and the worker reopens it once
	 * the PNG bytes are written.
	 */
	private ConditionVariable maskReady;
	private Bitmap mask;
	private RectF canvasBounds;
	private ColorKillListener listener;
	
	public ColorKillController(DrawingView view) {
		this.view = view;
		colorKiller = new ColorKiller(view.getMaskColor());
		HandlerThread thread = new HandlerThread("ColorKillController handler thread");
		thread.start();
		workerHandler = new Handler(thread.getLooper(), this);
		// Bound to the looper of the thread that builds the controller, so the prepare and
		// finished steps run there rather than on the worker.
		uiHandler = new Handler(this);
		maskReady = new ConditionVariable();
		maskReady.open();
		
	}
	
	public void updateBounds() {
		Bitmap photo = view.getPhoto();
		canvasBounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
	}

	public void finish() {
		finishing = true;
		// release is queued on the worker behind any pending compression, since the worker handles
		// its queue in order; finishing also makes later prepare and finished messages do nothing.
		workerHandler.post(() -> release());
	}
	
	private void release() {
		releaseResources();
	}
	
	private void releaseResources() {
		workerHandler.getLooper().quit();
		workerHandler = null;		
		colorKiller.release();
		colorKiller = null;
		MaskCodec.recycle(mask);
		mask = null;
		if (undoStack.isEmpty()) undoStack.clear();
	}
	
	public void undo() {
		Log.d(TAG, "undo: stack size %d", undoStack.size());
		if (mask == null) {
			Log.d(TAG, "undo: nothing to do");
			return;
		}
		// Waits for a pending compression, which reads the mask and writes maskBytes.
		maskReady.block();
		MaskCodec.recycle(mask);
		mask = null;
		
		if (undoStack.isEmpty()) {
			maskBytes = null;
			return;
		}
		
		long start = System.currentTimeMillis();
		// Example: pass 1 creates the mask and compresses it to B1; pass 2 pushes B1 and
		// compresses to B2; pass 3 pushes B2. The stack is then [B1, B2]. Undo restores B2, then
		// B1, and a third undo leaves mask and maskBytes null.
		maskBytes = undoStack.remove(undoStack.size() - 1);
		mask = MaskCodec.decodeMask(maskBytes);

		Log.d(TAG, "undo: restoring from stack time %d ms", System.currentTimeMillis() - start);
	}

	private void startColorKill(int x, int y) {
		Log.d(TAG, "onStartColorKill: x=%d, y=%d", x, y);
		if (listener != null)
			listener.onColorKillStart();
		pixelSample = new MaskPixel();
		pixelSample.color = view.getPhoto().getPixel(x, y);
		pixelSample.x = x;
		pixelSample.y = y;
		uiHandler.obtainMessage(MSG_PREPARE_MASK).sendToTarget();
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.v(TAG, "handleMessage: %s", msg);
		switch (msg.what) {
			case MSG_PREPARE_MASK:
				// After finish(), the worker may have released colorKiller already.
				if (finishing) break;
				colorKiller.setPhoto(view.getPhoto());
				workerHandler.obtainMessage(MSG_START_COLOR_KILL).sendToTarget();
				break;
			case MSG_START_COLOR_KILL:
				// Runs on the worker thread, so onColorKillApplied below is also called from the
				// worker.
				prepareMask();
				colorKiller.setMask(mask);
				colorKiller.setColor(pixelSample.color);
				colorKiller.apply(pixelSample.x, pixelSample.y);
				compressAsync();
				if (listener != null)
					listener.onColorKillApplied();
				uiHandler.obtainMessage(MSG_COLOR_KILL_FINISHED).sendToTarget();
				break;
			case MSG_COLOR_KILL_FINISHED:
				notifyColorKillFinished();
				break;
		}
		return true;
	}

	private byte[] awaitMaskBytes() {
		maskReady.block();
		return maskBytes;
	}

	private void compressAsync() {
		Log.d(TAG, "compressAsync:");
		maskReady.close();
		workerHandler.post(() -> compressThenOpen());
	}

	private void compressThenOpen() {
		compressMask();
		maskReady.open();
	}

	private void compressMask() {
		Log.d(TAG, "compressMask: ...");
		long start = System.currentTimeMillis();
		ByteArrayOutputStream maskOs = new ByteArrayOutputStream();
		mask.compress(Bitmap.CompressFormat.PNG, 100, maskOs);
		maskBytes = maskOs.toByteArray();
		Log.d(TAG, "compressMask: finished in %d ms", System.currentTimeMillis() - start);
	}

	private void prepareMask() {
		preparing = true;
		if (mask != null) {
			// Pushes the bytes of the mask from before this pass and keeps editing the same bitmap
			// in place. The wait here ends because the previous pass queued its compression on
			// this worker ahead of this message.
			undoStack.add(awaitMaskBytes());
			Log.d(TAG, "prepareMask: saving mask to stack. Stack size %d", undoStack.size());
		}
		if (mask == null) {
			mask = MaskCodec.createMask(view.getPhoto());
			// A freshly created mask has no compressed form yet.
			maskBytes = null;
		}
		preparing = false;
	}

	public void onTouch(MotionEvent event, float x, float y) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
			recordTouch(System.currentTimeMillis(), x, y);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The up event uses the last recorded position, not its own x and y. Example: a down
			// at (10,10) and a move to (40,40) 100 ms later, which the 250 ms throttle skips,
			// start the kill at (10,10).
			float touchX = this.touchX;
			float touchY = this.touchY;
			// canvasBounds stays null until updateBounds runs, so updateBounds must be called
			// before the first up event; points outside the photo start nothing.
			if (touching && canvasBounds.contains(touchX, touchY)) {
				startColorKill((int) touchX, (int) touchY);
			}
			touching = false;
		} else {
			// Move events update the recorded position at most once every 250 ms.
			if (System.currentTimeMillis() - lastTouchTime >= 250) {
				recordTouch(System.currentTimeMillis(), x, y);
			}
		}
		view.invalidate();
	}

	private void recordTouch(long currentTime, float x, float y) {
		lastTouchTime = currentTime;
		touchX = x;
		touchY = y;
	}

	private void notifyColorKillFinished() {
		Log.d(TAG, "onColorKillFinished");
		if (finishing) return;
		if (listener != null)
			listener.onColorKillFinished();
	}

	public void cancelTouch() {
		touching = false;
	}

	public void setListener(ColorKillListener listener) {
		this.listener = listener;
	}

	public Bitmap getMask() {
		return mask;
	}


	public void reloadMask() {
		// Waits for any pending compression, then rebuilds mask from the last compressed bytes;
		// with no bytes the current mask is left as it is.
		byte[] maskBytes = awaitMaskBytes();
		boolean hasMask = maskBytes != null;
		Log.d(TAG, "reloadMask: hasMask=%b", hasMask);
		if (!hasMask) return;
		MaskCodec.recycle(mask);
		mask = MaskCodec.decodeMask(maskBytes);
	}

	public void reset() {
		Log.d(TAG, "reset");
		// Waiting first keeps a running compression from reading mask after it is recycled.
		maskReady.block();
		MaskCodec.recycle(mask);
		mask = null;
		maskBytes = null;
		undoStack.clear();
	}

	public boolean hasMask() {
		return mask != null;
	}

	public Handler getHandler() {
		// Null once release has run on the worker.
		return workerHandler;
	}

	public void clearUndoStack() {
		undoStack.clear();
	}

	public interface ColorKillListener {
		public void onColorKillStart();
		public void onColorKillFinished();
		public void onColorKillApplied();
	}

	private class MaskPixel {
		int color;
		int x;
		int y;
	}

	private static final String TAG = "ColorKillController";
	private static final int MSG_PREPARE_MASK = 2;
	private static final int MSG_START_COLOR_KILL = 3;
	private static final int MSG_COLOR_KILL_FINISHED = 4;


}
