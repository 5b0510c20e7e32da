package de.lanleza.hybridlauncher;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Deletes a file through the media store, for files on external storage that File.delete()
 * cannot remove.
 */
public class MediaFile {
	private final ContentResolver content_resolver;
	private final File file;

	public MediaFile(ContentResolver resolver, File media_file) {
		content_resolver = resolver;
		file = media_file;
	}
	/**
	 * Throws IOException when the file still exists afterwards.
	 */
	public void delete() throws IOException {
		Uri uri = MediaStore.Files.getContentUri("external");
		content_resolver.delete(uri, MediaStore.MediaColumns.DATA + " = ?", new String[] { file.getAbsolutePath() });
		if (file.exists()) throw new IOException("Could not delete " + file.getAbsolutePath());
	}
}
