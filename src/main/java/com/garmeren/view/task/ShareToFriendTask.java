/*
 * Changes whether an event is shared with friends through CommonDao.shareToFriend, then mirrors
 * the change in the local DeviceLocationInfo and its UI flags. When no flag is given, it toggles
 * the event's current sharing state; a given flag, such as FLAG_PUSH or FLAG_RECOMMEND, is sent
 * unchanged. On success the handler gets the event id, and the EventDao refresh time goes up by
 * one.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.handler.CallbackHandler;

import java.util.Iterator;

public class ShareToFriendTask extends AsyncTask {
	public static final int FLAG_PUSH = 2;
	public static final int FLAG_RECOMMEND = 3;
	private CallbackHandler handler;
	private Boolean ret;
	private DeviceLocationInfo event;
	private Integer shareFlag;
	private String to;

	public ShareToFriendTask(CallbackHandler handler, DeviceLocationInfo event, Integer flag, String to) {
		this.handler = handler;
		this.event = event;
		this.shareFlag = flag;
		this.to = to;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			// With no flag, 0 becomes 1 and 1 becomes 0; any other stored value leaves shareFlag
			// null, and null is sent.
			if (shareFlag == null) {
				if (event.getm_ShareToFriend() == 0) {
					shareFlag = 1;
				}
				if (event.getm_ShareToFriend() == 1) {
					shareFlag = 0;
				}
			}
			// Any exception, including from the id conversions, becomes ret = false.
			ret = CommonDao.getInstance().shareToFriend(event.getID().toString(), event.getm_RelationID().toString(), shareFlag, to);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		// The local state is changed only when the flag sent turns sharing on or off. UI flag 36 is
		// added when sharing is turned on and removed when it is turned off.
		if (ret) {
			// A flag such as FLAG_PUSH (2) matches neither branch, so the local state stays as it
			// is, but the callback and refresh still run.
			if (event.getm_ShareToFriend() == 0 && Integer.valueOf(1).equals(shareFlag)) {
				event.setm_ShareToFriend(new Byte("1"));
				event.getUiFlags().add(Integer.valueOf(36));
			} else if (event.getm_ShareToFriend() == 1 && Integer.valueOf(0).equals(shareFlag)) {
				event.setm_ShareToFriend(new Byte("0"));
				// Removing through the iterator lets every entry equal to 36 be dropped while
				// looping.
				for (Iterator<Integer> it = event.getUiFlags().iterator(); it.hasNext();) {
					Integer i = it.next();
					if (i.intValue() == 36) {
						it.remove();
					}
				}
			}
			handler.callback(event.getID());
			EventDao.getInstance().setRefreshTime(EventDao.getInstance().getRefreshTime() + 1);
		}
	}

}
