package com.syrodex.sdk.adissue;

import android.graphics.Bitmap;

import com.syrodex.util.RFMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a multipart/form-data POST. Call the constructor, then addFilePart any number of times,
 * then finish exactly once. finish closes the writer, so no part can follow it.
 */
class MultipartUtility 
{
	private final String logTag="MultipartUtility";
	private final String boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection connection;
	private  OutputStream  outputStream;
	private  PrintWriter writer;
	private  String charset;
	
	/**
	 * This constructor initializes a new HTTP POST request with content type
	 * is set to multipart/form-data
	 * 
	 * @param requestURL
	 *            URL the request is posted to
	 * @param charset
	 *            charset of the text parts
	 * @param userAgent
	 *            User-Agent header value, or null for none
	 * @throws IOException
	 */
	MultipartUtility(String requestURL, String charset,String userAgent) throws IOException 
	{
		this.charset = charset;
		// creates a unique boundary based on time stamp
		boundary = "---" + System.currentTimeMillis() + "---";
		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
		if(userAgent!=null)
		{
			connection.setRequestProperty("User-Agent", userAgent);
		}
		// Getting the output stream opens the connection, so every request header must be set
		// before this line.
		outputStream = connection.getOutputStream();
		// The writer and the raw image bytes share outputStream. The writer is flushed around each
		// image so that text and binary data reach the stream in order.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),true);
	}

	/**
	 * Adds a upload file section to the request
	 * 
	 * @param fieldName
	 *            name attribute in <input type="file" name="..." />
	 * @param uploadBitmap
	 *            a Image object to be uploaded
	 * @param  uploadFileName
	 *            a Image Name as String          
	 * @param 
	 *		  density
	 *            Display density in Float
	 * @throws IOException
	 */
	void addFilePart(String fieldName, Bitmap  uploadBitmap,String uploadFileName,float density)
	throws IOException 
	{
		String fileName = uploadFileName;
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName+ "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		writer.append("Content-Type: "
				+ URLConnection.guessContentTypeFromName(fileName))
				.append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// Without this flush, the buffered part headers would land after the image bytes written
		// directly to outputStream.
		writer.flush();
		
		int qualityLevel = 100;
		
		// Denser screens get lower quality: density 3 or more gives 60, at least 2 but under 3
		// gives 80, and anything lower gives 100.
		if (density >= 3)
		{
			qualityLevel = 60;
		}
		else if (density >= 2)
		{
			qualityLevel = 80;
		}		 
		 
		 uploadBitmap.compress(Bitmap.CompressFormat.JPEG, qualityLevel, outputStream);
		 outputStream.flush();
		// This CRLF ends the part's data before the next boundary line.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Completes the request and receives response from the server.
	 * 
	 * @return a list of Strings as response in case the server returned
	 *         status OK, otherwise an empty list.
	 * @throws IOException
	 */
	public List<String> finish() throws IOException
	{
		List<String> response = new ArrayList<String>();
		 writer.append(LINE_FEED).flush();
		 // The closing delimiter is the boundary followed by "--".
		 writer.append("--" + boundary + "--").append(LINE_FEED);
		 // Closing the writer ends the request body; this must happen before the response code is
		 // read.
		 writer.close();
		 // checks server's status code first
		 int status = connection.getResponseCode();
		 // Only HTTP 200 is read. Any other status returns an empty list. Lines are decoded with
		 // the platform default charset.
		 if (status == HttpURLConnection.HTTP_OK) 
		 {
			 if(RFMLog.canLogVerbose()) RFMLog.v(logTag, "serverresponse","Success");
			 BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			
			 String line = null;
			while ((line = reader.readLine()) != null) 
			{
				response.add(line);
			}
			reader.close();
			connection.disconnect();
		 }
		 else
		 {
			if(RFMLog.canLogVerbose()) RFMLog.v(logTag, "serverresponse","Server returned non-OK status: " + status);
			connection.disconnect();
		 }
		 return response;
	}


	// Joins the strings, putting the separator between them
	public static String join(Iterable<String> pColl, String separator) 
	{
		StringBuilder oBuilder = new StringBuilder();
		String prefix = "";
		for (String item : pColl)
		{
			oBuilder.append(prefix).append(item);
			prefix = separator;
		}
		return oBuilder.toString();
	}


}
