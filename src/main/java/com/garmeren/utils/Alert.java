package com.garmeren.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.LikeDao;
import com.garmeren.model.DeviceLocationInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs, toasts and progress indicators shown by the screens. Every method must be called
 * on the UI thread.
 */
public class Alert {

	public static void showMessage(String msg) {
		Toast.makeText(ApplicationContext.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A spinning "Loading..." dialog that is already showing; the caller dismisses or cancels it.
	 */
	public static ProgressDialog showProgress(Context context) {
		return ProgressDialog.show(context, null, ApplicationContext.getResString(R.string.LOADING), true);
	}

	/**
	 * A small progress popup in the middle of the parent. It takes no touches, so a finger that
	 * is holding a button under it keeps its gesture; the listener hears of every dismissal.
	 */
	public static PopupWindow showProgressWindow(ViewGroup parent, PopupWindow.OnDismissListener listener) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress, null);
		PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		window.setTouchable(false);
		window.setOnDismissListener(listener);
		window.showAtLocation(parent, Gravity.CENTER, 0, 0);
		return window;
	}

	public static void showTextAlert(Context context, String msg) {
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(ApplicationContext.getResString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * A message whose only way out is the given button.
	 */
	public static void showTextAlert(Context context, String msg, String button, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(button, listener)
				.show();
	}

	/**
	 * A yes/no question; onOk runs on yes, no only closes the dialog.
	 */
	public static void showConfirmAlert(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(ApplicationContext.getResString(R.string.YES), onOk)
				.setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * A choice between two buttons, each with its own listener.
	 */
	public static void showSelectAlert(Context context, String title, String msg,
			String button1, DialogInterface.OnClickListener listener1,
			String button2, DialogInterface.OnClickListener listener2) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(button1, listener1)
				.setNegativeButton(button2, listener2)
				.show();
	}

	/**
	 * Adds the event to one of the user's briefcases. A briefcase is one of the user's own events
	 * that carries a FromID (EventDao.configCategory gives those UI flag 15); what it holds are
	 * links to other events, posted into it as a like whose fromid is the linked event.
	 */
	public static void showBriefcase(Context context, Integer eventId) {
		List<DeviceLocationInfo> targets = new ArrayList<DeviceLocationInfo>();
		for (DeviceLocationInfo briefcase : DataCache.getEventByUI(15)) {
			if (!briefcase.getID().equals(eventId)) {
				targets.add(briefcase);
			}
		}
		DeviceLocationInfo event = DataCache.eventCache.get(eventId);
		showAddTo(context, "Add to Briefcases", "There is no briefcase to add it to.", targets,
				eventId, event != null ? event.getDeviceName() : null);
	}

	/**
	 * Lists the owner's event in a listing: a FromID event of the same kind that the user may post
	 * to (DataCache.getListingEvents). The link is posted the same way as for a briefcase.
	 */
	public static void showListingTo(Context context, DeviceLocationInfo event) {
		List<DeviceLocationInfo> targets = new ArrayList<DeviceLocationInfo>();
		for (DeviceLocationInfo listing : DataCache.getListingEvents(event)) {
			if (!listing.getID().equals(event.getID())) {
				targets.add(listing);
			}
		}
		showAddTo(context, "Add to Listing", "There is no listing to add it to.", targets,
				event.getID(), event.getDeviceName());
	}

	private static void showAddTo(Context context, String title, String emptyMsg,
			final List<DeviceLocationInfo> targets, final Integer eventId, final String eventName) {
		if (targets.isEmpty()) {
			showTextAlert(context, emptyMsg);
			return;
		}
		String[] names = new String[targets.size()];
		for (int i = 0; i < targets.size(); i++) {
			names[i] = targets.get(i).getDeviceName();
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DeviceLocationInfo target = targets.get(which);
						new AddLinkTask(target.getID(), target.getDeviceName(), eventId, eventName).execute();
						dialog.dismiss();
					}
				})
				.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Posts the link to the event into the target event and reports the outcome with a toast.
	 */
	private static class AddLinkTask extends AsyncTask<Object, Object, Boolean> {
		private Integer targetId;
		private String targetName;
		private Integer eventId;
		private String eventName;

		AddLinkTask(Integer targetId, String targetName, Integer eventId, String eventName) {
			this.targetId = targetId;
			this.targetName = targetName;
			this.eventId = eventId;
			this.eventName = eventName;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return LikeDao.getInstance().addLike(targetId.toString(), null, eventName, null, null, null, null, null,
					eventId.toString());
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			showMessage(ret ? "Added to " + targetName + "."
					: ApplicationContext.getResString(R.string.OPERATION_FAILED));
		}
	}
}
