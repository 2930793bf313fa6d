package com.syrodex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * The cache request manager class (RFMCacheManager) is responsible for caching assets used in an Ad,
 * including strings, images, and videos. Internally, it uses the DiskCache class to cache to the phone storage.
 *
 */
public class RFMCacheManager{
	// Inner class used internally to keep cache limits on data sets in order to expire them out after a certain
	// amount of time.
	private class CacheEntry{
		long timestamp;
		long maxAge;

		CacheEntry(long timestamp, long maxAge){
			this.timestamp = timestamp;
			this.maxAge = maxAge;
		}
	}

	private DiskCache diskCache;

	// Track the cached images and videos with the time they were cached, so that they can be
	// expired later on.
	private LinkedHashMap<String, CacheEntry> videoCache = new LinkedHashMap<String, CacheEntry>(5, 0.75f, true);
	/**
	 * The video map is access-ordered, so each get moves its key to the end, while the image map
	 * keeps insertion order. Neither map is written to disk, so both start empty when the instance
	 * is created.
	 */
	private LinkedHashMap<String, CacheEntry> imageCache = new LinkedHashMap<String, CacheEntry>();
	private static volatile RFMCacheManager sInstance = null;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. A declared size equal to the limit is still accepted;
	 * only larger sizes are rejected.
	 */
	public static final int MAX_VIDEO_SIZE = 5 * 1024 * 1024;
	public static final int MAX_IMAGE_SIZE = 5 * 1024 * 1024;
	public static final int IMAGE = 0, VIDEO = 1, TEXT = 2;

	private RFMCacheManager(Context context){
		diskCache = DiskCache.getInstance(context);
	}

	// Creates a singleton instance of a RFMCacheManager, this manages caching for all types of data
	// used in an Ad
	public static RFMCacheManager instance(Context context){
		// Double-checked creation. The context is used only by the first call, and later callers
		// get the existing instance whatever context they pass. The lock is the DiskCache class
		// object, which any other code locking on that class also uses.
		if(sInstance==null){
			synchronized(DiskCache.class){
				if(sInstance==null){
					sInstance = new RFMCacheManager(context);
				}
			}
		}
		return sInstance;
	}

