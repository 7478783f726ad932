package it.gear.mobilereplica.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class zips files specified by parameters.
 */
public final class Zipper {

	private static final int BUFFER = 2048;

	private String[] files;
	private String zipFile;

	public Zipper(String[] _files, String _zipFile) {
		files = _files;
		zipFile = _zipFile;
	}

	/**
	 * Function to zip files; a file that can't be read or an archive that can't be written throws,
	 * after the streams are closed
	 */
	public void zip() throws IOException {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				// a file that can't be opened stops the archive, and the caller is told
				FileInputStream fi = new FileInputStream(files[i]);
				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(files[i].substring(files[i]
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
				origin = null;
			}

			out.close();
			out = null;
		} catch (Exception e) {
			if (origin != null) origin.close();
			if (out != null) out.close();
			throw e;
		}
	}

}
