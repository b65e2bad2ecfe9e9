/*
 * Saves a PhotoData landscape off the main thread through a PhotoSaver chosen in the constructor.
 * onPreExecute gives the default view a horizon level of 500 when none is set, and doInBackground
 * runs the saver. onPostExecute shows an error toast on an empty result, stores the result as the
 * local path unless the data is temporary, and calls the callback.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import rs.lib.RsFlags;
import rs.lib.locale.Translator;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.document.DocumentStorageSaver;
import yo.skyeraser.core.document.FileStorageSaver;
import yo.skyeraser.core.document.PhotoSaver;
import yo.skyeraser.util.Log;

public class SaveLandscapeTask extends AsyncTask {
	private final PhotoData landscape;
	private final PhotoLandscapeHelper storage;
	private PhotoLandscapeHelper.SaveCallback callback;
	private boolean overwrite;
	private final Context context;
	private PhotoSaver saver;

	public SaveLandscapeTask(Context context, PhotoData landscape, PhotoLandscapeHelper.SaveCallback callback) {
		this.landscape = landscape;
		this.callback = callback;
		this.context = context;
		saver = new FileStorageSaver(this.landscape);
		// Document storage marks the data temporary. finishSave then sets no local path, since
		// DocumentStorageSaver.save returns the document's uri.
		if( RsFlags.useDocumentStorage) {
			this.landscape.setTemporary(true);
			saver = new DocumentStorageSaver(this.landscape);
		}
		// overwrite is still false at this point, so deleting the source stays off until
		// setOverwrite is called.
		saver.setDeleteSource(overwrite);
		storage = new PhotoLandscapeHelper(context);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params are cast to String[], but saveLandscape does not read them.
		return saveLandscape(((String[])params));
	}

	protected String saveLandscape (String... params) {
		Log.d("SaveLandscapeTask", "doInBackground");
		long start = System.currentTimeMillis();
		String path = (String)saver.save();
		Log.d("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - start);
		return path;
	}
	
	@Override
	protected void onPreExecute() {
		LandscapeViewManifest viewManifest = landscape.landscapeInfo.getManifest().getDefaultView();
		if (!viewManifest.isHorizonLevelSet()) {
			viewManifest.setHorizonLevel(500);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		finishSave((String)result);
	}

	protected void finishSave(String result) {
		Log.d("SaveLandscapeTask", "onPostExecute: result=%s", result);
		// A null or empty result from either saver means the save failed.
		if (TextUtils.isEmpty(result)) {
			String text = Translator.get("Error");
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
		// This runs whether or not the save succeeded, so a non-temporary landscape can get a null
		// or empty local path; the callback is called in both cases.
		if( !landscape.isTemporary()) landscape.landscapeInfo.setLocalPath(result);
		if (callback != null)
			callback.onComplete();
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
		// Forwards the flag to whichever saver the constructor picked.
		saver.setDeleteSource(overwrite);
	}

	public void setCallback(PhotoLandscapeHelper.SaveCallback callback) {
		this.callback = callback;
	}
}
