/*
 * Parses the asset array of a native ad JSON response into a title, typed data entries, typed
 * images and a VAST video, each optionally carrying a click Link, then downloads the video and
 * images into a local cache. parseAssets walks the array once and stores each asset under its
 * numeric type code, so a later asset with the same code replaces an earlier one. cacheVideo and
 * preCacheImages start asynchronous downloads. For video, the listener is told first and the local
 * path is then written into the Video; for images, the paths are written into the Image objects
 * and the listener is then told. The videoTask field and the imageCacheState flag refuse a second
 * download of the same kind while one is running, and destroy cancels downloads and tears down the
 * video's media view.
 */
package com.syrodex.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.syrodex.sdk.vast.views.RFMNativeMediaView;
import com.syrodex.util.AdHelper;
import com.syrodex.util.CacheCriteria;
import com.syrodex.util.DownloadStreamTask;
import com.syrodex.util.ImageCacheListener;
import com.syrodex.util.RFMAsyncTask;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.TaskResponseHandler;
import com.syrodex.util.VideoCacheListener;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RFMNativeAssets {

    /**
     * Both annotation types have no members and SOURCE retention, so nothing of them survives
     * compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface IMAGE_ASSET {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface DATA_ASSET {}

    /**
     * Image type codes used as keys in images; parseAssets falls back to IMAGE_ICON when an img
     * object has no type, and collectImageUrls reads exactly these three keys.
     */
    public static final int IMAGE_ICON              = 1;
    public static final int IMAGE_LOGO              = 2;
    public static final int IMAGE_MAIN              = 3;

    /**
     * Data type codes used as keys in dataAssets; parseAssets uses DATA_DESC when a data object
     * gives no type, and any other parsed integer is stored too, even outside 1 to 12.
     */
    public static final int DATA_SPONSORED          = 1; // The ad sponsor
    public static final int DATA_DESC               = 2; // The descriptive text associated with the ad
    public static final int DATA_RATING             = 3; // The rating of the app
    public static final int DATA_LIKES              = 4; // The number of social ratings or “likes” of the product being advertised
    public static final int DATA_DOWNLOADS          = 5; // Number downloads/installs of this sponsored app
    public static final int DATA_PRICE              = 6; // The price of the app
    public static final int DATA_SALEPRICE          = 7; // The sale price of the app
    public static final int DATA_PHONENUMBER        = 8; // The phone number
    public static final int DATA_ADDRESS            = 9; // The address
    public static final int DATA_DESCRIPTION2       = 10; //  A secondary description for the ad
    public static final int DATA_DISPLAYURL         = 11; // The display URL for the ad
    public static final int DATA_CTA                = 12; // The ‘call to action’ text

    public static final String LOG_TAG = "RFMNativeAssets";

    /**
     * Keyed by the integer image type read from each img object, so two images of the same type
     * keep only the last one parsed.
     */
    private Map<Integer, Image> images = new HashMap<>();

    private Title title;
    private Video video;
    /**
     * Keyed by data type in the same way, so a repeated type keeps only the last value parsed.
     */
    private Map<Integer, AssetData<String>> dataAssets = new HashMap<>();

    /**
     * Click destination for any asset: the url, an optional fallback and the tracker URLs read
     * from clicktrackers; url and fallback may be null, while parseLink always supplies a tracker
     * set, possibly empty.
     */
    public static class Link {

        private String url;
        private String fallbackUrl;
        private Set<String> clickTrackers;

        public String getURL() {
            return url;
        }

        public String getFallbackURL() {
            return fallbackUrl;
        }

        public Set<String> getClickTrackers() {
            return clickTrackers;
        }

        Link(String _url, String _fallbackUrl, Set<String> _clickTrackers) {
            this.url = _url;
            this.fallbackUrl = _fallbackUrl;
            this.clickTrackers = _clickTrackers;
        }

        /**
         * Absent keys leave url or fallback null and the tracker set empty. Any exception while
         * reading, such as clicktrackers not being an array, discards the whole link and returns
         * null after logging, so the asset itself is still parsed but without a link. Duplicate
         * tracker URLs collapse in the HashSet.
         */
        static Link parseLink(JSONObject _link) {
            if (_link == null) {
                return null;
            }

            String url = null;
            String fallbackUrl = null;
            Set<String> clickTrackers = new HashSet<>();

            try {
                if (_link.has("url")) {
                    url = _link.getString("url");
                }

                if (_link.has("fallback")) {
                    fallbackUrl = _link.getString("fallback");
                }

                if (_link.has("clicktrackers")) {
                    JSONArray trackers = _link.getJSONArray("clicktrackers");
                    for (int i = 0; i < trackers.length(); i++) {
                        clickTrackers.add(trackers.getString(i));
                    }
                }

                return new Link(url, fallbackUrl, clickTrackers);
            } catch (Exception e) {
                // At verbose level the full stack trace is printed; otherwise, at debug level,
                // only the message is logged.
                if (RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                } else if (RFMLog.canLogDebug()) {
                    RFMLog.d("Native", "native", "Failed to parse link information from RFM native response, " + e.getMessage());
                }
            }

            return null;
        }
    }

    private void setTitle(Title title) {
        this.title = title;
    }

    private void putImage(int imgType, Image image) {
        try {
            images.put(imgType, image);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void putDataAsset(int dataType, AssetData<String> asset) {
        try {
            dataAssets.put(dataType, asset);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setVideo(Video video) {
        this.video = video;
    }

    /**
     * Returns null for a null or empty array, otherwise a new instance, which can hold no assets
     * if every entry failed. An exception in one entry (a missing text, a non-numeric type) is
     * caught inside the loop, so only that entry is skipped.
     */
    static RFMNativeAssets parseAssets(JSONArray json) {

        if (json == null || json.length() == 0) {
            return null;
        }

        RFMNativeAssets assets = new RFMNativeAssets();

        for (int i = 0; i < json.length(); i++) {
            try {
                // A non-object element makes getJSONObject throw, which the catch below turns into
                // a skipped entry.
                JSONObject jsonObject = json.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }

                // The link is parsed before the asset kind is chosen so any of the four kinds can
                // carry it; a link that fails to parse becomes null without dropping the asset.
                Link link = null;
                if (jsonObject.has("link")) {
                    link = Link.parseLink(jsonObject.getJSONObject("link"));
                }

                // Kinds are checked in the order title, data, img, video, so an object with
                // several of these keys yields only the first; a later title replaces an earlier
                // one.
                if (jsonObject.has("title")) {
                    JSONObject obj = jsonObject.getJSONObject("title");
                    // getString throws when text is missing, so such a title entry is skipped.
                    String title = obj.getString("text");
                    Title assetTitle = new Title(title, link);

                    assets.setTitle(assetTitle);

                } else if (jsonObject.has("data")) {
                    JSONObject obj = jsonObject.getJSONObject("data");

                    String value = null;
                    if (obj.has("value")) {
                        value = obj.getString("value");
                    }

                    // The type arrives as a string: {"data":{"type":"12","value":"Install"}} is
                    // stored under DATA_CTA, a missing type files it under DATA_DESC, and a
                    // non-numeric type throws and skips the entry. value stays null when absent.
                    int type = RFMNativeAssets.DATA_DESC;
                    if (obj.has("type")) {
                        type = Integer.parseInt(obj.getString("type"));
                    }

                    AssetData<String> data = new AssetData<>(value, link, type);

                    assets.putDataAsset(type, data);

                } else if (jsonObject.has("img")) {
                    JSONObject obj = jsonObject.getJSONObject("img");

                    // The type here decides the map key: "3" stores under IMAGE_MAIN and a missing
                    // type falls back to IMAGE_ICON. parseImage keeps the same raw string as the
                    // Image's own type, so an untyped image is keyed 1 but has type "".
                    int type = RFMNativeAssets.IMAGE_ICON;
                    if (obj.has("type")) {
                        type = Integer.parseInt(obj.getString("type"));
                    }

                    Image image = Image.parseImage(obj, link);
                    if (image != null) {
                        assets.putImage(type, image);
                    }

                } else if (jsonObject.has("video")) {
                    JSONObject obj = jsonObject.getJSONObject("video");

                    // Only vasttag is read; the Video starts with an empty URL and no cached path
                    // or media view, and a video object without vasttag adds nothing.
                    if (obj != null && obj.has("vasttag")) {
                        String vastTag = obj.getString("vasttag");

                        Video video = new Video("", null, vastTag, null, link);

                        assets.setVideo(video);
                    }
                }
            } catch (Exception e) {
                if (RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                }
            }

        }

        return assets;
    }

    /**
     * Immutable holder for one data asset; type repeats the key under which it is stored in
     * dataAssets.
     */
    public static class AssetData<T> {

        private final T value;
        private final Link link;
        private final int type;

        AssetData(T _value, Link _linkurl, int _type) {
            value = _value;
            this.link = _linkurl;
            this.type = _type;
        }

        public T getValue() {
            return value;
        }

        public Link getLink() {
            return link;
        }

        public int getType() {
            return type;
        }
    }

    public static class Title {

        private final String title;
        private final Link link;

        public Title(String _title, Link _link) {
            this.title = _title;
            this.link = _link;
        }

        public String getTitle() {
            return this.title;
        }

        public Link getLink() {
            return this.link;
        }
    }

    /**
     * All fields but cachedUrl are fixed at parse time; cachedUrl starts null and is filled by
     * applyCachedImageUrls after image caching succeeds.
     */
    public static class Image {

        private final String url;
        private String cachedUrl;
        private final int width,height;
        private final String type;
        private final Link link;

        Image(String _url, String _cachedUrl, int _width, int _height, String _type, Link _link) {
            this.url = _url;
            this.cachedUrl = _cachedUrl;
            this.width = _width;
            this.height = _height;
            this.type = _type;
            this.link = _link;
        }

        public String getUrl() {
            return url;
        }

        public String getCachedUrl() {
            return cachedUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getType() {
            return type;
        }

        public Link getLink() {
            return this.link;
        }

        public void setCachedUrl(String cachedUrl) {
            this.cachedUrl = cachedUrl;
        }

        /**
         * Each field is read in its own try, so a bad value resets only that field: a w of "wide"
         * leaves width 0 and is logged while the rest still parse. Missing keys leave width and
         * height 0, url null and type empty.
         */
        static Image parseImage(JSONObject image, Link link) {
            if (image == null) {
                return null;
            }

            int w = 0;
            int h = 0;
            String type = "";
            String url = null;

            if (image.has("w")) {
                try {
                    w = Integer.parseInt(image.getString("w"));
                } catch (Exception e) {
                    RFMLog.d(LOG_TAG, "native", "Width information missing from Image asset " + e.getMessage());
                }
            }

            if (image.has("h")) {
                try {
                    h = Integer.parseInt(image.getString("h"));
                } catch (Exception e) {
                    RFMLog.d(LOG_TAG, "native", "Height information missing from Image asset " + e.getMessage());
                }
            }

            if (image.has("url")) {
                try {
                    url = image.getString("url");
                } catch (Exception e) {
                    RFMLog.d(LOG_TAG, "native", "URL information missing from Image asset " + e.getMessage());
                }
            }

            if (image.has("type")) {
                try {
                    type = image.getString("type");
                } catch (Exception e) {
                    // Only when reading type throws does it fall back to the icon code as the
                    // string "1".
                    type = Integer.toString(IMAGE_ICON);
                    RFMLog.d(LOG_TAG, "native", "Image type information missing from Image asset, image will be set as icon " + e.getMessage());
                }
            }

            return new Image(url, null, w, h, type, link);
        }
    }

    /**
     * url, cachedUrl and mediaView change after parsing. mediaView is typed Object, but destroy
     * casts it to RFMNativeMediaView, so a view of any other type makes destroy throw
     * ClassCastException.
     */
    public static class Video {

        private String url;
        private String cachedUrl;
        private final String vastTag;
        private Object mediaView;
        private final Link link;

        public Video(String _url, String _cachedUrl, String _vastTag, Object _view, Link _link) {
            this.url = _url;
            this.cachedUrl = _cachedUrl;
            this.vastTag = _vastTag;
            this.mediaView = _view;
            this.link = _link;
        }

        public void setUrl(String _url) {
            this.url = _url;
        }

        public String getUrl() {
            return url;
        }

        public String getCachedUrl() {
            return cachedUrl;
        }

        public void setCachedUrl(String cachedUrl) {
            this.cachedUrl = cachedUrl;
        }

        public void setMediaView(Object view) {
            this.mediaView = view;
        }

        public String getVastTag() {
            return vastTag;
        }

        public Object getMediaView() {
            return mediaView;
        }

        public Link getLink() {
            return this.link;
        }
    }

    /***** Accessor methods for native assets ******/
    public AssetData<String> getDataAsset(int dataType) {
        // Null when no asset of that type was parsed.
        return dataAssets != null ? dataAssets.get(dataType) : null;
    }

    public Image getImage(int imgType) {
        return images != null ? images.get(imgType) : null;
    }

    public Title getTitle() {
        return title;
    }

    /**
     * Returns the same Title as getTitle.
     */
    public Title getAdTitle() {
        return title;
    }

    public Video getVideo() {
        return video;
    }

    /**
     * These return the live internal maps rather than copies, so changes by a caller are seen by
     * collectImageUrls and applyCachedImageUrls.
     */
    public Map<Integer, AssetData<String>> getAllDataAssets() {
        return dataAssets;
    }

    public Map<Integer, Image> getAllImages() {
        return images;
    }

    /**
     * The steps run in order: cancel the video download with interruption allowed, call
     * AdHelper.cancelAllDownloaderTasks, then destroy the media view. A failed cancel is only
     * logged, but an exception from the helper or the media view reaches the caller.
     */
    public void destroy() throws Exception {
        if (videoTask != null) {
            try {
                videoTask.cancel(true);
            } catch (Exception e) {
                if (RFMLog.canLogDebug()) {
                    RFMLog.d(LOG_TAG, "cache", "Failed to cancel video download task " + e.getMessage());
                }
            }
        }

        AdHelper.cancelAllDownloaderTasks();

        if (video != null && video.getMediaView() != null) {
            ((RFMNativeMediaView)video.getMediaView()).destroy(); //Cancel video.
        }
    }

    /******************  PRE CACHING RESOURCE FOR NATIVE AD RESPONSE *******************/

    DownloadStreamTask videoTask;

    /**
     * Set when a download starts and used only for elapsed time in logs, in whole seconds by
     * integer division: a 3500 ms download logs 3.
     */
    private long videoCacheStartTime;

    /**
     * Set to 1 by preCacheImages and back to 0 in either callback; while it is 1, further calls
     * are refused.
     */
    private int imageCacheState = 0; // 0 - idle, 1 - caching is in progress

    /**
     * Every path ends in a videoListener call. No video, or a cached file that still exists, gives
     * onVideoFailedToCache; otherwise downloadVideo reports. A cached path that no longer exists
     * on disk, or whose check throws, leads to a fresh download.
     */
    void cacheVideo(@NonNull final Context context, @NonNull final VideoCacheListener videoListener){
        if (video == null) {
            if (RFMLog.canLogDebug()) {
                RFMLog.d(LOG_TAG, "cache", "No video available to cache");
            }

            if (videoListener != null) {
                videoListener.onVideoFailedToCache("No video available to cache");
            }

            return;
        }

        // Get the URL that needs to be cached from the video asset...
        final String url = video.getUrl();

        String cachedVideo = video.getCachedUrl();
        if (cachedVideo != null) {
            File file = null;

            try {
                file = new File(cachedVideo);
                if (file.exists()) {
                    if (RFMLog.canLogDebug()) {
                        RFMLog.d(LOG_TAG, "cache", "Video asset already cached");
                    }

                    // An existing cached file is reported through the failure callback with its
                    // own message, so a listener can tell this case apart only by the text.
                    if (videoListener != null) {
                        videoListener.onVideoFailedToCache("Video asset already cached");
                    }

                    return;
                }

            } catch (Exception e) {
                if (RFMLog.canLogVerbose()) {
                    e.printStackTrace();
                }
            }
        }

        downloadVideo(url, context, videoListener);
    }

    /**
     * Only a null URL is rejected; an empty string, as left by parseAssets when setUrl is never
     * called, still goes to the download task.
     */
    private void downloadVideo(final String url, @NonNull final Context context, @NonNull final VideoCacheListener videoListener) {

        if (url == null) {
            if (videoListener != null) {
                videoListener.onVideoFailedToCache("Invalid video URI, failed to cache video");
            }
            return;
        }

        videoCacheStartTime = System.currentTimeMillis();

        CacheCriteria videoCriteria = new CacheCriteria();
        videoCriteria.setCacheData(true);
        videoCriteria.setCacheDataType(RFMCacheManager.VIDEO);
        videoCriteria.setCacheExpiry(7200000L); // 2 hours
        // The cache key is the URL's hashCode as a decimal string; the completion handler looks up
        // the saved location with the same string, so both must be derived the same way.
        videoCriteria.setCacheKey(Integer.toString(url.hashCode()));
        videoCriteria.setMaxAllowedSize(RFMCacheManager.MAX_VIDEO_SIZE); // 5 MB

        // A previous task with any status other than FINISHED blocks the new download; a finished
        // one is simply replaced.
        if (videoTask != null) {
            if (videoTask.getStatus() != AsyncTask.Status.FINISHED) {
                if (RFMLog.canLogDebug()) {
                    RFMLog.d(LOG_TAG, "cache", "Video caching already in progess");
                }

                if (videoListener != null) {
                    videoListener.onVideoFailedToCache("Video caching already in progess");
                }

                return;
            }
        }

        // The context is held weakly, so the task does not keep it alive.
        videoTask = new DownloadStreamTask(url, null, new WeakReference<>(context), videoCriteria, new TaskResponseHandler() {
            @Override
            public void onTaskCompleted(@NonNull String src, Object result, String error) {
                // A non-null error or a null result counts as failure.
                if (error != null || result == null) {
                    if (RFMLog.canLogDebug()) {
                        RFMLog.v("CacheVideoTask", "adRequestStatus", "Failed to download video from URL = " + src
                                + ", in " + ((System.currentTimeMillis() - videoCacheStartTime) / 1000)
                                + " with error = " + error);

                    }

                    if (videoListener != null) {
                        videoListener.onVideoFailedToCache("Failed to download video from URL = " + src);
                    }
                } else {
                    // The result is read as a map from cache key to saved path: for a URL whose
                    // hashCode is 42 the path is looked up under "42", and the listener receives
                    // it re-keyed by the URL itself.
                    Map<String, String> resultMap = (Map<String, String>) result;
                    try {
                        String sourceKey = Integer.toString(url.hashCode());
                        String cacheLocation = resultMap.get(sourceKey);
                        RFMLog.v("CachevideoTask", "adRequestStatus", "Download video complete and cached "
                                + sourceKey + " | Saved to location " + cacheLocation
                                + ", in " + ((System.currentTimeMillis() - videoCacheStartTime) / 1000));
                        // The listener is notified before video.setCachedUrl runs, so inside
                        // onVideoCached the Video still holds its previous cached path.
                        if (videoListener != null) {
                            Map<String, String> videoLocations = new HashMap<>();
                            videoLocations.put(url, cacheLocation);
                            videoListener.onVideoCached(videoLocations);
                        }

                        video.setCachedUrl(cacheLocation);

                    } catch (Exception e) {
                        if (RFMLog.canLogVerbose()) {
                            e.printStackTrace();
                        }
                        if (videoListener != null) {
                            videoListener.onVideoFailedToCache("Failed to download video from URL = " + src);
                        }
                    }
                }
            }
        });

        // An exception thrown while starting the task is turned into a failure callback instead of
        // reaching the caller.
        try {
            RFMAsyncTask.executeOnExecutor(videoTask);
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }

            if (videoListener != null) {
                videoListener.onVideoFailedToCache("Failed to cache video, unexpected error " + e.getMessage());
            }
        }
    }

    /**
     * The state goes to 1 only after the URLs are collected, and it returns to 0 in both callbacks
     * before the caller's listener runs, so that listener may start another round. On success the
     * cached paths are written into the Image objects first.
     */
    public void preCacheImages(@NonNull final Context context, @NonNull final ImageCacheListener imageListener) {
        if (imageCacheState == 1) {
            RFMLog.d(LOG_TAG, "cache", "Image Caching in progress, " +
                    "ImageCacheListener callback methods will notify on status");

            if (imageListener != null) {
                imageListener.onImagesFailedToCache("Image caching already in progess");
            }

            return;
        }

        // The list may be empty and is passed to AdHelper.cacheImages unchanged.
        List<String> imgUrls = collectImageUrls();
        imageCacheState = 1;

        AdHelper.cacheImages(context, imgUrls, new ImageCacheListener() {
            @Override
            public void onImagesCached(Map<String, String> imageUrls) {
                applyCachedImageUrls(imageUrls);
                imageCacheState = 0;

                imageListener.onImagesCached(imageUrls);
            }

            @Override
            public void onImagesFailedToCache(String err) {
                imageCacheState = 0;

                imageListener.onImagesFailedToCache(err);
            }
        });

    }

    /**
     * Gathers URLs in the order icon, main, logo. Images stored under other type codes are left
     * out, and an image parsed without a url adds a null entry.
     */
    List<String> collectImageUrls() {
        List<String> urls = new ArrayList<>();

        //Handling only these 3 images as of now.
        if (getImage(RFMNativeAssets.IMAGE_ICON) != null) {
            urls.add(getImage(RFMNativeAssets.IMAGE_ICON).getUrl());
        }

        if (getImage(RFMNativeAssets.IMAGE_MAIN) != null) {
            urls.add(getImage(RFMNativeAssets.IMAGE_MAIN).getUrl());
        }

        if (getImage(RFMNativeAssets.IMAGE_LOGO) != null) {
             urls.add(getImage(RFMNativeAssets.IMAGE_LOGO).getUrl());
        }

        return urls;
    }

    /**
     * Each stored Image, of any type, gets cachedUrl set to the entry for its original URL. An
     * image missing from the map gets null, replacing any earlier cached path. The method is
     * synchronized on this instance, and any exception is caught and logged only at verbose level.
     */
    private synchronized void applyCachedImageUrls(Map<String, String> urls) {

        if (urls == null) {
            return;
        }

        try {
            Map<Integer, RFMNativeAssets.Image> imgAssets = getAllImages();

            for (Integer imgType : imgAssets.keySet()) {
                Image img = imgAssets.get(imgType);
                String cached = urls.get(img.getUrl());
                img.setCachedUrl(cached);
            }

            if (RFMLog.canLogVerbose()) {
                RFMLog.d(LOG_TAG, "cache", "Updated native assets with cached image locations");
            }
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.d(LOG_TAG, "cache", "Failed to update native assets with cached image locations");
            }
        }
    }
}
