/*
 * Writes streams to files in one directory and reads or deletes them by key, returning reads as
 * CacheData. The directory is fixed at construction and created if missing. Every method builds
 * the file path by appending the key directly to the directory path, so a key needs its own
 * leading separator to land inside the directory. Errors come back as false or null.
 */
package com.syrodex.util;

import android.content.Context;

import com.syrodex.util.image.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * This is a basic implementation to cache a image to a file.
 *
 */
public class AppCacheService implements CacheServiceIF<CacheData> {

    /**
     * Set only by the Context constructor; it stays null when the object is built from a path.
     */
    Context context;

    private File cacheDir;

    public AppCacheService(String rootDirectory) {
        cacheDir = new File(rootDirectory);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public AppCacheService(Context context) {
        this.context = context;
        cacheDir = this.context.getCacheDir();
        if (RFMLog.canLogDebug()) {
            RFMLog.d("RFMCache", "adRequestStatus", "Cache directory for SDK " + cacheDir.getAbsolutePath());
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    @Override
    public boolean cacheData(String keyIn, CacheData cacheData) {
        try {
            // A null data object or a null stream writes nothing, yet the method still returns
            // true.
            if (cacheData != null &&  cacheData.getInputStream() != null) {
                File f = new File(cacheDir.getPath() + keyIn);
                OutputStream os = new FileOutputStream(f);
                // The finally closes the file even when copying throws; that exception then
                // reaches the outer catch and yields false.
                try {
                    ImageUtils.CopyStream(cacheData.getInputStream(), os);
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            return false;
        }
    }

    @Override
    public CacheData getData(String key, int dataType) {
        try {
            File f = new File(cacheDir.getPath() + key);
            // A missing file throws here, which gives null; otherwise the caller receives an open
            // stream and must close it.
            FileInputStream is = new FileInputStream(f);
            return new CacheData(f.getAbsolutePath(), is, dataType);
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public boolean removeData(String key) {
        try {
            File f = new File(cacheDir.getPath() + key);
            if (!f.exists()) {
                return false;
            }
            return f.delete();
        } catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            return false;
        }
    }

}
