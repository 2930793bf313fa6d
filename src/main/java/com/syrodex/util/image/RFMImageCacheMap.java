/*
 * Stores values in access order and keeps a running byte total of the bitmaps added through put.
 */
package com.syrodex.util.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.syrodex.util.RFMLog;

import java.util.LinkedHashMap;

public class RFMImageCacheMap<K,V> extends LinkedHashMap<K,V> {

	private long capacity = 0;
	private long currentSize = 0;

	public RFMImageCacheMap(int _capacity) {
		super(_capacity+1, 1.1f, true);
		capacity = _capacity;
	}

	@Override
	public V put(K key, V value) {

		try {
			if(this.containsKey(key))
				currentSize -= sizeOf(value);

			currentSize += sizeOf(value);
			
		}
		catch(Throwable e) {
			e.printStackTrace();
			if(RFMLog.canLogInfo())
				Log.i("RFMImageCache", "Errors while adding an entry to map");
		}

		return super.put(key, value);
	}

	long sizeOf(V value){
		if (value == null) {
	        return 0;
	    }
		// Values must be Bitmaps, since any other type throws ClassCastException, which put
		// catches and logs before still storing the entry.
		Bitmap bitmap = (Bitmap) value;
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
