/*
 * Shows the followers of one cached event and, on tap, a single follower's timeline. onCreate
 * looks the event up in DataCache by the "id" extra and runs init only when it is found. init
 * wires the views and sets button visibility from event type, ownership and premium status. Each
 * onResume reloads the follower list through GetFollowerTask, and tapping a row swaps the list for
 * a content panel filled by GetContentTask from cached photos, chats, likes, quizzes and
 * locations. The sensor listener is registered in onResume and unregistered in onStop.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.FollowerDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.adaptor.EntityTimeComparator;
import com.garmeren.view.adaptor.EventFollowerListItemAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.EntityScrollView;
import com.garmeren.view.component.ForwardFollowerDialog;
import com.garmeren.view.component.HoldAndShakeButton;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.component.ShakeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventFollowerActivity extends Activity implements SensorEventListener, View.OnClickListener{
	private ListView followerListView;
	private EntityScrollView followerSummaryView;
	private Button forwardBtn;
	private Button checkInBtn;
	private TextView titleView;
	private ImageButton addBtn;
	private BackButton backBtn;
	private PhotoView followerIconView;
	private TextView followerNameView;
	private LinearLayout bottomBar;
	
	/**
	 * Event whose followers are listed; it is non-null whenever init has run, because onCreate
	 * finishes the activity instead when the cache lookup fails.
	 */
	private DeviceLocationInfo event;
	private RelativeLayout contentView;
	/**
	 * Row chosen by the last long click, kept in a field so the delete dialog's listener can read
	 * it after onItemLongClick has returned.
	 */
	private DeviceLocationInfo longClickItemObject;
	/**
	 * Progress dialog opened by showFollowerContent and dismissed in GetContentTask.onPostExecute.
	 */
	private ProgressDialog progress;
	private EventFollowerListItemAdapter adapter;
	private HoldAndShakeButton shakeBtn;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.event_follower);
        Intent intent =getIntent();
        Bundle bundle = intent.getExtras(); 
        // The key "id" matches the extra that addFollower puts into the intent for
        // AddFollowerActivity.
        if(bundle.containsKey("id")){
        	event = DataCache.eventCache.get(bundle.get("id"));
        }
        if(event==null){
        	// finish() inside onCreate makes Android skip onStart and onResume, so the fields set
        	// by init stay null.
        	this.finish();
        }else{
        	this.init();
        }
        
    }
    
    public void init(){
    	this.followerListView = (ListView)this.findViewById(R.id.flist);
        this.backBtn = (BackButton)this.findViewById(R.id.backBtn);
        // The back button's text is the label the previous screen stored with setNavigate;
        // onResume then stores this screen's label for the next one.
        this.backBtn.setText(CommonDao.getInstance().getNavigate());
        this.backBtn.setOnClickListener(this);
        
        this.checkInBtn = (Button)this.findViewById(R.id.checkInBtn);
        this.checkInBtn.setOnClickListener(this);
        this.titleView = (TextView)this.findViewById(R.id.titleView);
        this.shakeBtn=(HoldAndShakeButton)this.findViewById(R.id.shakeBtn);
    	// The shake button is configured with this event's id and type "2", and setAction(false)
    	// is applied before its visibility is decided below.
    	this.shakeBtn.setEventId(this.event.getID());
    	this.shakeBtn.setType("2");
    	this.shakeBtn.setStaticText();
    	this.shakeBtn.setAction(false);
        this.addBtn = (ImageButton)this.findViewById(R.id.addBtn);
        this.addBtn.setOnClickListener(this);
        this.forwardBtn = (Button)findViewById(R.id.forwardBtn);
        this.forwardBtn.setOnClickListener(this);
        if(event!=null){
        	// Mobile-type or private-week events show the add button only to the owner, and the
        	// owner also gets forward when premium. Other events never show add, and show forward
        	// only to premium users. The shake button is hidden on every path.
        	if(DeviceLocationInfo.DEVICETYPE_MOBILE.equals(this.event.getType())||DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(this.event.getWeekendFlag())){
        		if(CommonDao.getInstance().isOwner(this.event.getEMail(), this.event.getAccountID())){
            		addBtn.setVisibility(View.VISIBLE);
            		this.shakeBtn.setVisibility(View.GONE);
            		if(CommonDao.getInstance().isPremium()){
            			// There is no else here, so for a non-premium owner the forward button
            			// keeps whatever visibility the layout gives it.
            			forwardBtn.setVisibility(View.VISIBLE);
            		}
            	}else{
            		addBtn.setVisibility(View.GONE);
            		this.shakeBtn.setVisibility(View.GONE);
            	}
        	}else{
        		addBtn.setVisibility(View.GONE);
        		this.shakeBtn.setVisibility(View.GONE);
        		if(CommonDao.getInstance().isPremium()){
            		forwardBtn.setVisibility(View.VISIBLE);
        		}else{
    	        	forwardBtn.setVisibility(View.GONE);
    	        	this.shakeBtn.setVisibility(View.GONE);
    	        }
        	}
        }else{
        	 addBtn.setVisibility(View.GONE);
        	 this.shakeBtn.setVisibility(View.GONE);
        	 forwardBtn.setVisibility(View.GONE);
        }
       
        this.adapter = new EventFollowerListItemAdapter(this);
        followerListView.setAdapter(adapter);
        if (this.event != null) {
        	this.adapter.setEvent(this.event);
        }
        
        followerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A plain tap opens the follower's content panel instead of starting another
                // activity.
                DeviceLocationInfo follower = adapter.getFollower(position);
                showFollowerContent(follower);
            }
        });
        this.followerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				longClickItemObject = (DeviceLocationInfo) adapter.getItem(position);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(EventFollowerActivity.this);
				builder1.setCancelable(false)
				       .setTitle(ApplicationContext.getResString(R.string.DELETE))
				       .setMessage(ApplicationContext.getResString(R.string.QUESTION_DELETE))
				       .setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
						// Confirming the delete removes the follow relation by its relation id. On
						// success, onResume runs again so GetFollowerTask reloads the list; on
						// failure the server's error text is shown in a cancelable dialog.
						public void onClick(DialogInterface dialog, int id) {
							 dialog.cancel();
							 OperationResult or = FollowerDao.getInstance().deleteFollow(longClickItemObject.getm_RelationID().toString());
							 if(or.getRet()){
								 onResume();
							 }else{
								 AlertDialog.Builder builder2 = new AlertDialog.Builder(EventFollowerActivity.this);
								 builder2.setTitle(ApplicationContext.getResString(R.string.ERROR))
								           .setMessage(or.getError())
								           .setCancelable(true)
								           .show();
							 }
					   }
				    })
			       .setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
				    }).show();
				// Returning true consumes the long press, so the item-click listener does not also
				// open the content panel.
				return true;
			}
		});
        
        this.bottomBar = (LinearLayout)this.findViewById(R.id.bottomBar);
        this.contentView = (RelativeLayout)this.findViewById(R.id.contentView);
        this.contentView.setOnClickListener(this);
        this.followerNameView = (TextView)this.findViewById(R.id.followerNameView);
        this.followerIconView = (PhotoView)this.findViewById(R.id.followerIconView);
        this.followerSummaryView = (EntityScrollView)this.findViewById(R.id.followerSummaryView);
        this.followerSummaryView.getView();
        this.followerSummaryView.setEventOnly(event);
        // The timeline is laid out with the configured column count and a width 20 px narrower
        // than the device width; for example, a 1080 px screen gives 1060 px.
        this.followerSummaryView.setColumn(
        		CommonDao.getInstance().getTimelineColumn(this),
        		CommonDao.getInstance().getDeviceWidthPx(this)-20);
    }
    
    public void showFollowerContent(DeviceLocationInfo follower) {
        // Clears the previous follower's entities before the panel is shown, so stale items never
        // flash while the new ones load.
        this.followerSummaryView.removeAllChildren();
        this.bottomBar.setVisibility(View.GONE);
        this.followerListView.setVisibility(View.GONE);
        this.contentView.setVisibility(View.VISIBLE);
        this.followerNameView.setText(follower.getFirstName() + " " + follower.getLastName());
        this.followerIconView.setImageResource(R.drawable.user);
        
        // The progress dialog stays up until GetContentTask finishes; its onPostExecute dismisses
        // it even when nothing was found.
        this.progress=Alert.showProgress(this);
        new GetContentTask(follower).execute();
    }
    
    public void hideFollowerContent() {
        // Reverses showFollowerContent: it hides the panel, restores the list and bottom bar, and
        // empties the summary view.
        this.contentView.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.VISIBLE);
        this.followerListView.setVisibility(View.VISIBLE);
        this.followerSummaryView.removeAllChildren();
        this.followerIconView.setImageResource(R.drawable.user);
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Sensor registration is paired with the unregister call in onStop.
        CommonDao.getInstance(this).registerSensor(this);
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.FOLLOWERS));
        this.followerSummaryView.toFront();
        // Followers are fetched again on every resume, so returning from AddFollowerActivity or
        // finishing a delete shows the current list.
        GetFollowerTask getTask = new GetFollowerTask();
        getTask.execute();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Counterpart of toFront in onResume; the shake button is also stopped so it does not keep
    	// running while the screen is hidden.
    	this.followerSummaryView.toBack();
    	CommonDao.getInstance(this).unregisterSensor(this);
    	if(this.shakeBtn!=null){
    		this.shakeBtn.stop();
    	}
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // init() is skipped when the event is not cached
        if(this.followerSummaryView!=null){
        	this.followerSummaryView.removeAllChildren();
        }
    }
   
    
    /**
     * Fetches the event's followers off the UI thread and stores them in DataCache.followerList,
     * then hands them to refresh on the UI thread.
     */
    private class GetFollowerTask extends AsyncTask
    {
        private List<DeviceLocationInfo> followers;
        
        public GetFollowerTask()
        {
        }
        
        @Override
        protected Object doInBackground(Object... params)
        {
            try
            {
                if (event != null) {
                	DataCache.followerList = FollowerDao.getInstance().getFollower(true, event.getID().toString());
                }
                // If getFollower throws, this line is skipped, followers stays null and
                // onPostExecute leaves the list as it was.
                this.followers = DataCache.followerList;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result)
        {   
        	if(this.followers != null) {
        		refresh(this.followers);
        	}
        }
    }

    /**
     * Replaces the adapter's data and redraws the list; it must run on the UI thread, as it does
     * from onPostExecute.
     */
    public void refresh(List<DeviceLocationInfo> list)
    {
        this.adapter.setFollowers(list);
        this.adapter.notifyDataSetChanged();
    }
   
    /**
     * Builds one follower's timeline from the cached lists without any network call. It keeps an
     * item when it belongs either to the current user or to the chosen follower.
     */
    private class GetContentTask extends AsyncTask {
        
        private DeviceLocationInfo follower;
        /**
         * Initialised here, so onPostExecute only has to check whether it is empty.
         */
        private List<Entity> entityList=new ArrayList<Entity>();
        
        public GetContentTask(DeviceLocationInfo follower){
            
            this.follower = follower;
        }
        
        
        @Override
        protected Object doInBackground(Object... params) {
        	try{
        		if(DataCache.photoList!=null){
        			for(Photo photo:DataCache.photoList){
        				// isOwner(null, accountID) matches on account id alone. An item passes
        				// when it is the current user's or when its account id equals the
        				// follower's; everyone else's item is skipped.
        				if (!CommonDao.getInstance().isOwner(null, photo.getAccountID())&&!photo.getAccountID().equals(follower.getAccountID())) {
                            continue;
                        }
        				this.entityList.add(photo.generateEntity());
        			}
        		}
        		if(DataCache.chatList!=null){
        			for(Chat chat:DataCache.chatList){
        				if (!CommonDao.getInstance().isOwner(null, chat.getAccountID())&&!chat.getAccountID().equals(follower.getAccountID())) {
                            continue;
                        }
        				this.entityList.add(chat.generateEntity());
        			}
        		}
        		if(DataCache.likeList!=null){
        			for(Like like:DataCache.likeList){
        				if (!CommonDao.getInstance().isOwner(null, like.getAccountID())&&!like.getAccountID().equals(follower.getAccountID())) {
                            continue;
                        }
        				this.entityList.add(like.generateEntity());
        			}
        		}
        		if(DataCache.quizList!=null){
        			for(Quiz quiz:DataCache.quizList){
        				if (!CommonDao.getInstance().isOwner(null, quiz.getAccountID())&&!quiz.getAccountID().equals(follower.getAccountID())) {
                            continue;
                        }
        				this.entityList.add(quiz.generateEntity());
        			}
        		}
        		if(DataCache.geoInfoList!=null){
        			for(GeoInfo geoInfo:DataCache.geoInfoList){
        				// Locations outside valid latitude (-90..90) or longitude (-180..180) are
        				// dropped.
        				if(geoInfo.getLat() < -90.0 || geoInfo.getLat() > 90.0||geoInfo.getLog() < -180.0 || geoInfo.getLog() > 180.0){
                            continue;
                        }
        				
        				// A zero in either coordinate is treated as no fix; for example, lat 35.6
        				// with log 0 is skipped even though it lies in range.
        				if(geoInfo.getLat() == 0 || geoInfo.getLog()==0){
        					continue;
        				}
        				if (!CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())&&!geoInfo.getAccountID().equals(follower.getAccountID())) {
                            continue;
                        }
        				// For a mobile-type event, location entries whose type is 2 are left out;
        				// for every other event type, all entries that passed the filters above
        				// are kept.
        				if(event.getType().byteValue()== DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()){
        					if(geoInfo.getType().intValue()!=2){
        						this.entityList.add(geoInfo.generateEntity());
        					}
        				}else{
        					this.entityList.add(geoInfo.generateEntity());
        				}
        				
        			}
        		}
        	
        	} catch (Exception e) {
                e.printStackTrace();
            }
        	return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
            
            if(this.entityList != null && this.entityList.size() > 0) {
            	// Entities from the five sources arrive grouped by kind, so they are sorted with
            	// EntityTimeComparator to mix them into one time-ordered timeline before display.
            	Collections.sort(this.entityList, new EntityTimeComparator());
            	EventFollowerActivity.this.followerSummaryView.setEntityList(this.entityList);
            	EventFollowerActivity.this.followerSummaryView.addMorePhotos();
            }
            progress.dismiss();
        }
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.addBtn:
				addFollower();
				break;
			case R.id.backBtn:
			     finish();
			     break;
			case R.id.contentView:
	        	hideFollowerContent();
	        break;
			case R.id.checkInBtn:
				// Check-in needs the location setting switched on; otherwise a tip is shown and
				// the map screen is not opened.
				if(!SettingDao.getKeyPower(this)){
					Alert.showTextAlert(this, ApplicationContext.getResString(R.string.TIP_OPEN_LOCATION_SERVICE));
					 break;
					
				}
				Intent mapIntent = new Intent(this, CheckInMapActivity.class);
				Bundle b = new Bundle();
				// CheckInMapActivity receives the event id as "eventId" and the mode string
				// "check".
				b.putInt("eventId", event.getID());
				b.putString("wantto", "check");
				mapIntent.putExtras(b);
				this.startActivity(mapIntent);
				break;
			case R.id.forwardBtn:
				// Forwarding is passed only the event id; the third argument is null.
				ForwardFollowerDialog.show(this,event.getID(),null);
				break;
			default:
				break;
		}
	}
	
	private void addFollower(){
		// Without an internet connection only a message is shown and AddFollowerActivity is not
		// started.
		if (!CommonDao.getInstance(this).hasConnectInternet()) {
			Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
		} else {
			Intent addIntent = new Intent(this, AddFollowerActivity.class);
			Bundle paras = new Bundle();
			paras.putInt("id", this.event.getID());
			addIntent.putExtras(paras);
			this.startActivity(addIntent);
		}
	}

	/**
	 * Opens ShakeDialog for this event with its id, the strings "0" and "2", the last known
	 * latitude and longitude, and the shake time and distance settings. Mobile-type or
	 * private-week events describe delivery by passcode only, while other events also allow
	 * delivery within the distance setting.
	 */
	private void toShake(){
		String message= "";
		if(DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType())||DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())){
			message="Send this event to shaker in "+SettingDao.getShakeTimein(this)+" secs with passcode.";
		}else{
			message="Send this event to shaker in "+SettingDao.getShakeTimein(this)+" secs within "+SettingDao.getShakeDistance(this)+" meters or with passcode.";
		}
		ShakeDialog.show(this, null, message, this.event.getID().toString(), "0", "2", CommonDao.getInstance().getHisLat() + "", CommonDao.getInstance().getHisLog() + "",
    			SettingDao.getShakeTimein(this).toString(), SettingDao.getShakeDistance(this).toString(), null);
	}
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Each guard returns early: a failed sensor check, a negative event id, an event that is
		// neither mobile-type nor private-week, a user who is not the owner, or a shake button
		// that is already running.
		if (!CommonDao.getInstance(this).checkSensor(sensorEvent)) {
    		return;
    	}
		if(this.event.getID().intValue()<0 || (!DeviceLocationInfo.DEVICETYPE_MOBILE.equals(this.event.getType())&&!DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(this.event.getWeekendFlag()))||!CommonDao.getInstance().isOwner(this.event.getEMail(), this.event.getAccountID())){
			return;
		}
		if(this.shakeBtn.isRunning()){
			return;
		}
	}

	/**
	 * Empty body, present only because SensorEventListener requires it.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
