package com.syrodex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.VisibleForTesting;
import android.util.Pair;

import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * <p>
 * This class is taking care of URL request and response.
 *
 * <p>
 * Guide for using RFMUrlConnection class
 * <p>
 * 1. getResponseAsStream - Makes a connection to external server and returns an InputStream 
 * 2. getBitmapFromURL - Makes a connection to external server and returns a Bitmap
 * 3. getHttpResponseForURL - Makes a connection to external server and returns the response as a String
 */
public class RFMUrlConnection implements RFMNetworkConnector {
	
	/**
	 * Per-instance request state. Each call overwrites requestUrl, urlParams and connection, so
	 * one instance serves one request at a time.
	 */
	private String requestUrl = null;
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	/**
	 * This field is static, so the user agent set by the constructor or by getResponseAsStream is
	 * shared by every instance, and the last writer wins. A null agent keeps the current one.
	 */
	private static String userAgent = null;
	private List<Pair> urlParams = null;
	private boolean requestInProgress = false;
    /**
     * Static, and nothing shown clears it, so once setTestMode runs it applies to every instance.
     */
    private static boolean testMode = false;

	public RFMUrlConnection(String ua) {
		super();
		if (ua != null) {
			userAgent = ua;
		}
	}

	/**
	 * Get user agent
	 *
	 * @return User agent
	 */
	public static String getUserAgent() {
		return userAgent;
	}

