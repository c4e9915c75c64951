/*
 * Shows an image fetched from a URL through ImageLoader. It displays a placeholder drawable while
 * loading and whenever a load fails. The isLoaded and lockFlag fields gate load: a finished load
 * or a locked view skips any new fetch, and recycle or enforceReset clear isLoaded so the image
 * can be fetched again. The load options are built once and reused, and the success and failure
 * callbacks update the view's state and size before the optional listeners are notified.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.garmeren.R;
import com.garmeren.utils.imageload.ImageLoadListener;
import com.garmeren.utils.imageload.ImageLoadOptions;
import com.garmeren.utils.imageload.ImageLoader;

public class PhotoView extends ImageView {

    /**
     * When no error drawable has been chosen, this makes load use the transparent background as
     * the placeholder.
     */
    private Boolean transparentFlag = false;

    public static final int SHAPE_DEFAULT = 0;
    public static final int SHAPE_SQUARE = 1;
    public static final int SHAPE_NONE = -1;

    private String photoUrl;

    private ImageLoadOptions options;

    private OnPhotoLoadedListener onSuccessListener;
    private OnPhotoFailedListener onFailedListener;

    /**
     * Set only by a successful load callback, and cleared by failure, recycle and enforceReset.
     */
    private Boolean isLoaded = false;

    private Boolean animationFlag = false;

    /**
     * Zero means "not chosen yet". load then picks a default and stores it, so later failures show
     * that same drawable.
     */
    private int errorResId = 0;

    /**
     * While true, load returns at once, so a locked image is never fetched.
     */
    private Boolean lockFlag = false;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle, String photoUrl) {
        super(context, attrs, defStyle);
        this.photoUrl = photoUrl;


    }

    public PhotoView(Context context, AttributeSet attrs, String photoUrl) {
        super(context, attrs);
        this.photoUrl = photoUrl;
    }

    public PhotoView(Context context, String photoUrl) {
        super(context);
        this.photoUrl = photoUrl;
    }


    @Override
    public void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception ignore) {

        } catch (Error ex) {

        }

    }

    public Boolean getLockFlag() {
        return lockFlag;
    }

    public void setLockFlag(Boolean lockFlag) {
        this.lockFlag = lockFlag;
    }

    public void animaEnable() {
        this.animationFlag = true;
    }

    public void animaDisable() {
        this.animationFlag = false;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setTransparentFlag(Boolean transparentFlag) {
        this.transparentFlag = transparentFlag;

    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setErrorResId(int errorResId) {
        this.errorResId = errorResId;
    }

    public void enforceReset() {
        // Lets the next load fetch again without releasing the current bitmap, unlike recycle.
        isLoaded = false;
    }

    public void load() {
        if (isLoaded || lockFlag) {
            return;
        }
        if (photoUrl == null || photoUrl.length() == 0) {
            return;
        }
        // The placeholder is chosen in order: an explicit error drawable first, then the
        // transparent background if the flag is set, then the map icon for any URL containing
        // "staticmap", and otherwise the blank picture.
        if (errorResId > 0) {
            setImageResource(errorResId);
        } else {
            if (transparentFlag) {
                errorResId = R.drawable.bg_transparent;
            } else if (photoUrl.indexOf("staticmap") >= 0) {
                errorResId = R.drawable.icon_map;
            } else {
                errorResId = R.drawable.blank_picture;
            }
            setImageResource(errorResId);
        }
        // The first load fixes the target size from the current layout params and fixes the
        // placeholder. Later loads change only the URL and the MD5-based identity, so resetOptions
        // is needed to pick up a new size.
        if (options == null) {
            options = ImageLoadOptions.buildOption(photoUrl, true, getLayoutParams().width, getLayoutParams().height, errorResId, new ImageLoadListener() {


                @Override
                public void onLoaded(Bitmap bmp, int reWidth, int reHeight) {
                    isLoaded = true;
                    if (animationFlag) {
                        AlphaAnimation am = new AlphaAnimation(0.1f, 1.0f);
                        am.setDuration(500);
                        startAnimation(am);
                    }
                    // Both 0 and -1 are treated as "keep the current layout size". Any other
                    // returned dimension replaces the view's layout width or height.
                    if (reWidth != 0 && reWidth != -1) {
                        getLayoutParams().width = reWidth;
                    }
                    if (reHeight != 0 && reHeight != -1) {
                        getLayoutParams().height = reHeight;
                    }

                    setImageBitmap(bmp);
                    setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (onSuccessListener != null) {
                        onSuccessListener.onLoaded(PhotoView.this);
                    }
                }

                @Override
                public void onFailed() {
                    // Clearing the flag lets a later load call retry this URL.
                    isLoaded = false;
                    setImageResource(errorResId);
                    if (onFailedListener != null) {
                        onFailedListener.onFailed(PhotoView.this);
                    }

                }
            });
        } else {
            this.options.setUrl(photoUrl);
            options.setIdentity(ImageLoadOptions.generateMD5Identity(photoUrl));
        }
        ImageLoader.loadImage(options);

    }

    /**
     * Detaches the callback and drops the options, so the next load builds fresh options from the
     * current size and placeholder.
     */
    public void resetOptions() {
        if (options != null) {
            options.setOnImageLoadListener(null);
            options = null;
        }
    }

    public void recycle() {
        if (photoUrl == null || photoUrl.length() == 0) {
            return;
        }

        // The bitmap is recycled only when this view finished a load and its drawable is a
        // BitmapDrawable. The loader's own release step still runs whenever options exist.
        if (isLoaded) {

            isLoaded = false;
            if (getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable drawable = (BitmapDrawable) getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = drawable.getBitmap();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

                setImageBitmap(null);
            }
        }

        if (options != null) {
            ImageLoader.recycleImage(options);
        }
    }

    public void setOnPhotoLoadedListener(OnPhotoLoadedListener listener) {
        this.onSuccessListener = listener;
    }


    public void setOnPhotoFailedListener(OnPhotoFailedListener listener) {
        this.onFailedListener = listener;
    }

    public interface OnPhotoLoadedListener {

        void onLoaded(PhotoView photoView);
    }

    public interface OnPhotoFailedListener {

        void onFailed(PhotoView photoView);
    }
}
