/*
 * Shows a list dialog of events the user can forward an item to, and starts a ForwardItemTask for
 * the one picked. The static show methods build an instance, run init to fill the builder, then
 * display it. Nothing is shown when itemId is null. The optional listener adds a share button
 * beside Cancel.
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
import com.garmeren.view.task.ForwardItemTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForwardAlertDialog implements DialogInterface.OnClickListener {
    private AlertDialog.Builder builder;
    private Integer eventId;
    private Integer itemId;
    private int type;
    private String title;
    private List<DeviceLocationInfo> myEventList;
    /**
     * Maps each dialog row to its position in myEventList, since events without a device name get
     * no row.
     */
    private List<Integer> indexList;
    private DialogInterface.OnClickListener listener;

    private ForwardAlertDialog(Context context, Integer eventId, Integer itemId, int type, String title) {
        builder = new AlertDialog.Builder(context);
        this.itemId = itemId;
        this.eventId = eventId;
        this.type = type;
        this.title = title;
    }

    private ForwardAlertDialog(Context context, Integer eventId, Integer itemId, int type, String title, DialogInterface.OnClickListener listener) {
        builder = new AlertDialog.Builder(context);
        this.itemId = itemId;
        this.eventId = eventId;
        this.type = type;
        this.title = title;
        this.listener = listener;
    }


    private void init() {
        List<String> nameList = new ArrayList<>();
        // Joins the events from getEventByUINoTemp(2) with followed events whose weekend flag lies
        // from WEEKFLAG_PRIVATE to WEEKFLAG_SOCIAL and whose type is not DEVICETYPE_DOMAIN. The
        // whole list is then sorted with EventComparator before rows are built, so row order
        // follows the sorted order.
        myEventList = DataCache.getEventByUINoTemp(2);
        List<DeviceLocationInfo> followList = DataCache.getEventByUI(1);
        for (DeviceLocationInfo follow : followList) {
            if (DeviceLocationInfo.WEEKFLAG_PRIVATE <= follow.getWeekendFlag() && DeviceLocationInfo.WEEKFLAG_SOCIAL >= follow.getWeekendFlag() && !DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(follow.getType())) {
                myEventList.add(follow);
            }
        }
        EventComparator comp = new EventComparator();
        Collections.sort(myEventList, comp);
        indexList = new ArrayList<>();
        // Example: sorted list A, B (no name), C gives rows A and C with indexList 0, 2.
        for (int i = 0; i < myEventList.size(); i++) {
            DeviceLocationInfo e = myEventList.get(i);
            if (e.getDeviceName() != null) {
                nameList.add(e.getDeviceName());
                indexList.add(i);
            }
        }
        if (title == null) {
            this.builder.setTitle(ApplicationContext.getResString(R.string.SELECT_EVENT_BELOW));
        } else {
            this.builder.setTitle(title);
        }
        String[] names = new String[nameList.size()];
        nameList.toArray(names);
        // Item taps call this object's onClick with the row position.
        this.builder.setItems(names, this);
        if (listener != null) {
            this.builder.setPositiveButton(ApplicationContext.getResString(R.string.SHARE_TO_SHAKERS), listener);
        }
        this.builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void show() {
        builder.show();
    }


    public static void show(Context context, Integer eventId, Integer itemId, int type, String title) {
        if (itemId != null) {
            ForwardAlertDialog dialog = new ForwardAlertDialog(context, eventId, itemId, type, title);
            dialog.init();
            dialog.show();
        }
    }

    public static void show(Context context, Integer eventId, Integer itemId, int type, String title, DialogInterface.OnClickListener listener) {
        if (itemId != null) {
            ForwardAlertDialog dialog = new ForwardAlertDialog(context, eventId, itemId, type, title, listener);
            dialog.init();
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The row goes through indexList, so in the example above row 1 forwards to C. The task
        // gets the chosen event id as a string together with itemId and type, and the dialog
        // closes right after the task starts.
        Integer eventId = myEventList.get(indexList.get(which)).getID();
        new ForwardItemTask(eventId.toString(), itemId, type, null).execute();
        dialogInterface.cancel();
    }
}
