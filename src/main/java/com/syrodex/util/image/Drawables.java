package com.syrodex.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.syrodex.util.RFMLog;

import java.io.InputStream;

/**
 * The SDK's button and status images, read from the PNG files under bitmaps/ on the class path.
 */
public enum Drawables {
	BACK_ARROW("bitmaps/ic_back_arrow.png"),
	FORWARD_ARROW("bitmaps/ic_forward_arrow.png"),
	RELOAD("bitmaps/ic_reload.png"),
	BROWSER_CLOSE("bitmaps/rfm_browser_close.png"),
	CLOSE_INDICATOR("bitmaps/close_indicator.png"),
	ERROR("bitmaps/ic_error.png"),
	SUCCESS("bitmaps/ic_success.png"),
	MEDIA_PLAY_OVERLAY("bitmaps/ic_media_play_overlay.png"),
	MEDIA_PLAY("bitmaps/ic_media_play.png"),
	MEDIA_PAUSE("bitmaps/ic_media_pause.png"),
	MEDIA_FULLSCREEN_STRETCH("bitmaps/ic_media_fullscreen_stretch.png"),
	MEDIA_FULLSCREEN_SHRINK("bitmaps/ic_media_fullscreen_shrink.png"),
	VOLUME_ON("bitmaps/ic_volume_on.png"),
	VOLUME_OFF("bitmaps/ic_volume_off.png");

	private final String path;

	Drawables(String path) {
		this.path = path;
	}

	/**
	 * The image scaled for the screen (its pixels are taken as mdpi), or null when it can not be
	 * read.
	 */
	public Drawable createDrawable(Context context) {
		try (InputStream is = Drawables.class.getClassLoader().getResourceAsStream(path)) {
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
			return new BitmapDrawable(context.getResources(), bitmap);
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				RFMLog.v("Drawables", "createDrawable", "Failed to load " + path + " " + e.getMessage());
			}
			return null;
		}
	}
}
