package com.syrodex.util.image;

import android.content.Context;

import java.io.File;

/**
 * The folder where RFMImageManager keeps downloaded images, one file per image url.
 */
public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		this(new File(context.getCacheDir(), "rfmimages").getAbsolutePath());
	}

	public FileCache(String cacheDirStr) {
		cacheDir = new File(cacheDirStr);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	/**
	 * The file for the url, named by the url's hash code; it may not exist yet.
	 */
	public File getFile(String url) {
		cacheDir.mkdirs();
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			f.delete();
		}
	}
}
