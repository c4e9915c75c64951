/*
 * Shows photos in equal-width vertical columns inside a scroll view, adding them one page at a
 * time and loading only tiles near the visible area. setColumn builds the columns inside the
 * inflated container. addMorePhotos turns the next page of photoList into PhotoTile views, placing
 * each in the column with the fewest tiles. Scroll changes run dealScroll, which loads tiles in a
 * window around the current offset and recycles the rest. A touch release schedules a check that
 * reports top, middle or bottom to the OnScrollListener, and the default listener adds the next
 * page at the bottom.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll view that lays photo tiles out in columns and loads more pages when scrolled to the bottom.
 */
public class ImageScrollView extends ScrollView {
	
	public static interface OnScrollListener {
        void onTop();
        void onScroll();
        void onBottom();
    }
	
	private LayoutInflater mInflater;
	private View view;
	private LinearLayout columnContainer;
	private List<LinearLayout> columnList;
	private List<Photo> photoList = new ArrayList<Photo>();
	private List<PhotoTile> photoViewList = new ArrayList<PhotoTile>();
	private Integer pagesize = 20;
	private Integer pageNum = 0;
	private int tileWidth = 0;
	public int columnCount = 0;
	
	private OnScrollListener onScrollListener;
	
	/**
	 * Message 1 is the position check after a touch release. Message 2 reruns dealScroll with the
	 * last offset saved in t.
	 */
	private Handler handler;
	private int oldTop = 0;
	private int scroll_height;
	private int t = 0;
	private DeviceLocationInfo event;
	public Boolean isFront = false;
	
	public ImageScrollView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public int computeVerticalScrollRange() {
		return super.computeHorizontalScrollRange();
	}

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public int computeVerticalScrollOffset() {
		return super.computeVerticalScrollOffset();
	}

	/**
	 * tileWidth leaves 10 px per column for the right margin, so w = 720 with 3 columns gives 230
	 * px tiles. Expected to run before addMorePhotos or removeAllChildren, which both use
	 * columnList.
	 */
	public void setColumn(int columnCount, int w) {
		this.columnCount = columnCount;
		tileWidth = (w / columnCount) - 10;
		columnList = new ArrayList<LinearLayout>();
		for (int i = 0; i < columnCount; i++) {
			LinearLayout column = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tileWidth, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1.0f;
			layoutParams.setMargins(0, 0, 10, 0);
			column.setOrientation(LinearLayout.VERTICAL);
			columnContainer.addView(column);
			columnList.add(column);
			column.setLayoutParams(layoutParams);
		}
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Reports that it can scroll in either direction, even at the ends.
		return true;
	}

	/**
	 * Resets paging to the first page and recycles every tile before emptying the columns. A
	 * following addMorePhotos starts again from index 0 of whatever photoList then holds.
	 */
	public void removeAllChildren() {
		pageNum = 0;
		photoList.clear();
		for (PhotoTile pv : photoViewList) {
			pv.recycle();
		}
		photoViewList.clear();
		for (LinearLayout column : columnList) {
			column.removeAllViews();
		}
	}

