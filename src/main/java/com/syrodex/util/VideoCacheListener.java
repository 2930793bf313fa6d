package com.syrodex.util;

import java.util.Map;

/**
 * Hears the outcome of caching the video of an ad.
 */
public interface VideoCacheListener {
	/**
	 * @param videoUrls video url mapped to the path of its cached file
	 */
	public void onVideoCached(Map<String, String> videoUrls);

	public void onVideoFailedToCache(String error);
}
