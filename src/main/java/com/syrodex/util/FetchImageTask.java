/*
 * Downloads one image from a URL on the AsyncTask worker thread and hands the decoded bitmap to an
 * ImageResponseHandler on the UI thread. doInBackground passes its arguments to downloadBitmap,
 * which records url and busy, and onPostExecute forwards the result to deliverResult. close()
 * clears the handler and url, so a result arriving afterwards is dropped.
 */
package com.syrodex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FetchImageTask extends AsyncTask<String, Void, Bitmap> {
	private ImageResponseHandler responseHandler;
	private String url;
	
	private Boolean busy = false;
	
	public FetchImageTask(ImageResponseHandler handler) {
		responseHandler = handler;	
	}

	protected Bitmap downloadBitmap(String... params) {
		try {
			Bitmap bmp = null;
			// With no URL argument nothing is fetched and null is returned.
			if (params != null && params.length > 0) {
				url = params[0];	
				busy = true;
				URL imageUrl = new URL(url);
				URLConnection conn = imageUrl.openConnection();
				conn.setConnectTimeout(3000);
				InputStream is = new BufferedInputStream(conn.getInputStream());
				try {
					bmp =  BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			}
			return bmp;
		} catch (IOException e) {
			e.printStackTrace();
			if(RFMLog.canLogErr())
				Log.e("FetchImageTask", "An error occurred while downloading image " + url);
		} catch (Exception ex) {
			ex.printStackTrace();
			if(RFMLog.canLogErr())
				Log.e("FetchImageTask", "An error occurred while downloading image " + url);
		}

		return null;
	}

	protected void deliverResult(Bitmap b) {
		synchronized(busy) {
			if(responseHandler != null) {
				busy = false;
				// The error argument is always null here, so a failed download reaches the handler
				// as a null bitmap.
				responseHandler.sendResponse(url, b, null);
			}
		}
	}
	
	public void close() {
		synchronized(busy) {
			busy = false;
			responseHandler = null;
			url = null;
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		deliverResult(result);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadBitmap(params);
	}
}
