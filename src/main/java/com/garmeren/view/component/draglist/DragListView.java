/*
 * ListView whose rows are reordered by dragging a handle view inside each row. A down touch on a
 * row's handle snapshots the row into a bitmap floated in its own window; move events slide that
 * image, track the row under the finger and have the DragAdapter swap the dragged item toward it.
 * Release or cancel removes the image and reports the dragged item. Near the top or bottom edge,
 * main-looper handlers keep scrolling step by step while isScroll stays true. The adapter must be
 * a DragAdapter.
 */
package com.garmeren.view.component.draglist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

public class DragListView extends ListView {
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    /**
     * Adapter position of the row under the finger; -1 when the down touch hit no row.
     */
    private int dragPosition;
    /**
     * Finger distance from the top of the grabbed row.
     */
    private int dragPoint;
    /**
     * Gap between raw screen Y and list Y, used to place the floating image in screen coordinates.
     */
    private int dragOffset;
    private ImageView dragImageView;
    private int dragColor = Color.RED;
    private int moveHeight = 0;
    /**
     * Position the dragged item currently holds in the adapter; -1 until the first move of a drag.
     */
    private int changePosition = -1;
    private int upScrollBounce, downScrollBounce;
    private long scrollDelayMillis = 10;
    private RefreshHandler scrollDelayUp = new RefreshHandler(Looper.getMainLooper(), true);
    private RefreshHandler scrollDelayDown = new RefreshHandler(Looper.getMainLooper(), false);
    /**
     * Pixels moved per scroll step, set between minSH and maxSH.
     */
    private int scrollHeight = 4;
    private int maxSH = 20;
    private int minSH = 4;
    private boolean isScroll = false;
    private int itemHeight;
    private int dragImageId;
    /**
     * Finger Y clamped to the list's height; used for hit tests and scroll speed.
     */
    private int middleY;
    private int middleX;
    private DragMessage dragItem = null;
    private OnSortDraggedListener onSortDraggedListener;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoveHeight(int moveHeight) {
        this.moveHeight = moveHeight;
    }

    public void setDragColor(int dragColor) {
        this.dragColor = dragColor;
    }

    public void setDragImageId(int dragImageId) {
        this.dragImageId = dragImageId;
    }

