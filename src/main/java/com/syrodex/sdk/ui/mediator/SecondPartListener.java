package com.syrodex.sdk.ui.mediator;

/**
 * Notified when the second part of an ad is loaded,
 * fails to load or is closed.
 *
 */

interface SecondPartListener {
    public void onSecondPartLoaded();

    public void onSecondPartLoadFailed(String reason);

    void onSecondPartClosed();
}
