/*
 * Downloads a list of image URLs in background tasks and reports once to an ImageCacheListener,
 * either with a map from each requested URL to its cache file or with a failure message. Each
 * URL's cache key is the decimal string of its hashCode, and the result Map from the download is
 * read with that same key. Every started task is held weakly in a static queue so
 * cancelAllDownloaderTasks can cancel those still reachable and empty the queue.
 */
package com.syrodex.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdHelper {

  /**
   * Weak references let finished tasks be garbage collected; the queue is shared by all calls and
   * emptied only by cancelAllDownloaderTasks.
   */
  private final static Deque<WeakReference<DownloadStreamTask>> pendingTasks = new ArrayDeque<WeakReference<DownloadStreamTask>>();

  public static void cacheImages(@NonNull final Context context, final List<String> urlList, @NonNull final ImageCacheListener listener) {

    // A null or empty list is reported as a failure, not as success with an empty map.
    if (null == urlList || 0 == urlList.size()) {
      if(RFMLog.canLogVerbose()) {
        RFMLog.v("AdHelper", "cache", "No images to cache");
      }

      if (listener != null) {
        listener.onImagesFailedToCache("No images to cache");
      }
      return;
    }

    //Convert to atomic integer so it can be updated from different threads
    final AtomicInteger remaining = new AtomicInteger(urlList.size());
    // The flag ensures only the first failure reaches the listener and blocks the success report
    // once any download has failed.
    final AtomicBoolean failed = new AtomicBoolean(false);
    final Map<String, String> map = new HashMap<String, String>();
    for (final String url : urlList) {
      // An empty URL ends the loop; downloads already started keep running, but with failed set
      // none of them can report.
      if (TextUtils.isEmpty(url)) {
        failed.set(true);
        listener.onImagesFailedToCache("Invalid URL to cache image " + url);
        return;
      }
      try {
        startDownload(url, context, new TaskResponseHandler() {
          @Override
          public void onTaskCompleted(@NonNull final String urlRequested, final Object
              response, String error) {
            if (response != null && response instanceof Map) {
              // The lookup uses the hash of the loop's URL, matching the key set in startDownload.
              String cacheFile = (String) ((Map) response).get(Integer.toString(url.hashCode()));

              // Success is reported by whichever callback brings the count to 0: with three URLs
              // all succeeding, counts go 2, 1, 0 and the third sends a map of three entries.
              int count = remaining.decrementAndGet();
              if (RFMLog.canLogDebug()) {
                RFMLog.d("AdHelper", "cache", " URL cached " + urlRequested + " | cache file " + cacheFile);
              }
              map.put(urlRequested, cacheFile);
              if (count == 0 && !failed.get()) {
                listener.onImagesCached(map);
              }
            } else {
              // getAndSet lets only the first failing callback notify the listener.
              boolean wasFailed = failed.getAndSet(true);
              remaining.decrementAndGet();
              if(RFMLog.canLogVerbose()) {
                RFMLog.v("AdHelper", "cache", " URL failed " + urlRequested);
              }

              if (!wasFailed) {
                listener.onImagesFailedToCache("Images failed to download");
              }
            }
          }
        });
      } catch(Exception e) {
        // A URL that fails to start never decrements remaining, so this batch reports success to
        // nobody and reports failure only if another URL fails.
        if(RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
      }
    }
  }

  private static boolean startDownload(final String urlString, Context context,
                                @NonNull TaskResponseHandler callbackHandler) throws
      Exception {
    CacheCriteria criteria = new CacheCriteria();
    criteria.setCacheData(true);
    criteria.setCacheDataType(RFMCacheManager.IMAGE);
    // Same key that onTaskCompleted uses to read the cache file from the response map.
    criteria.setCacheKey(Integer.toString(urlString.hashCode()));
    criteria.setMaxAllowedSize(RFMCacheManager.MAX_IMAGE_SIZE);
    DownloadStreamTask task = new DownloadStreamTask(urlString, null, new WeakReference<Context>(context), criteria, callbackHandler);
    // The task is registered before execution so cancelAllDownloaderTasks can reach it even if
    // starting fails.
    pendingTasks.add(new WeakReference<DownloadStreamTask>(task));
    try {
      RFMAsyncTask.executeOnExecutor(task, new String[0]);
    } catch(Exception e) {
      if(RFMLog.canLogVerbose()) {
        e.printStackTrace();
      }
    }
    return false;
  }

  public static void cancelAllDownloaderTasks() {
    // References whose tasks were already collected return null and are skipped.
    for(WeakReference<DownloadStreamTask> ref :pendingTasks) {
      try {
        DownloadStreamTask task = ref.get();
        if(null != task) {
          task.cancel(true);
        }
      } catch(Exception e) {
        if(RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
      }
    }
    pendingTasks.clear();
  }

}
