/*
 * Backs a list of quizzes, building one title-and-content row per quiz whenever the list is set
 * and returning those rows from getView. longClickIndex is a position the caller records and later
 * reads back through getLongClickObject.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.Quiz;

import java.util.ArrayList;
import java.util.List;

public class QuizListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Quiz> list = new ArrayList<Quiz>();
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Defaults to 0; getLongClickObject indexes list with it, so it must be in range.
	 */
	private int longClickIndex;

	public QuizListItemAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	public QuizListItemAdapter(Context context, List<Quiz> fs) {
		this.mInflater = LayoutInflater.from(context);
		this.list = fs;
		constructViewList();
	}

	public Quiz getLongClickObject() {
		return this.list.get(longClickIndex);
	}

	public int getLongClickIndex() {
		return longClickIndex;
	}

	public void setLongClickIndex(final int longClickIndex) {
		this.longClickIndex = longClickIndex;
	}

	public List<Quiz> getList() {
		return list;
	}

	/**
	 * Rebuilds every row at once; a null list builds no rows.
	 */
	public void setList(List<Quiz> followers) {
		this.list = followers;
		constructViewList();
	}

	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (list != null) {
			for (Quiz info : list) {
				View convertView = mInflater.inflate(R.layout.title_description_item, null);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				convertView.setTag(holder);
				// Title and content are copied into the views now, so later changes to a Quiz
				// appear only after the rows are rebuilt.
				holder.title.setText(info.getTitle());
				holder.description.setText( info.getContent());
				viewList.add(convertView);
			}
		}
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Hands back the row built for this position; convertView is unused.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

	static class ViewHolder {
		Integer id;
		TextView title;
		TextView description;
	}
}
