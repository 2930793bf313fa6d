package com.syrodex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrodex.util.image.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * The disk store under RFMCacheManager: one file per key in the SDK's folder of the app cache
 * directory. Strings are stored as UTF-8 text, streams as their bytes.
 */
public class DiskCache {

	private static DiskCache sInstance = null;

	private final File directory;

	public static final class StringEntry {
		private final String string;

		StringEntry(String string) {
			this.string = string;
		}

		public String getString() {
			return string;
		}
	}

	public static final class BitmapEntry {
		private final Bitmap bitmap;

		BitmapEntry(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	private DiskCache(File directory) {
		this.directory = directory;
	}

	public static synchronized DiskCache getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new DiskCache(new File(context.getCacheDir(), "rfmcache"));
		}
		return sInstance;
	}

	public synchronized boolean putString(String key, String content) throws IOException {
		directory.mkdirs();
		Writer writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(fileFor(key)), RFMUtils.utf8Charset);
			writer.write(content);
		} finally {
			RFMUtils.closeQuietly(writer);
		}
		return true;
	}

	/**
	 * Reads the stream to its end into the key's file. The bytes go to a temporary file first, so
	 * a failed download leaves no partial entry behind.
	 */
	public synchronized boolean putStream(String key, InputStream contentStream) {
		directory.mkdirs();
		File file = fileFor(key);
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			ImageUtils.CopyStream(contentStream, out);
			out.close();
			out = null;
			return tmp.renameTo(file);
		} catch (IOException e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			return false;
		} finally {
			RFMUtils.closeQuietly(out);
			tmp.delete();
		}
	}

	public synchronized boolean contains(String key) {
		return fileFor(key).exists();
	}

	/**
	 * @return absolute path of the key's file, or null when nothing is stored for the key
	 */
	public synchronized String getFilePath(String key) {
		File file = fileFor(key);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public synchronized boolean remove(String key) {
		return fileFor(key).delete();
	}

	public synchronized StringEntry getStringEntry(String key) throws IOException {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		return new StringEntry(RFMUtils.readString(new InputStreamReader(new FileInputStream(file), RFMUtils.utf8Charset)));
	}

	public synchronized BitmapEntry getBitmapEntry(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		return new BitmapEntry(BitmapFactory.decodeFile(file.getAbsolutePath()));
	}

	public synchronized List<File> getEntries() {
		File[] files = directory.listFiles();
		return (files == null) ? Arrays.<File>asList() : Arrays.asList(files);
	}

	public synchronized void clear() throws IOException {
		directory.mkdirs();
		RFMUtils.deleteRecursively(directory);
	}

	// Keys are app ids, hash codes or urls; the file is named by the MD5 of the key so any key
	// gives a valid file name.
	private File fileFor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(RFMUtils.utf8Charset));
			return new File(directory, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
