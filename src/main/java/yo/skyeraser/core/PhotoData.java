package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/** The landscape being edited: its photo, the mask drawn over it and where it is saved. */
public class PhotoData {
	public final LandscapeInfo landscapeInfo;
	public final Bitmap photo;
	public final Uri sourcePhotoUri;
	public Bitmap mask;
	/** The saved document in document storage. */
	private Uri uri;
	private boolean temporary;

	public PhotoData(LandscapeInfo landscapeInfo, Uri sourcePhotoUri, Bitmap photo) {
		this.landscapeInfo = landscapeInfo;
		this.sourcePhotoUri = sourcePhotoUri;
		this.photo = photo;
	}

	public Uri getUri() {
		return uri;
	}

	public void setSourcePath(Uri uri) {
		this.uri = uri;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean temporary) {
		this.temporary = temporary;
	}

	/** True until the landscape is saved, to a file or to a document. */
	public boolean isNewPhoto() {
		return landscapeInfo.getLocalPath() == null && uri == null;
	}
}
