/*
 * Edits one cached event, looked up by the "eventId" extra, and closes at once when no such event
 * is cached. onCreate builds the form with initView and then fills it with configView, which shows
 * or hides whole sections by the event's startup kind (map, photo, favourite or quiz, other). The
 * listeners keep form state in view tags and fields: typeBtn's tag holds the chosen weekend flag,
 * addressBtn's tag holds the "lat,lng" string from the map picker, and shareFlag follows the
 * repeat spinner. Done runs validate and then EditEventTask, and trash asks for confirmation and
 * then deletes. Both paths touch the server for ids above zero and the local operation queue
 * otherwise, then refresh the event cache and finish.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.MeDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.Alert;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DateTimeView;
import com.garmeren.view.component.PopMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventEditActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    /**
     * The record being edited, taken from DataCache.eventCache. After a successful save
     * EditEventTask writes its name, description and create date.
     */
    private DeviceLocationInfo event;
    private BackButton backBtn;
    private Button doneBtn;
    private EditText titleView;
    private EditText descriptionView;
    private RadioGroup typeBtn;
    private DateTimeView beginView;
    private DateTimeView endView;
    private Button addressBtn;
    /**
     * address, lat, log and radius are set only by onActivityResult and zeroed by removeGeocode.
     * configView never loads them from the event, so until the picker has returned once, goMapPin
     * sends it no starting point.
     */
    private String address;
    private Double lat, log, radius;
    private EditText pointView;
    private EditText addressView;
    private RadioGroup toggleBtn;
    private CheckBox allowPostDataView;
    private CheckBox autoCheckInBox;
    private CheckBox photoSyncBox;
    private Button trashBtn;
    private Spinner applySpinner;
    /**
     * Repeat choice, equal to the spinner position plus one. onCreate seeds it from the event's
     * share flag, and it is sent only while the spinner is visible.
     */
    private Integer shareFlag;
    private LinearLayout photoSyncArea;
    private EditText sourceView;
    private DateTimeView beginSyncView;
    private DateTimeView endSyncView;
    private CheckBox wifiView;
    private CheckBox locationView;
    /**
     * Stored photo-sync row for this event. It is loaded only for photo events, and null means no
     * row exists yet.
     */
    private SyncItem syncItem;
    private ProgressDialog progress;
    private ImageButton dirView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_edit_form);

        Bundle extras = getIntent().getExtras();
        // Without an eventId extra, event stays null and the activity finishes below.
        if (extras.containsKey("eventId")) {
            event = DataCache.eventCache.get(extras.getInt("eventId"));
        }

        if (null == event) {
            finish();
        } else {

            // initView must run before configView, because configView writes into the views that
            // initView looks up.
            shareFlag = event.getShareFlag().intValue();
            initView();
            configView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already run by this point, so the back button keeps the navigate label that
        // was stored before this screen replaced it with its own title.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.EDIT_EVENT));
    }

    private void initView() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);
        doneBtn = (Button) findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(this);
        trashBtn = (Button) findViewById(R.id.trashBtn);
        trashBtn.setOnClickListener(this);

        titleView = (EditText) findViewById(R.id.titleView);
        descriptionView = (EditText) findViewById(R.id.descriptionView);
        allowPostDataView = (CheckBox) findViewById(R.id.allowPostDataView);
        typeBtn = (RadioGroup) findViewById(R.id.typeBtn);
        typeBtn.setOnCheckedChangeListener(this);
        beginView = (DateTimeView) findViewById(R.id.beginView);
        beginView.setOutListener(this);
        endView = (DateTimeView) findViewById(R.id.endView);
        addressBtn = (Button) findViewById(R.id.addressBtn);
        addressBtn.setOnClickListener(this);
        pointView = (EditText) findViewById(R.id.pointView);
        toggleBtn = (RadioGroup) findViewById(R.id.toggleBtn);
        toggleBtn.setOnCheckedChangeListener(this);
        applySpinner = (Spinner) findViewById(R.id.applySpinner);
        // Spinner position p stands for share flag p + 1. onItemSelected and configView both
        // convert through this offset.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, DeviceLocationInfo.weekFlags);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        applySpinner.setAdapter(adapter);
        applySpinner.setOnItemSelectedListener(this);
        addressView = (EditText) findViewById(R.id.addressView);
        addressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing in addressView mirrors the text onto addressBtn. The button's text is
                // what the save sends as the address.
                addressBtn.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        photoSyncArea = (LinearLayout) findViewById(R.id.photoSyncArea);
        photoSyncBox = (CheckBox) findViewById(R.id.photoSyncBox);
        photoSyncBox.setOnCheckedChangeListener(this);
        dirView = (ImageButton) findViewById(R.id.dirView);
        dirView.setOnClickListener(this);
        sourceView = (EditText) findViewById(R.id.sourceView);
        beginSyncView = (DateTimeView) findViewById(R.id.beginSyncView);
        // The begin time defaults to now. configView overwrites it when a stored sync row exists,
        // while endSyncView stays empty, which means no end.
        beginSyncView.setTime(System.currentTimeMillis());

        endSyncView = (DateTimeView) findViewById(R.id.endSyncView);
        wifiView = (CheckBox) findViewById(R.id.wifiView);
        locationView = (CheckBox) findViewById(R.id.locationView);
        autoCheckInBox = (CheckBox) findViewById(R.id.autoCheckInBox);
    }

    private void configView() {
        titleView.setText(event.getDeviceName());
        descriptionView.setText(event.getDescription());
        // The flag is compared by byte value. A flag that matches none of the three checks no
        // radio, but the tag below still carries it, so the save sends it back unchanged.
        if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()) {
            typeBtn.check(R.id.publicRadio);
        } else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_SOCIAL.byteValue()) {
            typeBtn.check(R.id.socialRadio);
        } else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
            typeBtn.check(R.id.privateRadio);
        }
        typeBtn.setTag(event.getWeekendFlag());
        beginView.setTime(event.getCheckInTime());
        endView.setTime(event.getCheckOutTime());
        // A missing or zero coordinate counts as no location. The tag is null, so the server save
        // gets a null latlng and the queued operation keeps its old one.
        if (event.getLat() == null || event.getLat().doubleValue() == 0 || event.getLog() == null
                || event.getLog().doubleValue() == 0) {
            addressBtn.setText("");
            addressBtn.setTag(null);
        } else {
            addressBtn.setText(event.getAddress());
            // The tag uses the same "lat,log" form as the geocode string returned by the map
            // picker.
            addressBtn.setTag(event.getLat() + "," + event.getLog());
        }
        // When the event has no points, the field shows "0", and that value is saved as is.
        pointView.setText((event.getPoints() != null) ? event.getPoints().toString() : "0");

        // Auto check-in applies only to map events. It starts checked when the invite flag equals
        // ALLOWINVITE_YES.
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue()) {
            autoCheckInBox.setVisibility(View.VISIBLE);
            autoCheckInBox.setChecked(event.getInviteFlag().byteValue() == DeviceLocationInfo.ALLOWINVITE_YES.byteValue());
        } else {
            autoCheckInBox.setVisibility(View.GONE);
        }

        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_PHOTO.byteValue()) {
            photoSyncBox.setVisibility(View.VISIBLE);
            // The sync row is keyed by event ID. A null result leaves the photo section collapsed
            // and unticked.
            syncItem = DatabaseManager.getInstance(this).getSyncItem(event.getID());
            if (syncItem != null) {
                photoSyncArea.setVisibility(View.VISIBLE);
                sourceView.setText(syncItem.source);
                beginSyncView.setTime(syncItem.begin);
                // A null or non-positive end means no end, so endSyncView keeps its empty state.
                if (syncItem.end != null && syncItem.end > 0) {
                    endSyncView.setTime(syncItem.end);
                }
                wifiView.setChecked((syncItem.wifi == 1) ? true : false);
                locationView.setChecked((syncItem.location == 1) ? true : false);
                // This activity listens to photoSyncBox, so setChecked also runs onCheckedChanged,
                // which shows the sync area again and agrees with the line above.
                photoSyncBox.setChecked(true);
            } else {
                photoSyncArea.setVisibility(View.GONE);
                photoSyncBox.setChecked(false);
            }
            toggleBtn.setVisibility(View.GONE);
            applySpinner.setVisibility(View.GONE);
        } else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue()) {
            photoSyncBox.setVisibility(View.GONE);
            photoSyncArea.setVisibility(View.GONE);
            toggleBtn.setVisibility(View.VISIBLE);
            // Share flags 1 through 10 mean the event repeats. For example, flag 3 checks the
            // repeat toggle and selects spinner position 2.
            if (event.getShareFlag().intValue() > 0 && event.getShareFlag().intValue() < 11) {
                toggleBtn.check(R.id.toggleRepeatBtn);
                beginView.setType(1);
                endView.setType(1);
                applySpinner.setVisibility(View.VISIBLE);
                applySpinner.setSelection(event.getShareFlag().intValue() - 1);
            } else {
                toggleBtn.check(R.id.toggleOneTimeBtn);
                beginView.setType(1);
                endView.setType(1);
                applySpinner.setVisibility(View.GONE);
            }
        } else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_FAVOIRITE.byteValue()
                || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_QUIZ.byteValue()) {
            // Favourite and quiz events relabel the post-data checkbox with the host-only-comment
            // text and hide all sync and repeat controls.
            allowPostDataView.setText(ApplicationContext.getResString(R.string.ONLY_HOST_SEE_COMMENT));
            photoSyncBox.setVisibility(View.GONE);
            photoSyncArea.setVisibility(View.GONE);
            toggleBtn.setVisibility(View.GONE);
            applySpinner.setVisibility(View.GONE);
        } else {
            photoSyncBox.setVisibility(View.GONE);
            photoSyncArea.setVisibility(View.GONE);
            toggleBtn.setVisibility(View.GONE);
            applySpinner.setVisibility(View.GONE);
        }

        // A post-photo flag of 0 means the box is checked. The save inverts this, sending "0" when
        // checked and "1" when not.
        if (event.getPostPhotoFlag() == 0) {
            allowPostDataView.setChecked(true);
        } else {
            allowPostDataView.setChecked(false);
        }
    }

    /**
     * Each failed check shows its own message and the checks continue, so several alerts can
     * appear. The result is false if any check failed. A title is required for every startup kind
     * except STARTUP_ACTIVITY.
     */
    private boolean validate() {
        Boolean valid = true;
        if (event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_ACTIVITY.byteValue()) {
            if (titleView.getText().toString() == null || titleView.getText().toString().length() == 0) {
                Alert.showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_TITLE));
                valid = false;
            }
        }

        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue()) {
            if (autoCheckInBox.isChecked()) {
                // Map events with auto check-in need both the begin and the end time to be filled
                // in.
                if (beginView.getText().toString() == null || beginView.getText().toString().length() <= 0
                        || endView.getText().toString() == null || endView.getText().toString().length() <= 0) {
                    Alert.showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_TIME));
                    valid = false;
                }
            }
        }

        // The photo-sync checks apply only when sync is ticked, because only then does the save
        // write a sync row.
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_PHOTO.byteValue() && photoSyncBox.isChecked()) {
            if (beginSyncView.getTime() == null) {
                Alert.showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_BEGIN_TIME));
                valid = false;
            }
            // A set end earlier than the begin is rejected, while an empty end is allowed.
            if (endSyncView.getTime() != null && endSyncView.getTime() < beginSyncView.getTime()) {
                Alert.showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_TIME_THAN));
                valid = false;
            }
            File sourceFolder = new File(sourceView.getText().toString());
            // The source path must name something that exists on the device at save time.
            if (!sourceFolder.exists()) {
                Alert.showMessage(ApplicationContext.getResString(R.string.TIP_SOURCE_FOLDER_NOT_EXIST));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Only photoSyncBox registers this compound-button listener, so ticking it shows the sync area
     * and unticking it hides that area.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            photoSyncArea.setVisibility(View.VISIBLE);
        } else {
            photoSyncArea.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.doneBtn:
                if (validate()) {
                    // The save task starts only when every check in validate passes.
                    new EditEventTask().execute();
                }
                break;

            case R.id.trashBtn:
                removeEvent();
                break;
            case R.id.dirView:
                showDirTreeDiag();
                break;
            case R.id.addressBtn:
                // When a location is already set, a menu offers to pick again (index 0) or to
                // remove it (index 1). With no location set, the map picker opens directly.
                if (addressBtn.getTag() != null) {
                    List<String> nameList = new ArrayList<String>();
                    List<Integer> actionList = new ArrayList<Integer>();
                    nameList.add("Select a Location");
                    nameList.add("Remove location");
                    actionList.add(0);
                    actionList.add(1);
                    PopMenu.show(this, new PopMenu.OnItemClickListener() {
                        @Override
                        public void onItemClick(int index) {
                            if (index == 0) {
                                goMapPin();
                            } else if (index == 1) {
                                removeGeocode();
                            }
                        }
                    }, Gravity.CENTER, nameList, null, actionList, addressBtn);
                } else {
                    goMapPin();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The one-time choice hides the spinner and puts both date views in type 0, and repeat
        // shows the spinner with type 1. Spinner visibility later decides whether shareFlag is
        // sent.
        if (group.getId() == toggleBtn.getId()) {
            if (checkedId == R.id.toggleOneTimeBtn) {
                applySpinner.setVisibility(View.GONE);
                beginView.setType(0);
                endView.setType(0);
            } else {
                applySpinner.setVisibility(View.VISIBLE);
                beginView.setType(1);
                endView.setType(1);
            }
        } else if (group.getId() == typeBtn.getId()) {
            // The chosen weekend flag is stored in the group's tag, which the save reads, so the
            // radio ids never reach the server.
            if (checkedId == R.id.publicRadio) {
                typeBtn.setTag(DeviceLocationInfo.WEEKFLAG_PUBLIC);
            } else if (checkedId == R.id.socialRadio) {
                typeBtn.setTag(DeviceLocationInfo.WEEKFLAG_SOCIAL);
            } else if (checkedId == R.id.privateRadio) {
                typeBtn.setTag(DeviceLocationInfo.WEEKFLAG_PRIVATE);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For example, the third entry (position 2) gives share flag 3, matching the shareFlag - 1
        // selection made in configView.
        shareFlag = position + 1;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Ids below zero are never sent to the server: their queued operations are deleted by id and
     * by local id, and the event list is reloaded. Other ids are deleted on the server, and on
     * success their queued operations are dropped, while on failure any server error text is
     * shown.
     */
    public void removeEvent() {
        Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.DELETE),
                ApplicationContext.getResString(R.string.QUESTION_DELETE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server delete runs in the background; the rest runs on the UI
                        // thread once it has answered.
                        new AsyncTask<Object, Object, OperationResult>() {
                            @Override
                            protected OperationResult doInBackground(Object... params) {
                                // A null result marks the local-only path, and onPostExecute
                                // checks the id again before reading it.
                                return event.getID() < 0 ? null : MeDao.getInstance().deleteEvent(event.getID().toString());
                            }

                            @Override
                            protected void onPostExecute(OperationResult result) {
                                if (event.getID() < 0) {
                                    DatabaseManager.getInstance(EventEditActivity.this).deleteOpera(event.getID());
                                    DatabaseManager.getInstance(EventEditActivity.this).deleteOperaByLocalId(event.getID());
                                    EventDao.getInstance(EventEditActivity.this).getAllEventList(false, null);
                                } else {
                                    if (result.getRet()) {
                                        // When the event's device ID matches the stored device id,
                                        // the stored user info is cleared as well.
                                        if (CommonDao.getInstance(EventEditActivity.this).getDevice_id()
                                                .equals(event.getDeviceID())) {
                                            CommonDao.getInstance(EventEditActivity.this).clearUserInfo();
                                        }

                                        DatabaseManager.getInstance(EventEditActivity.this)
                                                .deleteOperaByEventId(event.getID());
                                    } else {
                                        if (result.getError() != null && result.getError().length() > 0) {
                                            new AlertDialog.Builder(EventEditActivity.this)
                                                    .setTitle(ApplicationContext.getResString(R.string.ERROR))
                                                    .setMessage(result.getError()).setCancelable(true).show();
                                        }
                                    }
                                }
                                // This step runs on every path, including a failed server delete,
                                // so the screen always closes after confirmation.
                                DataCache.eventCache.remove(event.getID());
                                CommonDao.getInstance(EventEditActivity.this).dealCache(EventEditActivity.this, "get_all_event", true);
                                finish();
                            }
                        }.execute();
                    }
                });
    }

    /**
     * Runs the MediaStore image query on the UI thread while a progress dialog is showing, keeps
     * one folder per image bucket, and lists the folder paths. Picking one fills sourceView.
     */
    public void showDirTreeDiag() {
        progress = Alert.showProgress(this);
        String[] projection = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor mImageCursor = this.managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, // Which columns to return
                null, // Return all rows
                null, null);
        // One folder path per image bucket
        Map<String, String> map = new HashMap<String, String>();
        while (mImageCursor.moveToNext()) {
            String data = mImageCursor.getString(0);
            String bucket = mImageCursor.getString(1);
            if (!map.containsKey(bucket)) {
                // Drops the file name and keeps the folder. For example, /sdcard/DCIM/Camera/a.jpg
                // becomes /sdcard/DCIM/Camera. The first image seen decides the folder for each
                // bucket name.
                data = data.substring(0, data.lastIndexOf("/"));
                map.put(bucket, data);
            }
        }
        final String[] names = map.keySet().toArray(new String[map.size()]);
        // pathes comes from the values of the same map, so a dialog index points straight into it.
        final String[] pathes = map.values().toArray(new String[map.size()]);
        progress.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(pathes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sourceView.setText(pathes[which]);
            }
        });
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the map picker started by goMapPin. A geocode such as
        // "31.2,121.5,200" gives lat 31.2, log 121.5 and radius 200. With fewer than two parts,
        // the coordinates stay unchanged.
        if (resultCode == RESULT_OK && requestCode == 10) {
            Bundle bundle = data.getExtras();
            String geoCode = bundle.getString("geocode");
            if (geoCode != null) {
                String[] geos = geoCode.split(",");
                if (geos.length > 1) {
                    lat = Double.parseDouble(geos[0]);
                    log = Double.parseDouble(geos[1]);
                    if (geos.length > 2) {
                        radius = Double.parseDouble(geos[2]);
                    }
                }
            }
            // The address and the tag are overwritten with whatever came back, even when no
            // geocode was returned.
            address = bundle.getString("address");
            addressBtn.setText(address);
            addressBtn.setTag(geoCode);
        }
    }

    /**
     * Opens the map picker in the mode set by modeFlag for this event, passing the last picked
     * coordinates only when both are non-zero, and the radius only when it has been set.
     */
    private void goMapPin() {
        Intent intent = new Intent(this, EventMapActivity.class);
        Bundle params = new Bundle();
        params.putInt("id", event.getID());
        params.putBoolean("modeFlag", true);
        if (lat != null && log != null && lat.doubleValue() != 0 && log.doubleValue() != 0) {
            params.putDouble("lat", lat);
            params.putDouble("log", log);
            if (radius != null) {
                params.putDouble("radius", radius);
            }
        }
        intent.putExtras(params);
        startActivityForResult(intent, 10);
    }

    /**
     * Zeroing the coordinates makes goMapPin open without a starting point. The null tag makes the
     * save send a null latlng and leave latlng out of the queued operation.
     */
    private void removeGeocode() {
        addressBtn.setText("");
        addressBtn.setTag(null);
        lat = 0D;
        log = 0D;
        radius = 0D;
        address = null;
    }

    /**
     * Collects the form, saves it in doInBackground, and reports through ret. onPostExecute then
     * either closes the screen or shows a failure.
     */
    class EditEventTask extends AsyncTask {
        private boolean ret = false;

        @Override
        protected Object doInBackground(Object... params) {
            String shareF = null;
            String inviteF = null;
            // For map events, shareF is set only in repeat mode (spinner visible), and inviteF
            // becomes "1" or "0" from the auto check-in box.
            if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue()) {
                if (applySpinner.getVisibility() == View.VISIBLE) {
                    shareF = shareFlag.toString();
                }

                boolean checked = autoCheckInBox.isChecked();
                try {
                    if (checked) {
                        inviteF = "1";
                    } else {
                        inviteF = "0";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ret = false;
                    return null;
                }
            } else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_PHOTO.byteValue() && photoSyncBox.isChecked()) {
                // The sync row is written only with photo sync ticked. Reuse the existing sync
                // row's id so the save updates it rather than adding a second row.
                if (syncItem == null || syncItem.id == null) {
                    syncItem = SyncItem.generateItem(event.getID(), titleView.getText().toString(), sourceView.getText().toString());
                } else {
                    syncItem = SyncItem.generateItem(syncItem.id, event.getID(), titleView.getText().toString(), sourceView.getText().toString());
                }

                syncItem.begin = beginSyncView.getTime();
                // An empty or non-positive end leaves the end that generateItem set.
                if (endSyncView.getTime() != null && endSyncView.getTime() > 0) {
                    syncItem.end = endSyncView.getTime();
                }

                syncItem.wifi = wifiView.isChecked() ? 1 : 0;
                syncItem.location = locationView.isChecked() ? 1 : 0;
                DatabaseManager.getInstance(EventEditActivity.this).saveOrUpdateSyncItem(syncItem);
            } else if (syncItem != null) {
                // Photo sync unticked on an event that had it: its row goes.
                DatabaseManager.getInstance(EventEditActivity.this).deleteSyncItem(event.getID());
            }

            try {
                // Ids above zero exist on the server, so the whole form goes to the server in one
                // positional call, with null for each unset field.
                if (event.getID() > 0) {
                    MeDao.getInstance().saveOrUpdateEvent(event.getID().toString(), titleView.getText().toString(),
                            addressBtn.getText().toString(), descriptionView.getText().toString(), inviteF, allowPostDataView
                                    .isChecked() ? "0" : "1", addressBtn.getTag() != null ? addressBtn.getTag()
                                    .toString() : null, null, beginView.getTime() != null ? beginView.getTime().toString() : null, endView.getTime() != null ? endView.getTime().toString()
                                    : null, typeBtn.getTag() != null ? typeBtn.getTag().toString() : null, shareF,
                            null, pointView.getText().toString(), null, null);
                    ret = true;
                } else {
                    // Event not yet uploaded: update the queued operation's parameters
                    try {
                        // Otherwise the event exists only as a queued operation, and its stored
                        // JSON parameters are rewritten field by field. putOpt skips a null
                        // inviteF, and put with a null time removes that key.
                        Operation operation = DatabaseManager.getInstance().getOperation(event.getID());
                        JSONObject json = new JSONObject(operation.getParas());
                        json.put("title", titleView.getText().toString());
                        json.put("description", descriptionView.getText().toString());
                        json.putOpt("inviteFlag", inviteF);
                        json.put("postPhotoFlag", allowPostDataView.isChecked() ? "0" : "1");
                        // latlng, address, weekendFlag and shareFlag are written only when
                        // present, so their old values stay in the queued JSON otherwise.
                        if (addressBtn.getTag() != null) {
                            json.put("latlng", addressBtn.getTag().toString());
                            json.put("address", addressBtn.getText().toString());
                        }

                        json.put("checkInTime", beginView.getTime() != null ? beginView.getTime().toString() : null);
                        json.put("checkOutTime", endView.getTime() != null ? endView.getTime().toString() : null);
                        if (typeBtn.getTag() != null) {
                            json.put("weekendFlag", typeBtn.getTag().toString());
                        }

                        if (shareF != null) {
                            json.put("shareFlag", shareF);
                        }

                        json.put("points", pointView.getText().toString());
                        json.put("followers", event.getFollowers());
                        DatabaseManager.getInstance(EventEditActivity.this).updateOperaParas(event.getID(), json.toString());
                        // Reloads the event list so that it reflects the rewritten queued
                        // operation.
                        EventDao.getInstance(EventEditActivity.this).getAllEventList(false, null);
                        ret = true;
                    } catch (Exception e) {
                        // Any failure here leaves ret false, so onPostExecute shows the failure
                        // message.
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // On success, the in-memory event gets the new title, description and the current
            // time, the event cache is refreshed, and the screen closes. On failure, the form
            // stays open so it can be saved again.
            if (ret) {
                event.setDeviceName(titleView.getText().toString());
                event.setDescription(descriptionView.getText().toString());
                event.setm_CreateDate(System.currentTimeMillis());

                CommonDao.getInstance(EventEditActivity.this).dealCache(EventEditActivity.this, "get_all_event");
                finish();
            } else {
                Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
            }
        }
    }

}
