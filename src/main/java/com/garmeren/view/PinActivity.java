/*
 * Form for adding a map pin to the event named by the "eventId" extra, with a title, description,
 * optional voice note, location, recipient and read-delete duration. onCreate reads the event from
 * DataCache, shows or hides the recipient and duration buttons by event type, and opens
 * EventMapActivity at once. Its result puts a comma-separated geocode in the location button's tag
 * and stores lat and log. The tag is shared state, and submit goes ahead only while it holds a
 * geocode. SubmitTask then saves an add-pin Operation, plus a voice Operation linked to it, asks
 * CommonDao to run the operation cache, returns RESULT_OK and finishes.
 */
package com.garmeren.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoCode;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.SelectFollowerDialog;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PinActivity extends MapActivity implements View.OnClickListener, View.OnLongClickListener {
    private Button submitBtn;
    private EditText titleText, descriptionText;
    private ImageButton recordBtn;
    private BackButton backBtn;
    private Button locationBtn;
    private Button readDeleteView;
    private PlayButton playBtn;

    /**
     * audioName, audioPath and audioTime are set only by audioHandler after a recording, and a
     * non-empty audioPath decides whether playback and the voice Operation happen.
     */
    private String audioName, audioPath, toName;
    private Long audioTime;

    private Button toBtn;

    private MapComponent mapView;
    private DeviceLocationInfo event;
    /**
     * Positive values are used as event ids and other values as negated local ids, as SubmitTask
     * shows.
     */
    private Integer eventId;

    /**
     * lat and log come from the cached device location or the map picker's result, and SubmitTask
     * uses them only to look up the address.
     */
    private Double lat;
    private Double log;

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_form);

        initView();
        if (eventId == null) {
            finish();
        } else {
            event = DataCache.eventCache.get(eventId);

            // The recipient and read-delete buttons are hidden for public weekend-flag events,
            // favourite start-ups, and quiz start-ups that the current user owns, and are shown
            // otherwise.
            if (DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue() == event.getWeekendFlag().byteValue()
                    || DeviceLocationInfo.STARTUP_FAVOIRITE.intValue() == event.getStartUp().intValue() || ((DeviceLocationInfo.STARTUP_QUIZ.intValue() == event.getStartUp().intValue() && CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())))) {
                toBtn.setVisibility(View.GONE);
                readDeleteView.setVisibility(View.GONE);
            } else {
                toBtn.setVisibility(View.VISIBLE);
                readDeleteView.setVisibility(View.VISIBLE);
            }

            // For map start-up events that the user does not own, the location is fixed to the
            // cached device position and the button is disabled, though a RESULT_OK from the
            // picker opened below can still overwrite the text and tag.
            if (DeviceLocationInfo.STARTUP_MAP.byteValue() == event.getStartUp().byteValue()) {
                if(! CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
                    locationBtn.setText(CommonDao.getInstance().getAddress());
                    locationBtn.setTag(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
                    lat = CommonDao.getInstance().getLat();
                    log = CommonDao.getInstance().getLog();
                    locationBtn.setEnabled(false);
                }
            }
            // Opens the location picker straight away, and its answer arrives in onActivityResult
            // under request code 10.
            goMapPin();

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MAP_PIN));

        if (mapView != null) {
            mapView.reset();
        }

    }

    private void initView() {
        titleText = (EditText) findViewById(R.id.titleView);
        titleText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // While the title is typed, the location button shows the same text, but its tag,
                // which is what gets submitted, is left alone.
                locationBtn.setText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        descriptionText = (EditText) findViewById(R.id.descriptionView);
        descriptionText.setWidth(titleText.getWidth());

        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());

        submitBtn = (Button) findViewById(R.id.submitBtn);
        backBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        toBtn = (Button) findViewById(R.id.toBtn);
        // The default label means all followers, and toBtn's tag stays null, so no recipient is
        // set on the Operation unless one is picked.
        toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE) + ApplicationContext.getResString(R.string.ALL_FOLLOWER));
        toBtn.setOnClickListener(this);

        recordBtn = (ImageButton) findViewById(R.id.recordBtn);
        recordBtn.setOnClickListener(this);

        playBtn = (PlayButton) findViewById(R.id.playBtn);
        playBtn.setOnClickListener(this);
        playBtn.setOnLongClickListener(this);

        locationBtn = (Button) findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(this);
        // A null tag means no location is chosen, so a tap goes straight to the picker and submit
        // does nothing.
        locationBtn.setTag(null);

        readDeleteView = (Button) findViewById(R.id.readDeleteView);
        readDeleteView.setOnClickListener(this);

        mapView = (MapComponent) findViewById(R.id.mapView);
        // Both sides are set to the device width, which makes the map square.
        mapView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
        mapView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();
        mapView.setDisallowView((ViewGroup) findViewById(R.id.scrollView));
        mapView.setStatic();
        mapView.fitCenter(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog());

        // reuse the cached location if it was updated within the last 15 minutes
        long lastUpdateTime = SettingDao.getLocationGeoTime(this);
        // 15 * 60 * 1000 is 900000 ms, so a fix from 10 minutes ago is reused and one from 20
        // minutes ago leaves the tag null.
        if (System.currentTimeMillis() - lastUpdateTime < 15 * 60 * 1000) {
            if (CommonDao.getInstance().getAddress() == null || CommonDao.getInstance().getAddress().length() <= 0) {
                // With no cached address the title is cleared, but the tag is still set below, so
                // the coordinates can still be submitted.
                locationBtn.setText("No address");
                titleText.setText("");
            } else {
                locationBtn.setText(CommonDao.getInstance().getAddress());
                titleText.setText(CommonDao.getInstance().getAddress());
            }
            locationBtn.setTag(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
            lat = CommonDao.getInstance().getLat();
            log = CommonDao.getInstance().getLog();
        }

        Intent in = getIntent();
        // eventId is read last, after the views are set up, and the code relies on the intent
        // carrying extras.
        eventId = in.getExtras().getInt("eventId");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.recordBtn:
                // The recording's file name, path and duration come back through audioHandler.
                AudioRecordDialog.show(this, audioHandler, false, false);
                break;
            case R.id.playBtn:
                // Playback is offered only once a recording has set audioPath.
                if (audioPath != null && audioPath.length() > 0) {
                    AudioSwitchPlayer.playOrStopAudio(this, audioPath, playBtn);
                }
                break;
            case R.id.toBtn:
                SelectFollowerDialog.show(this, eventId, new SelectFollowerDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(String account, String username) {
                        // toName later becomes the greeting in the description, and the account in
                        // the tag becomes the Operation's recipient.
                        toName = username;
                        toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE) + username);
                        toBtn.setTag(account);
                    }
                });


                break;
            case R.id.readDeleteView:
                new AlertDialog.Builder(this)
                        .setTitle(ApplicationContext.getResString(R.string.QUESTION_SELECT_READ_DELETE))
                        .setItems(Constants.DURATIONS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen label later goes through Integer.parseInt in
                                // SubmitTask, so each DURATIONS entry must be a number string or
                                // the submit throws.
                                readDeleteView.setText(Constants.DURATIONS[which]);

                            }
                        })
                        .setPositiveButton(ApplicationContext.getResString(R.string.CANCEL),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Cancel puts back "0", which SubmitTask treats as no
                                        // read-delete duration.
                                        readDeleteView.setText("0");
                                        dialog.dismiss();
                                    }
                                }).show();
                break;
            case R.id.locationBtn:
                if (locationBtn.getTag() != null) {
                    // The two lists run in parallel, and the action ids 0 and 1 are what
                    // onItemClick checks to pick or remove the location.
                    final List<String> nameList = new ArrayList<>();
                    final List<Integer> actionList = new ArrayList<>();
                    nameList.add("Select a Location");
                    nameList.add("Remove location");
                    actionList.add(0);
                    actionList.add(1);

                    PopMenu.show(PinActivity.this, new PopMenu.OnItemClickListener() {
                        @Override
                        public void onItemClick(int actionResId) {
                            if (actionResId == 0) {
                                goMapPin();
                            } else if (actionResId == 1) {
                                removeGeocode();
                            }
                        }
                    }, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, locationBtn);

                } else {
                    goMapPin();
                }
                break;
            case R.id.submitBtn:
                if (titleText.getText().toString().length() == 0) {
                    Alert.showTextAlert(PinActivity.this, ApplicationContext.getResString(R.string.TIP_ENTER_TITLE));
                    // break ends this case, so nothing is submitted without a title.
                    break;
                }

                // With no geocode in the tag, submit does nothing and shows no message.
                if (locationBtn.getTag() != null && locationBtn.getTag().toString().length() != 0) {
                    new SubmitTask(eventId, titleText.getText().toString(), descriptionText.getText().toString()).execute();
                }


                break;
        }

    }

    private void goMapPin() {
        Intent in = new Intent(this, EventMapActivity.class);
        Bundle pa = new Bundle();
        pa.putInt("id", eventId);
        pa.putBoolean("modeFlag", true);
        in.putExtras(pa);
        // Request code 10 is the value onActivityResult checks.
        startActivityForResult(in, 10);
    }

    private void removeGeocode() {
        locationBtn.setText("Location");
        // Clearing the tag blocks submit until a new location is picked.
        locationBtn.setTag(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK answer is used, and a cancelled picker leaves the earlier location as
        // it was.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                Bundle bundle = data.getExtras();
                String geoCode = bundle.getString("geocode");
                locationBtn.setText(bundle.getString("address"));
                titleText.setText(bundle.getString("address"));

                locationBtn.setTag(geoCode);

                // The geocode is "lat,log" with an optional radius, so "31.2,121.5,200" gives lat
                // 31.2, log 121.5 and radius 200, while a single value changes neither lat nor log
                // and adds no marker, though the tag is still set.
                String[] geos = geoCode.split(",");

                if (geos.length > 1) {
                    List<GeoCode> tmp = new ArrayList<>();
                    GeoInfo geoInfo = new GeoInfo();
                    geoInfo.setLat(Double.parseDouble(geos[0]));
                    lat = geoInfo.getLat();
                    geoInfo.setLog(Double.parseDouble(geos[1]));
                    log = geoInfo.getLog();
                    if (geos.length > 2) {
                        geoInfo.setRadius(Double.parseDouble(geos[2]));
                    }
                    geoInfo.setAddress(bundle.getString("address"));
                    tmp.add(geoInfo);

                    // The list holds just the one picked point, so the map shows one marker.
                    mapView.setItems(tmp);
                }
            }
        }
    }

    /**
     * Created as a field of the activity, so it runs its messages on the main thread, which lets
     * it touch views. A duration of 5 shows 5" on the play button, and the record button is
     * hidden, so a new recording needs a long press on play.
     */
    public Handler audioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            audioName = msg.getData().getString("fileName");
            audioPath = msg.getData().getString("path");
            audioTime = msg.getData().getLong("duration");
            playBtn.setText(audioTime.toString() + "\"");
            playBtn.setVisibility(View.VISIBLE);
            recordBtn.setVisibility(View.GONE);

        }
    };


    /**
     * The id, title and description are copied when the task is made, but lat, log, toName, the
     * audio fields and the button texts and tags are read later on the background thread.
     */
    private class SubmitTask extends AsyncTask {
        private Integer eventId;
        private String title, description;

        public SubmitTask(Integer eventId, String title, String description) {
            this.eventId = eventId;
            this.title = title;
            this.description = description;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The address is looked up from lat and log, not taken from the location button's
            // text.
            String address = MapDao.getInstance().getAddressByGeocode(lat, log);

            JSONObject json = new JSONObject();
            try {
                json.put("title", title);
                json.put("address", address);
                // A chosen recipient adds a greeting line before the description, so recipient R
                // and text T give "Hi, R\nT".
                json.put("description", (toName != null && toName.length() > 0 ? "Hi, " + toName + "\n" : "") + description);

                json.put("id", eventId.toString());
                json.put("type", 0);
                json.put("takentime", System.currentTimeMillis());

                // The tag is known to be non-null here, because submit checked it before starting
                // this task.
                json.put("geocode", locationBtn.getTag().toString());
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            Operation op = new Operation();

            // For example, eventId 42 sets event id 42, and eventId -3 sets local id 3.
            if (eventId > 0) {
                op.setEventId(eventId);
            } else {
                op.setLocalId(-eventId);
            }

            op.setAction(Operation.ACTION_ADD_PIN);
            op.setParas(json.toString());
            // "0" means no read-delete duration, and any other label is parsed into the
            // Operation's item id.
            if(!"0".equals(readDeleteView.getText().toString())) {
                op.setItemId(Integer.parseInt(readDeleteView.getText().toString()));
            }
            if (toBtn.getTag() != null)
                op.setTo(toBtn.getTag().toString());
            DatabaseManager.getInstance(PinActivity.this).saveOrUpdateOpera(op);

            if (audioPath != null && audioPath.length() > 0) {
                Operation aop = new Operation();
                aop.setParas(audioName);
                aop.setLocalPath(audioPath);
                aop.setAction(Operation.ACTION_GEO_VOICE);
                if (eventId > 0) {
                    aop.setEventId(eventId);
                } else {
                    aop.setLocalId(-eventId);
                }
                aop.setTime(System.currentTimeMillis());
                aop.setDuration(audioTime);
                // The voice Operation points to the pin Operation through its id, read after that
                // Operation was saved.
                aop.setItemId(op.getId());
                DatabaseManager.getInstance().saveOrUpdateOpera(aop);
                DatabaseManager.getInstance().insertFile(aop.getLocalPath(), aop.getLocalPath());
            }

            // The "excute_operation" key asks CommonDao to process the cached operations that were
            // just saved.
            CommonDao.getInstance(PinActivity.this).dealCache(PinActivity.this, "excute_operation");

            Intent retIn = new Intent();
            Bundle paras = new Bundle();
            paras.putBoolean("flag", true);
            retIn.putExtras(paras);
            // The caller gets a "flag" extra set to true together with RESULT_OK.
            setResult(RESULT_OK, retIn);
            PinActivity.this.finish();
            return null;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Confirming opens a new recording, whose result goes through audioHandler and replaces
        // the audio fields.
        Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
                AudioRecordDialog.show(PinActivity.this, audioHandler, false, false);
            }
        });
        return false;
    }
}