    public void setOnSortDraggedListener(OnSortDraggedListener onSortDraggedListener) {
        this.onSortDraggedListener = onSortDraggedListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == 0) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            this.dragPosition = this.pointToPosition(x, y);
            if (this.dragPosition == -1) {
                return super.onInterceptTouchEvent(ev);
            } else {
                // Child index is the adapter position minus the first visible position.
                ViewGroup itemView = (ViewGroup) this.getChildAt(this.dragPosition - this.getFirstVisiblePosition());
                DragAdapter adapter = (DragAdapter) this.getAdapter();
                dragItem = adapter.getItem(this.dragPosition);
                this.itemHeight = itemView.getHeight();
                this.dragPoint = y - itemView.getTop();
                this.dragOffset = (int) (ev.getRawY() - (float) y);
                View dragger = itemView.findViewById(dragImageId);
                // A drag starts only when x lies strictly inside the handle's horizontal bounds;
                // with no matching handle view the row is not draggable.
                if (dragger != null && x > dragger.getLeft() && x < dragger.getWidth() + dragger.getLeft()) {
                    // moveHeight sets the edge bands only if positive and under half the height:
                    // height 900, moveHeight 100 gives 100 and 800, otherwise thirds give 300 and
                    // 600.
                    if (moveHeight > 0 && moveHeight < getHeight() / 2) {
                        upScrollBounce = moveHeight;
                        downScrollBounce = this.getHeight() - moveHeight;
                    } else {
                        upScrollBounce = this.getHeight() / 3;
                        downScrollBounce = this.getHeight() * 2 / 3;
                    }

                    itemView.setDrawingCacheEnabled(true);
                    Drawable background = itemView.getBackground();
                    // The drag colour is applied only while the cache is captured, so the snapshot
                    // is tinted and the row keeps its own background.
                    itemView.setBackgroundColor(dragColor);
                    Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
                    itemView.setBackgroundDrawable(background);
                    this.startDrag(bm, y);
                    // Both branches return false, so the list still gets the events; onTouchEvent
                    // takes over once the floating image exists.
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Dragging runs only while a floating image exists and the down touch hit a row.
        if (this.dragImageView != null && this.dragPosition != -1) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                default:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // stopDrag clears isScroll, ending any scroll loop, and resets changePosition
                    // before the drop is reported.
                    this.stopDrag();
                    this.onDrop();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int moveY = (int) ev.getY();
                    int moveX = (int) ev.getX();
                    middleX = moveX;
                    // Example with height 900: finger at -20 gives 0, at 950 gives 900.
                    if (moveY <= 0) {
                        middleY = 0;
                    } else if (moveY >= getHeight()) {
                        middleY = getHeight();
                    } else {
                        middleY = moveY;
                    }
                    // This swap uses the position found on the previous move, before onDrag looks
                    // up the new one.
                    dragPositionChanged();
                    this.onDrag(moveY);
            }
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private void dragPositionChanged() {
        final DragAdapter adapter = (DragAdapter) getAdapter();
        if (changePosition != dragPosition) {
            // The first call only marks the grabbed item with MOVE_FLAG; later calls swap it one
            // step to each new position.
            if (changePosition == -1) {
                changePosition = dragPosition;
                adapter.setFlag(changePosition, DragMessage.MOVE_FLAG);
            } else {
                adapter.swap(changePosition, dragPosition);
                changePosition = dragPosition;
            }
        }
    }

    private void startDrag(Bitmap bm, int y) {
        // Removes any leftover floating image and resets drag state first.
        this.stopDrag();
        this.windowParams = new WindowManager.LayoutParams();
        this.windowParams.gravity = 48;
        this.windowParams.x = 0;
        // Puts the image's top on the grabbed row's top: y 250, dragPoint 30, dragOffset 200 gives
        // 420.
        this.windowParams.y = y - this.dragPoint + this.dragOffset;
        this.windowParams.width = -2;
        this.windowParams.height = -2;
        this.windowParams.flags = 408;
        this.windowParams.format = -3;
        this.windowParams.windowAnimations = 0;
        ImageView imageView = new ImageView(this.getContext());
        imageView.setImageBitmap(bm);
        this.windowManager = (WindowManager) this.getContext().getSystemService("window");
        this.windowManager.addView(imageView, this.windowParams);
        this.dragImageView = imageView;
    }

    private void stopDrag() {
        if (this.dragImageView != null) {
            this.windowManager.removeView(this.dragImageView);
            this.dragImageView = null;
        }
        changePosition = -1;
        isScroll = false;
    }

    private void onDrag(int y) {
        if (this.dragImageView != null) {
            this.windowParams.alpha = 0.8F;
            // Keeps the image within the list: with height 900 and itemHeight 100, a top of 800 or
            // more is held at 800 plus dragOffset.
            if (middleY - dragPoint <= 0) {
                this.windowParams.y = this.dragOffset;
            } else if (middleY - dragPoint >= this.getHeight() - this.itemHeight) {
                this.windowParams.y = this.getHeight() - this.itemHeight + this.dragOffset;
            } else {
                this.windowParams.y = middleY - dragPoint + this.dragOffset;
            }
            this.windowManager.updateViewLayout(this.dragImageView, this.windowParams);
        }
        // A point between rows returns -1, which keeps the previous position.
        int tempPosition = this.pointToPosition(middleX, middleY);
        if (tempPosition != -1) {
            this.dragPosition = tempPosition;
        }

        // Scroll speed grows with the distance past the bounce line
        if (y >= upScrollBounce && y <= downScrollBounce) {
            isScroll = false;
        } else if (y < upScrollBounce) {
            // Example with defaults: upScrollBounce 300, middleY 150 gives c 0.5 and a step of 12;
            // a finger above the list gives 20.
            float a = upScrollBounce - middleY;
            float b = upScrollBounce;
            float c = a / b;
            scrollHeight = (int) ((maxSH - minSH) * c + minSH);

            isScroll = true;
            // Pending scroll messages are replaced so only one loop runs; it stops when isScroll
            // turns false.
            scrollDelayUp.removeMessages(0);
            scrollDelayDown.removeMessages(0);
            // A zero delay runs the first scroll step at once.
            scrollDelayUp.sleep(0L);
        } else if (y > downScrollBounce) {
            // Example: downScrollBounce 600, upScrollBounce 300, middleY 750 gives c 0.5 and a
            // step of 12.
            float a = middleY - downScrollBounce;
            float b = upScrollBounce;
            float c = a / b;
            scrollHeight = (int) ((maxSH - minSH) * c + minSH);
            isScroll = true;
            scrollDelayUp.removeMessages(0);
            scrollDelayDown.removeMessages(0);
            scrollDelayDown.sleep(0L);
        }
    }

    private void onDrop() {
        final DragAdapter adapter = (DragAdapter) getAdapter();
        adapter.reFlag();

        if (onSortDraggedListener != null) {
            // The listener gets the item captured at the down touch, not a position.
            onSortDraggedListener.OnSortDragged(dragItem);
        }
    }

    public void setMaxSH(int maxSH) {
        this.maxSH = maxSH;
    }

    public void setMinSH(int minSH) {
        this.minSH = minSH;
    }

    /**
     * One scroll step: refresh the row under the finger, move the dragged item there, then shift
     * that row up by scrollHeight pixels; actUp shifts it down.
     */
    private void actDown() {
        int tempPosition = this.pointToPosition(middleX, middleY);
        if (tempPosition != -1) {
            dragPosition = tempPosition;
        }
        dragPositionChanged();
        View v = this.getChildAt(this.dragPosition - this.getFirstVisiblePosition());
        setSelectionFromTop(dragPosition, v.getTop() - scrollHeight);
    }

    private void actUp() {
        int tempPosition = this.pointToPosition(middleX, middleY);
        if (tempPosition != -1) {
            dragPosition = tempPosition;
        }
        dragPositionChanged();
        View v = this.getChildAt(this.dragPosition - this.getFirstVisiblePosition());
        setSelectionFromTop(dragPosition, v.getTop() + scrollHeight);
    }

    public interface OnSortDraggedListener {
        void OnSortDragged(DragMessage dragMessage);
    }

    /**
     * Each message does one step and, while isScroll holds, reposts itself after
     * scrollDelayMillis, 10 ms by default; the loop ends at the first message after isScroll goes
     * false.
     */
    class RefreshHandler extends Handler {
        boolean isUp;

        public RefreshHandler(Looper looper, boolean isUp) {
            this.isUp = isUp;
        }

        public RefreshHandler(Looper looper) {
        }

        @Override
        public void handleMessage(Message message) {
            if (isScroll) {
                if (isUp) {
                    actUp();
                } else {
                    actDown();
                }
                sleep(scrollDelayMillis);
            }
        }

        public void sleep(long delayMillis) {
            // Messages use what 0, which the removeMessages(0) calls in onDrag cancel.
            this.sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
