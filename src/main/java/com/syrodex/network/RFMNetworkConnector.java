package com.syrodex.network;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.InputStream;
import java.util.List;

/**
 * Network connector interface used to download or connect content from the service.
 */
public interface RFMNetworkConnector {
    /**
     * Only two verbs exist. RFMUrlConnection sends anything that is not POST as GET.
     */
    public enum HTTPMETHOD {
        GET, POST
    };

    /**
     * Value is in milliseconds. It is used as both the connect and the read timeout, so a request
     * can wait about 30 s to connect and another 30 s on each read.
     */
    public final static int HTTPREQUEST_TIMEOUT = 30000;

    /**
     * This method is used when to retrieve data from URL.
     *
     * @param httpMethod HTTP Method
     * @param urlParams  URL Params
     * @param userAgent  URL Agent
     */
    public abstract String getHttpResponseForURL(String request,
                                                 HTTPMETHOD httpMethod,
                                                 List<Pair> urlParams,
                                                 String userAgent) throws Exception;

    /**
     * This method is used to get the bitmap from URL.
     *
     * @param request   URL of the image to be downloaded from
     * @param userAgent User agent
     * @return Bitmap
     */
    public abstract Bitmap getBitmapFromURL(String request, String userAgent) throws Exception;

    /**
     * This method is used when to retrieve data from URL.
     *
     * @param httpMethod HTTP Method
     * @param urlParams  URL Params
     * @param userAgent  URL Agent
     */
    InputStream getResponseAsStream(String request, HTTPMETHOD method,
                                    List<Pair> urlParams, String userAgent) throws Exception;

    /**
     * Disconnects the current connection, if any, so it can be called when no request was made.
     */
    public abstract void close();
}
