/*
 * Lets the user pick another event to receive the followers of a given event, then starts a
 * ForwardFollowerTask from source to target. show does nothing for a null eventId; otherwise it
 * builds, fills and shows the dialog.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.task.ForwardFollowerTask;

import java.util.ArrayList;
import java.util.List;

public class ForwardFollowerDialog implements DialogInterface.OnClickListener {
    private AlertDialog.Builder builder;
    private Integer eventId;
    private String title;
    private List<DeviceLocationInfo> myEventList;
    private List<Integer> indexList;

    private ForwardFollowerDialog(Context context, Integer eventId, String title) {
        builder = new AlertDialog.Builder(context);
        this.eventId = eventId;
        this.title = title;
    }

    private void init() {
        List<String> nameList = new ArrayList<>();
        // The source event is read from DataCache.eventCache and is expected to be present
        // whenever the list has entries.
        DeviceLocationInfo sourceEvent = DataCache.eventCache.get(eventId);
        myEventList = DataCache.getEventByUI(2);
        indexList = new ArrayList<>();
        for (int i = 0; i < myEventList.size(); i++) {
            DeviceLocationInfo e = myEventList.get(i);
            // The flag-4 check depends only on the source, so a source with that flag lists no
            // events. Otherwise every event from getEventByUI(2) except the source is listed, and
            // a null name shows as an empty string.
            if (!sourceEvent.hasUiFlags(4) && !sourceEvent.getID().equals(e.getID())) {
                nameList.add(e.getDeviceName() == null ? "" : e.getDeviceName());
                indexList.add(i);
            }
        }
        if (title == null) {
            this.builder.setTitle(ApplicationContext.getResString(R.string.SELECT_EVENT_BELOW));
        } else {
            this.builder.setTitle(title);
        }
        // No row starts checked (-1), and tapping a row fires onClick at once, which closes the
        // dialog.
        this.builder.setSingleChoiceItems(nameList.toArray(new String[nameList.size()]), -1, this);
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


    public static void show(Context context, Integer eventId, String title) {
        if (eventId != null) {
            ForwardFollowerDialog dialog = new ForwardFollowerDialog(context, eventId, title);
            dialog.init();
            dialog.show();
        }
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // indexList turns the row into a myEventList position, skipping the source event's slot.
        Integer targetid = myEventList.get(indexList.get(which)).getID();
        new ForwardFollowerTask(eventId, targetid).execute();
        dialogInterface.cancel();
    }
}
