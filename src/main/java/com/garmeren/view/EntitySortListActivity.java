/*
 * Lets the user reorder an event's items by dragging. AllEntityTask loads the event's photos,
 * chats, map points, likes and quizzes into EntityMessage rows with type codes 0 photo, 1 map, 2
 * chat, 3 like and 4 quiz. It sorts them by descending date string and hands them to an adapter
 * that builds one view per row in advance. After a drag, OnSortDragged picks a new sort time and
 * SubmitSortTask sends it. Each type saved successfully is recorded in changeCode, which the back
 * button returns as the "code" result.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.Chat;
import com.garmeren.model.EntityMessage;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.component.draglist.DragAdapter;
import com.garmeren.view.component.draglist.DragListView;
import com.garmeren.view.component.draglist.DragMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EntitySortListActivity extends Activity  implements View.OnClickListener, DragListView.OnSortDraggedListener, AbsListView.OnScrollListener{
	
	private BackButton backButton;
	/**
	 * Stays null when the "eventId" extra is missing; then nothing is loaded and the back button
	 * is not wired.
	 */
	private Integer eventId;
	private EntitySortListAdapter listAdapter;
	private ProgressDialog progress;

	/**
	 * Holds each changed type code once, in order; for example, moving a photo and then a quiz
	 * gives "04".
	 */
	private String changeCode = "";

    private DragListView listView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entity_sort_list);
        init();
    }
    
    @Override
	public void onPause(){
		super.onPause();
		// listAdapter is null until AllEntityTask has finished.
		if(listAdapter != null)
			listAdapter.recycle();
	}
    
    public void init(){
    	Intent in = this.getIntent();
    	Bundle bundle = in.getExtras();
    	
    	if(bundle != null && bundle.containsKey("eventId")){
    		eventId = bundle.getInt("eventId");
    		
    		backButton = (BackButton)findViewById(R.id.backBtn);
    		backButton.setText(CommonDao.getInstance().getNavigate());
    		backButton.setOnClickListener(this);
    		
    		listView = (DragListView)findViewById(R.id.listView);
    		listView.setDragImageId(R.id.drag_list_item_image);
    		listView.setOnSortDraggedListener(this);
    		new AllEntityTask().execute();
    	}
    }
	
    @Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.backBtn:
			// A result is set only when at least one sort change succeeded; otherwise the activity
			// finishes without setting one.
			if(changeCode != null && changeCode.length() > 0){
				Intent intent = new Intent();
				Bundle paras = new Bundle();
				paras.putString("code", changeCode);
				intent.putExtras(paras);
				setResult(RESULT_OK, intent);
				finish();
			}else
				finish();
			break;
		}
	}
    
    public class AllEntityTask extends AsyncTask{
    	/**
    	 * Filled on the background thread and read in onPostExecute, which runs after
    	 * doInBackground returns.
    	 */
    	public ArrayList<DragMessage> messages = new ArrayList<DragMessage>();
		@Override
		protected Object doInBackground(Object... objects) {
			//执行Photo查询
			List<Photo> photos = PhotoDao.getInstance().getPhotoList(false, eventId, 0, 100, null);
			if(photos != null){
				for(Photo o : photos){
					messages.add(new EntityMessage(o.getID(), 0, o.getTitle(), CodeUtils.substr(o.getDescription(),0,100), o.getUrl(), o.getTakenTime(), o.getModifyDate()));
				}
			}
			
			//执行Chat查询
			List<Chat> chats = ChatDao.getInstance().getChatList(false, eventId, Chat.TYPE_CHAT.toString(), 100);
			if(chats != null){
				for(Chat o : chats){
					messages.add(new EntityMessage(o.getID(), 2, o.getTitle(), CodeUtils.substr(o.getMessage(),0,100), null, o.getTakenTime(), o.getModifyDate()));
				}
			}
			
			//执行Map查询
			List<GeoInfo> geoInfos = MapDao.getInstance().getMapList(false, eventId, null, 100);
			if(geoInfos != null){
				for(GeoInfo o : geoInfos){
					messages.add(new EntityMessage(o.getID(), 1, o.getTitle(), o.getAddress(), CodeUtils.parseStaticMapUrl(o.getLat(), o.getLog()), o.getTakenTime(), o.getModifyDate()));
				}
			}
			
			//执行Like查询
			List<Like> likes = LikeDao.getInstance().getLikeList(false, eventId, "0", "100");
			if(likes != null){
				for(Like o : likes){
					messages.add(new EntityMessage(o.getID(), 3, o.getTitle(), "", null, DateUtils.getTimeZoneMillis(o.getCreateDate()), o.getModifyDate()));
				}
			}
			
			//执行Quiz查询
			List<Quiz> quizs = QuizDao.getInstance().getQuizList(false, eventId, "0", "200");
			if(quizs != null){
				for(Quiz o : quizs){
					messages.add(new EntityMessage(o.getID(), 4, o.getTitle(), "", null, DateUtils.getTimeZoneMillis(o.getCreateDate()), o.getModifyDate()));
				}
			}
			
			//排序
			Collections.sort(messages, new Comparator<DragMessage>(){
				@Override
				public int compare(DragMessage dragMessage1, DragMessage dragMessage2) {
					EntityMessage msg1 = (EntityMessage)dragMessage1;
					EntityMessage msg2 = (EntityMessage)dragMessage2;
					return msg2.date.compareToIgnoreCase(msg1.date);
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Object obj){
			// Built here on the UI thread because the adapter constructor inflates every row view.
			listAdapter = new EntitySortListAdapter(EntitySortListActivity.this,messages);
			listView.setAdapter(listAdapter);
		}
    }
    
    public class SubmitSortTask extends AsyncTask{
		private Boolean ret;
		private EntityMessage msg;
		public SubmitSortTask(EntityMessage msg){
			this.msg = msg;
		}
		@Override
		protected Object doInBackground(Object... objects) {
			// msg.time already holds the value chosen in OnSortDragged; eventId and itemId are
			// sent as strings.
			ret = EventDao.getInstance().updateItemSortTime(msg.type, eventId.toString(), msg.itemId.toString(), msg.time);
			return null;
		}

		@Override
		protected void onPostExecute(Object obj){
			progress.dismiss();
			if(ret){
				// Type codes are single digits, so contains detects a type that is already
				// recorded.
				if(!changeCode.contains(""+msg.type)){
					changeCode += String.valueOf(msg.type);
				}
			}
		}
    }

	@Override
	public void OnSortDragged(DragMessage message) {
		// Gives the moved item a sort time between its new neighbours. At the top it is the lower
		// item's time + 1000 ms, at the bottom the upper item's time - 1000 ms, and in the middle
		// the average, e.g. 5000 and 3000 give 4000. A list with only one item keeps its order and
		// nothing is sent.
		EntityMessage entityMsg = (EntityMessage)message;
		Long newTime;
		// The index is read after the drag, so it reflects the row's new position.
		int index = listAdapter.getIndex(message);
		if(listAdapter.getCount() < 2)
			return;
		if(index == 0){
			EntityMessage downMsg = (EntityMessage)listAdapter.getItem(index+1);
			newTime = downMsg.time + 1000;
		}else if(index == listAdapter.getCount()-1){
			EntityMessage upMsg = (EntityMessage)listAdapter.getItem(index-1);
			newTime = upMsg.time - 1000;
		}else{
			EntityMessage upMsg = (EntityMessage)listAdapter.getItem(index-1);
			EntityMessage downMsg = (EntityMessage)listAdapter.getItem(index+1);
			newTime = (upMsg.time+downMsg.time)/2;
		}
		
		// The local row keeps the new time even if the update fails on the server.
		entityMsg.time = newTime;
		
		//向服务器提交新的排序日期
		progress = Alert.showProgress(EntitySortListActivity.this);
		new SubmitSortTask(entityMsg).execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	


	
	public class EntitySortListAdapter extends DragAdapter{
		/**
		 * Kept parallel to mlist, index for index; swap moves both so each row keeps its own view.
		 */
		private List<View> viewList = new ArrayList<View>();
		/**
		 * Taken from the first row drawn, then used to restore rows whose flag is not 1.
		 */
		private Drawable background;
		public EntitySortListAdapter(Context context,ArrayList<DragMessage> attrs){
			super(context,attrs);
			if(attrs != null){
				int i=0;
				for(DragMessage mssg : attrs){
					EntityMessage msg = (EntityMessage)mssg;
					// Every row view is created here, so getView never inflates or reuses views.
					View view = LayoutInflater.from(EntitySortListActivity.this).inflate(R.layout.sort_list_item, null);
					ViewHolder holder = new ViewHolder();
					holder.title = (TextView)view.findViewById(R.id.title);
		        	holder.description = (TextView)view.findViewById(R.id.description);
		        	holder.icon = (PhotoView)view.findViewById(R.id.icon);
		        	view.setTag(holder);
		        	
		        	holder.title.setText(msg.title);
		        	holder.description.setText(msg.description);
		        	
		        	if(msg.type == 0){
		        		holder.icon.setPhotoUrl(msg.iconPath);
		        		holder.icon.setOnPhotoLoadedListener(new PhotoView.OnPhotoLoadedListener(){
							@Override
							public void onLoaded(PhotoView view) {
								view.setScaleType(ImageView.ScaleType.CENTER);
							}
						});
		        		
		        		// only the first 20 photos are loaded up front
		        		if(i++<20)
		        			holder.icon.load();
		        	}
		            else if(msg.type == 2){
		            	holder.icon.setImageResource(R.drawable.item_act);
		            }
		            else if(msg.type == 3){
		            	holder.icon.setImageResource(R.drawable.item_like);
		            }
		            else if(msg.type == 4){
		            	holder.icon.setImageResource(R.drawable.quiz);
		            }
		            else if(msg.type == 1){
		            	holder.icon.setImageResource(R.drawable.map_pin_red);
		            }
		        	viewList.add(view);
				}
			}
		}
		
		/**
		 * Frees the icon of every prebuilt row; it is called from onPause.
		 */
		public void recycle(){
			if(viewList != null){
				for(View view : viewList){
					ViewHolder holder = (ViewHolder)view.getTag();
	        		holder.icon.recycle();
				}
			}
		}
		
		public List<View> getViewList(){
			return this.viewList;
		}
		
		@Override
		public void swap(int srcPosition, int dragPosition) {
			Collections.swap(mlist, srcPosition, dragPosition);
			Collections.swap(viewList, srcPosition, dragPosition);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// convertView is ignored; a position beyond the prebuilt views returns null.
			if (position < viewList.size()) {
				View itemView = viewList.get(position);
				DragMessage msg = getItem(position);
				if (itemView != null && msg != null) {
					if(background == null)
						background = itemView.getBackground();
					// Rows with flag 1 are drawn with a white background, and all others get the
					// saved default back.
					if(msg.flag == 1){
						itemView.setBackgroundColor(Color.WHITE);
					}else {
						itemView.setBackgroundDrawable(background);
					}
					view = viewList.get(position);
				}
			}
			return view;
		}
		
		private class ViewHolder{
	        TextView title;
	        TextView description;
	        PhotoView icon;
	    }
	}
}
