/*
 * Callbacks through which a video view controller asks its host to finish, start an activity for a
 * result, set a content view or set the orientation.
 */
package com.syrodex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public interface BaseVideoViewControllerListener
{
    public void onFinish();

	public void onStartActivityForResult(Class<? extends Activity> class1, int i, Bundle bundle);

	public void onSetContentView(View view);

	public void onSetRequestedOrientation(int requestedOrientation);

}
