package com.syrodex.util;

/**
 * Options for caching one download. By default caching is off, there is no key, the size limit is
 * 2 MiB (2,097,152 bytes), and expiry is 0.
 */
public class CacheCriteria {

  /*
   * Decide any cache usage
   */
  private boolean cacheData = false;


  /*
   * Cache key which identifies this object
   */
  private String cacheKey = null;

  /*
   * what kind of data to be returned
   */
  private int cacheDataType = 0;

  /*
   * Maximum allowed size of the data
   */
  private int maxAllowedSize = 2 * 1024 * 1024;

  /*
   * Cache expiry, 0 by default
   */
  private long cacheExpiry = 0;


  /**
   * Reassigns the same values as the field initializers, so change both together.
   */
  public CacheCriteria(){
    this.cacheDataType = 0;
    this.cacheData = false;
    this.cacheKey = null;
    this.maxAllowedSize = 2 * 1024 * 1024;
    this.cacheExpiry = 0;
  }

  public int getCacheDataType() {
    return cacheDataType;
  }
  public void setCacheDataType(int mCacheDataType) {
    this.cacheDataType = mCacheDataType;
  }
  public boolean isCacheData() {
    return cacheData;
  }
  public void setCacheData(boolean mCacheData) {
    this.cacheData = mCacheData;
  }
  public String getCacheKey() {
    return cacheKey;
  }
  public void setCacheKey(String mCacheKey) {
    this.cacheKey = mCacheKey;
  }
  public int getMaxAllowedSize() {
    return maxAllowedSize;
  }
  public void setMaxAllowedSize(int mMaxAllowedSize) {
    this.maxAllowedSize = mMaxAllowedSize;
  }
  public long getCacheExpiry() {
    return cacheExpiry;
  }
  public void setCacheExpiry(long mCacheExpiry) {
    this.cacheExpiry = mCacheExpiry;
  }
}
