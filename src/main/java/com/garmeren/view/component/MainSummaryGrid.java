/*
 * A five-tile summary grid in which each tile opens a list activity and can show a numeric badge
 * above its label. init must run before callback, since it creates the adapter that callback
 * writes to. refresh starts an UpdatesTask with this grid and the stored tab id. callback takes a
 * List of integers as its first argument and passes it to the adapter, which shows or hides each
 * tile's badge. Tile views are built once and returned by position.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.model.Chat;
import com.garmeren.view.ChatListActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.QuizListActivity;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.UpdatesTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainSummaryGrid extends GridView implements AdapterView.OnItemClickListener, RefreshHandler, CallbackHandler{
	
	private GridAdapter gridAdapter;
	
	/**
	 * These positions must follow the order of downTexts and icons in GridAdapter, so that
	 * clicking a tile opens the screen its label names.
	 */
	private final int ITEM_PHOTO = 0;
    private final int ITEM_MAP = 1;
    private final int ITEM_MESSAGE = 2;
    private final int ITEM_QUIZ = 3;
    private final int ITEM_LIKE = 4;
    
    private Integer tabId;

	public MainSummaryGrid(Context context) {
		super(context);
	}
	
	public MainSummaryGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainSummaryGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Until this runs, gridAdapter is null and callback would throw a NullPointerException.
	 */
	public void init(Integer tabId) {
		this.tabId = tabId;

		gridAdapter = new GridAdapter(this.getContext());
		this.setAdapter(gridAdapter);
		this.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		// The position alone selects the screen, and positions outside 0 to 4 do nothing.
		switch (i) {
		case ITEM_PHOTO:
			goPhoto();
			break;
		case ITEM_MAP:
			goMap();
			break;
		case ITEM_MESSAGE:
			goActivity();
			break;
		case ITEM_QUIZ:
			goQuiz();
			break;
		case ITEM_LIKE:
			goLike();
			break;
		default:
			break;
		}
	}	
	
	@Override
	public void callback(Object... paras) {
		// Calls with no arguments, or with a first argument that is not a List, are ignored. The
		// cast is unchecked, so the element types are not verified here.
		if(paras!=null&&paras.length>0 && paras[0] instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Integer> items = (List<Integer>) paras[0];
			gridAdapter.setData(items);
		}
	}

	@Override
	public void refresh(Object... paras) {
		new UpdatesTask(getContext(), this, tabId).execute();
	}
	
	/**
	 * All five tile views are inflated in the constructor. getView ignores the recycled view and
	 * returns the prebuilt one for the position, so every tile keeps its own view and badge state.
	 */
	private class GridAdapter extends BaseAdapter {
		private List<View> contentViews = new ArrayList<View>();
		private List<Integer> upTexts;

		private String[] downTexts = { 
				ApplicationContext.getResString(R.string.PHOTO),
				ApplicationContext.getResString(R.string.MAP),
				ApplicationContext.getResString(R.string.CHAT),
				ApplicationContext.getResString(R.string.QUIZ),
				ApplicationContext.getResString(R.string.FAVORITE) };
		private int[] icons = {R.drawable.item_photo, R.drawable.item_map, R.drawable.item_act, R.drawable.quiz, R.drawable.item_like};

		/**
		 * Maps each position to its badge TextView, so setData can reach the badges without
		 * walking the view tree.
		 */
		private Map<Integer, TextView> views = new HashMap<Integer, TextView>();
			
		private LayoutInflater mInflater;

		public GridAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			init();
		}
		
		public void init() {
			for (Integer i = 0; i < downTexts.length; i++) {
				View convertView = mInflater.inflate(R.layout.image_text_item, null);
				ViewHolder holder = new ViewHolder();
				holder.upText = (TextView) convertView.findViewById(R.id.uptext);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.downText = (TextView) convertView.findViewById(R.id.downtext);
				holder.icon.setImageResource(icons[i]);
				holder.downText.setText(downTexts[i]);
				holder.upText.setVisibility(View.GONE);
				convertView.setTag(holder);
				
				contentViews.add(convertView);
				views.put(i, holder.upText);
			}
		}
		
		/**
		 * Each position with a count above zero shows that number. A null list, a null entry, zero
		 * or a negative count hides the badge. For example, [3, 0, null, 1, 0] shows "3" on the
		 * photo tile and "1" on the quiz tile. A non-null list needs at least five entries, or get
		 * throws IndexOutOfBoundsException.
		 */
		public void setData(List<Integer> upTexts) {
			this.upTexts = upTexts;
			
			if(!views.isEmpty()) {
				for (Integer i = 0; i < downTexts.length; i++) {
					if(upTexts != null && upTexts.get(i) != null && upTexts.get(i) > 0) {
						views.get(i).setVisibility(View.VISIBLE);
						views.get(i).setText(upTexts.get(i).toString());
					} else {
						views.get(i).setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return downTexts.length;
		}

		@Override
		public Object getItem(int i) {
			return downTexts[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			return contentViews.get(i);
		}
	}
	
    /**
     * Stored as each tile's tag, but only init reads its fields.
     */
    static class ViewHolder {
        public TextView upText;
        public ImageView icon;
        public TextView downText;
    }
    
	private void goPhoto() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(getContext(), PhotoListActivity.class);
		intent.putExtras(paras);
		getContext().startActivity(intent);
	}
	
	private void goMap() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(getContext(), MapListActivity.class);
		intent.putExtras(paras);
		getContext().startActivity(intent);
	}
	
	/**
	 * This screen reads its heading from the "title" key, while the quiz and chat screens are
	 * given "titleText".
	 */
	private void goLike() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(getContext(), LikeListActivity.class);
		paras.putString("title", "Favorite");
		intent.putExtras(paras);
		getContext().startActivity(intent);
	}
	
	private void goQuiz() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(getContext(), QuizListActivity.class);
		paras.putString("titleText", "Quiz");
		intent.putExtras(paras);
		getContext().startActivity(intent);
	}
	
	/**
	 * The message tile opens the chat list filtered by Chat.TYPE_CHAT, with its back-button text
	 * and title passed as extras.
	 */
	private void goActivity() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(getContext(), ChatListActivity.class);
		paras.putString("backBtnText", "Back");
		paras.putByte("type", Chat.TYPE_CHAT);
		paras.putString("titleText","Message");
		intent.putExtras(paras);
		getContext().startActivity(intent);
	}
}
