package com.syrodex.util;

/**
 * A key-addressed store. The dataType on reads is handed back inside the result, so callers can
 * tell kinds of data apart.
 */
public interface CacheServiceIF<T> {

    /**
     * Caches a given data object, by map to a key;
     *
     * @param keyIn
     * 		- The key string object.
     * @param data
     * 		- The data object to cache.
     * @return boolean - true if caching was successful.
     */
    boolean cacheData(String keyIn, T data);

    /**
     * Returns the data object that was mapped previously to the given key;
     *
     * @param key
     * 		- The key string object.
     * @param dataType 
     * 		- The data type
     * @return T - The data object by reference.
     */
    T getData(String key, int dataType);

    /**
     * Removes the data object if previously mapped to the given key;
     *
     * @param key
     * 		- The key string object.
     * @return boolean - true if removal was successful.
     */
    boolean removeData(String key);

}