	/**
	 * Returns null while another request runs on this instance, or when the response code is not
	 * 200 or 201. Failures are logged and rethrown. The agent argument is not read; the static
	 * userAgent is sent.
	 */
	public String getHttpResponseForURL(String request,
			HTTPMETHOD httpMethod, List<Pair> urlParams,
			String agent) throws Exception {
		//Validate URL is encoded before sending out request
		try {
			// If validation throws, the raw request string is used unchanged.
			requestUrl = RFMUtils.validateURL(request);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			//In the case of exception fallback to non-encoded URL for retrial
			requestUrl = request;
		}
        this.urlParams = urlParams;
        // This check comes after requestUrl and urlParams were overwritten, so a call rejected
        // here still changes them.
        if(requestInProgress){
			return null;
        }
        if (RFMLog.canLogDebug()){
			// Debug only: rebuilds the URL with unencoded params for the log. The substring drops
			// the trailing "&", or the "?" when there are no params, e.g. "u" with (a,1) logs
			// "u?a=1".
			String url = requestUrl + "?";
			if(urlParams != null){
				for(Pair p : urlParams){
					url = url + p.first + "=" + p.second +"&";
				}
			}
			url = url.substring(0,url.length()-1);
			if (RFMLog.canLogDebug())
				RFMLog.d("RFMUrlConnection", "networkrequest", "url:"+url);
        }
		try {
            requestInProgress = true;
            // Parameters travel in the request body (see openConnection), not in the URL.
            openConnection(httpMethod);
			String response = readResponseBody();
            requestInProgress = false;
			return response;
		} catch (Exception error) {
			requestInProgress = false;
			if (RFMLog.canLogVerbose()) {
				error.printStackTrace();
			}
			if (RFMLog.canLogErr()){
				WeakHashMap<String, String> dataModel = new WeakHashMap<>();				
				dataModel.put("desc", "Failed to request data from network, check network connectivity / url validity ");
				dataModel.put("url", requestUrl);
				dataModel.put("error", error.toString());
				RFMLog.formatLog("RFMUrlConnection", "networkerror", dataModel, RFMLog.ERR);
			}
			//Rethrow exception to application level
			throw error;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/* Coarse grained lock for getting image across URL: let one request be processed at a time */

	public synchronized Bitmap getBitmapFromURL(String imageUrl, String agent) throws Exception {
		if(imageUrl == null){
			return null;
		}
		if(requestInProgress){
			return null;
		}
		try {
            requestInProgress = true;
            // decodeStream consumes the stream before finally disconnects. The current static
            // userAgent is passed back, so the User-Agent header is kept.
            Bitmap myBitmap = BitmapFactory.decodeStream(this.getResponseAsStream(
                    imageUrl, HTTPMETHOD.GET, null, userAgent));
            requestInProgress = false;
			return myBitmap;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			requestInProgress = false;
			throw e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared so a later close() or getContentLength() does not act on this finished
			// connection.
			connection = null;
		}
	}

	/**
	 * Does not disconnect. The caller reads the returned stream and then calls close(). May return
	 * null when the URL cannot be opened.
	 */
	public InputStream getResponseAsStream(String request, HTTPMETHOD method,
			List<Pair> urlParams, String userAgent) throws Exception {
		//Validate URL is encoded before sending out request
		try {
			requestUrl = RFMUtils.validateURL(request);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			//In the case of exception fallback to non-encoded URL for retrial
			requestUrl = request;
		}
        // Writes the static field, so every instance sees this agent.
        if (userAgent != null) {
            this.userAgent = userAgent;
        }
        this.urlParams = urlParams;
		try {
			return openConnection(method);
		} catch (Exception error) {
			if (RFMLog.canLogVerbose()) {
				error.printStackTrace();
			}
			if (RFMLog.canLogErr()){
				RFMLog.e("RFMUrlConnection", "networkerror","Errors while trying to retrieve data from URL, " + request + ".");
			}
			//Rethrow exception to application level
			throw error;
		}
	}

    /**
     * Build query string from url params
     *
     * @param urlParams
     * @return query string
     * @throws UnsupportedEncodingException
     */
	private String buildQueryString(List<Pair> urlParams) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

		// A null or empty list gives "". Keys and values are URL-encoded as UTF-8, e.g. [("a
		// b","1")] gives "a+b=1". A null first or second throws.
		if (urlParams != null && urlParams.size() != 0) {
            for (Pair pair : urlParams) {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.first.toString(),"UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.second.toString(),"UTF-8"));
            }

            return result.toString();
        } else {
             return result.toString();
        }
    }

    /**
     * Opens the connection to external resource
     *
     * @param method GET or POST
     * @return response stream, or null if the connection could not be opened
     * @throws Exception
     */
	private InputStream openConnection(HTTPMETHOD method) throws Exception {
		OutputStream os = null;
		BufferedWriter bufferedWriter = null;
		try {
			connection = (HttpURLConnection) new URL(requestUrl)
					.openConnection();
		} catch (Exception e) {
			WeakHashMap<String, String> dataModel = new WeakHashMap<>();
			dataModel.put("url", requestUrl);
			dataModel.put("error", e.toString());
			RFMLog.formatLog("RFMUrlConnection", "networkerror", dataModel, RFMLog.ERR);
			connection = null;
			inputStream = null;
			return null;
		}

		try {
            // On API below 11, or in test mode, the connection is marked for output for any
            // request; one with parameters is always marked before its body is written.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || testMode) {
                connection.setDoOutput(true);
			}

            connection.setConnectTimeout(RFMUrlConnection.HTTPREQUEST_TIMEOUT);
			connection.setReadTimeout(RFMUrlConnection.HTTPREQUEST_TIMEOUT);

            if (userAgent != null && userAgent.length() > 0) {
				connection.setRequestProperty("User-Agent", userAgent);
            }

			// Compares enum names case-insensitively. Any value other than POST ends up as GET.
			if (method.toString().equalsIgnoreCase(HTTPMETHOD.POST.toString())) {
				connection.setRequestMethod("POST");
			} else if (method.toString().equalsIgnoreCase(HTTPMETHOD.GET.toString())) {
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestMethod("GET");
			}

			// Parameters are written as a form-style query string in the body; marking the
			// connection for output turns a GET into a POST. No Content-Type is set here.
			if (urlParams != null && urlParams.size() > 0){
				connection.setDoOutput(true);
				os = new BufferedOutputStream(connection.getOutputStream());
				bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				bufferedWriter.write(buildQueryString(urlParams));
                bufferedWriter.flush();
            }

			// The writer is closed in finally only after the response stream is taken, so the body
			// is flushed before connecting.
			connection.connect();
			// Kept in a field so readResponseBody reads this same stream.
			inputStream = connection.getInputStream();
			return inputStream;
		} catch (Exception e) {
			throw e;
		} finally {
            if (bufferedWriter != null) {
                bufferedWriter.close();
            }
            if (os != null) {
				os.close();
			}

		}
	}

    /**
     * @return content length
     */
	public int getContentLength() {
		// The header value is used only for the debug log. The return value comes from
		// HttpURLConnection; it is -1 when the length is unknown or there is no connection.
		String contentLength = null;
		if (connection != null) {
			contentLength = connection.getHeaderField("content-length");
			if (RFMLog.canLogDebug()){
				RFMLog.d("RFMUrlConnection", "URLConnection", "Content-Length :" + contentLength);
			}
			return connection.getContentLength();
		}

		return -1;
	}

    /**
     * This method is used to reads the urlconnection body and form the
     * response and return as string
     *
     * @return response body, or null if the response code is not 200 or 201
     */

