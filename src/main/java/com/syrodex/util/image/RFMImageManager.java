package com.syrodex.util.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.util.ImageResponseHandler;
import com.syrodex.util.RFMLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton that serves images from memory, then from the FileCache on disk, then from the
 * network, and reports to each ImageResponseHandler.
 */
public class RFMImageManager
{	
	RFMImageCacheMap<String, Bitmap> memoryCache = new RFMImageCacheMap<String, Bitmap>(10);
	FileCache fileCache; //to cache images on disk

	/**
	 * Holds the latest url each handler asked for. Results whose url no longer matches are dropped
	 * by imageViewReused. The weak keys let a collected handler drop out of the map.
	 */
	private Map<ImageResponseHandler, String> handlerUrls = Collections.synchronizedMap(new WeakHashMap<ImageResponseHandler, String>());
	ExecutorService executor;

	/**
	 * Double-checked locking needs volatile so another thread never sees a partly constructed
	 * instance.
	 */
	private static volatile RFMImageManager instance = null;		//should be volatile otherwise will behave weirdly in multi-threaded scenario

	final int placeholder = 0;

	private RFMImageManager(Context context) {
		fileCache = new FileCache(context);
		// A single worker means downloads run one at a time, in the order they were submitted.
		executor = Executors.newFixedThreadPool(1);
	}

	private RFMImageManager(String cacheDirStr) {
		fileCache = new FileCache(cacheDirStr);
		executor = Executors.newFixedThreadPool(1);
	}

	/**
	 * The context is used only by the call that creates the instance. Later calls of either
	 * overload return that instance until clear() resets it.
	 */
	public static RFMImageManager getImageLoaderInstance(Context context)
	{
		if(instance == null) {
			synchronized (RFMImageManager.class)
			{
				if(instance == null) {
					instance = new RFMImageManager(context);
				}
			}
		}

		return instance;
	}

	public static RFMImageManager getImageLoaderInstance(String cacheDirStr)
	{
		if(instance == null) {
			synchronized (RFMImageManager.class)
			{
				if(instance == null) {
					instance = new RFMImageManager(cacheDirStr);
				}
			}
		}

		return instance;
	}

	/**
	 * The handler's url is recorded before the lookup, so any earlier pending request for this
	 * handler becomes stale. A memory hit answers synchronously on the caller's thread. With
	 * loadFromCache false, the request always goes to the network.
	 */
	public void getImage(String url, ImageResponseHandler imageResponseHandler, boolean loadFromCache)
	{
		//remember the latest url requested by this handler
		handlerUrls.put(imageResponseHandler, url);
		Bitmap bitmap = null;
		
		//Now check if this bitmap is already in memory, if it is
		//send a response back to the UI thread
		if(loadFromCache)
		{
			bitmap = memoryCache.get(url);
			if(bitmap != null)
			{
				if(RFMLog.canLogVerbose())
					RFMLog.v("RFMImageManager", "fetchimage", "display Image from cache");
				if(imageResponseHandler != null)
					imageResponseHandler.sendResponse(url, bitmap, null);
			}
		}

		//if bitmap was not found in cache then queue -
		//this bitmap to be downloaded and displayed
		if(bitmap == null)
		{
			if(RFMLog.canLogVerbose())
				RFMLog.v("RFMImageManager", "fetchimage", "Queue Image Request");
			
			queueImage(url, imageResponseHandler, loadFromCache);
		}
		
		return;
	}

	private void queueImage(String url, ImageResponseHandler responseHandler, boolean loadFromCache)
	{
		ImageRequest request = new ImageRequest(url, responseHandler, loadFromCache);
		
		// clearCache shuts the executor down and sets it to null, so a fresh one is created on
		// demand here.
		if (executor == null) { //if executor is null, then clear method has been called
			executor = Executors.newFixedThreadPool(1);
		}

		executor.submit(new DownloadRunnable(request));
		return;
	}

