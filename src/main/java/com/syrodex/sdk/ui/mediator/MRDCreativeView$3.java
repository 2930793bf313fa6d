/*
 * Dialog click listener that, on any click, asks the captured creative view to download its
 * pending image.
 */
package com.syrodex.sdk.ui.mediator;

import android.content.DialogInterface;

final class MRDCreativeView$3
  implements DialogInterface.OnClickListener
{
  MRDCreativeView$3(MRDCreativeView view)
  {
    this.creativeView = view;
  }

  private MRDCreativeView creativeView = null;

  public final void onClick(DialogInterface dialog, int which)
  {
    // Both the dialog and the which-button argument are ignored, so every button wired to this
    // listener triggers the download.
    this.creativeView.downloadPendingImage();
  }
}
