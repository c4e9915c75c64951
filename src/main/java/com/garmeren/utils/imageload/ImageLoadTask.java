/*
 * Loads one identity's bitmap on a background thread and fans it out to every attached request.
 * doInBackground reads the disc cache, or downloads through HttpClientManager and saves the result
 * to disc. onPostExecute, on the UI thread, hands each option a thumbnail sized for it, or calls
 * onFailed on all listeners. Options can be added or removed while the task waits or runs, and
 * only those present when onPostExecute runs are served. Finishing calls ImageLoader.trigge with
 * the identity to free its running slot and start the next queued task.
 */
package com.garmeren.utils.imageload;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.garmeren.dao.HttpClientManager;

import java.util.ArrayList;
import java.util.List;

public class ImageLoadTask extends AsyncTask {

    public final static int FAIL_REASON_INPUT = 1;
    public final static int FAIL_REASON_OOM = 2;

    private int failReason = 0;

    private Bitmap bitmap;

    private List<ImageLoadOptions> options;

    private ImageDiscCache discCache;

    private String identity;

    private String url;

    public ImageLoadTask(String identity, String url) {
        this.identity = identity;
        this.url = url;
        discCache = ImageDiscCache.getInstance();
        options = new ArrayList<>();
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addOption(ImageLoadOptions option) {
        options.add(option);
    }

    public void removeOption(ImageLoadOptions option) {
        options.remove(option);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            if (discCache.hasCacheInDisc(identity)) {
                bitmap = discCache.loadFromDisc(identity);
            } else {
                    bitmap = HttpClientManager.getHttpBitmap(url);
                    if(null!=bitmap)
                        discCache.saveToDisc(identity, bitmap);
            }
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (null != bitmap) {
            boolean recycleFlag = true;
            for (ImageLoadOptions option : options) {
                int width, height;
                // Scaling applies only with a positive target width and when that width or the
                // target height is below the bitmap's. For an 800x600 bitmap, width 200 with
                // height 0 gives 200x150 (600*200/800); since a height of 0 always passes, width
                // 1000 gives 1000x750.
                if (option.getWidth() > 0
                        && (option.getWidth() < bitmap.getWidth() || option.getHeight() < bitmap
                                .getHeight())) {
                    width = option.getWidth();
                    if (option.getHeight() > 0) {
                        height = option.getHeight();
                    } else {
                        height = bitmap.getHeight() * option.getWidth() / bitmap.getWidth();
                    }

                } else {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                }
               
                try {
                    if (option.isOnly()) {
                    	width -= options.indexOf(option);
                    }
                    Bitmap bmp = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                    // The listener receives the option's requested width and the same derived
                    // height, not the thumbnail's size; with width 0 and height 0 it reports 0x0.
                    if (null != option.getOnImageLoadListener())
                        option.getOnImageLoadListener().onLoaded(
                                bmp,
                                option.getWidth(),
                                option.getHeight() > 0 ? option.getHeight() : bitmap.getHeight()
                                        * option.getWidth() / bitmap.getWidth());
					// A string always equals itself, so any option that got a thumbnail without
					// OutOfMemoryError keeps the source bitmap from being recycled.
					if(bmp.toString().equals(bmp.toString()))
						recycleFlag=false;
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                }
            }
			// Recycling happens only when no option was served, e.g. when every option was removed
			// before completion.
			if(recycleFlag)
				bitmap.recycle();
        } else {
            try {
                for (ImageLoadOptions option : options) {
                    if (null != option.getOnImageLoadListener())
                        option.getOnImageLoadListener().onFailed();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ImageLoader.trigge(identity);
    }
}