	// Task for the queue
	private class ImageToLoad
	{
		/**
		 * permissionError is set only when a failure's cause mentions "Permission denied". It
		 * makes the delivered error message "MISSING STORAGE PERMISSION".
		 */
		public String url;
		public ImageResponseHandler imageResponseHandler;
		public boolean loadFromCache;
		public boolean permissionError;
		public ImageToLoad(String photoUrl, ImageResponseHandler _imageResponseHandler, boolean _loadFromCache) {
			url=photoUrl;
			imageResponseHandler = _imageResponseHandler;
			loadFromCache = _loadFromCache;
		}
	}
	
	private class ImageRequest
	{
		public String url;
		public ImageResponseHandler responseHandler;
		public boolean loadFromCache;
		public boolean permissionError;
		
		public ImageRequest(String url, ImageResponseHandler responseHandler, boolean loadFromCache) {
			this.url = url;
			this.responseHandler = responseHandler;
			this.loadFromCache = loadFromCache;
		}
	}

	class ImageLoadTask implements Runnable
	{
		ImageToLoad photoToLoad;

		ImageLoadTask(ImageToLoad photoRequest)
		{
			photoToLoad = photoRequest;
		}

		//Create bitmap from the downloaded image stream
		private Bitmap getBitmap()
		{
			Bitmap retBitmap = null;
			
			// The file is resolved even when the disk copy is skipped, because a network download
			// is written to it.
			File f = fileCache.getFile(photoToLoad.url); //Get the file name corresponding to this url from the cache directory
			
			if(photoToLoad.loadFromCache)
			{
				if(f!= null && f.exists()) //Check if the image already exists in the cache directory
					retBitmap = decodeFile(f); //if it exists decode a bitmap from the cached image
				
				if(retBitmap != null) //if we were able to decode return the decoded bitmap
					return retBitmap;
			}
				
			InputStream is=null;
			try
			{
				if(RFMLog.canLogDebug())
					RFMLog.d("RFMImageManager", "fetchimage", "Fetch image from " + photoToLoad.url);
				
				
				// if cached version not found or not to be loaded from cache
				// from web
				URL imageUrl = new URL(photoToLoad.url);
				HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
				// Both connect and read are limited to 30 seconds, and redirects are followed.
				conn.setConnectTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);
				conn.setReadTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("GET");
				is=conn.getInputStream();
				// The download goes to disk first and is then decoded from the file, so every
				// network fetch also refreshes the disk cache.
				OutputStream os = new FileOutputStream(f); //Require permission for writing to Storage WRITE_EXTERNAL_STORAGE
				try {
					ImageUtils.CopyStream(is, os);
				} finally {
					os.close();
				}
				retBitmap = decodeFile(f);
				
			}
			
			catch(Exception ex)
			{
				if(RFMLog.canLogVerbose())
					ex.printStackTrace();
				
				//check for "permission denied" error, and if reported, notify the error handler that can possibly point
				//to storage permission missing

				if(ex.getCause() != null) {
					// Storage permission problems are detected only by this text in the cause. Any
					// other failure is reported as a plain download failure.
					String cause = ex.getCause().toString();
					if(cause != null && cause.contains("Permission denied")) {
						photoToLoad.permissionError = true;
					}
				}

				if(RFMLog.canLogErr())
				{
					Map<String,String> log = new WeakHashMap<String,String>();
					log.put("type", "fetchimage");
					log.put("desc", "Failed to download the image, please check if device is offline or if host is unavailable");
					log.put("error", ex.toString());
					RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
				}

				return null;
			} finally {
				try {
					if(is != null)
						is.close();
				} catch (IOException e) {
					if(RFMLog.canLogVerbose())
						e.printStackTrace();
				}
			}

			return retBitmap; 
		}

		//decodes efficiently

