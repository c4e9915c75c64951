package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pull-to-refresh holder for one scrolling child (a ScrollView or a ListView, given in the layout).
 * When the child is scrolled to its top, dragging down pulls it down and shows the refresh_top_item
 * header above it. Released past the header's height, the header stays with a spinner and the
 * RefreshListener is called; finishRefresh hides the header again and shows the time of the
 * update. Released earlier, the child springs back.
 */
public class DragDownRefreshView extends ViewGroup {

    public interface RefreshListener {
        void onRefresh(DragDownRefreshView view);
    }

    private View headerView;
    private TextView hintView;
    private TextView timeView;
    private ImageView arrowView;
    private ProgressBar progressView;
    private int headerHeight;
    private int touchSlop;

    /** How far the content is moved down, in pixels; the header sits just above it. */
    private int offset = 0;
    private boolean refreshing = false;
    private boolean dragging = false;
    private boolean releaseShown = false;
    private float downX, downY;
    private RefreshListener refreshListener;

    public DragDownRefreshView(Context context) {
        super(context);
        init();
    }

    public DragDownRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragDownRefreshView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The header is the first child; the child given in the layout comes after it.
     */
    private void init() {
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_top_item, this, false);
        addView(headerView, 0);
        hintView = (TextView) headerView.findViewById(R.id.refresh_hint);
        timeView = (TextView) headerView.findViewById(R.id.refresh_time);
        arrowView = (ImageView) headerView.findViewById(R.id.arrow);
        progressView = (ProgressBar) headerView.findViewById(R.id.progress);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Ends a refresh: hides the header, puts the content back at the top and shows the time of
     * this update in the header.
     */
    public void finishRefresh() {
        refreshing = false;
        progressView.setVisibility(View.GONE);
        arrowView.setVisibility(View.VISIBLE);
        showHint(false);
        timeView.setText(getResources().getString(R.string.LAST_UPDATED) + " "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        moveTo(0);
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Whether the content shows its first line, so that a pull down means a refresh and not a
     * scroll.
     */
    private boolean isContentAtTop() {
        View content = getContent();
        if (content == null) {
            return true;
        }
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return content.getScrollY() <= 0;
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        requestLayout();
        invalidate();
    }

    private void showHint(boolean release) {
        releaseShown = release;
        hintView.setText(release ? R.string.REFRESH_RELEASE : R.string.REFRESH_DOWN);
        arrowView.setImageResource(release ? R.drawable.refresh_arrow_up : R.drawable.refresh_arrow_down);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        View content = getContent();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            contentWidth = content.getMeasuredWidth();
            contentHeight = content.getMeasuredHeight();
        }
        int width = resolveSize(contentWidth, widthMeasureSpec);
        int height = resolveSize(contentHeight, heightMeasureSpec);
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        headerView.layout(0, offset - headerHeight, width, offset);
        View content = getContent();
        if (content != null) {
            content.layout(0, offset, width, offset + content.getMeasuredHeight());
        }
    }

    /**
     * Takes the gesture from the content once it is a downward drag that starts with the content
     * at its top. Nothing is taken while refreshing.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (dy > touchSlop && dy > Math.abs(event.getX() - downX) && isContentAtTop()) {
                    dragging = true;
                }
                break;
        }
        return dragging;
    }

    /**
     * The content follows the finger at half its speed. Released past the header's height, the
     * refresh starts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                if (!dragging && dy > touchSlop && dy > Math.abs(event.getX() - downX) && isContentAtTop()) {
                    dragging = true;
                }
                if (dragging) {
                    int newOffset = Math.max(0, (int) (dy / 2));
                    boolean release = newOffset >= headerHeight;
                    if (release != releaseShown) {
                        showHint(release);
                    }
                    moveTo(newOffset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (event.getAction() == MotionEvent.ACTION_UP && headerHeight > 0 && offset >= headerHeight) {
                        startRefresh();
                    } else {
                        showHint(false);
                        moveTo(0);
                    }
                }
                return true;
        }
        return true;
    }

    private void startRefresh() {
        refreshing = true;
        arrowView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        hintView.setText(R.string.LOADING);
        moveTo(headerHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        }
    }
}
