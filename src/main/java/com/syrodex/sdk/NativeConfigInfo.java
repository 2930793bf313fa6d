/*
 * Builds a native-ad configuration (a layout number, an ad-choices icon image and an opt-out link)
 * from a JSON object. createObject parses each field in its own try block, so one bad field keeps
 * its default while the others are still read. The result is filled once through the constructor
 * and is only read afterwards through the getters.
 */
package com.syrodex.sdk;

import com.syrodex.util.RFMLog;

import org.json.JSONObject;

public class NativeConfigInfo
{

	/**
	 * Stays 0 when the "layout" key is absent or its value cannot be parsed.
	 */
	private int    layout;

    public  int getLayout() {
		return this.layout;
	}

	private RFMNativeAssets.Image    adChoicesImg;

	public String getAdChoicesOptURL() {
		return this.adChoicesOptURL;
	}

	public RFMNativeAssets.Image getAdChoicesImg() {
		return this.adChoicesImg;
	}

	private String    adChoicesOptURL;

	public NativeConfigInfo() {
		super();
	}

	public NativeConfigInfo(int layout, RFMNativeAssets.Image adChoicesImg, String adChoicesOptURL) {
		super();
		this.layout = layout;
		this.adChoicesImg = adChoicesImg;
		this.adChoicesOptURL = adChoicesOptURL;
	}

	/**
	 * Returns null for a null object, or when an exception escapes the per-field blocks. Otherwise
	 * it always returns an object, even if every field failed. For example, {"layout":"2"} gives
	 * layout 2, an icon built from the built-in image source, and the built-in opt-out link.
	 */
	public static NativeConfigInfo createObject(JSONObject configObject)
    {
        try
        {
            if(configObject == null)
            {
                return null;
            }

            int layout = 0;
            RFMNativeAssets.Image adChoicesImg = null;
            String adChoicesOptURL = null;

            try
            {
                if(configObject.has("layout"))
                {
                    // The value is read as a string and then parsed. A value such as "abc" throws
                    // NumberFormatException, which is caught below and leaves layout at 0.
                    layout = Integer.parseInt(configObject.getString("layout"));
                }
            }
            catch (Exception e)
            {
                if(RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }

            try
            {
                String src = null;

                // A missing key falls back to a built-in image source, so the icon is normally
                // present even when the response does not name one.
                if(configObject.has("adChoicesImgUrl"))
                {
                    src = configObject.getString("adChoicesImgUrl").toString();
                }
                else
                {
                    src = "https://assets.adserver.example/advertising_option_icon.png";
                }
                // The icon always gets a fixed 15 by 15 size and a single-space second argument.
                // If construction throws, adChoicesImg stays null and the object is still built.
                adChoicesImg = new RFMNativeAssets.Image(src," ",15,15,null, null);
            }
            catch(Exception e)
            {
                if(RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }

            try
            {
                // A missing key selects the built-in link. If reading a present key throws, the
                // link stays null.
                if(configObject.has("adChoicesOptUrl"))
                {
                    adChoicesOptURL= configObject.getString("adChoicesOptUrl").toString();
                }
                else
                {
                    adChoicesOptURL = "http://adserver.example/privacy/consumer-online-profile-and-opt-out";
                }

            }
            catch(Exception e)
            {
                if(RFMLog.canLogVerbose())
                {
                    e.printStackTrace();
                }
            }

            return new NativeConfigInfo(layout,adChoicesImg, adChoicesOptURL);
        }
        catch(Exception e)
        {
            if(RFMLog.canLogVerbose())
            {
                e.printStackTrace();
            }
            else if(RFMLog.canLogDebug())
            {
                RFMLog.d("NativeConfigInfo", "native", "Failed to parse config information from RFM response, error " + e.getMessage());
            }
        }
        return null;
    }
}
