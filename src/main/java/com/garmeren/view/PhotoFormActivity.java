/*
 * Edits one photo's metadata within an event. initParas copies the photo's current values from the
 * launching Intent's extras, initView fills the form and decides which rows and buttons are shown,
 * and onClick gathers the edited text into a SubmitTask that updates the photo in the background.
 * The location button's tag carries the "lat,log[,radius]" string: the map screen's result
 * (request code 10) sets it, removeGeocode clears it, and the task reads it. The toBtn tag holds
 * the chosen follower account, or null for all followers. On success the cached Photo is refreshed
 * from the returned copy and the activity finishes with RESULT_OK.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FollowerDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.SelectFollowerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on the back, submit, follower and location buttons, and for changes to the
 * allow-pin and default-photo check boxes; both callbacks branch on the view id.
 */
public class PhotoFormActivity extends Activity implements
        View.OnClickListener,CompoundButton.OnCheckedChangeListener {

    private TextView titleBarText;

    private BackButton backBtn;

    private Button submitBtn;

    private EditText titleView,descriptionView,priceView,indexView,linkView,discountView,pointsView;

    private CheckBox defaultPhotoView,allowPinView;

    private ViewGroup pointsRow,indexRow;

    private Button locationBtn;

    private Button toBtn;

    private ImageButton trashBtn;

    private String backBtnText;

    private Integer photoId;

    private Integer eventId;

    private String title;

    private String description;

    private String price;

    private String discount;

    private Double lat;

    private String address;

    private Double log;

    private Double radius;

    private Integer points=0;

    private Integer index;

    private String pageUrl;

    /**
     * Value of the "originalId" extra; -2 starts the allow-pin box unchecked, and 0 or -2 is one
     * condition for showing the points row.
     */
    private Integer originalID;

    private Integer originalId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_form);

        // The fields must be filled before the checks below and before initView, which builds the
        // form from them.
        initParas();
        // Without both ids the form is not built and the screen closes at once.
        if(this.eventId == null || this.photoId == null) {
            finish();
        } else {
            initView();
            initListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs after initView, so the back button keeps the label read there and only then is
        // the current screen recorded as the edit page.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.EDIT_PHOTO));
    }

    private void initParas() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        this.backBtnText = bundle.getString("backBtnText");
        this.eventId = bundle.getInt("eventId");
        this.photoId = bundle.getInt("photoId");
        this.pageUrl = bundle.getString("pageUrl");
        this.title = bundle.getString("title");
        this.description = bundle.getString("description");
        this.price = bundle.getString("price");
        // Bundle.getDouble and getInt return 0 for absent keys, so the coordinates, radius, index
        // and points are never null here and a missing location reads as 0.
        this.lat = bundle.getDouble("lat");
        this.log = bundle.getDouble("log");
        this.radius = bundle.getDouble("radius");
        this.address = bundle.getString("address");
        this.index = bundle.getInt("index");
        this.discount = bundle.getString("discount");
        this.points=bundle.getInt("points");
        this.originalID=bundle.getInt("originalId");
    }

    private void initView() {

        allowPinView=(CheckBox)findViewById(R.id.allowPinView);
        // The check state is set before the listener is attached, so this initial setChecked does
        // not fire onCheckedChanged; the points row is sized explicitly further down.
        if(this.originalID == -2)
            allowPinView.setChecked(false);
        else allowPinView.setChecked(true);
        allowPinView.setOnCheckedChangeListener(this);

        defaultPhotoView = (CheckBox) findViewById(R.id.defaultPhotoView);

        titleView = (EditText) findViewById(R.id.titleView);
        titleView.setText(this.title);

        descriptionView=(EditText) findViewById(R.id.descriptionView);
        descriptionView.setText(description);

        indexView=(EditText)findViewById(R.id.indexView);
        indexView.setText(this.index.toString());

        linkView = (EditText) findViewById(R.id.linkView);
        linkView.setText(this.pageUrl);

        priceView = (EditText) findViewById(R.id.priceView);
        priceView.setText(this.price);

        discountView = (EditText) findViewById(R.id.discountView);
        discountView.setText(this.discount);

        pointsView=(EditText)findViewById(R.id.pointsView);
        pointsView.setText(this.points.toString());

        // The parents are kept so the whole row, not just the edit field, can be hidden.
        pointsRow=(ViewGroup)pointsView.getParent();
        indexRow=(ViewGroup)indexView.getParent();

        submitBtn = (Button) findViewById(R.id.submitBtn);

        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());

        toBtn = (Button) findViewById(R.id.toBtn);
        toBtn.setOnClickListener(this);

        locationBtn = (Button) findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(this);

        trashBtn = (ImageButton) findViewById(R.id.trashBtn);
        trashBtn.setOnClickListener(this);

        // Same rule as onCheckedChanged: the row shows only when pin is allowed, the user is
        // premium, originalID is 0 or -2, and the total points exceed 1000. For example, with
        // originalID 0, premium and 1500 points it shows, while exactly 1000 points hides it.
        if((allowPinView.isChecked()) && ( CommonDao.getInstance().isPremium())&&
                (this.originalID==0||this.originalID==-2)&&
                (CommonDao.getInstance(this).getTotalPoint() > 1000))
                pointsRow.setVisibility(View.VISIBLE);
            else pointsRow.setVisibility(View.GONE);
        // A location counts as set only when both coordinates are non-zero. The tag is built as,
        // for example, lat 1.5, log 2.0, radius 3.0 giving "1.5,2.0,3.0", the same format
        // onActivityResult receives.
        if (this.lat != null && this.log != null && this.lat != 0
                && this.log != 0) {
            locationBtn.setText(this.address);
            locationBtn.setTag(this.lat.toString() + ","
                    + this.log.toString()
                    + (this.radius != null ? "," + this.radius.toString() : ""));
        } else {
            locationBtn.setText("Location");
            locationBtn.setTag(null);
        }

        DeviceLocationInfo event = DataCache.eventCache.get(eventId);
        Photo photo = DataCache.getPhotoById(photoId);

        if (event != null && photo != null
                && photo.getUrl().equals(event.getCoverUrl())) {
        }

        // The screen requires eventCache to hold eventId, so it closes when the event is missing.
        if(event == null) {
            finish();
            return;
        }
        // The who-can-see button is hidden for favorite-startup events and for quiz events the
        // current user does not own; otherwise it names the stored follower or all followers.
        if(event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_FAVOIRITE.byteValue() || (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_QUIZ.byteValue() && !CommonDao.getInstance().isOwner(event.getEMail(),event.getAccountID()))) { // No follower on favoirite world
            toBtn.setVisibility(View.GONE);
        }else{
            toBtn.setVisibility(View.VISIBLE);
            DeviceLocationInfo follower = FollowerDao.getInstance().getFollower(eventId.toString(), originalID);
            if(follower != null){
                toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE) + follower.getFirstName() + " " + follower.getLastName());
                // A null tag means all followers and is sent to updatePhoto as a null follower.
                toBtn.setTag(follower.getAccountID());
            }else{
                toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE) + ApplicationContext.getResString(R.string.ALL_FOLLOWER));
                toBtn.setTag(null);
            }
        }
    }

    private void initListener() {
        submitBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        defaultPhotoView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.toBtn:
                // The chosen account goes into the tag, which SubmitTask reads when sending the
                // update.
                SelectFollowerDialog.show(this,eventId,new SelectFollowerDialog.OnSelectedListener() {
                    @Override
                    public void onSelected(String account, String name) {
                        toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE) + name);
                        toBtn.setTag(account);
                    }
                });
                break;
            case R.id.locationBtn:
                // With a location already set, a two-entry menu offers re-picking (entry 0) or
                // removal (entry 1); with none, the map opens directly.
                if (locationBtn.getTag() != null) {
                    List<String> nameList = new ArrayList<String>();
                    List<Integer> actionList = new ArrayList<Integer>();

                    nameList.add("Select a Location");
                    nameList.add("Remove location");
                    actionList.add(0);
                    actionList.add(1);

                    PopMenu.show(this, new PopMenu.OnItemClickListener() {

                        @Override
                        public void onItemClick(int index) {
                            if(index==0)
                                goMapPin();
                            else if(index==1)
                                removeGeocode();
                        }
                    }, 85, nameList, null, actionList, locationBtn);
                } else {
                    goMapPin();
                }
                break;
            case R.id.submitBtn:
                // Points are validated only while pin is allowed: unparsable text or a value
                // outside -100..100 shows the range tip, and break returns without submitting. For
                // example "150" or "abc" is rejected, while "-100" passes.
                if(allowPinView.isChecked()) {
                    boolean flag = false;
                    try {
                        points=(Integer.parseInt(pointsView.getText().toString()));
                    } catch (Exception e) {
                        flag = true;
                    }

                    if (points > 100 || points < -100)
                        flag = true;

                    if (flag) {
                        Alert.showTextAlert(this, ApplicationContext.getResString(R.string.TIP_POINT_RANGE));
                        break;
                    }
                }

                // The default-photo flag is sent as the string "yes" or "no".
                String defaultPhotoStr="no";
                if (defaultPhotoView.isChecked())
                    defaultPhotoStr="yes";

                // The task receives the raw field texts, including the points text rather than the
                // parsed value, and allowPin as "1" or "0".
                SubmitTask submitTask=new SubmitTask(photoId,eventId,indexView.getText().toString(),titleView.getText().toString(),linkView.getText().toString(),priceView.getText().toString(),discountView.getText().toString(),defaultPhotoStr,allowPinView.isChecked()?"1":"0",pointsView.getText().toString());
                submitTask.execute();
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only results from goMapPin (request 10) are handled; geocode "1.5,2.0" sets lat and log,
        // and a third part also sets the radius.
        if (result == RESULT_OK) {
            switch (request) {
                case 10:
                    Bundle bundle = data.getExtras();
                    String geoCode = bundle.getString("geocode");

                    if (geoCode != null) {
                        String[] geos = geoCode.split(",");
                        if (geos.length > 1) {
                            this.lat = Double.parseDouble(geos[0]);
                            this.log = Double.parseDouble(geos[1]);
                            if (geos.length > 2)
                                this.radius = Double.parseDouble(geos[2]);

                        }
                    }

                    // The address and tag are replaced from the result even when no geocode came
                    // back.
                    this.address = bundle.getString("address");
                    locationBtn.setText(this.address);
                    locationBtn.setTag(geoCode);
                    break;
            }
        }
    }

    /**
     * Opens the map in the mode given by modeFlag, passing the current coordinates when they are
     * non-zero so it can start from the existing pin; the result returns to onActivityResult under
     * request code 10.
     */
    private void goMapPin() {
        Intent in = new Intent(this, EventMapActivity.class);
        Bundle pa = new Bundle();
        pa.putInt("id", this.eventId);
        pa.putBoolean("modeFlag", true);

        if (this.lat != null && this.log != null && this.lat != 0
                && this.log != 0) {
            pa.putDouble("lat", this.lat);
            pa.putDouble("log", this.log);
            if (this.radius != null)
                pa.putDouble("radius", this.radius);
        }
        in.putExtras(pa);
        startActivityForResult(in, 10);
    }

    /**
     * Coordinates are zeroed rather than nulled, so the non-zero checks in initView and goMapPin
     * treat the location as unset; the null tag makes SubmitTask send a null geocode.
     */
    private void removeGeocode(){
        locationBtn.setText("Location");
        locationBtn.setTag(null);
        this.lat = 0d;
        this.log = 0d;
        this.radius = 0d;
        this.address = null;
    }

    /**
     * Holds the form values captured at click time; the location tag, address, follower tag and
     * description are read from the activity's views when the task runs.
     */
    private class SubmitTask extends AsyncTask{
        private Boolean result;
        private Photo temp;

        private Integer eventId;
        private Integer photoId;
        private String title;
        private String index;
        private String pageUrl;
        private String price;
        private String discount;
        private String defaultPhoto;
        private String allowPin;
        private String points;

        public SubmitTask(Integer i,Integer e,String in,String t,String u,String p,String d,String dp,String alp,String pts){
            this.eventId=e;
            this.photoId=i;
            this.index=in;
            this.title=t;
            this.pageUrl=u;
            this.price=p;
            this.discount=d;
            this.defaultPhoto=dp;
            this.allowPin=alp;
            this.points=pts;
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                String geoCode = null;
                // With a location tag, the address is taken from the button text; without one the
                // geocode stays null and the address is whatever the field holds, null after
                // removeGeocode.
                if (locationBtn.getTag() != null ) {
                    PhotoFormActivity.this.address = locationBtn.getText().toString();
                    geoCode = PhotoFormActivity.this.locationBtn.getTag().toString();
                }
                temp = PhotoDao.getInstance().updatePhoto(this.eventId.toString(),
                        this.photoId.toString(), this.title,this.index,this.pageUrl,this.price,this.discount,this.defaultPhoto,null,this.allowPin,this.points,
                        null, geoCode, PhotoFormActivity.this.address,PhotoFormActivity.this.toBtn.getTag() != null ? PhotoFormActivity.this.toBtn.getTag().toString() : null,PhotoFormActivity.this.descriptionView.getText().toString());
                // Success means updatePhoto returned a Photo; any exception counts as failure.
                result = temp != null;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // On success the event's photoSyncTime entry is saved as null and the cached photo
            // takes the returned fields, so other screens show the edit without reloading.
            if (result) {
                DatabaseManager.getInstance(PhotoFormActivity.this).saveEventSyncTime(
                        this.eventId, "photoSyncTime", null);
                Photo photo = DataCache.getPhotoById(this.photoId);
                if (photo != null) {
                    photo.setAddress(temp.getAddress());
                    photo.setAudioUrl(temp.getAudioUrl());
                    photo.setCommentCount(temp.getCommentCount());
                    photo.setDiscount(temp.getDiscount());
                    photo.setDuration(temp.getDuration());
                    photo.setFromID(temp.getFromID());
                    photo.setLat(temp.getLat());
                    photo.setLog(temp.getLog());
                    photo.setRadius(temp.getRadius());
                    photo.setOriginalID(temp.getOriginalID());
                    photo.setPageUrl(temp.getPageUrl());
                    photo.setPoints(temp.getPoints());
                    photo.setPrice(temp.getPrice());
                    photo.setTitle(temp.getTitle());
                    photo.setDescription(temp.getDescription());
                    photo.setUrl(temp.getUrl());
                }
                Intent intent = new Intent();
                Bundle paras = new Bundle();
                // The caller receives RESULT_OK with a "flag" extra set to true.
                paras.putBoolean("flag", true);
                intent.putExtras(paras);
                PhotoFormActivity.this.setResult(RESULT_OK, intent);
                finish();
            } else {
                // On failure the form stays open so the user can retry.
                Alert.showTextAlert(PhotoFormActivity.this,
                        ApplicationContext.getResString(R.string.OPERATION_FAILED));
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The points row follows the same four-part rule used in initView.
        if(buttonView.getId()==R.id.allowPinView){
            if((isChecked)&&( CommonDao.getInstance().isPremium())&&
                    (this.originalID==0||this.originalID==-2)&&
                    (CommonDao.getInstance(this).getTotalPoint() > 1000))
                pointsRow.setVisibility(View.VISIBLE);
            else pointsRow.setVisibility(View.GONE);
        }
        // The index row is hidden while the photo is marked as default and shown otherwise.
        if(buttonView.getId()==R.id.defaultPhotoView){
            if(defaultPhotoView.isChecked()){
                indexRow.setVisibility(View.GONE);
            }else indexRow.setVisibility(View.VISIBLE);
        }
    }
}
