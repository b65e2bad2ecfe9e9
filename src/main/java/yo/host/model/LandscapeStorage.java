package yo.host.model;

import android.content.Context;
import android.content.UriPermission;

import androidx.documentfile.provider.DocumentFile;

import rs.lib.RsSystemContext;

/** Landscape folders in the document tree that the user granted the app. */
public final class LandscapeStorage {

    /** Finds or creates the folder; null when no tree is granted or it can't be made. */
    public DocumentFile openDirectory(String name) {
        Context context = RsSystemContext.geti().getContext();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (!permission.isWritePermission()) continue;
            DocumentFile tree = DocumentFile.fromTreeUri(context, permission.getUri());
            DocumentFile dir = tree.findFile(name);
            return dir != null ? dir : tree.createDirectory(name);
        }
        return null;
    }
}
