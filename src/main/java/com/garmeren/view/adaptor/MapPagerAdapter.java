/*
 * Feeds a fixed list of MapPage views to a ViewPager. A page is added and loaded when the pager
 * asks for it, and recycled and removed when the pager drops it. The page view itself serves as
 * the pager's key object, so isViewFromObject compares by identity, and no state is saved or
 * restored.
 */
package com.garmeren.view.adaptor;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.view.component.MapPage;

import java.util.ArrayList;
import java.util.List;

public class MapPagerAdapter extends PagerAdapter
{
	// 界面列表

	public List<MapPage> mListViews = new ArrayList<MapPage>();

	public MapPagerAdapter()
	{
	}

	public MapPagerAdapter(List<MapPage> mListViews)
	{
		this.mListViews = mListViews;
	}

	public List<MapPage> getListViews()
	{
		return mListViews;
	}

	public void setListViews(List<MapPage> mListViews)
	{
		this.mListViews = mListViews;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Positions past the end, for example after setListViews gave a shorter list, are skipped.
		if (position < mListViews.size())
		{
			View v = mListViews.get(position);
			if (v instanceof MapPage)
				((MapPage) v).recycle();
			container.removeView(v);
		}
	}
	
	/**
	 * Recycles every page, whether shown or not; the list itself is left unchanged.
	 */
	public void recycle(){
		for(MapPage page: mListViews){
			page.recycle();
		}
	}

	@Override
	public void finishUpdate(ViewGroup container)
	{
	}

	@Override
	public int getCount()
	{
		return mListViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		View v = mListViews.get(position);
		// Inserted at index 0 of the container. The image width and height both take the
		// container's measured width, so the image is square.
		container.addView(v, 0);
		if (v instanceof MapPage) {
			((MapPage) v).setImageSize(container.getMeasuredWidth(), container.getMeasuredWidth());
			((MapPage) v).load();
		}
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader)
	{
	}

	@Override
	public Parcelable saveState()
	{
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container)
	{
	}
	/**
	 * Returns null instead of throwing for an index outside 0..size-1.
	 */
	public MapPage getIndexView(int index){
		if(index<mListViews.size() && index >= 0)
			return mListViews.get(index);
		else
			return null;
	}
}
