/*
 * Shows the stored sync items in a list and lets the user open, add or delete them. Each resume
 * calls refresh, which runs GetListTask to query the database off the UI thread and hands the rows
 * to generateListView on the UI thread. Tapping a row opens PhotoSyncActivity with that item's
 * event id and name, and the add button opens it with no extras. A long press asks for
 * confirmation, deletes the item by its event id and refreshes again.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.Alert;
import com.garmeren.view.adaptor.PhotoSyncListAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class PhotoSyncListActivity extends Activity implements View.OnClickListener, RefreshHandler {
    private PhotoSyncListAdapter listAdapter;
    private BackButton backBtn;

    private ImageButton addBtn;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_sync_list);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen comes back to the foreground, so the list is reloaded after
        // any screen opened from here returns.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.PHOTO_SYNC));
        refresh();
    }

    private void init() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        // init runs in onCreate, before onResume stores this screen's label, so the back button
        // shows the label left by whichever screen set it last.
        backBtn.setText(CommonDao.getInstance().getNavigate());

        addBtn = (ImageButton) findViewById(R.id.addBtn);
        addBtn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        listAdapter = new PhotoSyncListAdapter(this);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.addBtn:
                // A null entity makes goItem start PhotoSyncActivity with no extras.
                goItem(null);
                break;
        }

    }

    @Override
    public void refresh(Object... paras) {
        // The arguments are ignored, and each call starts a new task that replaces the adapter's
        // list when it finishes.
        new GetListTask().execute();
    }

    private void generateListView(List<SyncItem> syncItems) {
        listAdapter.setList(syncItems);
        listAdapter.notifyDataSetChanged();

        // The listeners are set again on every refresh, and they read the adapter at click time,
        // so they always act on the list that is current then.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SyncItem entity = listAdapter.getItem(position);
                goItem(entity);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // The pressed row is stored in the adapter and read back, and the final local
                // keeps that item for the dialog callback even if the list is reloaded before the
                // user confirms.
                listAdapter.setLongClickIndex(position);
                final SyncItem item = listAdapter.getLongClickObject();
                Alert.showConfirmAlert(PhotoSyncListActivity.this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_DELETE_SYNC), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        DatabaseManager.getInstance().deleteSyncItem(item.eventId);
                        refresh();
                    }
                });

                // Returning true consumes the long press, so the ordinary item click does not also
                // open the item.
                return true;
            }
        });
    }


    public void goItem(SyncItem entity) {
        Intent syncIn = new Intent(this, PhotoSyncActivity.class);
        if (entity != null) {
            Bundle syncPara = new Bundle();
            syncPara.putInt("eventId", entity.eventId);
            syncPara.putString("eventName", entity.eventName);
            syncIn.putExtras(syncPara);
        }
        startActivity(syncIn);
    }


    class GetListTask extends AsyncTask {
        /**
         * Starts as an empty list, so if the query throws, onPostExecute shows an empty list
         * instead of passing null.
         */
        List<SyncItem> resultList = new ArrayList<SyncItem>();

        public GetListTask() {
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                resultList = DatabaseManager.getInstance(PhotoSyncListActivity.this).querySyncItemList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread, which is why the adapter is updated here and
            // not in doInBackground.
            generateListView(resultList);
        }
    }
}
