/*
 * A small rounded white dialog showing a title and at most one of three icons: error, success or a
 * spinning progress bar. All views are built in code in onCreate, each icon starting hidden, and
 * are found again by fixed ids. Title and alert type may be set before the dialog is shown; they
 * are kept in fields and applied once onCreate has made the views. After that, changeAlertType
 * swaps which icon is visible.
 */
package com.syrodex.sdk.adissue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrodex.util.image.Drawables;

public class AdIssueReportProgressDialog extends Dialog {

    /**
     * NORMAL_TYPE, like any value other than the three icon types, shows no icon, because
     * applyAlertType has no case for it.
     */
    public final static int NORMAL_TYPE    = 0;
    public final static int ERROR_TYPE     = 1;
    public final static int SUCCESS_TYPE   = 2;
    public final static int PROGRESS_TYPE  = 5;

    /**
     * Fixed ids given to the generated views so onCreate can look them up with findViewById.
     */
    private final int errorIconId 	 = 0x3e9;
    private final int successIconId  = 0x3ea; 
    private final int progressBarId  = 0x3eb;
    private final int titleViewId    = 0x3ec;

    private int		alertType;
    private String	titleText;
    private View 	contentView;
    private TextView    titleView;
    private ImageView   errorIcon;
    private ImageView   successIcon;
    private ProgressBar progressBar;


    /**
     * The transparent window background lets only the rounded container show. Back cancels the
     * dialog, but a touch outside does not.
     */
    public AdIssueReportProgressDialog(Context context, int alertType) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        this.alertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sizes below are in dp scaled to pixels. At density 2.0, the padding is 24 px and the
        // width 440 px.
        final float scale = getDensity();

        int[] colors = {android.graphics.Color.WHITE, android.graphics.Color.WHITE};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(10f);

        LinearLayout alertContainer = new LinearLayout(getContext());
        alertContainer.setBackgroundDrawable(gradient);

        alertContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = (int)(12 * scale);
        alertContainer.setPadding(padding, padding, padding, padding);
        int alertContainerwidth = (int)(220 * scale);


        LinearLayout.LayoutParams alertContainerLayoutParams = new LinearLayout.LayoutParams(alertContainerwidth, LayoutParams.WRAP_CONTENT);
        alertContainerLayoutParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        TextView titleLable = new TextView(getContext());
        titleLable.setId(titleViewId);
        titleLable.setLayoutParams(layoutParams);
        titleLable.setText("title");
        // A long literal widened to float, which setTextSize takes as 19 sp.
        float textSize = 19l;
        titleLable.setTextSize(textSize);
        titleLable.setTextColor(android.graphics.Color.BLACK);

        // The three icons sit above the title in this order, all hidden until applyAlertType shows
        // one.
        alertContainer.addView(createAlertView(ERROR_TYPE));
        alertContainer.addView(createAlertView(SUCCESS_TYPE));
        alertContainer.addView(createAlertView(PROGRESS_TYPE));
        alertContainer.addView(titleLable);
        setContentView(alertContainer, alertContainerLayoutParams);
        // Set only here, so a non-null value tells applyAlertType that the icon views exist.
        contentView = getWindow().getDecorView().findViewById(android.R.id.content);

        titleView = (TextView)findViewById(titleViewId);
        errorIcon = (ImageView)findViewById(errorIconId);
        successIcon = (ImageView)findViewById(successIconId);
        progressBar = (ProgressBar)findViewById(progressBarId);

        // Applies a title given before creation. The placeholder "title" stays if none was set.
        setTitleText(titleText);

        // force is true because every icon was just created hidden, so there is nothing to hide
        // first.
        applyAlertType(alertType, true);
    }


    private View createAlertView(int type) {

        // Each view gets a fixed id so it can be retrieved with findViewById.


        int alertIconHeight = (int)(45 * getDensity());
        // Icons are 45 dp squares with a 5 dp top margin. Any type other than the three returns
        // null.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(alertIconHeight, alertIconHeight);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.topMargin = (int)(5 * getDensity());

        if (type == ERROR_TYPE || type == SUCCESS_TYPE) {
            ImageView imageView = new ImageView(getContext());
            if (type == ERROR_TYPE) {
                imageView.setId(errorIconId);
                imageView.setImageDrawable(Drawables.ERROR.createDrawable(getContext()));
            }else {
                imageView.setId(successIconId);
                imageView.setImageDrawable(Drawables.SUCCESS.createDrawable(getContext()));
            }
            imageView.setLayoutParams(layoutParams);
            imageView.setScaleType(ScaleType.CENTER);
            imageView.setVisibility(View.GONE);
            return imageView;
        } else if (type == PROGRESS_TYPE) {
            ProgressBar bar = new ProgressBar(getContext());
            bar.setId(progressBarId);
            bar.setLayoutParams(layoutParams);
            bar.setVisibility(View.GONE);
            return bar;
        }
        return null;
    }

    private float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    private void hideIcons () {
        errorIcon.setVisibility(View.GONE);
        successIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);  	
    }

    private void applyAlertType(int type, boolean force) {
        alertType = type;
        // Before onCreate only the type is recorded. The views are updated when onCreate calls
        // this again.
        if (contentView != null) {
            if (!force)
                hideIcons();
            switch (alertType) {
            case ERROR_TYPE:
                errorIcon.setVisibility(View.VISIBLE);
                break;
            case SUCCESS_TYPE:
                successIcon.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_TYPE:
                progressBar.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public int getAlerType() {
        return alertType;
    }

    public void changeAlertType(int type) {
        this.applyAlertType(type, false);
    }

    public String getTitleText() {
        return titleText;
    }


    /**
     * Returns this so calls can be chained. A null title is stored but leaves the shown text
     * unchanged.
     */
    public AdIssueReportProgressDialog setTitleText(String titleText) {
        this.titleText = titleText;
        if (titleView != null) {
            if (this.titleText != null)
                titleView.setText(this.titleText);
        }
        return this;
    }

    /**
     * Dismisses directly, so Dialog's own cancel step, which notifies a cancel listener, is
     * skipped, including on Back.
     */
    @Override
    public void cancel() {
        super.dismiss();
    }
}
