/*
 * Lazily created singleton that stores bitmaps on disc under a path FileManager derives from an
 * image identity. Each method recomputes that path, so the class keeps no state beyond its
 * instance. ImageLoadTask checks that a cached file exists first, then either loads it or, after
 * downloading, saves it.
 */
package com.garmeren.utils.imageload;

import android.graphics.Bitmap;

import com.garmeren.dao.FileManager;

import java.io.File;

public class ImageDiscCache {

    private static ImageDiscCache cache;

    private ImageDiscCache() {

    }

    public synchronized static ImageDiscCache getInstance() {
        if (null == cache) {
            cache = new ImageDiscCache();
        }
        return cache;
    }

    public boolean hasCacheInDisc(String identity) {
        String path = FileManager.getInstance().getLocalCachePath(identity);
        File cacheFile = new File(path);
        return cacheFile.exists();
    }

    public Bitmap loadFromDisc(String identity) {
        String path = FileManager.getInstance().getLocalCachePath(identity);
        Bitmap bitmap = FileManager.getInstance().loadPhotoFromSD(path);
        return bitmap;
    }

    public void saveToDisc(String identity, Bitmap bitmap) {
        String path = FileManager.getInstance().getLocalCachePath(identity);
        FileManager.getInstance().saveBitmapToSD(bitmap, path);
    }

    public int getSize(String identity) {
        String path = FileManager.getInstance().getLocalCachePath(identity);
        File file = new File(path);
        if (file.exists()) {
            // The length goes through a string into an int. A file longer than Integer.MAX_VALUE
            // bytes makes parseInt throw NumberFormatException, and a missing file yields 0.
            return Integer.parseInt("" + file.length());
        }
        return 0;
    }
}
