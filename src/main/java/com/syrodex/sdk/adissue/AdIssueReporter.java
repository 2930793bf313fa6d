/*
 * Sends one ad issue report in the background. submitReport stores the issue data, decides whether
 * the run is silent and starts a ReportTask. The task posts the issue event to the server's event
 * path. Only when that reply has status "success" does it upload the cached SnapshotStore bitmaps
 * as a multipart request tagged with the tracker id. The outcome is judged from the event reply
 * alone, then shown through a progress dialog or broadcasts and passed to the status listener.
 * setServerUrl must be called before submitting, since a null URL produces a failure result.
 */
package com.syrodex.sdk.adissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.BaseBroadcastReceiver;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

class AdIssueReporter
{
	private String logTag="AdIssueReporter";
	private Context context=null;
	private AdIssueData issueData;
	private RFMAdForensicsStatusListener listener;
	private String serverUrl;
	private final String eventPath = "/eventserver/save/event";
	private final String snapshotPath = "/eventserver/save/snapshot";
	private float density;
	private boolean broadcastEnabled;
	private long broadcastId;
	private boolean autoRedirect;
	/**
	 * With a null context the constructor returns at once, so listener, density and broadcast
	 * settings all stay at their defaults.
	 */
	AdIssueReporter(Context context,RFMAdForensicsStatusListener listener,boolean broadcastEnabled,long  broadcastId)
	{
		if(context==null)
		{
				return;
		}
		this.context=context;
		this.listener=listener;
        this.density = this.context.getResources().getDisplayMetrics().density;
		this.broadcastEnabled=broadcastEnabled;
		this.broadcastId=broadcastId;
	}		

	void submitReport(AdIssueData issueData)
	{	
		this.issueData = issueData;     
		// A report whose event sub-type is "Auto Redirect" runs silent: no progress dialog and no
		// upload broadcasts, though the listener is still told of start and completion.
		autoRedirect = isAutoRedirect();
		new ReportTask(autoRedirect).execute();
	}

	private class ReportTask extends AsyncTask<String, Void, JSONObject> 
	{  
		private AdIssueReportProgressDialog progressDialog;
		private boolean silent;

		ReportTask(boolean silent)
		{
			// Runs on the thread that calls submitReport, before any background work begins.
			if(listener!=null) listener.rfmAdForensicsReportStarted();
			this.silent = silent;
			if(!this.silent){
				this.progressDialog = new AdIssueReportProgressDialog(context,AdIssueReportProgressDialog.PROGRESS_TYPE);
			}
		}

		protected void onPreExecute() 
		{
			//Start the progress dialog before we start the report
			if(!this.silent && this.progressDialog != null && !broadcastEnabled){
				this.progressDialog.setTitleText("Reporting Creative");
				this.progressDialog.show();
			}
			
			// Dialog and broadcasts exclude each other: when broadcasts are enabled the dialog
			// stays hidden and the start is broadcast instead.
			if(!this.silent && broadcastEnabled) BaseBroadcastReceiver.broadcastAction(context,broadcastId,"on_ad_issue_upload_started");                
		}

