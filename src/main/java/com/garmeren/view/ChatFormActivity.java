/*
 * Edits an existing chat entry of an event and saves it to the server. Intent extras fill the
 * fields in initParas, initView builds the form from them, and onClick checks the input and starts
 * SubmitTask. SubmitTask sends the fields, copies the returned chat into the cached copy and
 * closes the screen with RESULT_OK. The location and recipient choices live in the tags of
 * locationBtn and toBtn, and the submit step reads them from there. onActivityResult and
 * removeGeocode change the location tag.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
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
import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.FollowerDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.SelectFollowerDialog;

import java.util.ArrayList;
import java.util.List;

public class ChatFormActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	private Integer eventId;
	private Integer chatId;
	private String backBtnText;
	private String message;
	private String pageUrl;
	/**
	 * Preset to 0 so the points text has a value, although initParas overwrites it.
	 */
	private Integer points = 0;
	private String audioUrl;
	private Integer originalID;
	private int subType;
	private Button toBtn;
	private Double lat;
	private Double log;
	private Double radius;
	private String address;

	private EditText linkView;
	private ImageButton trashBtn;
	private EditText titleView;
	private EditText pointsView;
	private Button submitBtn;
	private CheckBox audioView;
	private CheckBox attachView;
	private CheckBox allowPinView;
	private BackButton backBtn;
	private Button locationBtn;
	private TextView titleBarText;
	private ViewGroup audioRow;
	private ViewGroup attachRow;
	private ViewGroup pointsRow;
	private ViewGroup geoRow;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_form);
		
		initParas();
		initView();
		initListener();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.EDIT_CHAT));
	}
	/**
	 * Bundle.getInt and getDouble return 0 for a missing key, so the id and coordinate fields are
	 * never null here, and 0 stands for "not given".
	 */
	private void initParas(){
		Intent intent=this.getIntent();
		Bundle bundle=intent.getExtras();
		backBtnText=bundle.getString("backBtnText");
		eventId=bundle.getInt("eventId");
		chatId = bundle.getInt("chatId");
		pageUrl = bundle.getString("pageUrl");
		audioUrl = bundle.getString("audioUrl");
		message = bundle.getString("message");
		points = bundle.getInt("points");
		originalID = bundle.getInt("originalId");
		subType = bundle.getInt("subType");
		lat  = bundle.getDouble("lat");
		log =  bundle.getDouble("log");
		radius = bundle.getDouble("radius");
		address = bundle.getString("address");
	}
	
	private void initView(){

		audioView = (CheckBox)findViewById(R.id.audioView);
		audioRow = (ViewGroup)audioView.getParent();
		// A non-empty audio URL shows the audio row with the box checked; otherwise the row is
		// hidden and the box unchecked.
		if(audioUrl != null && audioUrl.length() > 0)
		{
			audioRow.setVisibility(View.VISIBLE);
			audioView.setChecked(true);
		}
		else
		{
			audioRow.setVisibility(View.GONE);
			audioView.setChecked(false);
		}
		attachView = (CheckBox)findViewById(R.id.attachView);
		attachRow = (ViewGroup)attachView.getParent();
		if(subType != 0)
			attachView.setChecked(true);
		else
			attachView.setChecked(false);
			
		allowPinView = (CheckBox)findViewById(R.id.allowPinView);
		// An originalId of -2 starts the pin box unchecked, and any other value starts it checked.
		if(originalID == -2)
		{
			allowPinView.setChecked(false);
		}
		else
			allowPinView.setChecked(true);
		// Listeners are attached after the first setChecked calls, so loading the stored values
		// does not run onCheckedChanged.
		allowPinView.setOnCheckedChangeListener(this);
		audioView.setOnCheckedChangeListener(this);
		attachView.setOnCheckedChangeListener(this);
		
		titleView = (EditText)findViewById(R.id.titleView);
		titleView.setText(message);
		linkView = (EditText)findViewById(R.id.linkView);
		linkView.setText(pageUrl);
		// The link can be edited only when subType is 0.
		linkView.setEnabled(subType == 0);
		titleView.setWidth(linkView.getWidth());
		pointsView = (EditText)findViewById(R.id.pointsView);
		pointsView.setText(points.toString());
		pointsRow = (ViewGroup)pointsView.getParent();
		
		submitBtn = (Button)findViewById(R.id.submitBtn);
		backBtn  = (BackButton)findViewById(R.id.backBtn);
		// onCreate runs before onResume sets this screen's label, so the back button shows the
		// label left by the previous screen.
		backBtn.setText(CommonDao.getInstance().getNavigate());
		
		locationBtn = (Button)findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);
		
		toBtn = (Button)findViewById(R.id.toBtn); 
		toBtn.setOnClickListener(this);
	
		trashBtn = (ImageButton)findViewById(R.id.trashBtn);
		trashBtn.setOnClickListener(this);
		
		//set points row visibility
		if(allowPinView.isChecked() && CommonDao.getInstance().isPremium() && (originalID == 0 || originalID == -2) &&
				CommonDao.getInstance(this).getTotalPoint() > 1000)
			pointsRow.setVisibility(View.VISIBLE);
		else
			pointsRow.setVisibility(View.GONE);
		
		// A location counts as set only when both coordinates are non-zero. The tag holds
		// "lat,log[,radius]", for example "1.5,2.5,100.0", and SubmitTask sends that text as the
		// geocode.
		if(lat != null && log != null && lat != 0 && log != 0)
		{
			locationBtn.setText(address);
			locationBtn.setTag(lat.toString()+","+log.toString()+(radius != null?","+radius.toString():""));
		}
		else
		{
			locationBtn.setText("Location");
			locationBtn.setTag(null);
		}
		
		// This assumes the event is in the cache. The recipient button is hidden for favourite
		// events, and for quiz events the user does not own.
		DeviceLocationInfo event = DataCache.eventCache.get(eventId);
		if(event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_FAVOIRITE.byteValue() && (event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_QUIZ.byteValue() || 
				CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())))
		{
			DeviceLocationInfo to = FollowerDao.getInstance().getFollower(eventId.toString(), originalID);
			if(to != null)
			{
				toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE)+to.getFirstName()+" "+to.getLastName());
				// The tag holds the chosen recipient's account id, and SubmitTask sends its string
				// form. A null tag means all followers.
				toBtn.setTag(to.getAccountID());
			}
			else
			{
				toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE)+ApplicationContext.getResString(R.string.ALL_FOLLOWER));
				toBtn.setTag(null);
			}
		}
		else
		{
			toBtn.setVisibility(View.GONE);
		}
	}
	
	private void initListener(){
		submitBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.backBtn:
			this.finish();
			break;
		case R.id.toBtn:
			SelectFollowerDialog.show(this, eventId, new SelectFollowerDialog.OnSelectedListener() {

				@Override
				public void onSelected(String followerId,String name) {
					toBtn.setText(ApplicationContext.getResString(R.string.WHO_CAN_SEE)+name);
					toBtn.setTag(followerId);
				}
			});
			break;
		case R.id.locationBtn:
			// A set location offers a menu to pick a new one or remove it. With no location set,
			// the map opens directly.
			if(locationBtn.getTag() != null)
			{
				List<String> menus = new ArrayList<String>();
				List<Integer> ids = new ArrayList<Integer>();
				menus.add("Select a Location");
				menus.add("Remove location");
				ids.add(0);
				ids.add(1);
				PopMenu.show(this, new PopMenu.OnItemClickListener() {
					
					@Override
					public void onItemClick(int which) {
						if(which == 0)
							goMapPin();
						else if(which == 1)
							removeGeocode();
					}
				}, Gravity.BOTTOM|Gravity.RIGHT, menus, null, ids, locationBtn);
			}
			else//goto map pin
				goMapPin();
			
			break;
		case R.id.submitBtn:
			 // The points check runs only when pinning is allowed. Input that does not parse, or
			 // falls outside -100 to 100 (for example "150"), shows the range tip and stops. The
			 // task does not start.
			 if(allowPinView.isChecked())
			 {
				 boolean input_error = false;
				 try {
					points = Integer.parseInt(pointsView.getText().toString());
				} catch (Exception e) {
					input_error = true;
				}
				 if(points > 100 || points < -100)
				 {
					 input_error = true;
				 }
				 if(input_error)
				 {
					 Alert.showTextAlert(this, ApplicationContext.getResString(R.string.TIP_POINT_RANGE));
					 break;
				 }
			 }
			// originalID changes from here on to 1 or -1. onCheckedChanged tests for 0 or -2, so
			// after a submit attempt the points row stays hidden.
			originalID = (allowPinView.isChecked()?1:-1);
			try {
				// This second parse also runs when pinning is off, where bad text becomes 0 and
				// there is no range check.
				points = Integer.parseInt(pointsView.getText().toString());
			} catch (Exception e) {
				points = 0;
			}
			 message = titleView.getText().toString();
			 pageUrl = linkView.getText().toString();
			 // A checked audio box sends null, and an unchecked one sends an empty string.
			 if(audioView.isChecked())
				 audioUrl = null;
			 else
				 audioUrl = "";
			 pageUrl = linkView.getText().toString();
			 
			SubmitTask st = new SubmitTask();
			st.execute();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 matches the call in goMapPin. With a geocode of "1.5,2.5", lat and log
		// change but radius keeps its old value. The tag is set to the raw geocode even when it is
		// null.
		if(resultCode == RESULT_OK && requestCode == 10){
			Bundle bundle = data.getExtras();
			String geocode = bundle.getString("geocode");
			if(geocode != null) {
				String[] geos = geocode.split(",");
				if(geos.length > 1) {
					lat = Double.parseDouble(geos[0]);
					log = Double.parseDouble(geos[1]);
					if(geos.length > 2)
						radius = Double.parseDouble(geos[2]);
				}
			}
			address = bundle.getString("address");
			locationBtn.setText(address);
			locationBtn.setTag(geocode);
		}
	}
	
	private void goMapPin(){
		Intent in = new Intent(this, EventMapActivity.class);
		Bundle b = new Bundle();
		b.putInt("id", eventId);
		b.putBoolean("modeFlag", true);
		// Stored coordinates are passed only when both are non-zero, so the map opens at them.
		// After removeGeocode they are 0.0 and are left out.
		if(lat != null && log != null && lat != 0 && log != 0) {
			b.putDouble("lat", lat);
			b.putDouble("log", log);
			if(radius != null)
				b.putDouble("radius", radius);
		}
		in.putExtras(b);
		startActivityForResult(in, 10);
	}
	
	private void removeGeocode(){
		// Zero rather than null, matching the "non-zero means set" test used in initView and
		// goMapPin.
		lat = log = radius = 0.0;
		address = null;
		locationBtn.setText("Location");
		locationBtn.setTag(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.allowPinView)
		{
			if(isChecked && CommonDao.getInstance().isPremium() && (originalID == 0 || originalID == -2) &&
					CommonDao.getInstance(this).getTotalPoint() > 1000)
						pointsRow.setVisibility(View.VISIBLE);
					else
						pointsRow.setVisibility(View.GONE);
		}
		else if(buttonView.getId() == R.id.attachView)
		{
			// Clearing the attachment box empties the link text. Checking it again does not
			// restore the link.
			if(!isChecked)
				linkView.setText("");
		}
	}
	/**
	 * Runs the update off the main thread. It reads the form's widgets and the fields set in
	 * onClick, and passes a result flag to onPostExecute through the result field.
	 */
	private class SubmitTask extends AsyncTask<Object, Object, Object>{
		private Boolean result;
		private Chat temp;
		@Override
		protected Object doInBackground(Object... params) {
			try {
				temp = ChatDao.getInstance().updateChat(eventId.toString(), chatId.toString(), message, null,null, locationBtn.getTag()!=null?locationBtn.getTag().toString():null, address,pageUrl, points.toString(), allowPinView.isChecked()?"1":"0", null, audioUrl, toBtn.getTag()!=null?toBtn.getTag().toString():null);
				// A null returned chat counts as a failure, the same as an exception.
				result = temp != null;
			} catch (Exception e) {
				e.printStackTrace();
				result = Boolean.valueOf(false);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result){
			if(this.result)
			{
				Chat chat = DataCache.getChatById(chatId);
				// This updates the cached chat in place, field by field, so other screens that
				// hold it see the saved values.
				if(chat != null)
				{
					chat.setAudioUrl(temp.getAudioUrl());
					chat.setDuration(temp.getDuration());
					chat.setFromID(temp.getFromID());
					chat.setAddress(temp.getAddress());
					chat.setCommentCount(temp.getCommentCount());
					chat.setLat(temp.getLat());
					chat.setLog(temp.getLog());
					chat.setRadius(temp.getRadius());
					chat.setPageUrl(temp.getPageUrl());
					chat.setPoints(temp.getPoints());
					chat.setModifyDate(temp.getModifyDate());
					chat.setMessage(temp.getMessage());
					chat.setSubType(temp.getSubType());
					chat.setOriginalID(temp.getOriginalID());
				}
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// The flag extra together with RESULT_OK tells the calling screen that the chat
				// changed.
				b.putBoolean("flag",true);
				intent.putExtras(b);
				setResult(RESULT_OK,intent);
				ChatFormActivity.this.finish();
			}		
			else
				Alert.showTextAlert(ChatFormActivity.this, ApplicationContext.getResString(R.string.OPERATION_FAILED));
		}	
	}
}
