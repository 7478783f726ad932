package it.gear.mobilereplica.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
	 * Function to zip files
	 */
	public void zip() {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				FileInputStream fi = null;
				try {
					fi = new FileInputStream(files[i]);
					origin = new BufferedInputStream(fi, BUFFER);
				} catch (Exception e) {
					// stop without finishing the archive if a file can't be opened
					return;
				}
				ZipEntry entry = new ZipEntry(files[i].substring(files[i]
						.lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
		}
	}

}
