/*
 * Lets the user pick one follower of an event, or the all-followers entry. The static show does
 * nothing for a null eventId; otherwise init shows a progress dialog and starts GetFollowerTask.
 * The task fetches the event's followers, drops the first one CommonDao reports as owner, and puts
 * an all-followers entry with account ID "0" at the front. On success onPostExecute builds a plain
 * item list from the shared followers field; on failure it shows an error. A tap reports the
 * chosen account ID and name to the OnSelectedListener.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.FollowerDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectFollowerDialog implements DialogInterface.OnClickListener {
    private Integer eventId;
    private Context context;
    private AlertDialog.Builder builder;
    private ProgressDialog progress;
    /**
     * Written by the task and read by show and onClick; item positions in the list match indexes
     * here.
     */
    private List<DeviceLocationInfo> followers;
    private OnSelectedListener onSelectedListener;

    private SelectFollowerDialog(Context context, Integer eventId, OnSelectedListener listener) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
        this.eventId = eventId;
        this.onSelectedListener = listener;
    }

    private void init(){
        progress = Alert.showProgress(context);
        new GetFollowerTask().execute();
    }
    private void show(){
        // Names are "first last"; the all-followers entry has an empty last name, so its label
        // ends in a space.
        String[] names = new String[followers.size()];
        for (int i = 0; i < followers.size(); i++) {
            DeviceLocationInfo follower = followers.get(i);
            names[i] = follower.getFirstName() + " " + follower.getLastName();
        }
        builder.setItems(names, this);
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    public static void show(Context context, Integer eventId, OnSelectedListener listener){
        if(eventId != null){
            SelectFollowerDialog dialog = new SelectFollowerDialog(context, eventId,listener);
            dialog.init();
        }
    }
    public void onClick(DialogInterface dialogInterface, int i) {
        // Position 0 is always the synthetic entry, so selecting it reports account ID "0".
        DeviceLocationInfo target = followers.get(i);
        if(onSelectedListener != null){
            onSelectedListener.onSelected(target.getAccountID(), target.getFirstName() + " " + target.getLastName());
        }
        dialogInterface.cancel();
    }
    public interface OnSelectedListener{
        void onSelected(String accountId,String name);

    }
    class GetFollowerTask extends AsyncTask {
        private boolean ret = false;

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                followers = FollowerDao.getInstance().getFollower(false, eventId.toString());
                if(followers!=null && followers.size()>0){
                    for (Iterator<DeviceLocationInfo> it = followers.iterator(); it.hasNext();) {
                        DeviceLocationInfo follower= it.next();
                        // The break stops after the first owner match, so at most one follower is
                        // removed.
                        if(CommonDao.getInstance().isOwner(null,follower.getAccountID())){
                            it.remove();
                            break;
                        }
                    }

                }
                // A null result still becomes a list, so the dialog can show at least the
                // all-followers entry.
                if(followers == null){
                    followers = new ArrayList<DeviceLocationInfo>();
                }
                DeviceLocationInfo all = new DeviceLocationInfo();
                all.setAccountID("0");
                all.setFirstName(ApplicationContext.getResString(R.string.ALL_FOLLOWER));
                all.setLastName("");
                // Inserted at index 0 so it is first in the list and lines up with position 0 in
                // onClick.
                followers.add(0, all);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // ret is false only when the fetch or filtering threw.
            if (ret) {
                show();
            } else {
                Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
            }
            // Dismissed on both paths, after the list or the error message is shown.
            progress.dismiss();
        }
    }
}
