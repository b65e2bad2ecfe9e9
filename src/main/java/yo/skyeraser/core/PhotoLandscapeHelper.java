package yo.skyeraser.core;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.stream.MaskSource;

/**
 * Where landscapes and their working files live under the app's files directory, by kind: 1 saved
 * landscapes, 2 landscapes being written, 3 thumbnails, 5 temporary copies.
 */
public class PhotoLandscapeHelper {
	public static final int STORAGE_FILES = 1;
	public static final int LANDSCAPE_TEMP_FILES = 2;

	private static final String[] DIRECTORIES = {null, "landscapes", "landscapes_new", "thumbnails", null, "temp"};

	private final Context context;

	public PhotoLandscapeHelper(Context context) {
		this.context = context;
	}

	public File getDirectory(int kind) {
		return new File(context.getFilesDir(), DIRECTORIES[kind]);
	}

	public File getFile(LandscapeInfo info, int kind) {
		return new File(getDirectory(kind), buildFileName(info));
	}

	public static String buildFileName(LandscapeInfo info) {
		return info.getId() + ".zip";
	}

	/** Sets what a STORED entry needs before it is put: its sizes and CRC. */
	public void prepareEntry(MaskSource source, ZipEntry entry) {
		byte[] bytes = source.getBytes();
		CRC32 crc = new CRC32();
		crc.update(bytes);
		entry.setSize(bytes.length);
		entry.setCompressedSize(bytes.length);
		entry.setCrc(crc.getValue());
	}

	public void writePhoto(OutputStream out, MaskSource source) throws IOException {
		out.write(source.getBytes());
	}

	public interface SaveCallback {
		void onComplete();
	}
}
