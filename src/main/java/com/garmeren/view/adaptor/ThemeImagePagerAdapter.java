/*
 * Pages a list of ThemeImage views in a ViewPager, using each view itself as the page object, so
 * isViewFromObject is an identity check. instantiateItem adds the view to the container, sizes it
 * to the container's measured size and loads it. destroyItem recycles it and removes it, so a page
 * holds its image only while the pager keeps it. recycle releases every page, while clear also
 * empties the list; no state is saved.
 */
package com.garmeren.view.adaptor;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.view.component.ThemeImage;

import java.util.ArrayList;
import java.util.List;

public class ThemeImagePagerAdapter extends PagerAdapter {
    /**
     * Public and replaceable through setListViews; the list constructor stores the caller's list
     * itself, so later changes to that list show in the pager.
     */
    public List<ThemeImage> mListViews = new ArrayList<ThemeImage>();

    public ThemeImagePagerAdapter() {

    }

    public ThemeImagePagerAdapter(List<ThemeImage> mListViews) {
        this.mListViews = mListViews;
    }

    public List<ThemeImage> getListViews(){
        return mListViews;
    }

    public void setListViews(List<ThemeImage> mListViews) {
        this.mListViews = mListViews;
    }

    public void recycle(){
        for (ThemeImage page : mListViews){
            page.recycle();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Skips positions past the end, as happens after clear has emptied the list while the
        // pager still holds old pages.
        if (position < mListViews.size()) {
            View v = mListViews.get(position);
            if (v instanceof ThemeImage) {
                ((ThemeImage)v).recycle();
            }
            container.removeView(v);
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
        View v = mListViews.get(position);
        container.addView(v, 0);
        if (v instanceof ThemeImage) {
            ((ThemeImage)v).setImageSize(container.getMeasuredWidth(), container.getMeasuredHeight());
            ((ThemeImage)v).load();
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

    public ThemeImage getIndexView(int index){
        // An index out of range, negative or past the end, gives null instead of throwing.
        if(index < mListViews.size() && index >= 0){
            return mListViews.get(index);
        }
        return null;
    }

    public void clear() {
        // Each page is recycled before the list is emptied, because afterwards destroyItem finds
        // no page at that position to recycle.
        for (ThemeImage tmg : mListViews ){
            tmg.recycle();
        }
        mListViews.clear();
    }
}
