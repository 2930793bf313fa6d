package com.syrodex.util;

import android.content.Context;
import android.os.AsyncTask;

import com.syrodex.network.RFMNetworkConnector;
import com.syrodex.network.RFMUrlConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Downloads one asset (image or video) in the background and stores it in the SDK cache as the
 * CacheCriteria says: under its cache key, as its data type, with its expiry, refusing content
 * larger than its maximum size. The handler hears, on the UI thread, the url with a map of
 * {cache key -> cached file path}, or null and an error.
 */
public class DownloadStreamTask extends AsyncTask<String, Void, HashMap<String, String>> {

	private String url;
	private String userAgent;
	private WeakReference<Context> contextRef;
	private CacheCriteria criteria;
	private TaskResponseHandler responseHandler;
	private RFMUrlConnection connection = null;
	private String errorMessage = null;

	public DownloadStreamTask(String url, String userAgent, WeakReference<Context> contextRef,
			CacheCriteria criteria, TaskResponseHandler handler) {
		this.url = url;
		this.userAgent = userAgent;
		this.contextRef = contextRef;
		this.criteria = criteria;
		this.responseHandler = handler;
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		Context context = (contextRef != null) ? contextRef.get() : null;
		if (context == null || url == null || criteria == null || !criteria.isCacheData()) {
			errorMessage = "INVALID_REQUEST";
			return null;
		}
		InputStream stream = null;
		try {
			connection = new RFMUrlConnection(userAgent);
			stream = connection.getResponseAsStream(url, RFMNetworkConnector.HTTPMETHOD.GET, null, userAgent);
			if (stream == null) {
				errorMessage = "Failed to download from URL " + url;
				return null;
			}
			// The size the server declares; -1 when it is not known
			int size = connection.getContentLength();
			if (size < 0) {
				// Unknown length: read the content to learn its size, stopping once it exceeds the limit
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = stream.read(chunk)) != -1) {
					buffer.write(chunk, 0, n);
					if (buffer.size() > criteria.getMaxAllowedSize()) {
						break;
					}
				}
				RFMUtils.closeQuietly(stream);
				stream = new ByteArrayInputStream(buffer.toByteArray());
				size = buffer.size();
			}
			if (size > criteria.getMaxAllowedSize()) {
				if (RFMLog.canLogDebug()) {
					RFMLog.d("DownloadStreamTask", "cache", "Content of size " + size + " exceeds the allowed "
							+ criteria.getMaxAllowedSize() + " bytes, not cached " + url);
				}
				errorMessage = "Content size exceeds the allowed size";
				return null;
			}
			String cacheKey = criteria.getCacheKey();
			RFMCacheManager cacheManager = RFMCacheManager.instance(context);
			String filePath = null;
			if (cacheManager.cacheByType(cacheKey, stream, size, criteria.getCacheExpiry(), criteria.getCacheDataType())) {
				filePath = cacheManager.getFilePathDiskCache(cacheKey);
			}
			if (filePath == null) {
				errorMessage = "Failed to cache content from URL " + url;
				return null;
			}
			HashMap<String, String> result = new HashMap<String, String>();
			result.put(cacheKey, filePath);
			return result;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			return null;
		} finally {
			RFMUtils.closeQuietly(stream);
			closeConnection();
		}
	}

	@Override
	protected void onPostExecute(HashMap<String, String> result) {
		if (responseHandler != null) {
			responseHandler.onTaskCompleted(url, result, result == null ? errorMessage : null);
		}
		responseHandler = null;
	}

	/**
	 * Cancels the download; the handler hears nothing afterwards.
	 */
	public void cleanTask() {
		responseHandler = null;
		cancel(true);
		closeConnection();
	}

	private synchronized void closeConnection() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
}
