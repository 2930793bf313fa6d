package com.syrodex.sdk;

/**
 * A background task that AdManager tracks and may cancel.
 */
public interface CancelableTask {
	public void cancelTask();
}
