/*
 * Holds one caller's image request: source URL, an identity hashed from it, target size, a default
 * resource id, a disc-caching flag and the listener. The buildOption factories are the only way to
 * create instances. Each derives the identity with generateMD5Identity, which ImageLoader uses to
 * merge requests for the same image into one task and ImageDiscCache uses to name the cache file.
 */
package com.garmeren.utils.imageload;

import com.garmeren.utils.CodeUtils;

public class ImageLoadOptions {

    private int defaultResId;

    private String identity;

    private String url;

    /**
     * A width of 0 or less means no target size, so ImageLoadTask delivers the bitmap at its
     * decoded size.
     */
    private int width = 0;

    /**
     * With a positive width and a height of 0, ImageLoadTask derives the height from the bitmap's
     * aspect ratio.
     */
    private int height = 0;

    /**
     * When set, ImageLoadTask shrinks this option's thumbnail width by its position in the task's
     * option list, e.g. 200 becomes 199 at index 1.
     */
    private boolean isOnly = false;

    private boolean cacheOnDisc = true;

    private ImageLoadListener onImageLoadListener;

    private ImageLoadOptions(String url, String identity, boolean cacheOnDisc, int width,
            int height, int resId, ImageLoadListener onImageLoadListener, boolean isOnly) {
        this.url = url;
        this.identity = identity;
        this.cacheOnDisc = cacheOnDisc;
        this.onImageLoadListener = onImageLoadListener;
        this.width = width;
        this.height = height;
        this.defaultResId = resId;
        this.isOnly = isOnly;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isCacheOnDisc() {
        return cacheOnDisc;
    }

    public void setCacheOnDisc(boolean cacheOnDisc) {
        this.cacheOnDisc = cacheOnDisc;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isOnly() {
        return isOnly;
    }

    public void setOnly(boolean only) {
        isOnly = only;
    }

    public int getDefaultResId() {
        return defaultResId;
    }

    public void setDefaultResId(int defaultResId) {
        this.defaultResId = defaultResId;
    }

    public static ImageLoadOptions buildOption(String url, boolean cacheOnDisc, int width,
            int height, int resId, ImageLoadListener onImageLoadListener) {
        return new ImageLoadOptions(url, generateMD5Identity(url), cacheOnDisc, width, height,
                resId, onImageLoadListener, false);
    }


    public static ImageLoadOptions buildOption(String url, boolean cacheOnDisc, int width,
            int height, int resId, boolean isOnly, ImageLoadListener onImageLoadListener) {
        return new ImageLoadOptions(url, generateMD5Identity(url), cacheOnDisc, width, height,
                resId, onImageLoadListener, isOnly);
    }

    /**
     * Width and height 0 ask for the full decoded size.
     */
    public static ImageLoadOptions buildOption(String url, boolean cacheOnDisc, int resId,
            ImageLoadListener onImageLoadListener) {
        return new ImageLoadOptions(url, generateMD5Identity(url), cacheOnDisc, 0, 0, resId,
                onImageLoadListener, false);
    }

    public ImageLoadListener getOnImageLoadListener() {
        return onImageLoadListener;
    }

    public void setOnImageLoadListener(ImageLoadListener onImageLoadListener) {
        this.onImageLoadListener = onImageLoadListener;
    }

    public static String generateMD5Identity(String url) {
        String subPath = url;
        // The query string is dropped only for paths starting with a slash or backslash or for
        // URLs on the photo host, so "/a/b.jpg?t=1" and "/a/b.jpg?t=2" share one identity and
        // cache file, while other URLs keep their query. A "?" at index 0 leaves the string whole,
        // and a null url throws NullPointerException here.
        if (url.startsWith("\\") || url.startsWith("/") || url.contains("files.photo-host.example")) {
            int endtag = url.indexOf("?");
            if (endtag > 0) {
                subPath = url.substring(0, endtag);
            }
        }
        return CodeUtils.getEncodedMD5(subPath);
    }
}
