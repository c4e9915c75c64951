/*
 * Configures a rule that syncs photos from a device folder into an event, stored as a SyncItem
 * through DatabaseManager. init either fixes the destination to the event given in the extras or
 * lists, in a spinner, the events from DataCache that have no sync rule yet. loadSync then fetches
 * the existing rule or makes a default pointing at the system photo directory, and config copies
 * it into the form. Picking a spinner entry retargets the loaded item, the folder button offers
 * image folders found through MediaStore, and submit validates, saves and closes.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DateTimeView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoSyncActivity extends Activity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private DateTimeView beginView;

    private DateTimeView endView;

    private CheckBox wifiView;

    private CheckBox locationView;

    private EditText sourceView;

    private Spinner destinationView;

    private ImageButton dirView;

    private ProgressDialog progress;

    private Button submitBtn;

    private BackButton backBtn;

    /**
     * Parallel to names: spinner position i maps to eventList.get(i), which onItemSelected relies
     * on.
     */
    private List<DeviceLocationInfo> eventList = new ArrayList<DeviceLocationInfo>();

    private String[] names;

    private Integer eventId;

    private String eventName;

    /**
     * The rule being edited; it must be loaded before config, and onItemSelected and saveSync
     * write into it.
     */
    private SyncItem syncItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photo_sync);

        init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void init() {
        Intent in = this.getIntent();
        Bundle para;
        if (in.getExtras() != null) {
            para = in.getExtras();

            if (para.containsKey("eventId")) {
                this.eventId = para.getInt("eventId");
            }
            if (para.containsKey("eventName")) {
                this.eventName = para.getString("eventName");
            }
        }

        dirView = (ImageButton) findViewById(R.id.dirView);
        dirView.setOnClickListener(this);

        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);

        sourceView = (EditText) findViewById(R.id.sourceView);
        beginView = (DateTimeView) findViewById(R.id.beginView);
        endView = (DateTimeView) findViewById(R.id.endView);

        destinationView = (Spinner) findViewById(R.id.destinationView);
        destinationView.setOnItemSelectedListener(this);

        wifiView = (CheckBox) findViewById(R.id.wifiView);
        locationView = (CheckBox) findViewById(R.id.locationView);

        // Keyed by event id, so events that already have a sync rule can be left out of the
        // spinner.
        List<SyncItem> items = DatabaseManager.getInstance(this).querySyncItemList();
        Map<Integer, SyncItem> itemMap = new HashMap<Integer, SyncItem>();
        for (SyncItem item : items) {
            itemMap.put(item.eventId, item);
        }


        // Fixed-destination path: one spinner entry taken from the cache, with the spinner
        // disabled so the event cannot change.
        if (this.eventId != null) {
            this.eventList.add(DataCache.eventCache.get(this.eventId));
            names = new String[]{this.eventName};
            loadSync();
            config();
            destinationView.setEnabled(false);
        } else {
            // Only events without a rule are added, and the id and name lists grow together so
            // their positions match.
            List<DeviceLocationInfo> allEvents = DataCache.getEventByUINoTemp(2);
            // keep the event list aligned with the spinner names
            this.eventList = new ArrayList<DeviceLocationInfo>();
            List<String> nameList = new ArrayList<>();
            for (DeviceLocationInfo info : allEvents) {
                if (!itemMap.containsKey(info.getID())) {
                    this.eventList.add(info);
                    nameList.add(info.getDeviceName());
                }
            }
            names = nameList.toArray(new String[nameList.size()]);
            // eventId is still null in this branch, so a default item is made; onItemSelected
            // later writes the chosen event's id and name into it, and with no events left eventId
            // stays null and saveSync asks for a destination.
            loadSync();
            config();
            destinationView.setEnabled(true);
        }
    }

    public void config() {
        sourceView.setText(this.syncItem.source);
        beginView.setTime(this.syncItem.begin);

        // An end time of null or 0 leaves the end picker untouched, meaning no end bound.
        if (this.syncItem.end != null && this.syncItem.end > 0)
            endView.setTime(this.syncItem.end);

        // wifi and location are stored as 1 or 0, mirroring saveSync.
        wifiView.setChecked(this.syncItem.wifi == 1);
        locationView.setChecked(this.syncItem.location == 1);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        destinationView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        boolean result;
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.submitBtn:
                result = saveSync();
                if (result)
                    finish();
                else
                    showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
                break;
            case R.id.dirView:
                showDirTreeDiag();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The bounds and null checks guard against a list entry that the cache lookup returned as
        // null; the activity fields and the item are both updated so saveSync stores the selected
        // event.
        if (eventList.size() > position && eventList.get(position) != null) {
            this.eventId = eventList.get(position).getID();
            this.eventName = names[position];
            if (this.syncItem != null) {
                this.syncItem.eventId = eventList.get(position).getID();
                this.syncItem.eventName = names[position];
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void showMessage(String msg) {
        // Null or empty messages are ignored; others show as a long, centered toast.
        if (null == msg || msg.length() == 0)
            return;
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The progress dialog only covers the synchronous MediaStore query and is cancelled before the
     * folder list opens.
     */
    public void showDirTreeDiag() {
        this.progress = Alert.showProgress(this);

        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor mImageCursor = this.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);

        Map<String, String> map = new HashMap<String, String>();
        while (mImageCursor.moveToNext()) {
            String path = mImageCursor.getString(0);
            String name = mImageCursor.getString(1);
            // Only the first image seen per bucket name is kept, cut to its parent folder; for
            // example "/a/b/c.jpg" becomes "/a/b".
            if (!map.containsKey(name)) {
                path = path.substring(0, path.lastIndexOf("/"));
                map.put(name, path);
            }
        }
        final String[] ss = map.keySet().toArray(new String[map.size()]);
        final String[] pathes = map.values().toArray(new String[map.size()]);

        this.progress.cancel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The list shows folder paths, and picking one writes it into the source field for
        // saveSync to check.
        builder.setItems(pathes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                sourceView.setText(pathes[item]);
            }
        });
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }


    private boolean saveSync() {
        boolean result = false;
        // Checks run in order (destination, begin time, end not before begin, source folder
        // exists), and the first failure shows its tip and returns false, after which onClick also
        // shows the generic failure toast. An end equal to begin passes.
        if (this.eventId == null)
            showMessage(ApplicationContext.getResString(R.string.TIP_SELECT_DESTINATION));
        else if (beginView.getTime() == null)
            showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_BEGIN_TIME));
        else if (endView.getTime() != null && (endView.getTime() < beginView.getTime()))
            showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_TIME_THAN));
        else if (new File(sourceView.getText().toString()).exists() == false) {
            showMessage(ApplicationContext.getResString(R.string.TIP_SOURCE_FOLDER_NOT_EXIST));
        } else {
            this.syncItem.source = sourceView.getText().toString();
            this.syncItem.begin = beginView.getTime();
            // A cleared end picker removes the stored end, leaving an open-ended range.
            if (endView.getTime() != null && endView.getTime() > 0)
                this.syncItem.end = endView.getTime();
            else
                this.syncItem.end = null;
            this.syncItem.wifi = wifiView.isChecked() ? 1 : 0;
            this.syncItem.location = locationView.isChecked() ? 1 : 0;


            // Saves the item as an insert or an update of the event's rule; only after this does
            // onClick close the screen.
            DatabaseManager.getInstance(this).saveOrUpdateSyncItem(this.syncItem);

            result = true;
        }
        return result;
    }

    /**
     * Uses the stored rule for eventId when one exists, otherwise a new item named after the event
     * with the system photo directory as its source.
     */
    public void loadSync() {
        this.syncItem = DatabaseManager.getInstance(this).getSyncItem(this.eventId);
        if (this.syncItem == null)
            this.syncItem = SyncItem.generateItem(this.eventId, this.eventName,
                    FileManager.getInstance().getSystemPhotoDir().getAbsolutePath());
    }


    /**
     * Accepts only directories.
     */
    private class DirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }

    }

}
