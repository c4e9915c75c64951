/*
 * Pages quiz views through a ViewPager and, when constructed, collects background image URLs from
 * DataCache.photoList. Each photo's extra info is matched against four markers, ignoring case, and
 * a match stores the photo's URL under that marker, so getBackgroundMap gives a marker-to-URL
 * lookup. Page handling mirrors the other pager adapters: a page is added and loaded when needed,
 * recycled and removed when dropped, and matched by identity.
 */
package com.garmeren.view.adaptor;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.dao.DataCache;
import com.garmeren.model.Photo;
import com.garmeren.view.component.QuizPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuizPagerAdapter extends PagerAdapter {
	// 界面列表

	public List<QuizPage> mListViews = new ArrayList<QuizPage>();
	/**
	 * Holds at most four entries, one per marker.
	 */
	private Map<String, String> backgroundMap = new HashMap<String, String>();

	public QuizPagerAdapter() {
		init();
	}

	public QuizPagerAdapter(List<QuizPage> mListViews) {
		this.mListViews = mListViews;
		init();
	}
	
	/**
	 * With no photo list the map is left as it is. A later photo with the same marker overwrites
	 * an earlier one, so the last match wins. Entries are never removed, even if init runs again.
	 */
	public void init(){
		if(DataCache.photoList==null)
			return;
		for(Photo photo:DataCache.photoList){
			if(photo.getExtraInfo()!=null&&photo.getExtraInfo().equalsIgnoreCase("##backWait"))
				backgroundMap.put("##backWait", photo.getUrl());
			if(photo.getExtraInfo()!=null&&photo.getExtraInfo().equalsIgnoreCase("##backRight"))
				backgroundMap.put("##backRight", photo.getUrl());
			if(photo.getExtraInfo()!=null&&photo.getExtraInfo().equalsIgnoreCase("##backWrong"))
				backgroundMap.put("##backWrong", photo.getUrl());
			if(photo.getExtraInfo()!=null&&photo.getExtraInfo().equalsIgnoreCase("##backSkip"))
				backgroundMap.put("##backSkip", photo.getUrl());
		}
	}
	
	public Map<String, String> getBackgroundMap() {
		return backgroundMap;
	}

	public List<QuizPage> getListViews() {
		return mListViews;
	}

	public void setListViews(List<QuizPage> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Skips positions beyond the current list.
		if (position < mListViews.size()) {
			View v = mListViews.get(position);
			if (v instanceof QuizPage)
				((QuizPage) v).recycle();
			container.removeView(v);
		}
	}

	public void recycle() {
		for (QuizPage page : mListViews) {
			page.recycle();
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Unlike the photo and map pagers, no image size is set before load().
		View v = mListViews.get(position);
		container.addView(v, 0);
		if (v instanceof QuizPage) {
			((QuizPage) v).load();
		}
		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	/**
	 * An index outside 0..size-1 yields null.
	 */
	public QuizPage getIndexView(int index) {
		if (index < mListViews.size() && index >= 0)
			return mListViews.get(index);
		else
			return null;
	}
}
