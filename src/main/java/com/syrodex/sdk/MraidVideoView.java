/*
 * Plays the video named by the "video_url" entry of a settings Bundle inside a RelativeLayout
 * container, with a close button and a loading spinner layered over it. The ContentViewListener
 * receives the container when initialize() runs. It is told to finish when playback completes,
 * when it fails, or when the close button is clicked. The spinner is hidden once the player
 * reports it is prepared, and a new one is added whenever playback resumes. initialize() must run
 * after construction, since it places this view in the container and starts playback.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syrodex.sdk.video.BaseVideoPlayer;
import com.syrodex.sdk.video.VideoPlayer;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.image.Drawables;

import java.lang.ref.WeakReference;

class MraidVideoView extends BaseVideoPlayer {

    /**
     * Read only when building the close button; the other views are built from getContext().
     */
    private final WeakReference<Context> contextRef;
    private ContentViewListener listener;

    private final RelativeLayout container;
    /**
     * Null until addLoadingIndicator first runs; each call replaces it with a new instance.
     */
    private ProgressBar progressBar;

    MraidVideoView(Context context,
                   Bundle settings,
                   ContentViewListener listener) {
        super(context);
        contextRef = new WeakReference<Context>(context);
        this.listener = listener;
        container = new RelativeLayout(context);

        setMediaController(new MediaController(context));
        setVideoURI(Uri.parse(settings.getString("video_url")));

        // Only onPrepared, onCompleted and onError act; the other player events are ignored.
        addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onPrepared() {
                // Preparation can finish before initialize() has created the spinner, so a missing
                // bar is skipped.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCompleted() {
                MraidVideoView.this.listener.onFinish();
            }

            @Override
            public void onInfo(int what, int extra) {

            }

            @Override
            public void onError(int what, int extra) {

                RFMLog.i("MraidVideoView", "MraidVideoView", "error  what: " + what + " extra: " + extra);
                MraidVideoView.this.listener.onFinish();
            }
        });
    }

    /**
     * The container goes to the listener first, then the close button and spinner are added over
     * the video, and start() begins loading the URI set in the constructor.
     */
    protected void initialize() {
        RelativeLayout.LayoutParams adViewLayout =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adViewLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 makes the video the first child, so the close button and spinner added
        // afterwards draw above it.
        container.addView(this, 0, adViewLayout);
        listener.onSetContentView(container);

        addCloseButton();
        addLoadingIndicator();
        start();
    }

    boolean isBackEnabled() {
        return true;
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Unused
    }

    void pausePlayback() {
        super.pause();
    }

    void resumePlayback() {
        // A fresh spinner covers the video while playback restarts.
        addLoadingIndicator();
        super.start();
    }

    /**
     * The parent cleanup runs first; the listener is then dropped so this view no longer holds the
     * host it refers to.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    private void addLoadingIndicator() {

        // Any failure while building the spinner is swallowed, and playback goes on without it.
        try {
            // Removing the previous bar keeps at most one spinner in the container, since each
            // call builds a new one.
            if (progressBar != null) {
                container.removeView(progressBar);
            }
            progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);

            container.addView(progressBar, lp);
        } catch (Exception e) {

        }
    }

    private void addCloseButton() {
        try {
            ImageButton closeButton = new ImageButton(contextRef.get());
            RFMUtils.fetchScreenSize(contextRef.get());
            int background = 17170443;
            closeButton.setImageDrawable(Drawables.CLOSE_INDICATOR.createDrawable(getContext()));
            closeButton.setBackgroundColor(background);

            // A click follows the same finish path as completion or a playback error.
            closeButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    listener.onFinish();
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // With no vertical rule, RelativeLayout places the button at the top, pinned to the
            // right edge.
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            container.addView(closeButton, lp);
        } catch (Exception e) {

        }
    }
}
