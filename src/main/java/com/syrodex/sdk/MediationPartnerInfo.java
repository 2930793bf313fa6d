/*
 * Turns one mediation partner's JSON object into a value holding an id, a name, an adapter class
 * name, and a string map of every other field. fromJson first converts the JSON into plain maps
 * and lists through jsonObjectToMap and jsonArrayToList, then sorts the top-level keys into those
 * fields or the ad params.
 */
package com.syrodex.sdk;

import com.syrodex.util.RFMLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
* Mediation partner information and ad params read from the json response. works like a value object. 
*/
public class MediationPartnerInfo {
	private String id;
	private String name;
	private String adapterClassname;
	/**
	 * Holds every key other than id, name and adapterClassname, with each value turned into a
	 * string; nested objects and arrays appear as the toString of the converted Map or List.
	 */
	private Map<String, String> adParams;
	public static final String LOG_TAG = "MediationPartnerInfo";

	private MediationPartnerInfo(String id, String name,
			String adapterClassname, Map<String, String> adParams){
		this.id = id;
		this.name = name;
		this.adapterClassname = adapterClassname;
		this.adParams = adParams;
	}

	public String getAdapterClassname() {
		return adapterClassname;
	}

	public Map<String, String> getAdParams() {
		return adParams;
	}
	
	/**
	 * create the object based on json response.
	 */
	static MediationPartnerInfo fromJson(JSONObject o){
		// If conversion throws, null is returned.
		try{
			Map<String, Object> readValue = jsonObjectToMap(o);

			if (readValue == null) {
				return null;
			}

			String id = null;
			String name = null;
			String adapterClassname = null;
			Map<String, String> adParams = new HashMap<String, String>();

			// Keys are matched ignoring case, and ext in any case is stored under lowercase "ext"
			// while other keys keep their spelling; the inner try skips a failing key without
			// losing the rest.
			for (String key : readValue.keySet()) {
				try {
					if (key.equalsIgnoreCase("id")) {
						id = readValue.get("id").toString();
					} else if (key.equalsIgnoreCase("name")) {
						name = readValue.get("name").toString();
					} else if (key.equalsIgnoreCase("adapterClassname")) {
						adapterClassname = readValue.get("adapterClassname")
								.toString();
					} else if (key.equalsIgnoreCase("ext")) {
						adParams.put("ext", readValue.get(key).toString());
					} else {
						adParams.put(key, readValue.get(key).toString());
					}
				} catch (Exception e) {
					if (RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}
				}
			}

			if(RFMLog.canLogVerbose()){
				RFMLog.v(LOG_TAG, "adRequestStatus", "Mediation request params for "+name);
				RFMLog.formatLog(LOG_TAG, "adRequestStatus", adParams, RFMLog.VERBOSE);
			}
			// A partner with no id, name or class name is still returned, with those fields left
			// null.
			return new MediationPartnerInfo(id, name, adapterClassname, adParams);
		}catch(Exception e){
			if(RFMLog.canLogVerbose()){
				e.printStackTrace();
			}
			return null;
		}
	}

	private static Map<String, Object> jsonObjectToMap(JSONObject object)
			throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = keysItr.next();
			Object value = object.get(key);

			// Nested arrays and objects are converted recursively, so the result holds only Java
			// maps, lists and JSON leaf values.
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			}

			else if (value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	private static List<Object> jsonArrayToList(JSONArray array) {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			try {
				Object value = array.get(i);

				if (value instanceof JSONArray) {
					value = jsonArrayToList((JSONArray) value);
				}

				else if (value instanceof JSONObject) {
					value = jsonObjectToMap((JSONObject) value);
				}
				list.add(value);
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
}