	private String readResponseBody() throws IOException {

		if (connection == null) {
			return null;
		}
		String responseBody = null;
		BufferedReader buffreader = null;
		StringBuilder stringHolder = new StringBuilder();
		try {
			// Only 200 and 201 are read. Any other code returns null without reading the error
			// body.
			int HttpResult = connection.getResponseCode();
			switch (HttpResult) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                if (inputStream != null) {
                    // No charset is given, so the platform default decodes the body.
                    buffreader = new BufferedReader(new InputStreamReader(inputStream));
                } else {
                    buffreader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                }
                // readLine strips line endings and each line gets "\n" back, so "\r\n" becomes
                // "\n" and a non-empty result always ends in "\n".
                for (String line; (line = buffreader.readLine()) != null; ) {
					stringHolder.append(line + "\n");
				}
				// Closed again in finally. BufferedReader.close does nothing once the reader is
				// closed.
				buffreader.close();
				responseBody = stringHolder.toString();
				break;
			default:
				return null;
			}

		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.toString();
			}
			throw e;
		} finally {
			if (buffreader != null) {
				buffreader.close();
			}
		}

		return responseBody;
	}

	/**
	 * Utility method to check network availability status.
	 *
	 * @param context
	 *            {@link Context}
	 * @return true if any network connection is available (WiFi, 2G, 3G etc),
	 *         otherwise false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// True as soon as any network reports CONNECTED. False when the service or its list is
		// unavailable.
		ConnectivityManager conMan = (ConnectivityManager)
		context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if( conMan != null ){
			NetworkInfo[] netInfo = conMan.getAllNetworkInfo();
			if( netInfo != null ){
				for (NetworkInfo ni : netInfo) {
					if (ni.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

    /**
     * Method is used to post data to server
     *
     * @param postRequestURL request url
     * @param postObject post object
     * @return response body
     * @throws Exception
     */
	public String postDataToServer(String postRequestURL, Object postObject)
			throws Exception {
		String response = "";
		StringBuilder stringBuilder;
        HttpURLConnection httpClient = null;
        BufferedWriter writer = null;
		try {
			if (RFMLog.canLogVerbose()){
				RFMLog.v("RFMUrlConnection" , "network","Into postDataToServer - for URL =  " +  postRequestURL);
			}
            //Making HTTP request
            URL url = new URL(postRequestURL);
			// Starting Http Connection
			httpClient = (HttpURLConnection) url.openConnection();
			httpClient.setDoOutput(true);
			httpClient.setDoInput(true);
            httpClient.setRequestProperty("Content-Type", "application/json;");
            httpClient.setRequestProperty("Accept", "application/json");
			// "Method" is sent as an ordinary header. setRequestMethod below sets the actual verb.
			httpClient.setRequestProperty("Method", "POST");
            httpClient.setRequestMethod("POST");
            httpClient.setConnectTimeout(RFMUrlConnection.HTTPREQUEST_TIMEOUT);
            httpClient.setReadTimeout(RFMUrlConnection.HTTPREQUEST_TIMEOUT);
			writer = new BufferedWriter(
					new OutputStreamWriter(httpClient.getOutputStream()));
			if (postObject != null) {
				if (RFMLog.canLogVerbose()){
					RFMLog.v("RFMUrlConnection" , "network","Writing postObject to OutputStreamWriter");
				}
				if(postObject instanceof JSONObject)
				{
					writer.write(((JSONObject)postObject).toString());
				}
				else
				{
					writer.write(postObject.toString());
				}
				writer.flush();
			} else {
                response = "INVALID REQUEST, EMPTY REQUEST";
			}

			stringBuilder = new StringBuilder();
			int HttpResult = 0;
			HttpResult = httpClient.getResponseCode();
			if (HttpResult == HttpURLConnection.HTTP_OK) {
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(httpClient.getInputStream(),
								"utf-8"));
				String line = null;

				while ((line = bufferedReader.readLine()) != null) {
					stringBuilder.append(line).append("\n");
				}
				bufferedReader.close();
				response = stringBuilder.toString();
			} else {
				if (RFMLog.canLogVerbose()){
					RFMLog.v("RFMUrlConnection" , "network","Response Code is = " + HttpResult + " Message = " + httpClient.getResponseMessage());
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} finally {
				if (httpClient != null) {
					httpClient.disconnect();
				}
			}
		}
		return response;
	}

	/**
	 * Closes / clears the network resources (forcefully)
	 */
	@Override
	public synchronized void close(){
		// Nulls the field so getContentLength returns -1 until the next request.
		if (connection != null){
			connection.disconnect();
			connection = null;
		}
	}

    /**
     * Test methods can forcefully set test mode to true. This helps in test cases
     * which simulate network response.
     */
    @VisibleForTesting
    public static void setTestMode(){
        // Static and never reset here, so test mode stays on for the whole class.
        testMode = true;
    }

    /**
     * Turns test mode on for all instances before delegating.
     */
    @VisibleForTesting
    public String test_getHttpResponseForURL(String request,
                                 HTTPMETHOD httpMethod, List<Pair> urlParams,
                                 String agent) throws Exception {
        setTestMode();
        return getHttpResponseForURL(request, httpMethod, urlParams, agent);
    }
}
