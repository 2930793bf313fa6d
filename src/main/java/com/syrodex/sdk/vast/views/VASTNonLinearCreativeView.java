/*
 * An ImageView that meets the VASTCreativeView interface with empty lifecycle methods, so loading,
 * displaying, resetting and destroying it have no effect; its constructors only pass through to
 * ImageView.
 */
package com.syrodex.sdk.vast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.syrodex.sdk.ui.mediator.VASTCreativeView;
import com.syrodex.sdk.vast.RFMVastInfo;

public class VASTNonLinearCreativeView extends ImageView implements VASTCreativeView
{

    public VASTNonLinearCreativeView(Context context) {
        super(context);
    }

    public VASTNonLinearCreativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VASTNonLinearCreativeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The VAST data is ignored and nothing is loaded into the image.
     */
    @Override
    public void loadAdContent(RFMVastInfo vastInfo)
    {
    }

    @Override
    public void displayCreative()
    {
    }
    
    @Override
    public void resetAdView()
    {
    }
    
    @Override
    public void destroy()
    {
    }
}
