/*
 * Bundles a key, an input stream and an integer type tag; AppCacheService fills the key with the
 * file's absolute path.
 */
package com.syrodex.util;

import java.io.InputStream;

public class CacheData {

    private String key;

    /**
     * Held by reference, so every reader consumes the same stream.
     */
    private InputStream inputStream;

    private int dataType;

    public CacheData(String key, InputStream inputStream, int dataType) {
        super();
        this.key = key;
        this.inputStream = inputStream;
        this.dataType = dataType;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the inputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public int getDataType() {
        return dataType;
    }

    public long getSize() {
        if(inputStream != null) {

        }
        return 0;
    }
}
