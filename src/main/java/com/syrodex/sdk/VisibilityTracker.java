/*
 * Polls whether a view shows at least a given percentage of its area on screen, and reports the
 * result to listeners on every poll, not only when it changes. A single-thread scheduled executor
 * ticks every 150 ms and posts a VisibilityChecker to the view. View.post makes the measurement
 * and the callbacks run on the UI thread. The checker compares the view's global visible rectangle
 * with its measured size. It notifies the view itself if it implements VisibilityListener, then
 * each registered listener. create() starts polling at once; stop() cancels the schedule, removes
 * a pending check and drops the view and the listeners.
 */
package com.syrodex.sdk;

import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VisibilityTracker {

    /**
     * Volatile because the executor thread reads it on each tick while stop() may null it.
     */
    private volatile View                       view;
    /**
     * Nulled by stop(); a checker that runs afterwards sees null and returns without notifying
     * anyone.
     */
    private volatile ArrayList<VisibilityListener> listeners;
    VisibilityChecker                           checker = null;
    @NonNull private Handler                    handler;
    private static String                       TAG = "RFMVisibilityTracker";
    private ScheduledExecutorService            executor;
    /**
     * Period between checks; the first check is scheduled with no delay.
     */
    public static final int                     VISIBILITY_THROTTLE_MILLIS = 150;
    private ScheduledFuture<?>                  refreshTask;
    private boolean                             started = false;
    /**
     * Percentage of the view's measured area that must be on screen to count as visible; copied
     * into the checker when start() runs.
     */
    int                                         minPercentageViewed;

    public interface VisibilityListener {
        public void onVisibilityChanged(boolean isVisible);
    }
    
    // Creates a new VisibilityTracker
    static VisibilityTracker create(View view, int pctVisible) {
        // A null view yields null instead of a tracker, so callers must check the result.
        if (view == null) {
            if (RFMLog.canLogVerbose())
                RFMLog.v(TAG, "adTracking", "Unable to check visibility");

            return null;
        }

        return new VisibilityTracker(view, pctVisible);
    }

    private VisibilityTracker(View view, int pctVisible) {
        this.view = view;
        this.minPercentageViewed = pctVisible;
        this.listeners = new ArrayList<VisibilityListener>();
        // Polling begins before any listener can be added, so the earliest checks may notify an
        // empty list.
        start();
    }

    void start() {
    	// Keeps a second call from creating a second executor and schedule.
    	if(this.started){
    		return;
    	}
    	this.started = true;

        this.checker = new VisibilityChecker(this.minPercentageViewed);
        executor = Executors.newSingleThreadScheduledExecutor();
        refreshTask = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
		    // Reading the volatile field once means a concurrent stop() cannot null it between the
		    // null check and the post.
		    View v = VisibilityTracker.this.view;
		    if (v != null)
		        v.post(VisibilityTracker.this.checker);
		} catch (Exception e) {
		    Thread.currentThread().interrupt();
		}
            }
        }, 0, VISIBILITY_THROTTLE_MILLIS, TimeUnit.MILLISECONDS);
    }

    void addListener(VisibilityListener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    class VisibilityChecker implements Runnable {
        @NonNull private final ArrayList<View> views;
        @NonNull private final ArrayList<View> pendingViews = new ArrayList<View>();

        int minPercentage;

        VisibilityChecker(int minPercentage) {
            views = new ArrayList<View>();
            this.minPercentage = minPercentage;
        }

        @Override
        public void run() {
            // Callbacks walk a copy, so a listener added during a callback changes the shared
            // list, not the one being iterated.
            ArrayList<VisibilityListener> list = new ArrayList<VisibilityListener>();
            // One read of the volatile field; null means stop() has run.
            ArrayList<VisibilityListener> current = listeners;
            if (current == null)
                return;

            for (Iterator<VisibilityListener> it = current.iterator(); it.hasNext();) {
                VisibilityListener vl   = it.next();
                list.add(vl);
            }

            // Each run reports a result, so listeners hear true or false about every 150 ms even
            // when visibility has not changed.
            if (isViewSufficientlyVisible()) {

                // The tracked view is notified first; exceptions it throws are printed and
                // swallowed, while exceptions from registered listeners propagate out of run().
                if (view != null && view instanceof VisibilityListener) {
                    try {
                        ( (VisibilityListener) view).onVisibilityChanged(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for(VisibilityListener vl : list)
                    vl.onVisibilityChanged(true);

            } else {

                if (view != null && view instanceof VisibilityListener) {
                    try {
                        ( (VisibilityListener) view).onVisibilityChanged(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for(VisibilityListener vl : list)
                     vl.onVisibilityChanged(false);
            }
        }

        boolean isViewSufficientlyVisible() {

            // Hidden, gone or detached views count as not visible without being measured.
            if (view == null || view.getVisibility() != View.VISIBLE || view.getParent() == null)
                return false;

            Rect current = new Rect();

            // A false result means no part of the view is on screen.
            if (! view.getGlobalVisibleRect(current)) {
                return false;
            }

            // Multiplying by 100 instead of dividing keeps integer math exact: for a 200x100 view
            // with 200x50 visible, 100*10000 = 1,000,000 meets 50*20000 = 1,000,000, so a 50%
            // threshold passes.
            int visibleArea     = current.height() * current.width();
            int measuredArea    = view.getHeight() * view.getWidth();

            // A view not yet laid out has zero area; without this check, 100*visibleArea >=
            // minPercentage*0 would pass for any visible area.
            if(measuredArea <= 0) {
            	return false;
            }

            // Determine if the view is sufficiently visible to be counted.
            return 100 * visibleArea >= minPercentage * measuredArea;
        }
    }

    /**
     * The schedule and executor are shut down before the view is touched, so no new check gets
     * posted after the pending one is removed.
     */
    void stop() {

		try {
			if(this.refreshTask != null){
				// Passing true interrupts a tick that is running at that moment.
				this.refreshTask.cancel(true);
				this.refreshTask = null;
			}

			if(this.executor != null){
				this.executor.shutdownNow();
				this.executor = null;
			}

		    if(this.view != null){
				// Removes a check already posted but not yet run. A tick still running may post one
				// more; that check finds listeners null and returns.
				this.view.removeCallbacks(this.checker);
				this.view = null;
			}

            if (this.listeners != null) {
                VisibilityListener vl = null;
                for (Iterator<VisibilityListener> it = this.listeners.iterator(); it.hasNext();) {
                    vl = it.next();
                    vl = null;
                }
                this.listeners.clear();
                this.listeners = null;
            }

			if(this.handler != null){
				this.handler = null;
			}
		} catch (Exception e) {
            // ignore
		}
    }
}
