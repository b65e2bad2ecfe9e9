package yo.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.RsFlags;
import stubs.FolderDocumentsProvider;
import stubs.ShadowDocumentsContentResolver;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.EditorActivity;
import yo.widget.WidgetProvider;

/**
 * The app's start under Robolectric (not a test; see README): the editor on -Dphoto, tapped at
 * -Dtaps ("x,y;x,y" on the photo view) and saved -Dsaves times, on document storage with
 * -Ddocuments=true; or, with -Dwidget=STYLE, the widget placed with that icon style.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsContentResolver.class)
public class Start {

    @Test
    public void start() throws Exception {
        String widgetStyle = System.getProperty("widget");
        if (widgetStyle != null) {
            ImageView icon = placeWidget(widgetStyle);
            System.out.printf("widget icon: %s, tint #%08X, alpha %d%n",
                    icon.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()),
                    ((PorterDuffColorFilter) icon.getColorFilter()).getColor(), icon.getImageAlpha());
            return;
        }
        RsFlags.useDocumentStorage = Boolean.getBoolean("documents");
        ActivityController<EditorActivity> editor = openEditor(new File(System.getProperty("photo")));
        String taps = System.getProperty("taps", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(";")) {
            String[] point = tap.split(",");
            tap(editor.get(), Float.parseFloat(point[0]), Float.parseFloat(point[1]));
        }
        for (int i = 0; i < Integer.getInteger("saves", 1); i++) {
            Uri saved = save(editor.get());
            System.out.println("saved: " + saved);
            try (ZipInputStream zip = new ZipInputStream(open(saved))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    System.out.printf("  %s %s %d bytes%n", entry.getName(),
                            entry.getMethod() == ZipEntry.STORED ? "stored" : "deflated", entry.getSize());
                }
            }
        }
        editor.pause().stop().destroy();
    }

    /** Starts the editor on the photo; with document storage, the folder picker grants a tree. */
    public static ActivityController<EditorActivity> openEditor(File photo) {
        if (RsFlags.useDocumentStorage) FolderDocumentsProvider.install();
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(photo));
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, intent).setup();
        if (RsFlags.useDocumentStorage) FolderDocumentsProvider.pickFolder(editor.get());
        idle();
        return editor;
    }

    /** A finger down and up at a point of the photo view, then the colour kill's three steps. */
    public static void tap(EditorActivity editor, float x, float y) {
        View view = editor.findViewById(R.id.photo);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Runs the work queued on every looper, the editor's worker thread too, until all is done. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    /** Presses Save and waits for the save to end; the saved file's or document's uri. */
    public static Uri save(EditorActivity editor) throws InterruptedException {
        View saveButton = editor.findViewById(R.id.save);
        saveButton.performClick();
        while (!saveButton.isEnabled()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PhotoData data = editor.getPhotoData();
        String path = data.landscapeInfo.getLocalPath();
        return path != null ? Uri.fromFile(new File(path)) : data.getUri();
    }

    public static InputStream open(Uri uri) throws IOException {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
    }

    /** Places the widget as the home screen does, with the icon style set; its icon view. */
    public static ImageView placeWidget(String iconStyle) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("iconStyle", iconStyle).commit();
        ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = home.createWidget(WidgetProvider.class, R.layout.widget);
        return home.getViewFor(widgetId).findViewById(R.id.icon);
    }
}
