/*
 * Unpacks a zip archive into a folder, from a file or from an open stream. Both entry points call
 * install and turn any IOException into false. Progress is the share of archive bytes read through
 * a counting wrapper, measured against the given total.
 */
package com.dalvifen.dictbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip of dictionary files into a folder, reporting the share of the archive read so far
 * (0-100) with the name of the entry being unpacked.
 */
public class DictArchiveInstaller {

	public boolean installFromFile(File zip, File dir, ProgressReporter reporter) {
		try {
			return install(new FileInputStream(zip), zip.length(), dir, reporter);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean installFromStream(InputStream in, File dir, ProgressReporter reporter) {
		try {
			// available() is only an estimate; when it is 0, only the final 100 is reported.
			return install(in, in.available(), dir, reporter);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	boolean install(InputStream in, long total, File dir, ProgressReporter reporter) throws IOException {
		final long[] read = {0};
		ZipInputStream zip = new ZipInputStream(new FilterInputStream(in) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Counts compressed archive bytes, so progress tracks how much of the archive has
				// been consumed.
				int n = super.read(b, off, len);
				if (n > 0)
					read[0] += n;
				return n;
			}
		});
		try {
			byte[] buf = new byte[8192];
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				File out = new File(dir, entry.getName());
				// An entry that resolves outside dir, such as ../x, aborts the whole install.
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
					throw new IOException("Entry outside target folder: " + entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					for (int c = zip.read(buf); c != -1; c = zip.read(buf))
						os.write(buf, 0, c);
				} finally {
					os.close();
				}
				// Example: a total of 1000 with 250 bytes read gives 25.0; the cap keeps reads
				// past the total at 100.
				if (reporter != null && total > 0)
					reporter.onProgress(entry.getName(), Math.min(100.0, read[0] * 100.0 / total));
			}
			if (reporter != null)
				reporter.onProgress("", 100);
			return true;
		} finally {
			// Closing the zip stream also closes in.
			zip.close();
		}
	}
}
