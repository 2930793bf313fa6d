package com.syrodex.sdk;

import java.util.List;
import java.util.Map;

public interface AdResponseHandler {

	/**
	 * Receives the ads parsed for one request, with its URL parameters, start time and id.
	 */
	void processAdResponse(String requestTrigger, List<AdResponse> listOfAdResponses, Map<String, String> requestUrlParams, long adReqStartTime, String adRequestId);
	
}
