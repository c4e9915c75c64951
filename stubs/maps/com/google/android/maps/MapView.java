// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it keeps a centre and a zoom level, maps its area linearly onto degrees
 * (the span shown halves with each zoom level, the centre is the middle of the view), draws its
 * overlays over a plain background, lays out its child views at their GeoPoints, pans when dragged
 * and offers touches and taps to its overlays.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final int touchSlop;
    private int centerLatE6 = 0;
    private int centerLonE6 = 0;
    private int zoom = MIN_ZOOM;
    private boolean satellite = false;
    // A span asked for before the view had a size; it is applied once the size is known.
    private int pendingLatSpanE6 = -1;
    private int pendingLonSpanE6 = -1;
    private float downX, downY, lastX, lastY;
    private boolean panning;

    private final Projection projection = new Projection() {
        @Override
        public GeoPoint fromPixels(int x, int y) {
            double perPixel = microDegreesPerPixel();
            double lat = centerLatE6 - (y - getHeight() / 2.0) * perPixel;
            double lon = centerLonE6 + (x - getWidth() / 2.0) * perPixel;
            lat = Math.max(-90000000, Math.min(90000000, lat));
            return new GeoPoint((int) Math.round(lat), (int) Math.round(lon));
        }

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double perPixel = microDegreesPerPixel();
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - centerLonE6) / perPixel);
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - centerLatE6) / perPixel);
            return out;
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLatE6, centerLonE6);
    }

    public Projection getProjection() {
        return projection;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /**
     * This stand-in draws no zoom controls; the zoom changes only through the MapController.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Microdegrees covered by one pixel: 360 degrees over 256 pixels at zoom 0, halved per level.
     */
    private double microDegreesPerPixel() {
        return 360e6 / (256.0 * Math.pow(2, zoom));
    }

    void moveTo(GeoPoint point) {
        centerLatE6 = point.getLatitudeE6();
        centerLonE6 = point.getLongitudeE6();
        changed();
    }

    int zoomTo(int zoomLevel) {
        pendingLatSpanE6 = -1;
        pendingLonSpanE6 = -1;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        changed();
        return zoom;
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() == 0 || getHeight() == 0) {
            pendingLatSpanE6 = latSpanE6;
            pendingLonSpanE6 = lonSpanE6;
            return;
        }
        int level = MAX_ZOOM;
        while (level > MIN_ZOOM) {
            double perPixel = 360e6 / (256.0 * Math.pow(2, level));
            if (getHeight() * perPixel >= Math.abs(latSpanE6) && getWidth() * perPixel >= Math.abs(lonSpanE6)) {
                break;
            }
            level--;
        }
        zoomTo(level);
    }

    private void changed() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingLatSpanE6 >= 0 && w > 0 && h > 0) {
            zoomToSpan(pendingLatSpanE6, pendingLonSpanE6);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A child with a GeoPoint is anchored at the point's pixel moved by (x, y); one without at the
     * pixel (x, y). The alignment (Gravity bits) tells which part of the child sits on the anchor.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point anchor = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            if (params.point != null) {
                projection.toPixels(params.point, anchor);
            } else {
                anchor.set(0, 0);
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = anchor.x + params.x;
            int top = anchor.y + params.y;
            int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            if (horizontal == Gravity.CENTER_HORIZONTAL) {
                left -= width / 2;
            } else if (horizontal == Gravity.RIGHT) {
                left -= width;
            }
            if (vertical == Gravity.CENTER_VERTICAL) {
                top -= height / 2;
            } else if (vertical == Gravity.BOTTOM) {
                top -= height;
            }
            child.layout(left, top, left + width, top + height);
        }
    }

    /**
     * Draws the background, then each overlay's shadow pass and its normal pass. Child views are
     * drawn after this, over the overlays.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(0x4A, 0x5D, 0x3F) : Color.rgb(0xEE, 0xEA, 0xE2));
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Every touch goes to the overlays first, the last added first; one returning true consumes it.
     * Otherwise a drag pans the map, and a touch that ends without moving is a tap, offered to
     * the overlays through onTap(GeoPoint, MapView). A disabled map takes no touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!panning && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    panning = true;
                }
                if (panning) {
                    double perPixel = microDegreesPerPixel();
                    centerLonE6 -= (int) Math.round((x - lastX) * perPixel);
                    centerLatE6 += (int) Math.round((y - lastY) * perPixel);
                    centerLatE6 = Math.max(-90000000, Math.min(90000000, centerLatE6));
                    lastX = x;
                    lastY = y;
                    changed();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!panning) {
                    GeoPoint point = projection.fromPixels((int) x, (int) y);
                    for (int i = overlays.size() - 1; i >= 0; i--) {
                        if (overlays.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                }
                panning = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                panning = false;
                break;
        }
        return true;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, Gravity.TOP | Gravity.LEFT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, Gravity.TOP | Gravity.LEFT);
    }

    /**
     * Places a child on the map: at point (moved by x, y pixels) when point is set, else at the
     * pixel (x, y); alignment tells which part of the child sits there.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        public int x = 0;
        public int y = 0;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.alignment = Gravity.TOP | Gravity.LEFT;
        }
    }
}
