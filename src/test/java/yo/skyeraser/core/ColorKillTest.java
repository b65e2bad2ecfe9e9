/*
 * Robolectric tests of the colour kill. Most open a PNG with two flat areas in the editor through
 * Start, tap the view, save, and compare the saved mask row by row. They cover accumulating kills,
 * undo, reset, cancelled touches, taps outside the photo, and the worker thread ending when the
 * editor is destroyed. The last test drives ColorKiller alone to pin down the tolerance.
 */
package yo.skyeraser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import yo.app.R;
import yo.app.Start;
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.skyeraser.ui.EditorActivity;

@RunWith(RobolectricTestRunner.class)
public class ColorKillTest {
    /**
     * SKY and GROUND differ by 16 + 0 + 223 = 239 across the channels, far above the tolerance of
     * 48, so a fill never crosses from one area into the other.
     */
    static final int SKY = 0xFF3080FF;
    static final int GROUND = 0xFF208020;
    static final int SKY_ROWS = 16;
    /**
     * The same colour as DrawingView's mask colour.
     */
    static final int MASK = 0xFFFF00FF;

    /** A 48x32 PNG, lossless so the areas' edge stays exact: sky in the top 16 rows, ground below. The view shows it 6.67 times as large. */
    static File writePhoto() throws IOException {
        Bitmap photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GROUND);
        for (int y = 0; y < SKY_ROWS; y++) {
            for (int x = 0; x < 48; x++) photo.setPixel(x, y, SKY);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Asserts that exactly the rows from..to (exclusive) carry the mask colour. */
    static void assertMaskedRows(Bitmap mask, int from, int to) {
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                // Pixels outside the range must be 0, fully transparent, which is how a blank mask
                // starts.
                assertEquals("pixel " + x + "," + y, y >= from && y < to ? MASK : 0, mask.getPixel(x, y));
            }
        }
    }

    /**
     * Start.save waits until the save button is enabled again, so the mask read afterwards belongs
     * to this save.
     */
    private static Bitmap savedMask(EditorActivity editor) throws InterruptedException {
        Start.save(editor);
        return editor.getPhotoData().mask;
    }

    @Test
    public void tapsMarkTheirAreasUndoRestoresAndResetClears() throws Exception {
        ActivityController<EditorActivity> controller = Start.openEditor(writePhoto());
        EditorActivity editor = controller.get();

        // View point (40, 40) maps to photo pixel (6, 6), which is in the sky.
        Start.tap(editor, 40, 40);
        assertMaskedRows(savedMask(editor), 0, SKY_ROWS);
        // View y 150 maps to photo row 22, which is ground; the ground kill adds to the sky kill.
        Start.tap(editor, 40, 150);
        assertMaskedRows(savedMask(editor), 0, 32);

        editor.findViewById(R.id.undo).performClick();
        // Undo removes only the last kill, the ground one.
        assertMaskedRows(savedMask(editor), 0, SKY_ROWS);
        editor.findViewById(R.id.reset).performClick();
        // After a reset there is no mask at all, rather than a blank one.
        assertNull(savedMask(editor));

        // Destroying the editor must end exactly one worker thread, the one belonging to its
        // controller.
        int workers = countWorkers();
        controller.pause().stop().destroy();
        assertEquals(workers - 1, countWorkers());
    }

    private static int countWorkers() throws InterruptedException {
        // The pause gives a finishing thread time to die before the count is taken.
        Thread.sleep(50);
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ColorKillController handler thread")) count++;
        }
        return count;
    }

    @Test
    public void tapOutsideThePhotoCancelledTouchAndUndoOfNothingChangeNothing() throws Exception {
        EditorActivity editor = Start.openEditor(writePhoto()).get();
        // Undo with nothing to undo must not fail or create a mask.
        editor.findViewById(R.id.undo).performClick();
        // View y 300 maps to photo row 45, past the photo's 32 rows, so the tap marks nothing.
        Start.tap(editor, 40, 300);
        View view = editor.findViewById(R.id.photo);
        // The cancel sits between down and up, so the up must not trigger a kill.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 40, 0));
        }
        Start.idle();
        assertNull(savedMask(editor));

        Start.tap(editor, 40, 150);
        // An outside tap after a real kill leaves that kill as it was.
        Start.tap(editor, 40, 300);
        assertMaskedRows(savedMask(editor), SKY_ROWS, 32);
    }

    @Test
    public void undoOfTheFirstKillLeavesNoMaskToReloadAndFinishDropsAPendingKill() throws Exception {
        EditorActivity editor = Start.openEditor(writePhoto()).get();
        DrawingView view = editor.findViewById(R.id.photo);
        // A second controller replaces the editor's own on the view, so this test reads masks
        // straight from it and not through Save.
        ColorKillController controller = new ColorKillController(view);
        view.setController(controller);
        Start.tap(editor, 40, 40);
        controller.undo();
        controller.reloadMask();
        // Undoing the only kill leaves nothing for reloadMask to restore.
        assertNull(controller.getMask());

        Looper worker = controller.getHandler().getLooper();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0));
        // finish is called while the kill from the touch may still be pending.
        controller.finish();
        // Joining the worker's thread waits until it has ended; the mask still being null shows
        // that the pending kill was dropped.
        worker.getThread().join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.getMask());
    }

    @Test
    public void colourWithinToleranceJoinsTheAreaAndBeyondStopsIt() {
        Bitmap photo = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        // Differences from 0x808080 are 0, 16 per channel (sum 48), 26 per channel (sum 78) and 0.
        photo.setPixels(new int[]{0xFF808080, 0xFF909090, 0xFF9A9A9A, 0xFF808080}, 0, 4, 0, 0, 4, 1);
        Bitmap mask = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        ColorKiller killer = new ColorKiller(MASK);
        killer.setPhoto(photo);
        killer.setMask(mask);
        killer.setColor(0xFF808080);
        killer.apply(0, 0);
        int[] pixels = new int[4];
        mask.getPixels(pixels, 0, 4, 0, 0, 4, 1);
        // A sum of exactly 48 still counts as close.
        assertEquals(MASK, pixels[1]);
        assertEquals(0, pixels[2]);
        // Pixel 3 has the kill colour, but pixel 2 cuts it off from the start, so it stays
        // unmarked.
        assertEquals(0, pixels[3]);
    }
}
