/*
 * Robolectric tests of saving an edited photo as a landscape ZIP in file storage. readZip flattens
 * a ZIP into name and content pairs, and assertLandscapeZip checks the expected manifest, photo
 * and mask and hands back the mask for row checks. The tests cover the first save's target path
 * and a second save that replaces the ZIP. They also cover a save that fails with an error toast,
 * a write that fails when the disk fills, and the overwrite option deleting the source photo for
 * file and content Uris.
 */
package yo.skyeraser.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import yo.app.Start;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.document.PhotoSaver;
import yo.skyeraser.core.stream.BitmapMaskSource;
import yo.skyeraser.ui.EditorActivity;
import yo.skyeraser.util.StreamUtils;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /** The landscape ZIP's entries, in order, with each image decoded and the manifest's text. */
    static List<Object> readZip(InputStream in) throws IOException {
        // Names and contents alternate: a name at each even index, its content right after, so
        // three entries give six items.
        List<Object> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // ZipInputStream's reads end at the current entry's end, so the buffer gets only
                // this entry's bytes before getNextEntry moves on.
                StreamUtils.copy(zip, bytes);
                entries.add(entry.getName());
                // The manifest, told apart by its ".ywlj" suffix, is kept as UTF-8 text. Every
                // other entry must be stored uncompressed and is decoded to a Bitmap, which is
                // null if the bytes don't decode.
                if (entry.getName().endsWith(".ywlj")) {
                    entries.add(bytes.toString("UTF-8"));
                } else {
                    assertEquals(ZipEntry.STORED, entry.getMethod());
                    entries.add(BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size()));
                }
            }
        }
        return entries;
    }

    /** Asserts the ZIP's three entries in order; its mask. */
    static Bitmap assertLandscapeZip(InputStream in) throws IOException {
        List<Object> zip = readZip(in);
        // Indices 0, 2 and 4 are the names; 1 is the manifest, 3 the photo and 5 the mask, which
        // is returned.
        assertEquals(List.of("landscape.ywlj", "photo.jpg", "mask.png"), List.of(zip.get(0), zip.get(2), zip.get(4)));
        assertEquals("{\"defaultView\":{\"horizonLevel\":500}}", zip.get(1));
        assertEquals(48, ((Bitmap) zip.get(3)).getWidth());
        return (Bitmap) zip.get(5);
    }

    @Test
    public void firstSaveFromTheEditorWritesTheLandscapeZip() throws Exception {
        EditorActivity editor = Start.openEditor(ColorKillTest.writePhoto()).get();
        Uri saved = Start.save(editor);

        // The returned Uri must be a file Uri pointing at the helper's file for this landscape
        // under STORAGE_FILES.
        File expected = new PhotoLandscapeHelper(editor).getFile(editor.getPhotoData().landscapeInfo,
                PhotoLandscapeHelper.STORAGE_FILES);
        assertEquals(expected.getAbsolutePath(), saved.getPath());
        ColorKillTest.assertMaskedRows(assertLandscapeZip(Start.open(saved)), 0, 0);
    }

    @Test
    public void secondSaveReadsThePhotoFromTheZipAndReplacesIt() throws Exception {
        File photo = ColorKillTest.writePhoto();
        EditorActivity editor = Start.openEditor(photo).get();
        Uri saved = Start.save(editor);
        // A thumbnail named after the ZIP plus ".thumb_new2" is planted in directory 3 so the test
        // can check that replacing the ZIP removes it.
        File thumbnail = new File(new PhotoLandscapeHelper(editor).getDirectory(3), new File(saved.getPath()).getName() + ".thumb_new2");
        assertTrue(thumbnail.getParentFile().mkdirs() && thumbnail.createNewFile());
        // With the original photo gone, the second save can only get the photo from the ZIP
        // written by the first.
        assertTrue(photo.delete());

        Start.tap(editor, 40, 40);
        assertEquals(saved, Start.save(editor));
        ColorKillTest.assertMaskedRows(assertLandscapeZip(Start.open(saved)), 0, ColorKillTest.SKY_ROWS);
        // Replacing leaves no ".old" copy of the previous ZIP behind.
        assertFalse(new File(saved.getPath() + ".old").exists());
        assertFalse(thumbnail.exists());
    }

    @Test
    public void failedSaveShowsErrorAndSetsNoPath() throws Exception {
        File photo = ColorKillTest.writePhoto();
        EditorActivity editor = Start.openEditor(photo).get();
        // Deleting the photo before the first save leaves the saver no source, so save returns
        // null and shows the "Error" toast.
        assertTrue(photo.delete());

        assertNull(Start.save(editor));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zipWhoseEndDoesNotFitOnTheDiskFailsTheWrite() throws Exception {
        Uri source = Uri.fromFile(ColorKillTest.writePhoto());
        PhotoData data = new PhotoData(new LandscapeInfo("full"), source, Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888));
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "full.zip");
        // save is stubbed to return null; the anonymous subclass exists only to call writeToZip on
        // a stream of its choice.
        var saver = new PhotoSaver(data, "full") {
            @Override
            public Object save() {
                return null;
            }

            /** Writes the ZIP to a disk with room for this many bytes: a write past them fails. */
            void writeOnDiskWithRoom(long room) throws IOException {
                writeToZip(new FileOutputStream(zip) {
                    long written;

                    @Override
                    public void write(byte[] bytes, int offset, int length) throws IOException {
                        // The count grows before the check, so a write that would cross the limit
                        // fails with none of its bytes written. For example, with room 99 and 90
                        // bytes written, a 10-byte write raises the count to 100 and throws.
                        if ((written += length) > room) throw new IOException("No space left on device");
                        super.write(bytes, offset, length);
                    }
                }, new BitmapMaskSource(getContext(), source));
            }
        };
        // An unlimited first run gives the ZIP's full size N.
        saver.writeOnDiskWithRoom(Long.MAX_VALUE);
        long size = zip.length();
        // With room for N - 1 bytes only the last bytes, the ZIP's end, fail to fit, and
        // writeToZip must pass that IOException on instead of finishing quietly.
        assertThrows(IOException.class, () -> saver.writeOnDiskWithRoom(size - 1));
    }

    private static PhotoData saveWithOverwrite(Uri source, boolean overwrite) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The saver reads the photo from the source; this one only sizes the empty mask.
        Bitmap photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        // The id differs by flag ("overwritefalse" or "overwritetrue"), so the non-overwrite and
        // overwrite runs save under different ids.
        PhotoData data = new PhotoData(new LandscapeInfo("overwrite" + overwrite), source, photo);
        SaveLandscapeTask task = new SaveLandscapeTask(context, data, null);
        task.setOverwrite(overwrite);
        // get waits for the background work; idling the main looper then runs the callbacks that
        // AsyncTask posts back to the main thread.
        task.execute(new String[0]).get();
        shadowOf(Looper.getMainLooper()).idle();
        return data;
    }

    @Test
    public void overwriteDeletesTheSourcePhotoOnlyWhenSet() throws Exception {
        Uri file = Uri.fromFile(ColorKillTest.writePhoto());
        // Without overwrite the local path is set and the source file is kept; with it, the file
        // is deleted.
        assertTrue(saveWithOverwrite(file, false).landscapeInfo.getLocalPath() != null);
        assertTrue(new File(file.getPath()).exists());
        saveWithOverwrite(file, true);
        assertFalse(new File(file.getPath()).exists());

        Uri content = Uri.parse("content://photos/7");
        byte[] png = Files.readAllBytes(ColorKillTest.writePhoto().toPath());
        // The shadow resolver serves the content Uri from a new stream over the photo's bytes each
        // time it is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(content, () -> new ByteArrayInputStream(png));
        assertTrue(saveWithOverwrite(content, true).landscapeInfo.getLocalPath() != null);
        // For a content Uri, overwrite deletes through the resolver, and exactly that one Uri must
        // be recorded as deleted.
        assertArrayEquals(new Object[]{content}, shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getDeletedUris().toArray());
    }
}
