package com.garmeren.view.adaptor;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.garmeren.view.component.ChatPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages a list of ChatPage views. instantiateItem attaches a page, sizes its image square to the
 * container's width, and loads it. destroyItem recycles the page and detaches it. recycle releases
 * every page in the list at once, and state saving is a no-op.
 */
public class ChatPagerAdapter extends PagerAdapter {
    //界面列表
    public List<ChatPage> mListViews = new ArrayList<ChatPage>();

    public ChatPagerAdapter() {
    }

    public ChatPagerAdapter(List<ChatPage> mListViews) {
        this.mListViews = mListViews;
    }

    public List<ChatPage> getListViews() {
        return mListViews;
    }

    public void setListViews(List<ChatPage> mListViews) {
        this.mListViews = mListViews;
    }

    /**
     * Calls recycle on every page, including pages that are still attached to the pager.
     */
    public void recycle() {
        for(ChatPage page : mListViews) {
            page.recycle();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages may be removed from the list before the pager destroys them; the page is taken
        // from the object, not from the list position.
        if (object instanceof View) {
            View v = (View) object;
            if(v instanceof ChatPage) {
                ((ChatPage)v).recycle();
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
        // The list holds the views themselves, so the returned key is the view, and
        // isViewFromObject matches it by identity.
        View v = mListViews.get(position);
        container.addView(v,0);
        if(v instanceof ChatPage) {
            ((ChatPage)v).setImageSize(container.getMeasuredWidth(), container.getMeasuredWidth());
            ((ChatPage)v).load();
        }
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    public ChatPage getIndexView(int index) {
        return index < mListViews.size() && index >= 0 ? mListViews.get(index): null;
    }
}
