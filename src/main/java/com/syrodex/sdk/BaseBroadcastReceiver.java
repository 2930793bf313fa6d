/*
 * Sends app-local broadcasts tagged with a numeric id under the broadcastid extra, so each
 * receiver reacts only to intents carrying its own id. Subclasses supply the intent filter.
 * register stores the context so unregister can use it later.
 */
package com.syrodex.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {

	private final long broadcastIdentifier;
	private Context context;

	BaseBroadcastReceiver(long broadcastIdentifier) {
		this.broadcastIdentifier = broadcastIdentifier;
	}

	/**
	 * Broadcasts an action
	 * @param context
	 * @param broadcastIdentifier
	 * @param action
	 */
	public static void broadcastAction(final Context context, final long broadcastIdentifier, final String action) {
		Intent intent = new Intent(action);
		intent.putExtra("broadcastid", broadcastIdentifier);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	public abstract IntentFilter getIntentFilter();

	/**
	 * The receiver passed in is the one registered, not necessarily this object; the context is
	 * kept for unregister.
	 */
	public void register(BroadcastReceiver receiver, Context context) {
		this.context = context;
		LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, this.getIntentFilter());
	}

	/**
	 * Does nothing if register was never called, and it clears the context, so a second call is
	 * also a no-op.
	 */
	public void unregister(BroadcastReceiver receiver) {
		if (this.context != null && receiver != null) {
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
			this.context = null;
		}
	}
	
	boolean matchesIdentifier(Intent intent) {
		// A missing extra reads as -1, so an untagged intent matches only a receiver constructed
		// with -1.
		long receivedIdentifier = intent.getLongExtra("broadcastid", -1);
		return this.broadcastIdentifier == receivedIdentifier;
	}
}
