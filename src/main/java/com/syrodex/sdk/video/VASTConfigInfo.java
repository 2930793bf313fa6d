package com.syrodex.sdk.video;

import com.syrodex.util.RFMLog;

import org.json.JSONObject;

/**
 * Creates configuration object containing elements representing the video tag attributes<br>
 * The configuration values are
 * <ul>
 * <li>maxduration</li>
 * <li>skipEnabled</li>
 * <li>skipOffset</li>
 * <li>playback</li>
 * </ul>
 */
public class VASTConfigInfo {

  public static final String LOG_TAG = "VASTConfigInfo";

  /**
   * These defaults must match the ones in createObject.
   */
  private int skipEnabled = 0;
  private long skipOffset = 0;
  private int playBack = 1;
  private long maxDuration = 30;

  public VASTConfigInfo() {
  }

  /**
   * Constructor which takes all the VAST configuration values
   *
   * @param skipEnabled The skip enabled value
   * @param skipOffset  The skip offset
   * @param playBack    The play back count
   * @param maxDuration The maximum video duration
   */
  public VASTConfigInfo(int skipEnabled, long skipOffset, int playBack, long maxDuration) {
    this.skipEnabled = skipEnabled;
    this.skipOffset = skipOffset;
    this.maxDuration = maxDuration;
    this.playBack = playBack;
  }

  /**
   * Gets the skip enabled value<br>
   * Returns 1 if feature is enabled, 0 otherwise
   *
   * @return The skip enabled value
   */
  public int getSkipEnabled() {
    return this.skipEnabled;
  }

  /**
   * Gets the skip offset
   *
   * @return The skip offset value
   */
  public long getSkipOffset() {
    return skipOffset;
  }

  /**
   * Gets the max duration of a video ad (VAST XML file)
   *
   * @return The max duration value
   */

  public long getMaxDuration() {
    return maxDuration;
  }

  /**
   * Gets the play back count
   *
   * @return The play back count
   */

  public int getPlayBack() {
    return playBack;
  }

  public static boolean isNumeric(String str) {
    // Matches an optional minus sign, digits, and an optional fraction. "2.5" matches but fails
    // Integer.parseInt, so playback falls back to 1. A null string throws.
    return str.matches("-?\\d+(\\.\\d+)?");
  }

  /**
   * This factory method creates a {@link VASTConfigInfo} for the given JSON object containing video
   * tag attributes<br>
   * All elements with defaults
   *
   * @param vastJSONObject The JSON object containing video tag attributes
   * @return Returns asked {@link VASTConfigInfo} from video tag attributes
   */
  public static VASTConfigInfo createObject(JSONObject vastJSONObject) {
    // Each field is parsed on its own. A bad value falls back to that field's default without
    // affecting the others, and no value is range-checked.
    int skipEnabled = 0;
    long skipOffset = 0;
    int playBack = 1;
    long maxDuration = 30;
    try {
      // Null input yields null, not a default configuration.
      if (vastJSONObject == null)
        return null;
      try {
        if (vastJSONObject.has("skipEnabled")) {
          // getString turns a JSON number into text, so both 1 and "1" parse. "1.0" fails and
          // gives 0.
          skipEnabled = Integer.parseInt(vastJSONObject.getString("skipEnabled"));
        }
      } catch (Exception e) {
        if (RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
        skipEnabled = 0;
      }
      try {
        if (vastJSONObject.has("skipOffset")) {
          skipOffset = Long.parseLong(vastJSONObject.getString("skipOffset"));
        }

      } catch (Exception e) {
        if (RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
        skipOffset = 0;
      }
      try {
        if (vastJSONObject.has("playback")) {
          String playbackString = vastJSONObject.getString("playback");
          // A non-numeric playback value keeps the default 1 without an exception.
          if (isNumeric(playbackString)) {
            playBack = Integer.parseInt(playbackString);
          }
        }
      } catch (Exception e) {
        if (RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
        playBack = 1;
      }

      try {
        if (vastJSONObject.has("maxduration")) {
          maxDuration = Long.parseLong(vastJSONObject.getString("maxduration"));
        }
      } catch (Exception e) {
        if (RFMLog.canLogVerbose()) {
          e.printStackTrace();
        }
        maxDuration = 30;
      }

      VASTConfigInfo vastConfiginfo;
      vastConfiginfo = new VASTConfigInfo(skipEnabled, skipOffset, playBack, maxDuration);
      return vastConfiginfo;
    } catch (Exception e) {
      if (RFMLog.canLogVerbose()) {
        e.printStackTrace();
      }

    }
    return null;
  }
}
