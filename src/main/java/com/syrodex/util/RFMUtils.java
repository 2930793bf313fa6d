/*
 * Static helpers shared across the SDK: device and screen queries, URL decoding, checking and
 * classification, a network-based video bitrate choice, reader and file helpers, a lazily created
 * shared HTTP context and cookie store, and two independent id counters. URL checking runs from
 * validateURL through isBadlyEncoded, isMalformedUri and convertToUri. isValidURL and decodeUrl
 * wrap validateURL and decodeUrlFully, turning their exceptions into a boolean or into the
 * unchanged input. State shared between calls sits in static fields: the HTTP singletons guarded
 * by the class lock, the hardware acceleration flag, and the atomic counters. The class also holds
 * a fixed VAST 2.0 wrapper document as a string constant.
 */
package com.syrodex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The Class RFMUtils. It contains number of utils related to the SDK
 */
@SuppressLint("SimpleDateFormat")
@SuppressWarnings("deprecation")
public class RFMUtils {

	/**
	 * A complete VAST 2.0 wrapper ad as one XML string, with its ad tag URI, error URL, impression
	 * URLs, per-event tracking URLs and click-tracking URL each wrapped in CDATA so the query
	 * strings need no XML escaping.
	 */
	public static final String creativeCode = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<VAST xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" version=\"2.0\" xsi:noNamespaceSchemaLocation=\"vast.xsd\">"
			+ "<Ad id=\"3950774\">"
			+ "<Wrapper>"
			+ "<AdSystem version=\"1\">AdVendor</AdSystem>"
			+ "<VASTAdTagURI>"
			+ "<![CDATA[http://sneezy.aws.advendor.example/rp-eng-soln/rp-qa-sites/videoTest/ad2/mobile_tester_VAST2.xml]]>"
			+ "</VASTAdTagURI>"
			+ "<Error>"
			+ "<![CDATA[https://stats.aws.advendor.example/stats/video/error/52d84051-cbd1-4f3c-8135-32df05b55cd7/2763/91240/429516/202/0//https/beacon-us-west.advendor.example/B3BDE13BCD117820252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11/[ERRORCODE]]]>"
			+ "</Error>"
			+ "<Impression>"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=CBADCB97774921C6E0A751530D6909851BF11348143293B7E1B6C7420C58A219FDA5BC6EAAEEF4C5BBC9FDCAE136174F0D4839AC29850419E3F724B6D498ED86A0067A5408B2FF233E68538F54341575CD86ABEA5E8BE9FCBC3FC6E6A0A408DD04EB1E759BA1F42DE9B315186BDBC08F80BC035050DA70DF5AC3E49F0EC896DC189C73C4813040CD52D656AB9EF4896B0CF6E48198B539EC]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://cm.g.doubleclick.net/pixel?google_nid=rubicon&google_cm&google_sc]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://rtd.tubemogul.com/upi/pid/btu4jd3a?redir=https%3A%2F%2Fpixel.advendor.example%2Ftap.php%3Fv%3D191940%26nid%3D3778%26put%3D%24%7BUSER_ID%7D]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://match.adsrvr.org/track/cmf/rubicon]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://pix04.revsci.net/D08734/a3/0/3/0.302?matchId=102]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://sync.tidaltv.com/GenericUserSync.ashx?dpid=695]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://sync.mathtag.com/sync/img?mt_exid=9&redir=https%3A%2F%2Fpixel.advendor.example%2Ftap.php%3Fv%3D4222%26nid%3D1512%26put%3D%5BMM_UUID%5D]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://i.w55c.net/ping_match.gif?ei=RUBICON&rurl=https%3A%2F%2Fpixel.advendor.example%2Ftap.php%3Fv%3D4210%26nid%3D1523%26put%3D_wfivefivec_%26expires%3D30]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://track.eyeviewads.com/sync/rbcn]]>"
			+ "</Impression>"
			+ "<Impression>"
			+ "<![CDATA[https://secure.adnxs.com/getuidnb?https%3A%2F%2Fpixel.advendor.example%2Ftap.php%3Fv%3D109108%26nid%3D3876%26put%3D$UID%26expires%3D30]]>"
			+ "</Impression>"
			+ "<Creatives>"
			+ "<Creative>"
			+ "<Linear>"
			+ "<TrackingEvents>"
			+ "<Tracking event=\"creativeView\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=498E45A22EEBCA467E9FD4A50C412A71252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"start\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=4D98CF59C3051842252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"midpoint\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=2D6EF7C7B3D881A96DF283370A6B5D089D8DDD8036AF61D5B31C909C25D10AD31D6E90AEC802EC84D4FE543A5ACCC534DE1E5EF33DB42713FB8C9A75D4FE07F5CB8586B02F346C13739872B1A789DCF2172CD28438FCBB6A75C1C81276FFE390179622B3FCBA2F9911C572EC65478C9B6F25C46BABC9DC32C978F4C935AC2CBD4C9070CDC2F8F626DB36492CD3B0E6355475FBB7F15E217A]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"firstQuartile\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=C1A0864160A107F46D3B560C398C115A956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"thirdQuartile\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=3ADD8F99CD2216806D3B560C398C115A956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"complete\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=EF05D8E5B84FFBB06DF283370A6B5D089D8DDD8036AF61D5B31C909C25D10AD31D6E90AEC802EC84D4FE543A5ACCC534DE1E5EF33DB42713FB8C9A75D4FE07F5CB8586B02F346C13739872B1A789DCF2172CD28438FCBB6A75C1C81276FFE390179622B3FCBA2F9911C572EC65478C9B6F25C46BABC9DC32C978F4C935AC2CBD4C9070CDC2F8F626DB36492CD3B0E6355475FBB7F15E217A]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"mute\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=10B213DEAEF6A7217E7BD0BD7D8F99328CCF20E58484C48D27C70FAA2CC979EB6494E526459969CC9122C15FB15529B5A0D690167B5A93E2CBB789AEC0BB05A871440E7922BC8978FC268066013337680BFEC7E4890945CC92F72816AA1495FB9E669F70187FE9D804E0F4C011352D0BA3068EEC4CD196BCFA5AAE494CF4F3F7B0859BA34028B03C766F61FD5BD50738]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"unmute\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=5E4FE07A95B9681E956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"pause\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=339B8AF046CFF71C252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"rewind\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=4BBD41074F5242F5956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"resume\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=45E9D63ECB91B27F956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"fullscreen\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=FB78FA73384AC4F6DBA4D668DB6C8F9B1BF11348143293B7E1B6C7420C58A219FDA5BC6EAAEEF4C5BBC9FDCAE136174F0D4839AC29850419E3F724B6D498ED86A0067A5408B2FF233E68538F54341575CD86ABEA5E8BE9FCBC3FC6E6A0A408DD04EB1E759BA1F42DE9B315186BDBC08F80BC035050DA70DF5AC3E49F0EC896DC189C73C4813040CD52D656AB9EF4896B0CF6E48198B539EC]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"expand\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=A226BB8D19D3B320956980A6955102D43CF228025D7C9707D4C8D0E70AE8CECB9A1635C0769D01E8A1256D229C8BD4AD9568F129F7EBC239985DCDE91B5A98B9AB736D5033CA9DEDD9A4EDE980D3F01233220358BDED903AC22E8FAE94163279C6FF20AA7CA658536967924DCF63B03F2C3DF49AF4E058F298DF08F80698C5AC71BD916F058B301FFDAA62341EF66C34]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"collapse\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=C140A0DE32AE5E446DF283370A6B5D089D8DDD8036AF61D5B31C909C25D10AD31D6E90AEC802EC84D4FE543A5ACCC534DE1E5EF33DB42713FB8C9A75D4FE07F5CB8586B02F346C13739872B1A789DCF2172CD28438FCBB6A75C1C81276FFE390179622B3FCBA2F9911C572EC65478C9B6F25C46BABC9DC32C978F4C935AC2CBD4C9070CDC2F8F626DB36492CD3B0E6355475FBB7F15E217A]]>"
			+ "</Tracking>"
			+ "<Tracking event=\"acceptInvitation\">"
			+ "<![CDATA[https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=CB7F724D5631BC92B5E2858846470B46F08D730B3E653969ADE9593F868EEC344FB20BF483116179CFA032BDF095D4DB1EAC4ABB902A32FE052C7C76288AD4BBD538FC975AA2DD0EE4A0B23751266F0E9147C09DD6E5063B048FDCA4C7453D08F984B0818770CDA2749844256885EA629B3E7058A565E3A7F4D4D49AE1F85934AC4ABFC86561470D4607BAF85BA15937D54B2B95BEA47CC367B075A8B3FAC811]]>"
			+ "</Tracking>" + "<Tracking event=\"close\">" + "<![CDATA["
			+ "https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=CCB9CB30B5A9782C252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11]]>"
			+ "</Tracking>" + "</TrackingEvents>" + "<VideoClicks>"
			+ "<ClickTracking>" + "<![CDATA["
			+ "https://beacon-us-west.advendor.example/beacon/v/52d84051-cbd1-4f3c-8135-32df05b55cd7?accountId=2763&siteId=91240&zoneId=429516&e=CFA77F47020C1768252B35F6A6DED5E8E5CEB579A00388F205C12FC9A69BAC00B5BCC71E4E5082C6E676B04F48C52140C6D32ACB406AF9A3573D69410D7B7398C1821500F961A93E768EDCF0C2114EF4D457AE052A1965628F310ECE5C2067AB387D2B53E287C4EB522FB660E54FEFE915D84E38F0638A1F6316315506B4499E1D115F8F41B0A6503321A4BB317E8D11]]>"
			+ "</ClickTracking>" + "</VideoClicks>" + "</Linear>"
			+ "</Creative>" + "</Creatives>" + "<Extensions>"
			+ "<Extension name=\"com.rubiconproject.data\" type=\"Value\">"
			+ "<AdServingData>"
			+ "<ClearingPrice currency=\"USD\">0.000000</ClearingPrice>"
			+ "</AdServingData>" + "</Extension>" + "</Extensions>"
			+ "</Wrapper>" + "</Ad>" + "</VAST>";

	/**
	 * Returns the Android id of the current device, or an empty string if it
	 * is not available.
	 */
	public static String fetchDeviceId(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		if (deviceId == null) {
			deviceId = "";
		}

		return deviceId;
	}

	public static DisplayMetrics fetchScreenSize(Context context) {

		// A fresh DisplayMetrics is filled by the default display, so each call returns a new
		// object that callers may keep or change without affecting later calls.
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		return outMetrics;
	}

	/**
	 * Any exception from decodeUrlFully is logged at verbose level and the original url is
	 * returned untouched, so callers get a usable string back instead of an error; a null url
	 * comes back as null.
	 */
	public static String decodeUrl(String url) {
		try {
			return decodeUrlFully(url);
		} catch (Exception error) {
			if (RFMLog.canLogVerbose())
				RFMLog.v("RFMUtils", "decodeurl",
						"Error while trying to decode Url " + url + " error: "
								+ error.getMessage());

			return url;
		}
	}

	/**
	 * Decodes repeatedly to undo nested percent-encoding, stopping when a pass changes nothing or
	 * after five passes. Example: "a%2520b" becomes "a%20b", then "a b", and the third pass
	 * returns "a b" unchanged, so the loop breaks and returns it.
	 */
	private static String decodeUrlFully(String url) {
		if (url == null)
			return null;

		url = url.trim();
		String prev = url;
		String decoded = url;
		final int MAX_DECODE_COUNT = 5;
		for (int x = 0; x < MAX_DECODE_COUNT; x++) {
			try {
				decoded = URLDecoder.decode(prev, "UTF-8");
				if (decoded.equals(prev))
					break;
				prev = decoded;
			} catch (Exception error) {
				if (RFMLog.canLogErr())
					error.printStackTrace();
				// On a failed pass, stray percent signs are stripped so the next pass can decode.
				// Example: "100%" throws, prev becomes "100", the next pass yields "100", equal to
				// prev, and that is returned. A failure on the fifth pass returns the last
				// successful result held in decoded, not the stripped text.
				if (prev.contains("%"))
					prev = prev.replaceAll("%", "");
			}
		}
		return decoded;
	}

	public static boolean isRequestSpecialAppLink(String url) {
		if (url == null)
			return false;

		// Schemes are matched as prefixes and the map and store hosts as substrings, so such a
		// host anywhere in the url, including its query, counts as a match.
		return (url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")
				|| url.startsWith("market://")
				|| url.contains("maps.google.com/maps") || url
					.contains("play.google.com/store"));
	}

	public static boolean isRequestVideoLink(String url) {
		if (url == null)
			return false;

		// Matching is a case-sensitive suffix test, so "clip.MP4" or "clip.mp4?x=1" is not treated
		// as a video link.
		return (url.endsWith(".mp4") || url.endsWith(".webm")
				|| url.endsWith(".mpeg") || url.endsWith(".3gp")
				|| url.endsWith(".wmv") || url.endsWith(".avi") || url
					.endsWith(".mov"));
	}

	static final Charset asciiCharset = Charset.forName("US-ASCII");
	static final Charset utf8Charset = Charset.forName("UTF-8");

	/** Reads the entire reader and returns it as a string. */
	static String readString(Reader reader) throws IOException {
		// The reader is read to its end in 1024-character chunks and closed in finally, even when
		// reading fails, so the caller hands over ownership and must not reuse it.
		try {
			StringWriter writer = new StringWriter();
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, count);
			}
			return writer.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * Deletes the contents of a directory depth-first but leaves the directory itself in place. A
	 * null listFiles result means the path is not a directory or cannot be read. The first child
	 * that cannot be deleted stops the walk with an IOException, leaving earlier deletions done.
	 */
	static void deleteRecursively(File file) throws IOException {
		File[] files = file.listFiles();
		if (files == null) {
			throw new IOException("not a readable directory: " + file);
		}
		for (File child : files) {
			if (child.isDirectory()) {
				deleteRecursively(child);
			}
			if (!child.delete()) {
				throw new IOException("failed to delete file: " + child);
			}
		}
	}

	/**
	 * Closes 'closeable', ignoring any checked exceptions. Does nothing if
	 * 'closeable' is null.
	 */
	static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (RuntimeException rethrown) {
				throw rethrown;
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Created on first request by the synchronized getters; because both getters lock on
	 * RFMUtils.class, every caller receives the same instance and never a second copy.
	 */
	private static HttpContext httpContext;
	private static CookieStore cookieStore;

	/**
	 * Returns the shared http context, creating it on first use.
	 */
	public synchronized static HttpContext getHttpContextInstance() {
		if (httpContext == null) {
			httpContext = new BasicHttpContext();
		}
		return httpContext;
	}

	public synchronized static CookieStore getCookieStoreInstance() {
		if (cookieStore == null) {
			cookieStore = new BasicCookieStore();
		}
		return cookieStore;
	}

	/**
	 * Off unless a caller turns it on with setHwAccelerationAllowed; the getter just reads the
	 * stored value.
	 */
	private static boolean hwAccelerationAllowed = false;

	public static boolean isHwAccelerationAllowed() {
		return hwAccelerationAllowed;
	}

	/**
	 * Allows the use of hardware acceleration in RFM. By default it is not
	 * enabled.
	 */
	public static void setHwAccelerationAllowed(boolean allow) {
		hwAccelerationAllowed = allow;
	}

	public static int getFillParentLP() {
		return android.view.ViewGroup.LayoutParams.MATCH_PARENT;
	}

	public static boolean checkNetworkStatus(Context context) {
		boolean isNetworkAvailable = false;

		// When the app may not read network state, the method reports the network as available
		// rather than blocking requests; it does the same at the catch below if the connectivity
		// query throws.
		if (context
				.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
			isNetworkAvailable = true;
			if (RFMLog.canLogDebug())
				RFMLog.d("RFMUtils", "network", "No permission to check satus");
		} else {
			NetworkInfo activeNetwork;
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				activeNetwork = connectivityManager.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnected()) {
					isNetworkAvailable = true;
					if (RFMLog.canLogVerbose())
						RFMLog.v("RFMUtils", "network", "Network available");
				}

			} catch (Exception e) {
				isNetworkAvailable = true;
			}
		}

		return isNetworkAvailable;
	}

	/**
	 * Class.forName loads and initializes the named class; a ClassNotFoundException or other
	 * Exception yields false, while a found class yields true.
	 */
	public static boolean isClassAvailable(String name) {
		try {
			return Class.forName(name) != null;
		} catch (Exception e) {

		}
		return false;
	}

	private static final AtomicInteger uniqueIdCounter = new AtomicInteger(1);

	/** Returns the current counter value and advances the counter. */
	public static int generateUniqueId() {
		// Compare-and-set loop: read the counter, try to store the value plus one, and retry if
		// another thread changed it meanwhile. The value read is returned, so the first call
		// returns 1 and the counter then holds 2.
		int existingId;
		int uniqueId;
		for (;;) {

			existingId = uniqueIdCounter.get();
			uniqueId = existingId + 1;
			if (uniqueId > Long.MAX_VALUE - 1)
				uniqueId = 1;

			if (uniqueIdCounter.compareAndSet(existingId, uniqueId))
				break;

		}
		return existingId;
	}

	@SuppressWarnings("deprecation")
	public static ShapeDrawable drawCircle(int xWidth, int yHeight, int color) {

		// OvalShape fills the drawable's bounds, and the intrinsic size becomes the default size
		// when a view has none, so unequal width and height give an ellipse rather than a circle.
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.setIntrinsicHeight(yHeight);
		drawable.setIntrinsicWidth(xWidth);
		drawable.getPaint().setColor(color);
		return drawable;
	}

	/**
	 * Returns null both when no network is active and when the connectivity query throws, so
	 * callers cannot tell the two apart.
	 */
	private static NetworkInfo fetchNetworkInfo(Context context) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni == null)
				return null;

			return ni;

		} catch (Exception error) {

			if (RFMLog.canLogVerbose())
				error.printStackTrace();

			return null;
		}
	}

	/**
	 * Picks a bitrate cap from the network type and the device's high-quality recording profile.
	 * Example on Wi-Fi: start at 600, raise to 2000, then a profile rate of 12000000 becomes
	 * 12000, which is not lower, so 2000 is returned. On a mobile or Bluetooth network the subtype
	 * alone sets the final value.
	 */
	public static int getMaxBitrateForVideo(Context context) {
		NetworkInfo nInfo = fetchNetworkInfo(context);
		int defaultBitrate = 600;

		// Defaults used when no network info is found: mobile with subtype -1, which falls to the
		// final else below and gives 600.
		int networkType = ConnectivityManager.TYPE_MOBILE;
		int subType = -1;

		try {
			if (nInfo != null) {
				networkType = nInfo.getType();
				subType = nInfo.getSubtype();
			}
		} catch (Exception error) {
			if (RFMLog.canLogVerbose())
				error.printStackTrace();
			// If reading the type or subtype throws, an LTE mobile connection is assumed, which
			// ends at 1200.
			networkType = ConnectivityManager.TYPE_MOBILE;
			subType = TelephonyManager.NETWORK_TYPE_LTE;
		}

		if (networkType == ConnectivityManager.TYPE_WIFI) {
			defaultBitrate = 2000;
		}

		try {
			// The profile rate is divided by 1000 when above 1000 to make it comparable with the
			// defaults, and it only lowers the cap, never raises it.
			int videoBitrate = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoBitRate;
			if (videoBitrate > 0 && videoBitrate > 1000) {
				videoBitrate /= 1000;
			}
			if (videoBitrate < defaultBitrate)
				defaultBitrate = videoBitrate;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose())
				RFMLog.v("RFMUtils", "vast",
						"CamcoderProvide not available on device "
								+ e.getMessage());
			// Without a usable recording profile the cap becomes 2000 whatever the network, unless
			// the mobile branch below replaces it.
			defaultBitrate = 2000;
		}

		// Bluetooth tethering is grouped with mobile data; in that branch the camcorder-limited
		// value is discarded and replaced by the subtype value.
		boolean isMobileNetwork = (networkType == ConnectivityManager.TYPE_BLUETOOTH)
				|| (networkType == ConnectivityManager.TYPE_MOBILE);

		if (isMobileNetwork) {

			try {
				if (subType == TelephonyManager.NETWORK_TYPE_LTE
						|| subType == TelephonyManager.NETWORK_TYPE_HSPA) {
					defaultBitrate = 1200;
				} else if (subType == TelephonyManager.NETWORK_TYPE_HSDPA
						|| subType == TelephonyManager.NETWORK_TYPE_HSPAP) {
					defaultBitrate = 2000;
				} else {
					defaultBitrate = 600;
				}
			} catch (Exception e) {
				if (RFMLog.canLogVerbose())
					e.printStackTrace();
				defaultBitrate = 600;
			}

		}

		return defaultBitrate;
	}

	/**
	 * False for null or for any exception from validateURL. Example: "foo" parses as a relative
	 * URI, but toURL throws IllegalArgumentException because it is not absolute, so the result is
	 * false.
	 */
	public static boolean isValidURL(String url) {
		boolean isValid = true;
		if (url == null)
			return false;

		try {
			validateURL(url);
		} catch (Exception e) {
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Returns "" for null; otherwise the trimmed url is returned in normalized URL form, or an
	 * exception is thrown when it cannot be made into a URL.
	 */
	public static String validateURL(String _url) throws Exception {

		if (_url == null)
			return "";

		_url = _url.trim();

		// A url whose percent sequences cannot be decoded is returned with every percent sign
		// removed and is not parsed further, so this result may not be a well-formed URL.
		if (isBadlyEncoded(_url)) {
			// a badly encoded url is returned with its percent signs removed
			if (_url.contains("%")) {
				return _url.replaceAll("%", "");
			} else {
				throw new UnsupportedEncodingException(
						"Invalid URL, improperly encoded url: " + _url);
			}
		}

		URI uri;
		if (isMalformedUri(_url)) {
			uri = convertToUri(_url);

		} else {
			uri = new URI(_url);
		}
		// toURL needs an absolute URI whose scheme has a protocol handler; otherwise it throws,
		// and isValidURL reports false.
		URL url = uri.toURL();
		return url.toString();
	}

	/**
	 * URLDecoder.decode throws IllegalArgumentException for an incomplete or non-hex escape such
	 * as "a%zz"; the general catch turns that into true.
	 */
	private static boolean isBadlyEncoded(String url) {
		try {
			URLDecoder.decode(url, "UTF-8");
			return false;
		} catch (UnsupportedEncodingException e) {
			return true;
		} catch (Exception e) {
			if (RFMLog.canLogErr())
				e.printStackTrace();
			return true;
		}
	}

	/**
	 * A URISyntaxException, raised for characters such as spaces or unescaped brackets, marks the
	 * url as needing rebuilding by convertToUri.
	 */
	private static boolean isMalformedUri(String url) {
		try {
			new URI(url);
			return false;
		} catch (URISyntaxException e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.d("RFMUtils", "network", "Url is not encoded, url:"
						+ url);
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * new URL only checks the protocol, so it accepts text that URI rejects; the multi-argument
	 * URI constructor then quotes illegal characters in each part. A port of -1 from getPort means
	 * none and is accepted. Any failure is logged and rethrown to validateURL.
	 */
	private static URI convertToUri(String url) throws Exception {
		URI uri = null;
		try {
			URL tempURL = new URL(url);
			uri = new URI(tempURL.getProtocol(), tempURL.getUserInfo(),
					tempURL.getHost(), tempURL.getPort(), tempURL.getPath(),
					tempURL.getQuery(), tempURL.getRef());
			return uri;
		} catch (Exception e) {
			if (RFMLog.canLogVerbose())
				RFMLog.v("RFMUtils", "network", "Failed to convert url to uri: "
						+ url);
			throw e;
		}
	}

	/**
	 * Separate from uniqueIdCounter; it starts at 0, so the first createID call returns 1, and
	 * incrementAndGet keeps values distinct across threads.
	 */
	private static AtomicLong idCounter = new AtomicLong();

	/** Returns an id that is unique to this process. */
	public static long createID() {
		return idCounter.incrementAndGet();
	}
}
