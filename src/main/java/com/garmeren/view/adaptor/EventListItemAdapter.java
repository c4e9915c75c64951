/*
 * Shows a list of DeviceLocationInfo entries grouped under letter header rows, with every row view
 * built ahead of time instead of on demand. setInfoList copies and sorts the input, and getAllItem
 * inserts a header entry before each letter group. constructViewList then inflates one view per
 * resulting entry, using constructUser for headers and constructEvent for all other entries.
 * infoList and viewList are kept index-aligned, and getView, deleteItem and both click handlers
 * rely on that. A tap opens the summary screen for a non-header row, and a long press opens an
 * option dialog.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.component.EventOptionDialog;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventListItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	static class ViewHolder {
		PhotoView icon;
		TextView text;
		TextView description;
	}

	/**
	 * Sorted entries with header entries mixed in; the entry at position i belongs to the view at
	 * position i in viewList.
	 */
	private List<DeviceLocationInfo> infoList = new ArrayList<DeviceLocationInfo>();
	private LayoutInflater mInflater;
	/**
	 * Prebuilt row views, one for each infoList entry; this stays null until setInfoList or
	 * clearList first runs.
	 */
	private List<View> viewList;
	private Context context;
	/**
	 * Sent to the summary screen as its back-button text; it stays "Back" unless the two-argument
	 * constructor sets it.
	 */
	private String from = "Back";

	public EventListItemAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	public EventListItemAdapter(Context context, String from) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.from = from;
	}

	/**
	 * The sort has to run before getAllItem, because getAllItem places headers in the order their
	 * letters first appear and keeps each entry's incoming order inside its group.
	 */
	public void setInfoList(List<DeviceLocationInfo> l) {
		infoList = new ArrayList<DeviceLocationInfo>();
		infoList.addAll(l);
		Collections.sort(infoList, new SpellComparator());
		infoList = getAllItem(infoList);
		// The old views are released before new ones are inflated, so each PhotoView from the
		// previous list is recycled once.
		clearList();
		constructViewList();
	}
	
	/**
	 * The empty list is put in place and the adapter notified before the old icons are recycled,
	 * so the list stops showing views that are being released; when viewList is still null, only
	 * the empty list is installed.
	 */
	public void clearList(){
		List<View> tempList = viewList;
		viewList = new ArrayList<View>();
		notifyDataSetChanged();
		if(tempList != null){
			for (View view : tempList) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.icon.recycle();
			}
			tempList.clear();
		}
	}
	
	/**
	 * Empties both lists and recycles every row icon, but sends no change notification itself.
	 */
	public void clear(){
		infoList.clear();
		if(viewList != null){
			for (View view : viewList) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.icon.recycle();
			}
			viewList.clear();
		}
	}
	

	/**
	 * Picks the row builder by entry type: DEVICETYPE_USER entries, which are the headers made by
	 * getAllItem, get the plain row and everything else gets the photo/title/description row.
	 */
	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (infoList != null) {
			for (DeviceLocationInfo info : infoList) {
				if (DeviceLocationInfo.DEVICETYPE_USER.equals(info.getType())) {
					constructUser(info);
				} else {
					constructEvent(info);
				}
			}
		}
	}

	/**
	 * A header row shows only its letter, and its icon is hidden.
	 */
	public void constructUser(DeviceLocationInfo user) {
		View convertView = mInflater.inflate(R.layout.user_item, null);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) convertView.findViewById(R.id.text);
		holder.icon = (PhotoView) convertView.findViewById(R.id.icon);
		convertView.setTag(holder);
		holder.text.setText(user.getDeviceName());
		holder.icon.setVisibility(View.GONE);
		viewList.add(convertView);
	}

	/**
	 * Mobile entries pick an icon by comparing the weekend flag with WEEKFLAG_FACEBOOK (equal,
	 * greater or less) and show time since modification; domain entries show rank and creation
	 * date, cut to 50 characters; all other entries take icon and label from the
	 * private/public/social flags, with recurring as the fallback, and the UI flags can then
	 * replace the description.
	 */
	public void constructEvent(DeviceLocationInfo event) {
		View convertView = mInflater.inflate(R.layout.photo_title_description_item, null);
		ViewHolder holder = new ViewHolder();
		holder.text = (TextView) convertView.findViewById(R.id.text);
		holder.description = (TextView) convertView.findViewById(R.id.description);
		holder.icon = (PhotoView) convertView.findViewById(R.id.icon);
		convertView.setTag(holder);
		holder.text.setText(event.getDeviceName());
		if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()) {
			if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue()) {
				holder.icon.setImageResource(R.drawable.logo_facebook);
			} else if (event.getWeekendFlag().byteValue() > DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue()) {
				holder.icon.setImageResource(R.drawable.icon_link);
			} else {
				holder.icon.setImageResource(R.drawable.icon_mobile);
			}
			String updateLabel = ApplicationContext.getResString(R.string.LAST_UPDATED);
			holder.description.setText(updateLabel + ": " + DateUtils.parseBetweenTime(event.getModifyDate()));
		} else if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue()) {
			holder.icon.setImageResource(R.drawable.icon_domain);
			holder.description.setText(CodeUtils.substr("Rank:#" + event.getRank() + " Since" + event.getCreateDate(), 0, 50));
		} else {
			if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
				holder.icon.setImageResource(R.drawable.icon_private);
				holder.description.setText(ApplicationContext.getResString(R.string.PRIVATE));
			} else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()) {
				holder.icon.setImageResource(R.drawable.icon_public);
				holder.description.setText(ApplicationContext.getResString(R.string.PUBLIC));
			} else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_SOCIAL.byteValue()) {
				holder.icon.setImageResource(R.drawable.icon_social);
				holder.description.setText(ApplicationContext.getResString(R.string.SOCIAL));
			} else {
				holder.icon.setImageResource(R.drawable.icon_recurring);
				holder.description.setText(ApplicationContext.getResString(R.string.RECURRING));
			}
			// UI flag 4: waiting for upload, UI flag 8: has an expire date
			if (event.hasUiFlags(4)) {
				holder.description.setText(ApplicationContext.getResString(R.string.WAIT_FOR_UPLOAD));
			} else if (event.hasUiFlags(8)) {
				String expirText = ApplicationContext.getResString(R.string.EXPIRE_DATE);
				holder.description.setText(expirText + event.getExpireDate());
			}
		}
		// Text colours are applied in sequence and each one overrides the last: own device, then
		// pending upload, then unconfirmed, so an unconfirmed entry ends up in the last colour.
		// For the own device with location power off, the description is replaced with a fixed
		// message.
		if (CommonDao.getInstance(mInflater.getContext()).getDevice_id().equals(event.getDeviceID())) {
			holder.text.setTextColor(CodeUtils.convertColor("ff16bf03"));
			if (!SettingDao.getKeyPower(context)) {
				holder.description.setText("Location update is OFF");
			}
		}
		if (event.hasUiFlags(4)) {
			holder.text.setTextColor(CodeUtils.convertColor("ffff0000"));
		}
		if (!DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())) {
			holder.text.setTextColor(CodeUtils.convertColor("fff56c12"));
		}

		holder.icon.setImageResource(R.drawable.event_list_icon);
		if (event.getM_FirstPhotoUrl() != null && event.getM_FirstPhotoUrl().length() > 0) {
		}
		viewList.add(convertView);
	}

	/**
	 * Finds the first entry with a matching ID, removes the view at the same index, then removes
	 * the entry. The break is required because removing during the for-each would make the next
	 * iteration throw ConcurrentModificationException. No matching ID leaves both lists unchanged;
	 * id must not be null.
	 */
	public void deleteItem(Integer id) {
		if (infoList != null) {
			for (DeviceLocationInfo info : infoList) {
				if (id.equals(info.getID())) {
					int index = infoList.indexOf(info);
					viewList.remove(index);
					infoList.remove(info);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}

	public int getCount() {
		return infoList.size();
	}

	public Object getItem(int position) {
		return infoList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ignores convertView and returns the prebuilt view, or null for a position past the end of
	 * viewList.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return position >= viewList.size() ? null : viewList.get(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceLocationInfo event = infoList.get(position);
		if (!DeviceLocationInfo.DEVICETYPE_USER.equals(event.getType())) {
			Intent it = new Intent(context, EventSummaryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", event.getID());
			bundle.putString("backBtnText",from);
			it.putExtras(bundle);
			context.startActivity(it);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		DeviceLocationInfo event = infoList.get(position);

		EventOptionDialog.show(view.getContext(), new CallbackHandler() {
			@Override
			public void callback(Object... paras) {
				if (paras == null || paras.length != 2)
					return;
				if (paras[0] instanceof Integer && paras[1] instanceof Boolean) {
					Boolean ret = (Boolean) paras[1];
					if (ret) {
						Integer id = (Integer) paras[0];
					}
				}
			}
		}, event, view, Gravity.CENTER);
		return true;

	}

	/**
	 * Groups entries by the lowercased first character of CodeUtils.convertToFirstSpell of each
	 * spelling. Each new character gets one header entry, named with that character in upper case,
	 * which collects its entries as children. The output lists each header followed by its
	 * children, with headers in first-seen order. Example: spellings converting to "a…", "b…",
	 * "a…" give [A, first, third, B, second]. Null input gives an empty list, and an empty
	 * converted spelling makes substring(0, 1) throw.
	 */
	public List<DeviceLocationInfo> getAllItem(Collection<DeviceLocationInfo> eventList) {
		List<DeviceLocationInfo> resultList = new ArrayList<DeviceLocationInfo>();
		List<DeviceLocationInfo> itemList = new ArrayList<DeviceLocationInfo>();
		Map<String, DeviceLocationInfo> userMap = new HashMap<String, DeviceLocationInfo>();
		if (eventList != null) {
			for (DeviceLocationInfo event : eventList) {
				String firstLetter = CodeUtils.convertToFirstSpell(event.getSpell()).substring(0, 1).toLowerCase();
				DeviceLocationInfo user;
				if (!userMap.containsKey(firstLetter)) {
					user = new DeviceLocationInfo();
					user.setDeviceName(firstLetter.toUpperCase());
					user.setType(DeviceLocationInfo.DEVICETYPE_USER);
					user.setChildren(new ArrayList<DeviceLocationInfo>());
					userMap.put(firstLetter, user);
					itemList.add(user);
				} else {
					user = userMap.get(firstLetter);
				}
				user.getChildren().add(event);
			}

			for (DeviceLocationInfo user : itemList) {
				resultList.add(user);
				resultList.addAll(user.getChildren());
			}
		}
		return resultList;
	}

}
