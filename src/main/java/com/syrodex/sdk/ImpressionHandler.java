package com.syrodex.sdk;

import android.os.SystemClock;

import com.syrodex.util.FetchURLTask;
import com.syrodex.util.RFMExecutorService;
import com.syrodex.util.RFMLog;

/**
 * encapsulate the tracker, and fire the impression only once.
 */
public class ImpressionHandler {
	private boolean fired = false;  
	private ImpressionVisibilityListener visibilityListener;
	private String url;
	
	private ImpressionHandler(String url){
		this.url = url;
		visibilityListener = new ImpressionVisibilityListener();
	}
	
	/**
	 * create and also register a visibility listener to monitor the visibility so that impression can be fired. 
	 */
	static ImpressionHandler create(String url, VisibilityTracker tracker){
		if(tracker == null){
			return null;
		}
		ImpressionHandler handler = new ImpressionHandler(url);
		tracker.addListener(handler.visibilityListener);
		
		return handler;
	}
	
	private synchronized void fireImpression(){
		if(fired == false){
			if(RFMLog.canLogDebug()){
				RFMLog.d("ImpressionHandler", "adTracking", "Fire impression tracker, "+ url);
			}
			FetchURLTask fetchURLTask = new FetchURLTask(url, null, null);
			try{
				RFMExecutorService.instance().getExecutorService().submit(fetchURLTask);
			}catch(Exception e){
				RFMLog.e("ImpressionHandler", "adTracking", "Failed to firing impression tracker, "+e.getMessage()+e.getCause());
			}
			fired = true;
		}
	}
	
	
	class ImpressionVisibilityListener implements VisibilityTracker.VisibilityListener{
		// uptime at the first of the current run of visible ticks, 0 while not visible
		long visibleSince = 0;
		
		@Override
		public void onVisibilityChanged(boolean isVisible){
			long now = SystemClock.uptimeMillis();
			if(isVisible){
				if(visibleSince == 0) visibleSince = now;
			}else{
				visibleSince = 0;
			}
			
			if(isVisible && now - visibleSince >= 100L){
				fireImpression();
			}
		}
	}
}
