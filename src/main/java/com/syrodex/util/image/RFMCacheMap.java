/*
 * Declares a generic class with two long counters, hits and misses, starting at zero.
 */
package com.syrodex.util.image;

public class RFMCacheMap <K,V>
{
	private long hitCount = 0;
	private long missCount = 0;

	public RFMCacheMap(final int maxSize) {
		super();
	}
}
