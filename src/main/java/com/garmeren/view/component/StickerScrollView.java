/*
 * Lays photos out as a multi-column waterfall of StickerTile views and loads pages of 20 as the
 * user nears the bottom. Callers set up columns with setColumn, supply photos with setPhotoList,
 * call getView so the bottom check can measure content, and then call addMorePhotos. Each scroll
 * change runs dealScroll, which loads tiles near the visible area and recycles the others.
 * Releasing a touch posts message 1, which after 200 ms reports bottom, top or scroll, and the
 * default listener loads the next page at the bottom. Adding a page posts message 2 to run
 * dealScroll again once the new tiles are in place.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class StickerScrollView extends ScrollView {

	private LayoutInflater mInflater;
	private LinearLayout columnContainer;
	private List<LinearLayout> columnList;
	private List<Photo> photoList;
	private List<StickerTile> stickerList;
	private DeviceLocationInfo event;
	private Handler handler;
	private Integer pagesize, pageNum;
	private OnScrollListener onScrollListener;
	private OnTileClickListener onTileClickListener;
	private View view;
	private int scroll_height;
	private int tileWidth = 0;
	public int columnCount = 0;
	
	/**
	 * Acts only on finger release, and only after getView has set view. It returns false, so the
	 * ScrollView still handles the touch itself.
	 */
	OnTouchListener onTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if(view != null && onScrollListener != null){
					// The position is checked 200 ms after release, not at the moment of release.
					handler.sendMessageDelayed(handler.obtainMessage(1),200);
				}
				break;
			}
			return false;
		}
	};
	
	private int oldTop = 0;
	/**
	 * The last scroll offset seen by dealScroll, which toFront and message 2 reuse.
	 */
	private int t = 0;
	public Boolean isFront =false;
	
	public StickerScrollView(Context context) {
		super(context);
		photoList = new ArrayList<Photo>();
		stickerList = new ArrayList<StickerTile>();
		pagesize = 20;
		pageNum = 0;
		mInflater = LayoutInflater.from(context);
		init();
	}

	public StickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		photoList = new ArrayList<Photo>();
		stickerList = new ArrayList<StickerTile>();
		pagesize = 20;
		pageNum = 0;
		mInflater = LayoutInflater.from(context);
		init();
	}

	public StickerScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		photoList = new ArrayList<Photo>();
		stickerList = new ArrayList<StickerTile>();
		pagesize = 20;
		pageNum = 0;
		mInflater = LayoutInflater.from(context);
		init();
	}
	
	public int computeVerticalScrollRange() { 
		return super.computeHorizontalScrollRange();
	} 

	public int computeVerticalScrollOffset() { 
		return super.computeVerticalScrollOffset();
	} 
	
	public static interface OnTileClickListener{
		public void onTileClick(View tile, Object obj);
	}
	
	public void setOnTileClickListener(OnTileClickListener onTileClickListener){
		this.onTileClickListener = onTileClickListener;
	}

	/**
	 * columnCount must be positive, or the division throws. For example, w 720 with 3 columns
	 * gives 720/3 − 10 = 230 px per tile, and the 10 subtracted matches the right margin set
	 * below.
	 */
	public void setColumn(int columnCount, int w) {
		this.columnCount = columnCount;
		this.tileWidth = (w / columnCount) - 10;
		columnList = new ArrayList<LinearLayout>();
		for (int i = 0; i < columnCount; i++) {
			LinearLayout column = new LinearLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tileWidth, LayoutParams.WRAP_CONTENT);
			layoutParams.weight = 1;
			layoutParams.setMargins(0, 0, 10, 0);
			column.setOrientation(LinearLayout.VERTICAL);
			columnContainer.addView(column);
			columnList.add(column);
			column.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Resets paging and empties photoList, so setPhotoList must run again before addMorePhotos
	 * shows anything. It needs setColumn to have run, because it walks columnList.
	 */
	public void removeAllChildren() {
        pageNum = 0;
        photoList.clear();
		for(StickerTile pv: stickerList){
			pv.recycle();
			pv.setOnTileClickListener(null);
		}
		stickerList.clear();
		for(LinearLayout column: columnList){
			column.removeAllViews();
		}
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Always reports that it can scroll, whatever the content height.
		return true;
	}

	private void init() {
		View container = mInflater.inflate(R.layout.waterfall_container, null);
		columnContainer = (LinearLayout) container.findViewById(R.id.columnContainer);
		addView(container, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOnTouchListener(onTouchListener);
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					// For example, with content 2000 px tall, a view 800 px tall and a scroll of
					// 1200, 2000 ≤ 2000 counts as the bottom. A bottom check wins over a top check
					// when content is shorter than the view.
					if(view.getMeasuredHeight() <= getScrollY() + getHeight()){
						if(onScrollListener!=null){
							onScrollListener.onBottom();
						}
					}else if (getScrollY() == 0){
						if(onScrollListener!=null){
							onScrollListener.onTop();
						}
					}else{
						if(onScrollListener!=null){
							onScrollListener.onScroll();
						}
					}
					break;
				case 2:
					// Re-applies the load window at the last offset, so newly added tiles beyond
					// the first ten get loaded if they are near the visible area.
					dealScroll(t);
					break;
				}
			};
		};
		// Replacing this with setOnScrollListener drops the automatic paging unless the new
		// listener calls addMorePhotos itself.
		onScrollListener = new OnScrollListener() {
			@Override
			public void onTop() {

			}

			@Override
			public void onScroll() {

			}

			@Override
			public void onBottom() {
				addMorePhotos();
			}
		};
	}
	
	/**
	 * Stores the inflated container, the only child, so handler message 1 can measure the content
	 * height.
	 */
	public void getView(){
		view = getChildAt(0);
		if(view!=null){
		}
	}
	
	public void setOnScrollListener(OnScrollListener onScrollListener){
		this.onScrollListener = onScrollListener;
	}
	
	public static interface OnScrollListener{
		public void onBottom();
		public void onTop();
		public void onScroll();		
	}
	
	@Override
	public void fling(int velocityY) {
		// Halves every fling velocity, so flings travel a shorter distance.
		super.fling(velocityY/2);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		dealScroll(t);
	}
	
	// Loads tiles near the visible area and recycles the rest.
	private void dealScroll(int t) {
		this.t = t;
		// Both heights are rounded down to tens. Example: view 800 and offset 1500 give beginTop
		// 1500 − 800 − 200 = 500 and endTop 2300, and only tiles whose top within their column
		// falls in [500, 2300) are loaded. Near the top, such as offset 300, the window starts at
		// 0.
		scroll_height = getMeasuredHeight()/10*10;
		Integer currTop = t/10*10; 
		int offset = Math.abs(currTop - oldTop);
		if(!(offset > 0 &&  offset < 10)){
			Integer beginTop = 0;
			if(currTop - 200 > scroll_height){
				beginTop = currTop - scroll_height - 200;
			}
			Integer endTop = currTop + scroll_height;
			for(StickerTile tile: stickerList){
				if(tile.getTop() >= beginTop && tile.getTop() < endTop){
					tile.load();
				}else{
					tile.recycle();				
				}
			}
		}
	}
	
	public void toFront(){
		dealScroll(t);
		// The isFront flag is set only after the visible window has been reloaded.
		isFront = true;
	}
	
	public void toBack(){
		isFront = false;
		// Frees every tile's image while the view is in the background; toFront reloads only the
		// window.
		for(StickerTile tile: stickerList){
			tile.recycle();				
		}
	}
	
	public void setPhotoList(List<Photo> list) {
		// Copies the list, so later changes to the caller's list are not seen. It does not reset
		// pageNum.
		photoList = new ArrayList<Photo>();
		photoList.addAll(list);
	}
	
	public List<Photo> getPhotoList() {
		return photoList;
	}
	
	/**
	 * Balances by tile count, not by pixel height. Ties go to the earliest column, and the result
	 * is null when there are no columns.
	 */
	public LinearLayout getMinHeightContainer(){
		LinearLayout min = null;
		for(LinearLayout temp: columnList){
			if(min == null){
				min = temp;
			}else{
				if(min.getChildCount() > temp.getChildCount()){
					min = temp;
				}
			}
		}
		return min;
	}
	
	public List<StickerTile> getSelected(){
		List<StickerTile> selecteds = new ArrayList<StickerTile>();
		for(StickerTile tile: stickerList){
			if(tile.isSelected()){
				selecteds.add(tile);
			}
		}
		return selecteds;
	}

    public void clearSelected(){
        for(StickerTile tile: stickerList){
            if(tile.isSelected()){
                // Toggling clears the flag and also hides the selection mark.
                tile.toggleSelected();
            }
        }
    }
	
	public int count(){
		// Counts the supplied photos, not the tiles already shown.
		return photoList != null ? photoList.size() : 0;
	}
	
	public void addMorePhotos(){
		// Example: with 45 photos and pageNum 2, indices 40 to 44 are added and pageNum becomes 3.
		// The next call sees 60 > 45 and adds nothing.
		int currentCount  = pageNum * pagesize;
		if(photoList.size() > currentCount){
			for(int i = currentCount; i < (pagesize + currentCount) && i < photoList.size(); i++){
				Photo photo = photoList.get(i);
                // The event field is never assigned here, so tiles receive null unless it is set
                // elsewhere.
                StickerTile stickerTile = StickerTile.createTile(getContext(), event, photo);
                if (null != onTileClickListener) {
                    stickerTile.setOnTileClickListener(onTileClickListener);
                }
				stickerList.add(stickerTile);
				getMinHeightContainer().addView(stickerTile);
				LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(tileWidth > 0 ? tileWidth : LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				paras.setMargins(0,10,0,0);				
				stickerTile.setLayoutParams(paras);
				stickerTile.setImageSize(tileWidth);
				// Only the first ten photos overall load at once; later ones wait for dealScroll.
				if(i<10){
					stickerTile.load();
				}
			}
			pageNum++;
		}
		// Posted even when no page was added, so the load window is still refreshed.
		handler.sendMessageDelayed(handler.obtainMessage(2),200);
	}
}
