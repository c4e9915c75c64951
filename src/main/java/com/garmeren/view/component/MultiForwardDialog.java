/*
 * Shows a list dialog for choosing the event to forward to. The static show returns at once when
 * selection and itemId are both null; otherwise it builds the dialog, fills it in init and shows
 * it. init takes the events from DataCache.getEventByUINoTemp(2), adds those from getEventByUI(1)
 * whose weekend flag lies between the private and social flags and whose type is not the domain
 * type, sorts them and lists only those with a device name. Picking a row maps it back to its
 * event and starts a ForwardMultiTask with that event's ID, the item ID, the selection and the
 * type.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.adaptor.EventComparator;
import com.garmeren.view.task.ForwardMultiTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiForwardDialog implements DialogInterface.OnClickListener{
	private AlertDialog.Builder builder;
	private List<DeviceLocationInfo> myEventList;
	/**
	 * Maps each dialog row to its position in myEventList, since events without a name get no row:
	 * if event 1 has no name, row 1 maps to event 2.
	 */
	private List<Integer> indexList;
	private String selection;
	private Integer eventId,itemId;
	private int type;
	private String title;
	
	private MultiForwardDialog(Context context,Integer eventId,Integer itemId,String selection,int type,String title){
		builder = new AlertDialog.Builder(context);
		this.selection = selection;
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		this.title = title;
	}
	
	private void init(){
		List<String> nameList=new ArrayList<String>();
		// This list is added to below and then sorted.
		myEventList = DataCache.getEventByUINoTemp(2);
		List<DeviceLocationInfo> followList = DataCache.getEventByUI(1);
		for(DeviceLocationInfo follow : followList){
			// Both bounds are inclusive.
			if( DeviceLocationInfo.WEEKFLAG_PRIVATE<=follow.getWeekendFlag()
				&&DeviceLocationInfo.WEEKFLAG_SOCIAL>=follow.getWeekendFlag()
				&&!DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(follow.getType())){
				myEventList.add(follow);
			}
		}
		EventComparator comparator = new EventComparator();
		// Sorting comes before the rows are built, so rows follow the comparator's order.
		Collections.sort(myEventList, comparator);
		indexList = new ArrayList<Integer>();
		for(int i = 0;i<myEventList.size();i++){
			DeviceLocationInfo e = myEventList.get(i);
			if(e.getDeviceName()!=null){
				nameList.add(e.getDeviceName());
				indexList.add(i);
			}
		}
		// With no title given, a default resource string is used.
		if(title==null){
			this.builder.setTitle(ApplicationContext.getResString(R.string.SELECT_EVENT_BELOW));
		}else{
			this.builder.setTitle(title);
		}
		
		String[] names = nameList.toArray(new String[nameList.size()]);
		this.builder.setItems(names, this);
		this.builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	private void show(){
		this.builder.show();
	}
	
	public static void show(Context context,Integer eventId,Integer itemId,String selection,int type,String title){
		if(selection==null && itemId==null){
			return;
		}
		MultiForwardDialog dialog = new MultiForwardDialog(context, eventId, itemId, selection, type, title);
		dialog.init();
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// which is a row index; indexList turns it into the chosen event, whose own ID becomes the
		// forward target.
		Integer eventId = myEventList.get(indexList.get(which)).getID();
		new ForwardMultiTask(eventId,itemId,selection,type).execute();
		dialogInterface.cancel();
	}
}
