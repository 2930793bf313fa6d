package com.syrodex.sdk;

import java.util.List;

/**
 * Receives the result of parsing an ad server response.
 */
interface AdParseTaskHandler {
	void onParseComplete(long taskId, String response, List<AdResponse> adResponses, String error);
}
