/*
 * Runs the editor's save with RsFlags.useDocumentStorage switched on, so the document goes through
 * the shadowed content resolver into FolderDocumentsProvider's folder instead of a plain file. One
 * test saves twice and expects one document in "my" whose mask changes with the edit. The other
 * installs the provider but grants no tree and expects no document and an "Error" toast.
 */
package yo.skyeraser.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import rs.lib.RsFlags;
import stubs.FolderDocumentsProvider;
import stubs.ShadowDocumentsContentResolver;
import yo.app.Start;
import yo.skyeraser.ui.EditorActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDocumentsContentResolver.class)
public class DocumentSaveTest {

    @Before
    public void useDocumentStorage() {
        RsFlags.useDocumentStorage = true;
    }

    /**
     * The flag is static and outlives the test, so it is reset here so that later tests use file
     * storage again.
     */
    @After
    public void useFileStorage() {
        RsFlags.useDocumentStorage = false;
    }

    /**
     * File.list gives null when "documents/my" is not a directory, which the no-tree test relies
     * on to show that nothing was created.
     */
    private static String[] documentsInMy() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), FolderDocumentsProvider.ROOT + "/my").list();
    }

    @Test
    public void savesAndSavesAgainAsOneDocumentInMy() throws Exception {
        EditorActivity editor = Start.openEditor(ColorKillTest.writePhoto()).get();
        Uri first = Start.save(editor);
        String name = PhotoLandscapeHelper.buildFileName(editor.getPhotoData().landscapeInfo);
        assertArrayEquals(new String[]{name}, documentsInMy());
        ColorKillTest.assertMaskedRows(SaveTest.assertLandscapeZip(Start.open(first)), 0, 0);
        // In document mode the save leaves the landscape's local path unset.
        assertNull(editor.getPhotoData().landscapeInfo.getLocalPath());

        Start.tap(editor, 40, 40);
        // The second save reuses the first document's Uri and adds no second entry, yet the ZIP
        // now holds the tapped mask, checked with SKY_ROWS where the first save checked 0.
        assertEquals(first, Start.save(editor));
        assertArrayEquals(new String[]{name}, documentsInMy());
        ColorKillTest.assertMaskedRows(SaveTest.assertLandscapeZip(Start.open(first)), 0, ColorKillTest.SKY_ROWS);
    }

    @Test
    public void saveWithNoGrantedTreeWritesNoDocument() throws Exception {
        // No pickFolder call follows, so the app never receives a tree to write into.
        FolderDocumentsProvider.install();
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(ColorKillTest.writePhoto()));
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();

        assertNull(Start.save(editor));
        assertNull(documentsInMy());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
