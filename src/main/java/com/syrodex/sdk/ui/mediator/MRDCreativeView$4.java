/*
 * Dialog click listener that closes the dialog and reports the user's refusal as an error on the
 * captured creative view.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.DialogInterface;

final class MRDCreativeView$4
  implements DialogInterface.OnClickListener
{
  MRDCreativeView$4(MRDCreativeView view)
  {
    this.creativeView = view;
  }

  private MRDCreativeView creativeView = null;

  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    // The second argument tags the error with the storepicture action.
    this.creativeView.fireErrorEvent("User denied storing image to Gallery", "storepicture");
  }
}
