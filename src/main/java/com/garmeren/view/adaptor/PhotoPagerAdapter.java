/*
 * Supplies a fixed list of PhotoPage views to a ViewPager, adding and loading a page when the
 * pager instantiates it and recycling and removing it when the pager destroys it. instantiateItem
 * returns the view itself, so isViewFromObject is a plain identity check. saveState returns null,
 * so no paging state survives.
 */
package com.garmeren.view.adaptor;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.view.component.PhotoPage;

import java.util.ArrayList;
import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter
{
	// 界面列表

	public List<PhotoPage> mListViews = new ArrayList<PhotoPage>();

	public PhotoPagerAdapter()
	{
	}

	public PhotoPagerAdapter(List<PhotoPage> mListViews)
	{
		this.mListViews = mListViews;
	}

	public List<PhotoPage> getListViews()
	{
		return mListViews;
	}

	public void setListViews(List<PhotoPage> mListViews)
	{
		this.mListViews = mListViews;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Guards against positions beyond a list swapped in through setListViews.
		if (position < mListViews.size())
		{
			View v = mListViews.get(position);
			if (v instanceof PhotoPage)
				((PhotoPage) v).recycle();
			container.removeView(v);
		}
	}
	
	/**
	 * Recycles all pages in the list, including ones not currently attached.
	 */
	public void recycle(){
		for(PhotoPage page: mListViews){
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
		// The page goes in at index 0. Its image is sized square, using the container's measured
		// width for both sides, before load() runs.
		container.addView(v, 0);
		if (v instanceof PhotoPage) {
			((PhotoPage) v).setImageSize(container.getMeasuredWidth(), container.getMeasuredWidth());
			((PhotoPage) v).load();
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
	 * Out-of-range indexes give null instead of an exception.
	 */
	public PhotoPage getIndexView(int index){
		if(index<mListViews.size() && index >= 0)
			return mListViews.get(index);
		else
			return null;
	}
}
