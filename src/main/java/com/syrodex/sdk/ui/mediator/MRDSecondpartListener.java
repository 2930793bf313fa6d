/*
 * Callbacks reporting that a second part loaded, failed to load with an error message, or closed.
 */
package com.syrodex.sdk.ui.mediator;

public abstract interface MRDSecondpartListener
{
  public abstract void onSecondPartLoaded();

  public abstract void onSecondPartLoadFailed(String error);

  public abstract void onSecondPartClosed();
}
