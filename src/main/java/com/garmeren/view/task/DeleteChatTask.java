/*
 * Deletes chat items of an event and sorts ids by sign. Positive ids are server records and go out
 * in one delete call, while zero or negative ids are local pending operations removed from the
 * local database at once. Ids that succeeded are then dropped from the chat cache, the event is
 * flagged for a chat update and the handler refreshes.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class DeleteChatTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private RefreshHandler handler;
	private DeviceLocationInfo event;
	private List<Integer> successIds = new ArrayList<Integer>();
	private Boolean ret;
	private Integer chatId;
	private List<Integer> itemIds;

	public DeleteChatTask(Context context, RefreshHandler handler, DeviceLocationInfo event, Integer chatId, List<Integer> itemIds) {
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.chatId = chatId;
		this.itemIds = itemIds;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String selection = "";
		List<Integer> remoteIds = new ArrayList<Integer>();
		if (itemIds != null) {
			// For [5, -2, 7], -2 is deleted locally and recorded at once, and selection becomes
			// "5,7"; a null list leaves selection empty.
			for (Integer itemId : itemIds) {
				if (itemId > 0) {
					if (selection.length() > 0) {
						selection += ",";
					}
					remoteIds.add(itemId);
					selection += itemId.toString();
				} else {
					DatabaseManager.getInstance(context).deleteOpera(itemId);
					successIds.add(itemId);
				}
			}
		}

		// The server call runs even with an empty selection; remote ids count as deleted only if
		// it returns true.
		if (ChatDao.getInstance().deleteChat(event.getID().toString(), chatId != null ? chatId.toString() : null, selection)) {
			successIds.addAll(remoteIds);
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (successIds != null) {
			for (Integer itemId : successIds) {
				Chat c = DataCache.getChatById(itemId);
				if (c != null) {
					DataCache.chatList.remove(c);
				}
			}
			event.setUpdateChatFlag(true);
			handler.refresh();
		}
	}
}
