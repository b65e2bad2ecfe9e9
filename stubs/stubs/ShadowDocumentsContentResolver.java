package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric hands ContentResolver's five-argument query to the provider's five-argument query,
 * which a DocumentsProvider refuses. As on a device, this sends it to the provider's Bundle query.
 */
@Implements(ContentResolver.class)
public class ShadowDocumentsContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider == null) return super.query(uri, projection, selection, selectionArgs, sortOrder);
        return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }
}