		/**
		 * Falls back to an empty object only if uploadIssue throws; uploadIssue can also return
		 * null, which handleResult treats as failure.
		 */
		protected JSONObject reportIssue(String... params) 
		{
			JSONObject result = new JSONObject();
			try
			{
				result = uploadIssue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		protected void handleResult(JSONObject result)
		{	
			// A null result or one without a status gives an empty string here, so it counts as
			// failure; unlike uploadIssue, this check does not trim the status.
			boolean  success = getJsonString(result,"status").equalsIgnoreCase("success");

			if(!this.silent && broadcastEnabled)
			{
				BaseBroadcastReceiver.broadcastAction(context,broadcastId,success?"on_ad_issue_upload_success":"on_ad_issue_upload_failure");
			}
			
			if(!this.silent && this.progressDialog != null && this.progressDialog.isShowing()){
				// The dialog becomes dismissable only once the outcome is known.
				this.progressDialog.setCancelable(true);
				this.progressDialog.setCanceledOnTouchOutside(true);

				//Change to success image on success
				if(success)
				{
					this.progressDialog.setTitleText("Report Sent").
					changeAlertType(AdIssueReportProgressDialog.SUCCESS_TYPE);
				}
				else
				{
					this.progressDialog.setTitleText("Report Failed").
					changeAlertType(AdIssueReportProgressDialog.ERROR_TYPE);   
				}
			}
			if(listener!=null)
			{
				if(success) 
				{
						listener.rfmAdForensicsReportCompleted(success,"no errors");
				}
				else
				{
					//message for showing in warning dialog
					String error_message = getJsonString(result,"msg");
					// msg is filled for the no-network and missing-URL cases; a null result yields
					// an empty message.
					listener.rfmAdForensicsReportCompleted(success, error_message);
				}
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) 
		{
			handleResult(result);
		}// onPostExecute() end

		@Override
		protected JSONObject doInBackground(String... params) 
		{
			return reportIssue(params);  
		}// doInBackground() end
	}// ReportTask end


	/**
	 * Returns a failure object when there is no network or no server URL, the parsed event reply
	 * otherwise, or null if posting or parsing the event throws.
	 */
	private JSONObject uploadIssue()
	{
		JSONObject result = null;
		String responseData = "";
		// Snapshots are read before any checks, so the upload sends whatever SnapshotStore holds
		// at this moment; null slots are skipped below.
		Bitmap banner = SnapshotStore.getBanner();
		Bitmap interstitial = SnapshotStore.getInterstitial();
		Bitmap fullscreen = SnapshotStore.getFullscreen();
		try
		{
			RFMUrlConnection connection  = new RFMUrlConnection(RFMUrlConnection.getUserAgent());
			if(!RFMUtils.checkNetworkStatus(context))
			{
					result = new JSONObject("{"
							+ "    \"status\": \"failure\","
							+ "    \"msg\": \"no network detected\""
							+ " }");
					
					return result ;
			}
			if(serverUrl==null)
			{
					result = new JSONObject("{"
							+ "    \"status\": \"failure\","
							+ "    \"msg\": \"Server Name missing\""
							+ " }");
					
					return result ;
			}
			
			if(RFMLog.canLogVerbose())
				RFMLog.v(logTag, "adReporting","Attempt to report issue, report object = "+ issueData.getAdIssue().toString());	
			String issueResult = connection.postDataToServer(serverUrl+ eventPath ,issueData.getAdIssue());
			
			//Analyze the result for the error
			
			result = new JSONObject(issueResult);
			
			//checking response from the server for the event call
			if (getJsonString(result,"status").trim().equalsIgnoreCase("success"))
			{
				if(RFMLog.canLogVerbose())
					RFMLog.v(logTag, "adReporting","Successfully posted ad issues to server, response object = "+ issueResult);
				// The snapshot URL is serverUrl + snapshotPath + "?trackingId=" + the tracker id
				// of the same issue whose event was just posted.
				String snapshotUrl = serverUrl+ snapshotPath +"?"+"trackingId="+issueData.getTrackerId();
				MultipartUtility multipart = new MultipartUtility(snapshotUrl,"UTF-8",RFMUrlConnection.getUserAgent());
				if(banner!=null)
					multipart.addFilePart("file", banner, "banner.png",density);
				if(interstitial!=null)
					multipart.addFilePart("file", interstitial, "interstitial.png",density);
				if(fullscreen!=null)
					multipart.addFilePart("file", fullscreen, "fullscreen.png",density);
				// The snapshot reply is only logged; if this upload throws, result still holds the
				// successful event reply, so the report still counts as sent.
				List<String> response = multipart.finish(); 
	
				responseData =  MultipartUtility.join(response, "");
					if(RFMLog.canLogVerbose())
						RFMLog.v(logTag, "imageupload","Response for image upload " +responseData);
			}
		}
		catch (IOException e)
		{
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
			if(RFMLog.canLogErr())
				RFMLog.e(logTag, "error","Error during image upload "+ responseData);
		}
		catch (Exception e) 
		{
			if(RFMLog.canLogVerbose())
				e.printStackTrace();
			if(RFMLog.canLogErr())
				RFMLog.e(logTag, "error","Error during image upload "+ responseData);
		}
	
		return result;
	}

	/**
	 * Returns "" rather than null for a null object or a missing key.
	 */
	private String getJsonString(JSONObject jsonObj,String key)
	{
			String retString = "";
			if(jsonObj==null) return retString;
			try
			{
					retString=jsonObj.getString(key);
			}
			catch(Exception ex)
			{
					ex.printStackTrace();
			}			  
		  
			return retString;
	}

	void setServerUrl(String serverUrl) 
	{
		this.serverUrl = serverUrl;
	}
	/**
	 * True only when the event has an "eventSubTyp" value that is exactly the String "Auto
	 * Redirect"; a non-String value fails the cast and yields false.
	 */
	private boolean isAutoRedirect()
	{
		 if(!issueData.getEvent().has("eventSubTyp"))
		 {
		 	 return false;
		 }
		 try
		 {
		 	 if(!((String)issueData.getEvent().get("eventSubTyp")).equals("Auto Redirect"))
		 	 {
		 	 	return false;
		 	 }
		 }
		 catch(Exception ex)
		 {
		 	  return false;
		 }
		 return true;
	}

}
