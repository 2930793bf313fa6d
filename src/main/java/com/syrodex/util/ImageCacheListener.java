package com.syrodex.util;

import java.util.Map;

/**
 * Hears the outcome of caching the images of an ad.
 */
public interface ImageCacheListener {
	/**
	 * @param imageUrls image url mapped to the path of its cached file
	 */
	public void onImagesCached(Map<String, String> imageUrls);

	public void onImagesFailedToCache(String error);
}
