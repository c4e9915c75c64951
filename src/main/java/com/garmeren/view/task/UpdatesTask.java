/*
 * Rebuilds the shared DataCache lists of photos, map entries, chats, quizzes and likes from the
 * events of one tab, then reports how many of each were found. doInBackground clears the five
 * lists and fetches each kind for every event. It keeps only entries not already listed, and
 * photos only when a local file exists for them. It then sorts each list with
 * CreateDateComparator, records the sizes and trims each list to 100. onPostExecute hands the
 * counts to the handler on the UI thread.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.view.adaptor.CreateDateComparator;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UpdatesTask extends AsyncTask {
	/**
	 * Holds five counts, in the order photos, map entries, chats, quizzes, likes.
	 */
	private List<Integer> results = new ArrayList<Integer>();
	private Context context;
	private DatabaseManager dbMgr;
	private CallbackHandler handler;
	private Integer tab;

	public UpdatesTask(Context context, CallbackHandler handler, Integer tab) {
		this.context = context;
		this.handler = handler;
		this.tab = tab;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		dbMgr = DatabaseManager.getInstance(context);
		Collection<DeviceLocationInfo> eventList;
		// A negative tab uses DataCache.getEventExclude; zero or above selects the events of that
		// UI tab.
		if (this.tab < 0) {
			eventList = DataCache.getEventExclude();
		} else {
			eventList = DataCache.getEventByUINoTemp(this.tab);
		}
		// The lists are cleared first, so the duplicate checks compare only against entries added
		// in this run.
		DataCache.photoList.clear();
		DataCache.chatList.clear();
		DataCache.geoInfoList.clear();
		DataCache.quizList.clear();
		DataCache.likeList.clear();
		CreateDateComparator comparator = new CreateDateComparator();
		for (DeviceLocationInfo event : eventList) {
			// Each fetch has its own try with an empty catch, so a failed fetch skips only that
			// kind for that event, and the other kinds and events still load.
			try {
				// Up to 100 photos, map entries, chats and likes are requested per event, and up
				// to 200 quizzes.
				List<Photo> photos = PhotoDao.getInstance().getPhotoList(false, event.getID(), 0, 100, null);
				addPhotos(photos);
			} catch (Exception e) {
				
			}
			try {
				List<GeoInfo> geos = MapDao.getInstance().getMapList(false, event.getID(), null, 100);
				addGeos(geos);
			} catch (Exception e) {
				
			}
			try {
				List<Chat> chats = ChatDao.getInstance().getChatList(false, event.getID(), Chat.TYPE_ACTIVITY.toString(), 100);
				addChats(chats);
			} catch (Exception e) {
				
			}
			try {
				List<Like> likes = LikeDao.getInstance().getLikeList(false, event.getID(), "0", "100");
				addLikes(likes);
			} catch (Exception e) {
				
			}
			try {
				List<Quiz> quizs = QuizDao.getInstance().getQuizList(false, event.getID(), "0", "200");
				addQuizs(quizs);
			} catch (Exception e) {
				
			}
		}
		// Sorting comes before trimming, so the 100 entries kept are the first ones in comparator
		// order.
		Collections.sort(DataCache.photoList, comparator);
		Collections.sort(DataCache.geoInfoList, comparator);
		Collections.sort(DataCache.chatList, comparator);
		Collections.sort(DataCache.quizList, comparator);
		Collections.sort(DataCache.likeList, comparator);
		// Counts are taken before trimming, so 250 photos across all events report 250 while the
		// list keeps 100.
		results.add(DataCache.photoList.size());
		results.add(DataCache.geoInfoList.size());
		results.add(DataCache.chatList.size());
		results.add(DataCache.quizList.size());
		results.add(DataCache.likeList.size());
		if (DataCache.photoList.size() > 100) {
			// subList returns a view backed by the full sorted list, not a separate copy.
			DataCache.photoList = DataCache.photoList.subList(0, 100);
		}
		if (DataCache.geoInfoList.size() > 100) {
			DataCache.geoInfoList = DataCache.geoInfoList.subList(0, 100);
		}
		if (DataCache.chatList.size() > 100) {
			DataCache.chatList = DataCache.chatList.subList(0, 100);
		}
		if (DataCache.quizList.size() > 100) {
			DataCache.quizList = DataCache.quizList.subList(0, 100);
		}
		if (DataCache.likeList.size() > 100) {
			DataCache.likeList = DataCache.likeList.subList(0, 100);
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		handler.callback(results);
	}

	private void addPhotos(List<Photo> photos) {
		for (Photo photo : photos) {
			// The query part is cut off before the local-file lookup, so "p/1.jpg?v=2" is looked
			// up as "p/1.jpg".
			int endtag = photo.getUrl().indexOf("?");
			String subPath = photo.getUrl();
			if(endtag > 0){
				subPath = photo.getUrl().substring(0, endtag);
			}
			// only photos already stored locally are listed
			String path = DatabaseManager.getInstance().getFilePathByUrl(subPath);
			if (path != null && path.length() > 0) {
				// A photo returned for two events is added only once, because getPhotoById already
				// finds the first copy.
				if (DataCache.getPhotoById(photo.getID()) == null) {
					DataCache.photoList.add(photo);
				}
			}
		}
	}

	private void addChats(List<Chat> chats) {
		for (Chat chat : chats) {
			// Chats, map entries, quizzes and likes are also added only when the matching
			// DataCache lookup by id finds nothing.
			if (DataCache.getChatById(chat.getID()) == null) {
				DataCache.chatList.add(chat);
			}
		}
	}

	private void addGeos(List<GeoInfo> geos) {
		for (GeoInfo geo : geos) {
			if (DataCache.getGeoById(geo.getID()) == null) {
				DataCache.geoInfoList.add(geo);
			}
		}
	}

	private void addQuizs(List<Quiz> quizs) {
		for (Quiz quiz : quizs) {
			if (DataCache.getQuizById(quiz.getID()) == null) {
				DataCache.quizList.add(quiz);
			}
		}
	}

	private void addLikes(List<Like> likes) {
		for (Like like : likes) {
			if (DataCache.getLikeById(like.getID()) == null) {
				DataCache.likeList.add(like);
			}
		}
	}

}
