/*
 * Callbacks through which a host receives a view to display and a finish request.
 */
package com.syrodex.sdk;

import android.view.View;

interface ContentViewListener {
    void onSetContentView(View view);
    void onFinish();
}
