/*
 * Keeps decoded bitmaps in memory by string key and bounds their total pixel-buffer size. put adds
 * each bitmap's byte count to currentSize, then evicts least-recently-accessed entries until the
 * total fits maxSize. get reports a missing key as null.
 */
package com.syrodex.util.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.syrodex.util.RFMLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class RFMCacheManager {
	/**
	 * Access order (third argument true) moves an entry to the end on each get or put, so
	 * iteration starts at the least recently used one.
	 */
	private Map<String, Bitmap> entries = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true)); 
    int defaultLimit = DEFAULT_LIMIT;
    private long currentSize = 0;
    private long maxSize = 1000000;
    final static private int DEFAULT_LIMIT = 1024*1024*4;

   /**
    * For example, a 256 MB heap limit gives a 64 MB cache limit.
    */
   public RFMCacheManager(){
       //use 25% of the available memory
       setLimit (Runtime.getRuntime().maxMemory()/4);
   }

   public void setLimit(long new_limit){
       maxSize = new_limit;
   }

   public Bitmap get(String id){    
	   try {
		   if(!entries.containsKey(id)) {
			   return null;
		   }	   
	       return entries.get(id);
	   }
	   catch (NullPointerException ex) {
		   ex.printStackTrace();
	   }
	   return null;
   }

   public void put(String id, Bitmap bitmap){
	   try {
		   //check to see if the image has been re-fetched and 
		   //that a cached version already exists in the map
		   if(entries.containsKey(id))
			   currentSize -= sizeOf(entries.get(id));
	       entries.put(id, bitmap);
	       currentSize += sizeOf(bitmap);
	       evictToLimit();
	   }
	   catch(Throwable t) {
		   t.printStackTrace();
	   }
   }
   
   private void evictToLimit()
   {
	   if(RFMLog.canLogVerbose())
		   Log.v("RFMCacheManager", "cache size="+currentSize+" length="+entries.size());
       // Eviction stops as soon as the total fits: with maxSize 100 and three entries of 40, one
       // removal brings 120 down to 80.
       if (currentSize > maxSize){
    	   Iterator<Map.Entry<String, Bitmap>> iter = entries.entrySet().iterator(); //least recently accessed item will be the first one iterated
    	   while (iter.hasNext()) {
    		   Map.Entry<String, Bitmap> entry = iter.next();
    		   currentSize -= sizeOf(entry.getValue());
    		   iter.remove();
    		   if (currentSize <= maxSize) {
    			   break;
    		   }
    	   }
       }
   }

   public void clear(){
       try {
		   entries.clear();
		   currentSize = 0;
	   }
	   catch (NullPointerException ex) {
		   ex.printStackTrace();
	   }
   }


   /**
    * A 100x50 ARGB_8888 bitmap has 400-byte rows, giving 20000.
    */
   long sizeOf(Bitmap bitmap){
	    if (bitmap == null) {
	        return 0;
	    }
	    return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
