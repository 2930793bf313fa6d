package com.syrodex.sdk;

import java.util.List;
import java.util.Map;

public interface AdResponseHandler {

	/**
	 * Receives the raw response text of one request, the ads parsed from it, the network metadata
	 * (NWRESPTIME), the task id and the error message, if any.
	 */
	void processAdResponse(String responseData, List<AdResponse> adResponses, Map<String, String> networkMetaData, long taskId, String error);
	
}