	// Public caches the string data and links it to a URL
	public boolean cache(@NonNull String key, @NonNull String content){
		try{
			return diskCache.putString(key, content);
		}catch (Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
	}

	// Cache key/value (url/data) pair in the disk cache, dispatched by the content type
	synchronized boolean cacheByType(@NonNull String url,  @NonNull InputStream contentStream, int size, long maxAge, int contentType){
		// Any contentType other than TEXT, IMAGE or VIDEO returns false. Any Throwable, including
		// errors from the disk cache, is logged and becomes false. TEXT entries are never tracked
		// in the in-memory maps.
		try{
			switch(contentType){
				case TEXT:
					return diskCache.putStream(url, contentStream);
				case IMAGE:
					return cacheImage(url, contentStream, size, maxAge);
				case VIDEO:
					return cacheVideo(url, contentStream, size, maxAge);
			}
			return false;
		}catch (Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
	}

	// Cache the video by its InputStream data to the cache directory, the URL here is a unique ID used internally
	// by the SDK to uniquely identify each asset
	private boolean cacheVideo(@NonNull String url,  @NonNull InputStream contentStream, int size, long maxAge) throws Exception{

		// Only cache videos that have a size of less than the MAX_VIDEO_SIZE
		if(size>MAX_VIDEO_SIZE){
			if(RFMLog.canLogDebug()){
				RFMLog.d("RFMCacheManager", "cache","Failed to cache video, SDK does not cache Videos with size larger than 5 MB ");
			}
			return false;
		}
		if(RFMLog.canLogDebug()){
			
			RFMLog.d("RFMCacheManager", "cache","Video already exists in cache = "+videoCache.containsKey(url)+
					" Actual Cache "+diskCache.contains(url));
		}
		//  if url exists in cache, then overwrite the content
		if(videoCache.containsKey(url)){
			if(RFMLog.canLogDebug()){
				RFMLog.d("RFMCacheManager", "cache","Key already exists in cache, overriding the content in cache ");
			}
		}
		if(RFMLog.canLogDebug()){
			RFMLog.d("RFMCacheManager", "adRequestStatus","Attempt to cache video of size (in bytes) "+size);
		}

		// Check that the insert worked
		if(diskCache.putStream(url, contentStream))
		{
			File tempFile = null;
			if(size<0){
				try{
					// In this case video size is not set properly, the stored file is checked against the limit
					tempFile = new File(diskCache.getFilePath(url));
					
					if((tempFile.length() > MAX_VIDEO_SIZE)){
						if(RFMLog.canLogDebug()){
							RFMLog.d("RFMCacheManager", "cache","Failed to cache video of size "+tempFile.length()+" bytes, SDK does not cache Videos with size larger than 5 MB ");
						}
						diskCache.remove(url);
						return false;
					}
				}catch(Exception e){
					// file size read exception do nothing
				}
				finally
				{
					if(tempFile!=null){
						tempFile = null;
					}
				}
			}

			// The entry is stamped after the write completes, so age counts from the end of the
			// download, not its start.
			videoCache.put(url, new CacheEntry(System.currentTimeMillis(), maxAge));
			return true;
		}
		return false;
	}

	// Cache the image by its InputStream data to the cache directory, the URL here is a unique ID used internally
	// by the SDK to uniquely identify each asset
	private boolean cacheImage(@NonNull String url,  @NonNull InputStream contentStream, int size, long maxAge) throws Exception{
		// Only cache images that have a size of less than the MAX_IMAGE_SIZE
		if(size>MAX_IMAGE_SIZE){
			if(RFMLog.canLogDebug()){
				RFMLog.d("RFMCacheManager", "cache","Failed to cache image, SDK does not cache Images with size larger than 5 MB ");
			}
			return false;
		}else{
			// if url exists in cache, then overwrite the content
			if(imageCache.containsKey(url)){
				if(RFMLog.canLogDebug()){
					RFMLog.d("RFMCacheManager", "cache","Key already exists in cache, overriding the content in cache ");
				}
			}
			if(RFMLog.canLogDebug()){
				RFMLog.d("RFMCacheManager", "adRequestStatus","Attempt to cache image of size (in bytes) "+size);
			}

			// Check that the insert worked
			if(diskCache.putStream(url, contentStream))
			{
				imageCache.put(url, new CacheEntry(System.currentTimeMillis(), maxAge));
				return true;
			}
		}
		return false;
	}

	// Returns the cached string for the URL, or null if it is not found or can not be read
	public synchronized String getString(@NonNull String url){
		try{
			if(RFMLog.canLogDebug()){
				RFMLog.d("RFMCacheManager", "adRequestStatus","Attempt to cache string context");
			}
			DiskCache.StringEntry entry = diskCache.getStringEntry(url);
			// A missing entry and a read failure both return null, so callers cannot tell them
			// apart.
			return(entry == null) ? null : entry.getString();
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return null;
		}
	}

	// Returns the cached bitmap for the URL, or null if it is not found or can not be read
	public synchronized Bitmap getBitmap(@NonNull String url){
		try{
			DiskCache.BitmapEntry entry = diskCache.getBitmapEntry(url);
			return(entry == null) ? null : entry.getBitmap();
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
		return null;
	}

	// Method saves two strings together as a pair in the disk cache by the key and content passed
	public synchronized boolean cacheString(String key, String ad){

		try{
			// A null key returns false before the disk cache is touched, and the disk cache's own
			// result is passed back.
			if (key==null)
				return false;

			return diskCache.putString(key, ad);

		}catch(Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
		return false;
	}

	// Removes a string from the disk cache by its key
	public synchronized boolean removeString(String key){
		try{
			if (key==null)
				return false;

			// An absent key returns false, so true means an entry was present and the disk cache
			// reported removing it.
			if(!diskCache.contains(key))
			{
				return false;
			}
			return diskCache.remove(key);

		}catch(Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}
		return false;
	} 

	// Removes a cached item from the cache manager by removing the data from both the in-memory cache
	// and the disk cache.
	public synchronized boolean remove(String url, int contentType){
		try{
			if (url==null)
				return false;

			// The disk file is removed for every content type, but only IMAGE and VIDEO also drop
			// their in-memory entry. The result is true whether or not anything was found, and
			// false only when something threw.
			if(diskCache.contains(url)){
				diskCache.remove(url);
			}
			switch(contentType){
				case IMAGE:
				{
					if(imageCache.remove(url) != null){
						RFMLog.d("RFMCacheManager","native","Cleared image from cache");
					}else{
						RFMLog.d("RFMCacheManager","native","No image found in cache to remove");	
					}
				}
					break;
				case VIDEO:
				{
					if(videoCache.remove(url) != null){
						RFMLog.d("RFMCacheManager","native","Cleared video from cache");
					}else{
						RFMLog.d("RFMCacheManager","native","No video found in cache to remove");
					}
				}
					break;
			}

		}catch(Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	// Determines if an item exists in either cache by it's URL and the contentType. Checking for existence usually
	// take time for the DiskCache because it actual searches the file-system for the data, so this
	// check must be avoided unless necessary.
	public synchronized boolean contains(@NonNull String url, int contentType){
		try{
			if (url==null)
				return false;
			// IMAGE and VIDEO answer from the in-memory maps only, so a file on disk that this
			// instance did not store is reported as absent. Every other type goes to the disk
			// cache.
			switch(contentType){
				case IMAGE:
					return imageCache.containsKey(url);

				case VIDEO:
					return videoCache.containsKey(url);

				default:
					return this.diskCache.contains(url);
			}
		}catch(Throwable e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return false;
		}
	}


	public long getCacheSize(){
		long cacheSize = 0l;
		if(diskCache!=null){
			// Counts entries, not bytes.
			cacheSize = diskCache.getEntries().size();
		}
		return cacheSize;

	}

	public synchronized void clear(){
		try{
			// Disk first: if it throws, the in-memory maps are left as they were.
			diskCache.clear();
			videoCache.clear();
			imageCache.clear();
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
		}    
	}

	/**
	 * get the file on disk for given cache key, if any.
	 */
	public String getFilePathDiskCache(@NonNull String key){
		return diskCache.getFilePath(key);
	}

	public synchronized boolean hasCacheEntryExpired(@NonNull String url, int contentType){
		try{
			// TEXT always counts as expired and unknown types never do. A url with no tracked
			// entry throws on the field read and, like any other failure, reports expired. An
			// expired asset is removed from disk and from its map before returning.
			switch(contentType){
				case VIDEO:
				{
					CacheEntry entry = videoCache.get(url);
					long timestamp = entry.timestamp;
					boolean expired = false;
					if(entry.maxAge>0){
						// maxAge is in milliseconds, e.g. 60000 expires one minute after storing.
						// The default below is 7,200,000 ms = 2 × 3600 × 1000.
						expired = (System.currentTimeMillis()-timestamp)>entry.maxAge;
					}else{
						// Fixed Expiration of 2 hours when max age is left unset
						expired = (System.currentTimeMillis()-timestamp)>7200000;
					}
					if(expired){
						diskCache.remove(url);
						videoCache.remove(url);
					}
					return expired;
				}case IMAGE:
				{
					CacheEntry entry = imageCache.get(url);
					long timestamp = entry.timestamp;
					boolean expired = false;
					if(entry.maxAge>0){
						expired = (System.currentTimeMillis()-timestamp)>entry.maxAge;
					}else{
						// Fixed Expiration of 30 minutes when max age is left unset
						expired=(System.currentTimeMillis()-timestamp)>1800000;
					}
					if(expired){
						diskCache.remove(url);
						imageCache.remove(url);
					}
					return expired;
				}
				case TEXT:
					return true;
			}
			return false;
		}catch(Exception e){
			return true;
		}
	}

}