	public ImageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		init();
	}

	public ImageScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init() {
		// The container becomes the scroll view's only child, and getView later reads it back as
		// child 0.
		View container = mInflater.inflate(R.layout.waterfall_container, null);
		columnContainer = (LinearLayout) container.findViewById(R.id.columnContainer);
		addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setOnTouchListener(onTouchListener);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// Bottom is reached when the content height no longer exceeds the scroll
					// offset plus the visible height. The bottom test comes first, so content
					// shorter than the view reports bottom, not top.
					if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
						if (onScrollListener != null) {
							onScrollListener.onBottom();
						}
					} else if (getScrollY() == 0) {
						if (onScrollListener != null) {
							onScrollListener.onTop();
						}
					} else {
						if (onScrollListener != null) {
							onScrollListener.onScroll();
						}
					}
					break;
				case 2:
					dealScroll(t);
					break;
				default:
					break;
				}
			}
		};
		// The default listener only reacts to the bottom, where it loads the next page.
		// setOnScrollListener replaces this behaviour entirely.
		onScrollListener = new OnScrollListener() {

			public void onTop() {

			}

			public void onScroll() {

			}

			public void onBottom() {
				addMorePhotos();
			}

		};
	}

	/**
	 * Must be called before touch releases can trigger the position check, since both the touch
	 * listener and message 1 depend on view.
	 */
	public void getView() {
		view = this.getChildAt(0);
		if (view != null) {
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if ((view != null) && (onScrollListener != null)) {
					// The position is judged 200 ms after the finger lifts, not at the release
					// itself.
					handler.sendMessageDelayed(handler.obtainMessage(1), 200);
				}
				break;
			}
			return false;
		}
	};

	/**
	 * Halves the fling velocity, so flings travel a shorter distance.
	 */
	public void fling(int velocityY) {
		super.fling(velocityY / 2);
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		dealScroll(t);
	}

	// Loads tiles near the visible area and recycles the rest.
	private void dealScroll(int t) {
		this.t = t;
		scroll_height = (getMeasuredHeight() / 10) * 10;
		Integer currTop = (t / 10) * 10;
		int offset = Math.abs(currTop - oldTop);
		if (offset > 0 && offset < 10) {
		} else {
			// Offsets are rounded down to tens. The load window starts one view height plus 200 px
			// above currTop, or at 0 when currTop is 1000 or less for an 800 px view. It ends at
			// the bottom of the visible area. For example, height 800 and t = 1234 give currTop
			// 1230, beginTop 230 and endTop 2030.
			Integer beginTop = currTop - 200 > scroll_height ? currTop - scroll_height - 200 : 0;
			Integer endTop = currTop + scroll_height;
			for (PhotoTile tile : photoViewList) {
				// getTop is the tile's position within its column.
				if (tile.getTop() >= beginTop && tile.getTop() < endTop) {
					tile.load();
				} else {
					tile.recycle();
				}
			}
		}
	}

	/**
	 * Recomputes the load window at the last offset and triggers every tile before marking the
	 * view as in front.
	 */
	public void toFront() {
		dealScroll(t);
		for (PhotoTile tile : photoViewList) {
			tile.trigger();
		}
		isFront = true;
	}

	public void toBack() {
		isFront = false;
		for (PhotoTile tile : photoViewList) {
			tile.recycle();
		}
	}

	/**
	 * Copies the list and leaves pageNum and existing tiles as they are.
	 */
	public void setPhotoList(List<Photo> list) {
		photoList = new ArrayList<Photo>();
		photoList.addAll(list);
	}

	public List<Photo> getPhotoList() {
		return photoList;
	}

	/**
	 * Picks the column with the fewest tiles, not the shortest in pixels, and ties go to the
	 * earliest column. With three empty columns, tiles fill columns 1, 2, 3, 1 and so on in turn.
	 */
	public LinearLayout getMinHeightContainer() {
		LinearLayout min = null;
		for (LinearLayout temp : columnList) {
			if (min == null) {
				min = temp;
			} else {
				if (min.getChildCount() > temp.getChildCount()) {
					min = temp;
				}
			}
		}
		return min;
	}

	public List<PhotoTile> getSelected() {
		List<PhotoTile> selecteds = new ArrayList<PhotoTile>();
		for (PhotoTile tile : photoViewList) {
			if (tile.isSelected()) {
				selecteds.add(tile);
			}
		}
		return selecteds;
	}

	/**
	 * Toggles only selected tiles, turning each one off and leaving the rest untouched.
	 */
	public void clearSelected() {
		for (PhotoTile tile : photoViewList) {
			if (tile.isSelected()) {
				tile.toggleSelected();
			}
		}
	}

	public int count() {
		return (photoList != null) ? photoList.size() : 0;
	}

	/**
	 * With pagesize 20 and 45 photos, successive calls add indexes 0 to 19, 20 to 39 and 40 to 44.
	 * Later calls add nothing and leave pageNum at 3.
	 */
	public void addMorePhotos() {
		int currentCount = pageNum * pagesize;
		if (photoList.size() > currentCount) {
			for (int i = currentCount; i < (currentCount + pagesize) && i < photoList.size(); i++) {
				Photo photo = photoList.get(i);
				PhotoTile photoTile = PhotoTile.createTile(getContext(), event, photo);
				photoViewList.add(photoTile);
				getMinHeightContainer().addView(photoTile);
				LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(tileWidth > 0 ? tileWidth : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				paras.setMargins(0, 10, 0, 0);
				photoTile.setLayoutParams(paras);
				photoTile.setImageSize(tileWidth);
				// Only the first ten photos overall load immediately. The rest wait for the
				// delayed dealScroll posted below.
				if (i < 10) {
					photoTile.load();
				}
			}
			pageNum++;
		}
		// Posted even when nothing was added, so the load window is recomputed 200 ms later from
		// the last scroll offset.
		handler.sendMessageDelayed(handler.obtainMessage(2), 200);
	}

}
