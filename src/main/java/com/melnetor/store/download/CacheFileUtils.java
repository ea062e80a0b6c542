/*
 * Unpacks a zip stream entry by entry into a folder, creating directories as needed and
 * overwriting files already there.
 */
package com.melnetor.store.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers of the resource downloads.
 */
public class CacheFileUtils {
	/** Extracts every entry of the zip stream under dstDir. The stream is left open. */
	public static void unZipFile(InputStream in, String dstDir) throws IOException {
		// Not closed here, since closing a ZipInputStream also closes the caller's stream; the
		// caller closes in.
		ZipInputStream zin = new ZipInputStream(in);
		byte[] buf = new byte[4096];
		ZipEntry entry;
		// getNextEntry positions the stream at that entry's data. The inner read then returns -1
		// at the end of the entry, not at the end of the zip.
		while ((entry = zin.getNextEntry()) != null) {
			File file = new File(dstDir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			// Parent folders are created because a zip may list a file without a separate entry
			// for its directory.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				int n;
				while ((n = zin.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		}
	}
}
