/*
 * onCreate decodes the photo, builds the landscape data with a time-based id, and links the view
 * and the controller to each other. Undo and reset redraw the view themselves, and a finished kill
 * redraws it through the listener. Save disables its button, snapshots the controller's mask into
 * PhotoData and starts SaveLandscapeTask; onComplete enables the button again. With document
 * storage on, a tree is requested when none is granted, and the grant is persisted on return.
 * onDestroy finishes the controller.
 */
package yo.skyeraser.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.RsFlags;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.ColorKillController;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;
import yo.skyeraser.core.SaveLandscapeTask;

/**
 * Erases the sky of the photo in its intent's data by colour, and saves it as a landscape.
 */
public class EditorActivity extends Activity
		implements ColorKillController.ColorKillListener, PhotoLandscapeHelper.SaveCallback {
	/**
	 * Tells the folder picker's result apart in onActivityResult.
	 */
	private static final int REQUEST_STORAGE_TREE = 1;

	private PhotoData photoData;
	private DrawingView drawingView;
	private ColorKillController controller;
	private View saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);
		Uri uri = getIntent().getData();
		Bitmap photo;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			photo = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// If the photo cannot be opened, the editor fails to start.
			throw new IllegalArgumentException("Can't open " + uri, e);
		}
		// The id is "landscape_" followed by the current time in milliseconds.
		photoData = new PhotoData(new LandscapeInfo("landscape_" + System.currentTimeMillis()), uri, photo);
		drawingView = findViewById(R.id.photo);
		drawingView.setPhoto(photo);
		controller = new ColorKillController(drawingView);
		controller.setListener(this);
		// setPhoto has to come first, since the view sizes itself by the photo.
		drawingView.setController(controller);

		findViewById(R.id.undo).setOnClickListener(v -> {
			controller.undo();
			// The controller changes the mask, but the view does not know, so it is redrawn here.
			drawingView.invalidate();
		});
		findViewById(R.id.reset).setOnClickListener(v -> {
			controller.reset();
			drawingView.invalidate();
		});
		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(v -> save());

		// The picker is shown only when no tree grant is persisted at all.
		if (RsFlags.useDocumentStorage && getContentResolver().getPersistedUriPermissions().isEmpty()) {
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_STORAGE_TREE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_STORAGE_TREE && resultCode == RESULT_OK) {
			// Persisting the grant keeps it across restarts; LandscapeStorage looks for write
			// grants among the persisted ones.
			getContentResolver().takePersistableUriPermission(data.getData(),
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	public PhotoData getPhotoData() {
		return photoData;
	}

	private void save() {
		// The button stays disabled until onComplete, so saves cannot overlap.
		saveButton.setEnabled(false);
		// The mask saved is the controller's mask at the moment Save is pressed.
		photoData.mask = controller.getMask();
		new SaveLandscapeTask(this, photoData, this).execute(new String[0]);
	}

	@Override
	public void onComplete() {
		saveButton.setEnabled(true);
	}

	@Override
	public void onColorKillStart() {
	}

	@Override
	public void onColorKillApplied() {
	}

	@Override
	public void onColorKillFinished() {
		drawingView.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Finishing the controller ends its worker thread, as ColorKillTest checks by counting
		// threads.
		controller.finish();
		super.onDestroy();
	}
}
