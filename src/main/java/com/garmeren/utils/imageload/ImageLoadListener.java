/*
 * Callback for one load request: a scaled bitmap with the option's reported size, or a failure.
 */
package com.garmeren.utils.imageload;

import android.graphics.Bitmap;

public interface ImageLoadListener {

    void onLoaded(Bitmap bitmap, int width, int height);

    void onFailed();
}
