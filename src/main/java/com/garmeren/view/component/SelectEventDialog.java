/*
 * Shows a multi-select dialog of events that callers use to pick several at once. A static show
 * builds an instance, and init sets the title, a loading view and Cancel, shows a progress dialog
 * and starts GetEventTask. The task loads events from DataCache in the background and sorts them
 * with TitleComparator. onPostExecute hands the list to a checkbox adapter, sets Next, closes the
 * progress dialog and shows the builder. Next calls the optional listener, then passes the checked
 * titles and checked data, as two joined strings, to the callbackHandler.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.adaptor.EventCheckboxListAdapter;
import com.garmeren.view.adaptor.TitleComparator;
import com.garmeren.view.handler.CallbackHandler;

import java.util.Collections;
import java.util.List;

public class SelectEventDialog implements DialogInterface.OnClickListener {
    private Context context;
    private AlertDialog.Builder builder;
    private ListView contactView;
    private ProgressDialog progress;
    /**
     * Holds the checked state toggled by item taps and read back when Next is pressed.
     */
    private EventCheckboxListAdapter listAdapter;

    private DialogInterface.OnClickListener listener;
    private CallbackHandler callbackHandler;
    /**
     * This constructor stores only the context, which init() and the task both need.
     */
    private SelectEventDialog(Context context) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
    }
    private SelectEventDialog(Context context,DialogInterface.OnClickListener listener,CallbackHandler callbackHandler) {
        builder = new AlertDialog.Builder(context);
        this.context = context;
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }
    private void init(){
        builder.setTitle(ApplicationContext.getResString(R.string.SELECT_EVENT_BELOW));
        final TextView waitView = new TextView(context);
        waitView.setText(ApplicationContext.getResString(R.string.LOADING));
        builder.setView(waitView);
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        progress = Alert.showProgress(context);
        new GetEventTask().execute();

    }

    private void show(){
        builder.show();
    }
    public static void show(Context context) {
        SelectEventDialog dialog = new SelectEventDialog(context);
        dialog.init();
    }

    public static void show(Context context,DialogInterface.OnClickListener listener,CallbackHandler callbackHandler) {
        SelectEventDialog dialog = new SelectEventDialog(context,listener,callbackHandler);
        dialog.init();
    }
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();

    }

    private class GetEventTask extends AsyncTask {
        /**
         * Belongs to the task, so each dialog loads events afresh; nothing is cached between
         * dialogs.
         */
        private List<DeviceLocationInfo> eventList;

        public GetEventTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try{
                if (eventList == null) {
                    eventList= DataCache.getEventByUINoTemp(2);
                }

                // If the load returns null, the sort throws, the exception is caught here, and
                // onPostExecute passes null to the adapter.
                Collections.sort(eventList, new TitleComparator());
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Runs on the main thread after the load, so building views here is allowed.
            contactView = new ListView(context);
            listAdapter = new EventCheckboxListAdapter(context);
            listAdapter.setData(eventList);
            contactView.setAdapter(listAdapter);
            contactView.setItemsCanFocus(false);
            contactView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            contactView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int postion,
                                        long id) {
                    listAdapter.checkItem(postion);
                }
            });
            builder.setView(contactView);
            builder.setPositiveButton(ApplicationContext.getResString(R.string.NEXT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(listener != null){
                        listener.onClick(dialogInterface, i);
                    }
                    if(callbackHandler !=null){
                        // The callback fires only when something is checked. Titles are joined
                        // with ";" and data with ",": titles ["T1", "T2"] with data ["5", "9"]
                        // give "T1;T2" and "5,9".
                        if(listAdapter.getCheckedDatas().size() > 0){
                            callbackHandler.callback(CodeUtils.join(listAdapter.getCheckedTitles(),";"),CodeUtils.join(listAdapter.getCheckedDatas(),","));
                        }

                    }
                    dialogInterface.cancel();
                }
            });
            // The progress dialog closes just as the event list is first shown.
            progress.cancel();
            show();
        }
    }

}
