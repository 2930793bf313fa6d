/*
 * Handles commands that web content sends as console messages. getRFMJSURL strips the rfm_js:
 * prefix, and processRFMJSRequest parses the rest as a URI whose path names the command and whose
 * query holds the parameters. dispatchCommand then routes getDeviceInfo to the handler given at
 * construction. getDeviceInfoScript builds the reply as a javascript: URL that calls
 * rfm_js.sdkBridge on the page. After cleanUp drops the handler, commands are still parsed but
 * nothing acts on them.
 */
package com.syrodex.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RFMJSSDKBridge {

    protected RFMJSCommandHandler commandHandler;
    public static final String RFMJS_PREFIX = "rfm_js:";
    public static final String RFMJS_URL_FORMAT = "rfm_js.rfm.rubiconproject";

    public interface RFMJSCommandHandler {
        /**
         * handles the getDeviceInfo command
         */
        public boolean processGetDeviceInfo(HashMap<String,String> mrailProps);
    }

    public RFMJSSDKBridge(RFMJSCommandHandler _commandHandler){
        this.commandHandler = _commandHandler;
    }

    /**
     * determine if jsConsole message is rfm special console. It is supposed to start with 'rfm_js:'
     */
    public String getRFMJSURL(String jsConsoleMsg){
        // An empty string means the message is not a bridge command; callers get it for a missing
        // prefix, a null message or any parsing error.
        String rfmjsUrl = "";
        try{
            if(RFMLog.canLogVerbose()){
                Log.v("RFMJSSDKBridge","Parsing consoleMessage "+jsConsoleMsg);
            }
            int startIndexOfPrefix = jsConsoleMsg.indexOf(RFMJS_PREFIX);
            // The prefix must open the message: rfm_js:abc yields abc, while log rfm_js:abc finds
            // the prefix at index 4 and yields an empty string.
            if(startIndexOfPrefix==0){
                int lengthOfPrefix = RFMJS_PREFIX.length();

                if(lengthOfPrefix>0){
                    rfmjsUrl = jsConsoleMsg.substring(lengthOfPrefix);
                }
            }
        }catch (Exception e) {
            if(RFMLog.canLogVerbose()){
                Log.v("RFMJSSDKBridge","Errors while parsing consoleMessage, "+jsConsoleMsg);
            }
            rfmjsUrl = "";
        }
        return rfmjsUrl;
    }

    /**
     * parse the rfmjs request URL and invoke the command handler based on URL routing,
     * when invoking command handler, also convert the parameters to hashmap
     * to be used by handler.
     */
    public boolean processRFMJSRequest(String requestUrl){

        URI rfmjsCmdUri = null;

        try{
            // URI.create rejects illegal characters such as raw spaces, so a failure here falls
            // through to one retry with spaces encoded as %20.
            rfmjsCmdUri = URI.create(requestUrl);
        }catch (Exception e) {
            Log.e("RFMJSSDKBridge", " Could not create URI object of request URL "+requestUrl);
            e.printStackTrace();
        }
        if(rfmjsCmdUri==null){
            try{
                rfmjsCmdUri = URI.create(requestUrl.replace(" ", "%20"));
            }catch (Exception e) {
                e.printStackTrace();
                if(RFMLog.canLogErr()){
                    Log.e("RFMJSSDKBridge", " Could not create URI object of encoded request URL "+requestUrl);
                }
            }
        }
        // Both attempts may fail, leaving the URI null and the request unhandled.
        if(rfmjsCmdUri!=null){
            // read command format
            String commandType = rfmjsCmdUri.getPath();
            //remove initial "/" if present
            if(commandType!=null && commandType.indexOf("/")==0){
                // A path of /getDeviceInfo becomes getDeviceInfo, the name dispatchCommand
                // matches.
                commandType = commandType.substring(1);
            }
            HashMap<String,String> paramsMap = new HashMap<String, String>();
            if(RFMLog.canLogVerbose()){
                Log.v("RFMJSSDKBridge","rfmjs command uri:"+requestUrl+" commandType = "+commandType);
            }
            // copy key-val pairs from URI query params
            List<NameValuePair> queryParams = URLEncodedUtils.parse(rfmjsCmdUri, "UTF-8");
            for(NameValuePair pair: queryParams){
                paramsMap.put(pair.getName(),pair.getValue());
                if(RFMLog.canLogVerbose()){
                    Log.v("RFMJSSDKBridge","mrd param key:"+pair.getName()+":val:"+pair.getValue());
                }
            }

            // launch the command
            return dispatchCommand(commandType, paramsMap);
        }else{
            if(RFMLog.canLogErr()){
                Log.v("RFMJSSDKBridge","Could not process mraid request Url = "+requestUrl);
            }
            return false;
        }
    }

    /**
     * dispatch the command for given key-val params.
     */
    @SuppressLint("NewApi")
    private boolean dispatchCommand(String rfmjsCommandType, HashMap<String,String> params){

        // getDeviceInfo counts as dispatched even when no handler is set and whatever the handler
        // returns; only an unknown or null command returns false.
        boolean commandDispatched = true;
        if(rfmjsCommandType==null){
            return false;
        }
        switch (rfmjsCommandType){
            case "getDeviceInfo":
                if(this.commandHandler!=null){
                    commandHandler.processGetDeviceInfo(params);
                }
                break;

            default:
                if(RFMLog.canLogErr()){
                    Log.e("RFMJSSDKBridge","cannot process rfmjs command:"+rfmjsCommandType);
                }
                commandDispatched = false;
                break;
        }
        return commandDispatched;
    }

    /**
     * Once the handler is null, getDeviceInfo commands are still reported as dispatched but do
     * nothing.
     */
    public void cleanUp(){
        if(this.commandHandler!=null){
            this.commandHandler=null;
        }
    }

    public String getDeviceInfoScript(HashMap<String, String> paramMapDeviceInfo, String errorMsg){
        String idfa = "";
        String adIdType = "";
        String limitAdTracking = "";

        if(paramMapDeviceInfo!=null){
            // AdvertisingId wins over DeviceId and sets the type to gaid; DeviceId alone gives
            // udid; neither leaves the id empty.
            if(paramMapDeviceInfo.containsKey("AdvertisingId")){
                idfa = paramMapDeviceInfo.get("AdvertisingId");
                adIdType = "gaid";
            }else if(paramMapDeviceInfo.containsKey("DeviceId")){
                idfa = paramMapDeviceInfo.get("DeviceId");
                adIdType = "udid";
            }
            if(paramMapDeviceInfo.containsKey("LimitedAdTracking")){
                limitAdTracking = paramMapDeviceInfo.get("LimitedAdTracking");
            }
        }

        StringBuilder deviceInfoScript = new StringBuilder();
        // An empty or null id selects the error branch. For AdvertisingId abc and
        // LimitedAdTracking 1 the output is
        // javascript:if(rfm_js.sdkBridge){rfm_js.sdkBridge.nativeCallComplete(eval({id:'abc',type:'gaid',limittrack:'1'}));}.
        if(idfa !=null && idfa.length()>0){
            deviceInfoScript.append("javascript:if(rfm_js.sdkBridge){")
            .append("rfm_js.sdkBridge.nativeCallComplete(eval({")
            .append("id:'").append(escapeJsString(idfa)).append("',")
            .append("type:'").append(adIdType).append("',")
            .append("limittrack:'").append(escapeJsString(limitAdTracking)).append("'")
            .append(""+
                    "}));")
            .append("}");
        }else{
            // A null or empty errorMsg falls back to a fixed text, so the page always gets a
            // non-empty error message.
            String errMesg = (errorMsg!=null && errorMsg.length()>0)?errorMsg:"Device Information not available";
            deviceInfoScript.append("javascript:if(rfm_js.sdkBridge){")
            .append("rfm_js.sdkBridge.nativeFireEvent('error',")
            .append("'").append(escapeJsString(errMesg)).append("'")
            .append(");")
            .append("}");
        }

        return deviceInfoScript.toString();
    }

    // Escapes a value so it can be placed inside a single quoted JavaScript string
    private static String escapeJsString(String value){
        if(value==null){
            return null;
        }
        // Backslashes are doubled first; done later, the backslashes added for quotes and line
        // breaks would be doubled as well. Example: a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    public static WebResourceResponse getWebResourceResponseForRFMJS(String rfmjsURL){

        WebResourceResponse ret = null;
        // UTF-8 is a charset every Java platform must support, so the catch only satisfies the
        // checked exception; the response body is a script that logs the intercepted URL to the
        // page console.
        try {
            ret = getUtf8EncodedWebResourceResponse(
                    new ByteArrayInputStream(
                            new String("console.log('intercepted rfm js url,"+rfmjsURL+"')").getBytes("UTF-8")
                    )
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The WebResourceResponse constructor taking MIME type, encoding and stream needs API level
     * 11, hence the target annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static WebResourceResponse getUtf8EncodedWebResourceResponse(final InputStream data) {
        // content type is text/css even though the content is a script
        return new WebResourceResponse("text/css", "UTF-8", data);
    }
}
