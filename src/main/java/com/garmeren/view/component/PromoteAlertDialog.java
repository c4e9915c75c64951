/*
 * Shows a single-choice dialog of events that an item can be promoted to, and on a pick runs a
 * PromoteItemTask with the source event, the item, the chosen target and the type. The static show
 * builds the instance, and init fills the rows before the builder is shown. indexList maps each
 * row back to its position in myEventList, because skipped entries leave gaps.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.task.PromoteItemTask;

import java.util.ArrayList;
import java.util.List;

public class PromoteAlertDialog implements DialogInterface.OnClickListener {
	private AlertDialog.Builder builder;
	private Integer eventId;
	private Integer itemId;
	private int type;
	private List<DeviceLocationInfo> myEventList;
	private List<Integer> indexList;

	private PromoteAlertDialog(Context context, Integer eventId, Integer itemId,
			int type) {
		builder = new AlertDialog.Builder(context);
		this.itemId = itemId;
		this.eventId = eventId;
		this.type = type;
	}

	private void init() {
		List<String> nameList = new ArrayList<String>();

		DeviceLocationInfo sourceEvent = DataCache.eventCache.get(eventId);

		myEventList = DataCache.getEventByUI(2);
		List<DeviceLocationInfo> followList = DataCache.getEventByUI(1);
		for (DeviceLocationInfo follow : followList) {
			// Keeps a followed event only when its weekend flag lies in the inclusive range
			// WEEKFLAG_PRIVATE to WEEKFLAG_SOCIAL and its type is not DEVICETYPE_DOMAIN.
			if (DeviceLocationInfo.WEEKFLAG_PRIVATE <= follow.getWeekendFlag() && DeviceLocationInfo.WEEKFLAG_SOCIAL >= follow.getWeekendFlag()&&
					!DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(follow.getType())) {
				myEventList.add(follow);
			}
		}

		indexList = new ArrayList<Integer>();
		for (int i = 0; i < myEventList.size(); i++) {
			DeviceLocationInfo e = myEventList.get(i);
			// If the source event is not in the cache or has UI flag 4, every entry is skipped and
			// the dialog has no rows. Otherwise only the source event itself is left out.
			if (sourceEvent == null
					|| sourceEvent.hasUiFlags(4)
					|| sourceEvent.getID().equals(e.getID()))
				continue;

			nameList.add(e.getDeviceName());
			indexList.add(i);
		}

		builder.setTitle(ApplicationContext.getResString(R.string.SELECT_EVENT_BELOW));
		// Checked item -1 starts with no selection. Passing this as the listener makes a tap on a
		// row act at once.
		builder.setSingleChoiceItems(
				nameList.toArray(new String[nameList.size()]), -1, this);
		builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	}

	private void show() {
		builder.show();
	}

	public static void show(Context context, Integer eventId, Integer itemId,
			int type) {
		if (null != itemId) {
			PromoteAlertDialog dialog = new PromoteAlertDialog(context, eventId,
					itemId, type);
			dialog.init();
			dialog.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// i is a row position, so it goes through indexList. With myEventList [source, B, C], the
		// rows are [B, C] and indexList is [1, 2], so row 0 targets B.
		Integer targetId = myEventList.get(indexList.get(i)).getID();
		new PromoteItemTask(eventId, itemId, targetId, type).execute();
		dialogInterface.cancel();
	}
}
