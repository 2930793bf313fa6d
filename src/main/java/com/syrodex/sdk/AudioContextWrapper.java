package com.syrodex.sdk;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context wrapper that hands out the audio service of the
 * application context instead of the wrapped base Context.
 */
class AudioContextWrapper extends ContextWrapper {

	/**
	 * Parameterized Constructor
	 * @param base  base context 
	 */
	private AudioContextWrapper(Context base) {
		super(base);
	}
	
	/**
	 * Call to wrap a ContextWrapper around a base Context.
	 * 
	 * @param base	base Context
	 * @return	Modified ContextWrapper 
	 */
	static ContextWrapper wrap(Context base) {
		return new AudioContextWrapper(base);
	}
	
	/**
	 * Override getSystemService to obtain the audio service from
	 * the application context.
	 */
	@Override
	public Object getSystemService(String name){
		// Only the audio service comes from the application context; every other service still
		// resolves through the wrapped base context.
		if(Context.AUDIO_SERVICE.equals(name)){
			return getApplicationContext().getSystemService(name);
		}
		
		return super.getSystemService(name);
	}
}
