package com.syrodex.util;

import android.content.Context;

import java.util.HashMap;

/**<code>GooglePlayServiceHandler</code> interface.
 * the caller of the {@link GooglePlayServicesTask}
 * should implement this class and will get response with {@link HashMap} of ADID and LIMIT AD Tracking values.
 */

public interface GooglePlayServiceHandler {
	/**
	 * This method will be invoked with {@link HashMap} of ADID and LIMIT AD Tracking values.
	 */
	public void sendAdvertisingInfo(HashMap<String, String> advertisingInfo,Context context, String tag);
}