	private Bitmap decodeFile(File f){
		// Two passes: the first reads only the dimensions, the second decodes with a power-of-two
		// sample. For example, 1000x800 halves to 500x400, 250x200 and 125x100, then stops at 62 <
		// 70, giving scale 8.
		try {
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// The bounds pass consumes this stream, so the pixel pass opens a second one.
			FileInputStream stream1=new FileInputStream(f);
			BitmapFactory.decodeStream(stream1,null,o);
			stream1.close();

			//Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE=70;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
					break;
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}

			//decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			FileInputStream stream2=new FileInputStream(f);
			Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			if(RFMLog.canLogErr())
			{
				Map<String,String> log = new WeakHashMap<String,String>();
				log.put("type", "fetchimage");
				log.put("desc", "Failed to decode downloaded image, file not found");
				log.put("error", e.toString());
				RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
			}
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
		} catch (IOException e) {
			if(RFMLog.canLogErr())
			{
				Map<String,String> log = new WeakHashMap<String,String>();
				log.put("type", "fetchimage");
				log.put("desc", "Failed to decode downloaded image");
				log.put("error", e.toString());
				RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
			}
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
		}

		return null;

	}

		//This method load the image bitmap onto the image view 
		public void run()
		{	
			// Skips the download if the handler has since asked for a different url or is gone.
			if(imageViewReused(photoToLoad)) //check if image view has been reused, if it has then return immediately to UI thread
				return;
			
			// Download a bitmap for this ImageToLoad Object
			Bitmap bmp = getBitmap();
			if(bmp != null)	//once downloaded add the Bitmap to the cache
			{
				// Only loadFromCache requests are put in memory. The bitmap is cached before the
				// second staleness check, so even a dropped result is kept.
				if(photoToLoad.loadFromCache)
				{	
					memoryCache.put(photoToLoad.url, bmp);

					// View may have been reused, if so return the view to the UI thread
					if(imageViewReused(photoToLoad))
						return;
				}
			} else if(RFMLog.canLogDebug()){
				if(photoToLoad.permissionError){
					RFMLog.d("RFMImageManager", "fetchimage", "missing storage permissions! Check AndroidManifest or app settings for storage permission!");
				}else{
					RFMLog.d("RFMImageManager", "fetchimage", "Failed to download bitmap");
				}
			}
			
			//Now show the bitmap image by calling the UIHandler 
			ImageUIHandler uiHandler = new ImageUIHandler(bmp, photoToLoad, photoToLoad.permissionError? "MISSING STORAGE PERMISSION" : null);
			
			//Check if the caller had a valid activity in which the ImageView is defined
			boolean success = false;
			try {
				if(photoToLoad.imageResponseHandler != null)
				{
					// Posting to the UI thread needs an Activity context. A null context or a cast
					// failure falls through to a direct call on the worker thread.
					Activity a = (Activity) photoToLoad.imageResponseHandler.getContext();
					a.runOnUiThread(uiHandler);
					success = true;
				}
			}
			catch(Exception ex) {
				if(RFMLog.canLogVerbose())
					ex.printStackTrace();
				
				success = false;
			}
			
			//If we couldn't access the activity try sending the response to the listener(user-level)
			try {
				// This fallback runs on the executor thread and passes a null error message even
				// when permissionError is set.
				if(!success) {
					if(photoToLoad.imageResponseHandler != null)	
						photoToLoad.imageResponseHandler.sendResponse(photoToLoad.url, bmp, null);
				}
			}
			catch(Exception ex) {
				if(RFMLog.canLogVerbose())
					ex.printStackTrace();
			}
			
			return;
		}
	}
	
	/**
	 * Task that fetches the bitmap for one ImageRequest and posts the result back to the caller on
	 * the UI thread when possible.
	 */
	class DownloadRunnable implements Runnable
	{
		ImageRequest request;

		DownloadRunnable(ImageRequest request)
		{
			this.request = request;
		}

		//Create bitmap from the downloaded image stream
		private Bitmap fetchBitmap()
		{
			Bitmap retBitmap = null;
			
			// Resolved even when the disk copy is skipped, because the network download is written
			// here before it is decoded.
			File f = fileCache.getFile(request.url); //Get the file name corresponding to this url from the cache directory
			
			if(request.loadFromCache)
			{
				if(f!= null && f.exists()) //Check if the image already exists in the cache directory
					retBitmap = decodeFile(f); //if it exists decode a bitmap from the cached image
				
				if(retBitmap != null) //if we were able to decode return the decoded bitmap
					return retBitmap;
			}
				
			InputStream is=null;
			try
			{
				if(RFMLog.canLogDebug())
					RFMLog.d("RFMImageManager", "fetchimage", "Fetch image from " + request.url);
				
				// if cached version not found or not to be loaded from cache
				// from web
				URL imageUrl = new URL(request.url);
				HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
				conn.setConnectTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);
				conn.setReadTimeout(RFMNetworkConnector.HTTPREQUEST_TIMEOUT);
				conn.setInstanceFollowRedirects(true);
				conn.setRequestMethod("GET");
				is=conn.getInputStream();
				OutputStream os = new FileOutputStream(f);
				
				try {
					ImageUtils.CopyStream(is, os);
				} finally {
					os.close();
				}
				retBitmap = decodeFile(f);
			}
			
			catch(Exception ex)
			{
				if(RFMLog.canLogVerbose())
					ex.printStackTrace();
				
				//check for "permission denied" error, and if reported, notify the error handler that can possibly point
				//to storage permission missing

				if(ex.getCause() != null) {
					String cause = ex.getCause().toString();
					if(cause != null && cause.contains("Permission denied")) {
						request.permissionError = true;
					}
				}

				if(RFMLog.canLogErr())
				{
					Map<String,String> log = new WeakHashMap<String,String>();
					log.put("type", "fetchimage");
					log.put("desc", "Failed to download the image, please check if device is offline or if host is unavailable");
					log.put("error", ex.toString());
					RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
				}

				return null;
			} finally {
				try {
					if(is != null)
						is.close();
				} catch (IOException e) {
					if(RFMLog.canLogVerbose())
						e.printStackTrace();
				}
			}
	
			return retBitmap; 
		}

		//decodes efficiently

	private Bitmap decodeFile(File f){
		// Same two-pass power-of-two decode as ImageLoadTask.decodeFile. For example, a 140x140
		// image yields scale 2.
		try {
			//decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1=new FileInputStream(f);
			BitmapFactory.decodeStream(stream1,null,o);
			stream1.close();
	
			//Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE=70;
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
					break;
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}
	
			//decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			FileInputStream stream2=new FileInputStream(f);
			Bitmap bitmap=BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (FileNotFoundException e) {
			if(RFMLog.canLogErr()) {
				Map<String,String> log = new WeakHashMap<String,String>();
				log.put("type", "fetchimage");
				log.put("desc", "Failed to decode downloaded image, file not found");
				log.put("error", e.toString());
				RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
			}
			
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
		} catch (IOException e) {
			if(RFMLog.canLogErr()) {
				Map<String,String> log = new WeakHashMap<String,String>();
				log.put("type", "fetchimage");
				log.put("desc", "Failed to decode downloaded image");
				log.put("error", e.toString());
				RFMLog.formatLog("RFMImageManager", "error", log, RFMLog.ERR);
			}
			
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
		}
	
		return null;
	
	}

	//This method load the image bitmap onto the image view 
	public void run()
	{	
		// Skips the download if the handler's latest url no longer matches this request.
		if(imageViewReused(request)) //check if image view has been reused, if it has then return immediately to UI thread
			return;
		
		// Download a bitmap for this request
		Bitmap bmp = fetchBitmap();
		
		if(bmp != null)	//once downloaded add the Bitmap to the cache
		{
			// The bitmap is cached even when the later staleness check drops delivery.
			if(request.loadFromCache)
			{	
				memoryCache.put(request.url, bmp);

				// View may have been reused, if so return the view to the UI thread
				if(imageViewReused(request))
					return;
			}
		} else if(RFMLog.canLogDebug()){
			if(request.permissionError){
				RFMLog.d("RFMImageManager", "fetchimage", "missing storage permissions! Check AndroidManifest or app settings for storage permission!");
			}else{
				RFMLog.d("RFMImageManager", "fetchimage", "Failed to download bitmap");
			}
		}
		
	

		//Now show the bitmap image by calling the UIHandler 
		DeliveryRunnable delivery = new DeliveryRunnable(bmp, request, request.permissionError? "MISSING STORAGE PERMISSION" : null);
		
		//Check if the caller had a valid activity in which the ImageView is defined
		boolean success = false;
		try {
			if(request.responseHandler != null) {
				// Posting needs an Activity context. On failure the response goes straight to the
				// handler from this thread, without the error message.
				Activity a = (Activity) request.responseHandler.getContext();
				a.runOnUiThread(delivery);
				success = true;
			}
		}
		catch(Exception ex) {
			if(RFMLog.canLogVerbose())
				ex.printStackTrace();
			
			success = false;
		}
		
		//If we couldn't access the activity try sending the response to the listener(user-level)
		try {
			if(!success) {
				if(request.responseHandler != null)	
					if(!imageViewReused(request))
						request.responseHandler.sendResponse(request.url, bmp, null);
			}
		}
		catch(Exception ex) {
			if(RFMLog.canLogVerbose())
				ex.printStackTrace();
		}
		
		return;
	}
}
	
	/**
	 * Stale when the handler has no recorded url or its latest url differs. Every result for a
	 * superseded request is therefore discarded.
	 */
	boolean imageViewReused(ImageRequest request)
	{
		String previousUrl = handlerUrls.get(request.responseHandler);
		if(previousUrl == null || (previousUrl != null && !previousUrl.equals(request.url)))
			return true;
		
		return false;
	}
	
	boolean imageViewReused(ImageToLoad photoToLoad)
	{
		String previousUrl = handlerUrls.get(photoToLoad.imageResponseHandler);
		if(previousUrl == null || !previousUrl.equals(photoToLoad.url))
			return true;
		
		return false;
	}
	
	/**
	 * Shuts the executor down, empties both caches, and drops the singleton, so the next
	 * getImageLoaderInstance builds a new instance.
	 */
	public void clearCache()
	{
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			executor = null;
		}
		
		memoryCache.clear();
		fileCache.clear();
		
		if (instance != null) {
			instance = null;
		}
	}
	
    /**
     * Does nothing when no instance exists.
     */
    public static void clear(){
        if(instance!=null)
        	instance.clearCache();
    }

    // Used to display bitmap in the UI thread
	class ImageUIHandler implements Runnable
	{
		Bitmap resultImage;
		ImageToLoad photoToLoad;
		String errorMessage;

		public ImageUIHandler(Bitmap bitmap, ImageToLoad p, String errorMsg)
		{
			photoToLoad = p;
			resultImage = bitmap;
			errorMessage = errorMsg;
		}

		public void run() 
		{
			// Checked again on the UI thread, because the handler may have requested another url
			// after this was posted.
			if(imageViewReused(photoToLoad)) //need to re-check to see if ImagView has been reused
				return;

			if(photoToLoad!=null) { 
				photoToLoad.imageResponseHandler.sendResponse(photoToLoad.url, resultImage, errorMessage);
			}
		}
	}
	
	// Used to display bitmap in the UI thread
	class DeliveryRunnable implements Runnable
	{
		Bitmap bitmap;
		ImageRequest request;
		String errorMessage;

		public DeliveryRunnable(Bitmap bitmap, ImageRequest request, String errorMsg)
		{
			this.request = request;
			this.bitmap = bitmap;
			this.errorMessage = errorMsg;
		}

		public void run() 
		{
			// Checked again on the UI thread, because a newer getImage call may have replaced this
			// request's url since it was posted.
			if(imageViewReused(request)) //need to re-check to see if ImagView has been reused
				return;

			if(request!=null) 
			{
				request.responseHandler.sendResponse(request.url, bitmap, errorMessage);
			}
		}
	}
}
