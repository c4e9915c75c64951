/*
 * Shows one event, looked up in DataCache.eventCache by the "id" intent extra, as a combined
 * timeline and map, and lets the user post photos, messages, voice clips, map points and stickers
 * into it or open related list screens. onCreate builds the views in initView, then init reads the
 * event and calls config, which positions the map and calls constructUI to show or hide controls
 * by ownership, visibility flag and startup type. Items are loaded by EntityTask, which is started
 * either by sendTag (which first posts a command chat) or by refresh; its onPostExecute feeds
 * listView and mapComponent. onResume and onPause swap the per-screen cache lists with the shared
 * DataCache lists, so each instance of this screen keeps its own data. Results from launched
 * screens come back through onActivityResult, keyed by request code.
 */
package com.garmeren.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.FollowerDao;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.QuizDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.ChatComparator;
import com.garmeren.view.adaptor.EntityTimeComparator;
import com.garmeren.view.component.AddItemPanel;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DragDownRefreshView;
import com.garmeren.view.component.EntityScrollView;
import com.garmeren.view.component.EventCatelogWindow;
import com.garmeren.view.component.EventOptionDialog;
import com.garmeren.view.component.ExMapComponent;
import com.garmeren.view.component.HoldAndShakeButton;
import com.garmeren.view.component.HoldTalkButton;
import com.garmeren.view.component.MessageEditView;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.ShareAlertDialog;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DiscoverTask;
import com.garmeren.view.task.GoEvenTask;
import com.garmeren.view.task.ShareToFriendTask;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * 地点event信息类
 *
 */
public class MapEventActivity extends MapActivity implements View.OnClickListener,View.OnLongClickListener,RefreshHandler,SensorEventListener, ExMapComponent.OnInfoConfirmListener, AddEventHandler {
    /**
     * These serve both as PopMenu action ids in showAddItemDialog and, for camera and library, as
     * request codes; onActivityResult tests the literals 0 and 1, which equal ADDITEM_FROMCAMERA
     * and ADDITEM_FROMLIB.
     */
    private static final int ADDITEM_FROMCAMERA = 0;
    private static final int ADDITEM_FROMLIB = 1;
    private static final int ADDITEM_LOCATION = 2;
    private static final int ADDITEM_MESSAGE = 3;
    private static final int ADDITEM_STICKER = 4;
    
    /**
     * addItem compares only against ACTIONBTN_ADDCHAT and ACTIONBTN_ADDMAP; any other string,
     * including the remaining constants, falls through to the photo form.
     */
    private static final String ACTIONBTN_LEAVE = "leave";
    private static final String ACTIONBTN_FAVORITE = "favorite";
    private static final String ACTIONBTN_INVITE = "invite";
    private static final String ACTIONBTN_FOLLOW = "follow";
    private static final String ACTIONBTN_ADDPHOTO = "addphoto";
    private static final String ACTIONBTN_ADDMAP = "addmap";
    private static final String ACTIONBTN_ADDCHAT = "addchat";
    
    /**
     * Key into DataCache.eventCache, read from the intent in init; it may be a negative local id
     * until setEventId swaps in the id the sync assigns.
     */
    private Integer eventId;
    /**
     * Snapshot taken from DataCache.eventCache; refresh replaces it with the cached object when
     * one is present.
     */
    private DeviceLocationInfo event;
    /**
     * True between onResume and onPause; it gates refresh and decides whether EntityTask publishes
     * into DataCache or into the per-screen caches.
     */
    private Boolean activityFlag = false;

    // sub component
    private BackButton backBtn;
    private ImageButton addLinkBtn;
    private TextView titleView;
    private ImageButton optionBtn;

    private EntityScrollView listView;
    // location and radius of the map component
    private Double selectLat = 0.0;
    private Double selectLog = 0.0;
    private Double selectRadius = 0.0;
    // the component of map
    private ExMapComponent mapComponent;
    // handler
    private AudioRecordHandler audioRecordHandler;
    /**
     * Both handlers are created in initView and handed to the talk button and the message box,
     * which send them a Message when a recording closes or a text is posted.
     */
    private MessagePostHandler messagePostHandle;
    //界面布局
    private AddItemPanel addItemPanel;
    private ImageView tagBtn;
    private ImageView addBtn;
    private HoldTalkButton talkBtn;
    private HoldAndShakeButton shakeBtn;
    private RelativeLayout bottomBar;
    private MessageEditView msgBtn;
    
    private ImageButton browserBtn;
    private View actionView;
    /**
     * Last search keyword returned from MapSearchActivity (request 10); it is passed back as
     * "saveKeyword" the next time the search screen opens.
     */
    private String keyword;
    /**
     * When non-empty, EntityTask keeps only items whose account id equals it, and it skips
     * rebuilding the users list.
     */
    private String userIdFilter;
    
    /**
     * The five lists hold this screen's items while it is paused; onResume points the DataCache
     * lists at them and onPause takes the DataCache references back, so only references are
     * swapped, never list contents.
     */
    private List<Photo> photoCache = new ArrayList<Photo>();
    private List<Chat> chatCache = new ArrayList<Chat>();
    private List<GeoInfo> geoInfoCache = new ArrayList<GeoInfo>();
    private List<Like> likeCache = new ArrayList<Like>();
    private List<Quiz> quizCache = new ArrayList<Quiz>();
    /**
     * Distinct item authors, rebuilt by EntityTask: sorted by name with an "All" entry in front,
     * or emptied when fewer than two authors exist.
     */
    private List<User> users = new ArrayList<User>();
    /**
     * The load whose results onPostExecute may apply; a task that is no longer referenced here has
     * its results dropped, and the field is reset to null after a result is applied.
     */
    private EntityTask entityTask;
    private DragDownRefreshView refreshView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView has to run before init, because config reads titleView, listView and
        // mapComponent.
        setContentView(R.layout.event_summary);
        initView();
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        activityFlag = true;
        // Stores this screen's title as navigation text; initView reads the previously stored
        // value with getNavigate for the back button label.
        CommonDao.getInstance().setNavigate(titleView.getText().toString());
        // If the event left the cache while the screen was in the background, the screen closes
        // instead of showing stale data.
        if (!DataCache.eventCache.containsKey(eventId)) {
            finish();
        } else {
            if (mapComponent != null) {
                // onPause recycles the map, so it is reset and reloaded on every resume.
                mapComponent.reset();
                mapComponent.load();
            }
            CommonDao.getInstance(this).registerSensor(this);
            listView.toFront();
            // Points the shared DataCache lists at this screen's lists, so code that reads
            // DataCache sees this event's items.
            DataCache.photoList = photoCache;
            DataCache.chatList = chatCache;
            DataCache.geoInfoList = geoInfoCache;
            DataCache.likeList = likeCache;
            DataCache.quizList = quizCache;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        activityFlag = false;
        // Stops image loading, audio and shake detection while the screen is hidden.
        ImageLoader.stop();
        listView.toBack();
        AudioSwitchPlayer.forceStop();
        CommonDao.getInstance(this).unregisterSensor(this);
        // Keeps whatever the DataCache lists now reference, which may have been replaced by
        // EntityTask while the screen was active, before another screen repoints them.
        photoCache = DataCache.photoList;
        chatCache = DataCache.chatList;
        geoInfoCache = DataCache.geoInfoList;
        likeCache = DataCache.likeList;
        quizCache = DataCache.quizList;
        mapComponent.recycle();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listView.removeAllChildren();
        if (event != null) {
            // Removes the auto items stored for this event once the screen is gone; sendTag and
            // the post handlers clear them the same way before each load.
            DatabaseManager.getInstance().deleteAutoItems(event.getID());
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    public void init() {
        Intent intent = this.getIntent();
        // get event type
        Bundle extend = intent.getExtras();
        // get eventId from intent
        eventId = extend.getInt("id");
        event = DataCache.eventCache.get(eventId);
        if (event == null) {
            finish();
        } else {
            config();
            DatabaseManager.getInstance(this).setShowTime(eventId, System.currentTimeMillis());
            // The initial load posts ":" as a command chat tagged with the current map centre and
            // radius, then fetches every item list; if that post fails, nothing is loaded.
            sendTag(":", true, null);
            new FollowerTask().execute();
            // With false, a non-owned location event whose address starts with "http" opens
            // straight in the browser.
            checkBrowserGo(false);
        }
    }
    
    @Override
    public void setEventId(Integer localId, Integer eventId) {
        // Only a negative local id that matches localId is replaced; for example -3 with (localId
        // -3, eventId 512) becomes 512, while any other pair is ignored.
        if (this.eventId < 0 && localId.equals(this.eventId)) {
            this.eventId = eventId;
        }
    }
    
    @Override
    public void refresh(Object... paras) {
        // Requests are ignored while paused or while the audio record dialog is running, so a
        // reload cannot disturb a recording.
        if (activityFlag && !AudioRecordDialog.running) {
        	if (paras != null && paras.length > 0) {
        		if (paras.length > 1) {
	        		Integer eId = (Integer) paras[1];
	        		if (eId == eventId.intValue()) {
	        			
	        		}
        		}
        	}
            DeviceLocationInfo tmp = DataCache.eventCache.get(eventId);
            if (tmp != null) {
                // A changed creation date triggers a full reconfigure of map, title and controls;
                // otherwise only the title and map description are updated.
                if (!tmp.getm_CreateDate().equals(event.getm_CreateDate())) {
                    event = tmp;
                    config();
                }
                else {
                    event = tmp;
                    setTitleAndDescription();
                }
                
            }
            // A null command makes EntityTask skip the chat post and only reload; replacing
            // entityTask makes any earlier task's results count as stale.
            entityTask = new EntityTask(null, null);
            entityTask.execute();
        }
    }
    
    /**
     * Called when the event keeps its creation date, so only name and description need updating.
     */
    public void setTitleAndDescription() {
        titleView.setText(event.getDeviceName());
        if (mapComponent != null) {
            mapComponent.setEventDescription(event.getDescription());
        }
    }
    
    public void config() {
        // load data
        selectLat = event.getLat();
        selectLog = event.getLog();
        selectRadius = event.getRadius();

        // set title
        titleView.setText(event.getDeviceName());
        listView.setEventOnly(event);
        // init the map component
        // first in front
        if (CommonDao.getInstance().validateLocation(event.getLat(), event.getLog())) {
			// A valid event location centres the map there, using the event radius, or 15000 when
			// the radius is null or not positive; for example radius 0 gives 15000.
			mapComponent.setParameters(event.getLat(), event.getLog(), event
					.getRadius() != null && event.getRadius() > 0 ? event.getRadius() : 15000d, event
					.getAddress());
		} else if (CommonDao.getInstance().validateLocation(
				CommonDao.getInstance().getLat(),
				CommonDao.getInstance().getLog())) {
			mapComponent.setParameters(
					CommonDao.getInstance().getLat(),
					CommonDao.getInstance().getLog(), 15000d, ApplicationContext
							.getResString(R.string.I_AM_HERE));
		} else {
			// With neither location valid, the map only sets its layout parameters.
			mapComponent.setLayoutParams();
		}
        mapComponent.setEvent(event);
        // Clicks on share and follow go to onClick; constructUI then decides whether each button
        // is visible.
        mapComponent.shareBtn.setOnClickListener(this);
        mapComponent.followBtn.setOnClickListener(this);
        // construct the UI by permission
        constructUI();
    }

    /**
     * Looks up every widget, embeds the map component into the list and wires listeners and
     * handlers; it does not touch the event, which init loads afterwards.
     */
    public void initView() {
    	bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
    	
        talkBtn = (HoldTalkButton) findViewById(R.id.talkBtn);
        
        msgBtn = (MessageEditView) findViewById(R.id.msgBtn);
        msgBtn.setHint(ApplicationContext.getResString(R.string.TIP_TYPE_OR_SHAKE_TO_COMMAND));
        msgBtn.setPostBtnVisible(View.GONE);
        optionBtn = (ImageButton) findViewById(R.id.optionBtn);
        addLinkBtn = (ImageButton) findViewById(R.id.addLinkBtn);
        
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        titleView = (TextView) findViewById(R.id.title);
        titleView.setOnClickListener(this);
        addItemPanel = (AddItemPanel) findViewById(R.id.addItemPanel);
        
        listView = (EntityScrollView) findViewById(R.id.listView);
        listView.getView();
        // The column width is the device width in pixels minus 20.
        listView.setColumn(CommonDao.getInstance().getTimelineColumn(this), CommonDao.getInstance().getDeviceWidthPx(this) - 20);
        
        
        // init mapview and set listeners
        mapComponent = ExMapComponent.createExMapComponent(this);
        actionView = mapComponent.getActionView();
        
        // set map component to listview
        listView.setMapView(mapComponent);
        // The map and the list reference each other: the list hosts the map view and the map is
        // given the list.
        mapComponent.setDisallowView(listView);
        mapComponent.setOnInfoConfirmListener(this);
        // The map's action opens MapSearchActivity with request code 10, passing the event point
        // when it is valid, the current map centre and radius, and any saved keyword;
        // onActivityResult handles the reply.
        mapComponent.setActionCallback(new CallbackHandler() {

        	@Override
        	public void callback(Object... paras) {
        		
                Intent searchIn = new Intent(MapEventActivity.this,MapSearchActivity.class);
                Bundle bundle = new Bundle();
                if (CommonDao.getInstance().validateLocation(event.getLat(), event.getLog())) {
	                bundle.putDouble("pointLat", event.getLat());
	                bundle.putDouble("pointLog", event.getLog());
	                if (event.getRadius() != null) {
	                    bundle.putDouble("pointRadius", event.getRadius());
	                }
	                bundle.putString("pointAddress", event.getAddress());
                }
                // getLatLogRadius returns centre latitude, longitude and radius in that order; the
                // centre keys are only added when it returns an array.
                Double[] geos = mapComponent.getLatLogRadius();
                if (geos != null) {
	                bundle.putDouble("centerLat", geos[0]);
	                bundle.putDouble("centerLog", geos[1]);
	                bundle.putDouble("centerRadius", geos[2]);
                }
                if (keyword != null && keyword.length() > 0) {
                	bundle.putString("saveKeyword", keyword);
                }
                searchIn.putExtras(bundle);
                
                startActivityForResult(searchIn, 10);
        		
        	}
        	
        });
        
        refreshView = (DragDownRefreshView) findViewById(R.id.refreshView);
        // Pull-to-refresh reposts ":" with the current map geocode; EntityTask.onPostExecute ends
        // the refresh animation.
        refreshView.setRefreshListener(new DragDownRefreshView.RefreshListener() {

			@Override
			public void onRefresh(DragDownRefreshView view) {
                sendTag(":", true, null);
			}
        	
        });
        
        audioRecordHandler = new AudioRecordHandler();
        messagePostHandle = new MessagePostHandler();
        // The talk button is given the list as its main view and the audio handler for finished
        // recordings.
        talkBtn.setCallbackHandler(audioRecordHandler);
        talkBtn.setMainView(listView);
        msgBtn.setCallbackHandler(messagePostHandle);
        
        addBtn = (ImageButton) findViewById(R.id.addBtn);
        addBtn.setOnClickListener(this);
        browserBtn = (ImageButton) findViewById(R.id.browserBtn);
        browserBtn.setOnClickListener(this);
        tagBtn = (ImageButton) findViewById(R.id.tagBtn);
        tagBtn.setOnClickListener(this);
        shakeBtn = (HoldAndShakeButton) findViewById(R.id.shakeBtn);
        shakeBtn.setType("2");
        shakeBtn.setAction(false);
        
        // The panel's three buttons start camera capture (request 0), the chat form (request 13)
        // and the map form (request 19), each handled in onActivityResult.
        addItemPanel.setAllOnclickListener(
        		new View.OnClickListener(){
        			@Override
					public void onClick(View view) {

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
						Uri uri = null;
						
						try {
							// The capture target is the shared camera capture path;
							// onActivityResult reads the same path for request 0 to hand the file
							// to the photo form.
							uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));  
						} catch (Exception e) {
							
							e.printStackTrace();
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, ADDITEM_FROMCAMERA);
					}
        	}, new View.OnClickListener(){
				
				@Override
				public void onClick(View view) {
					
					addItem(ACTIONBTN_ADDCHAT);
				}}, new View.OnClickListener(){
					
					@Override
					public void onClick(View view) {
						
						addItem(ACTIONBTN_ADDMAP);
					}});
        
        // set map component listeners
        initListeners();
    }
    
    /**
     * Only back, option and add-link clicks are wired here; share and follow are wired in config
     * and constructUI.
     */
    private void initListeners() {
        // set self's listener
    	backBtn.setOnClickListener(this);
        optionBtn.setOnClickListener(this);
        addLinkBtn.setOnClickListener(this);
    }
    
    /**
     * Recomputes control visibility from the current event; it is called from config and again
     * after a successful follow option.
     */
    private void constructUI() {
        // left button by weekendflag and user
        if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue() && 
                !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
        	// For a public event the user does not own, an original id strictly between 1000 and
        	// 10000 shows the add-link button instead of the option button; 5000 shows the link,
        	// 10000 shows options.
        	if (event.getOriginalID().intValue() < 10000 && event.getOriginalID().intValue() > 1000){
        		addLinkBtn.setVisibility(View.VISIBLE);
        		optionBtn.setVisibility(View.GONE);
        	}
        	else {
        		addLinkBtn.setVisibility(View.GONE);
        		optionBtn.setVisibility(View.VISIBLE);
        	}
        	
        }
        else {
            optionBtn.setVisibility(View.VISIBLE);
        	addLinkBtn.setVisibility(View.GONE);
        }
        
        // The heart is hidden only when the user is not the owner, the confirm flag is not 2 and
        // the event is not public; otherwise it is red when shareToFriend is positive and grey if
        // not.
        if (!CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())
				&& event.getm_ConfirmFlag().byteValue() != 2
				&& event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()) {
			mapComponent.shareBtn.setVisibility(View.GONE);
		} 
		else {
			mapComponent.shareBtn.setVisibility(View.VISIBLE);
			mapComponent.shareBtn.setOnClickListener(this);
			if(event.getm_ShareToFriend() > 0){
				mapComponent.shareBtn.setImageResource(R.drawable.redheart);
			}
			else{
				mapComponent.shareBtn.setImageResource(R.drawable.greyheart);
			}
		}
        
        // The follow button appears only for non-owners of a non-public event that is not yet
        // confirmed.
        if(!CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) 
        		&& event.getm_ConfirmFlag().byteValue() != DeviceLocationInfo.CONFIRMFLAG_YES.byteValue() 
        		&& event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue())
        {
        	mapComponent.followBtn.setVisibility(View.VISIBLE);
        	mapComponent.followBtn.setText("+" + ApplicationContext.getResString(R.string.FOLLOW));
        	mapComponent.followBtn.setOnClickListener(this);
        }
        else {
        	mapComponent.followBtn.setVisibility(View.GONE);
        }
        
        // The add button is hidden when rank forbids posting, or when the key power setting is off
        // and the invite flag is 0.
        if (!event.canPostDataByRank() || (!SettingDao.getKeyPower(this) && event.getInviteFlag() == 0)) {
			addBtn.setVisibility(View.GONE);
		} else {
			addBtn.setVisibility(View.VISIBLE);
		}
        if (event.getInfo() == null || event.getInfoNames() == null || event.getInfoNames().size() <= 0) {
            tagBtn.setVisibility(View.GONE);
        } else {
            tagBtn.setVisibility(View.VISIBLE);
        }
        // Startup types other than activity, favourite and quiz, with rank permitting posts, use
        // the add panel (still subject to power and invite) and hide the message box; all other
        // cases show the message box only.
        if (DeviceLocationInfo.STARTUP_ACTIVITY.intValue() != event.getStartUp().intValue() && 
                DeviceLocationInfo.STARTUP_FAVOIRITE.intValue() != event.getStartUp().intValue() &&
                DeviceLocationInfo.STARTUP_QUIZ.intValue() != event.getStartUp().intValue() &&
                event.canPostDataByRank()) {
            if (!SettingDao.getKeyPower(this) && event.getInviteFlag() == 0) {
                addItemPanel.setVisibility(View.GONE);
            } else {
            	addItemPanel.setVisibility(View.VISIBLE);
            }
            msgBtn.setVisibility(View.GONE);
        } else {
        	msgBtn.setVisibility(View.VISIBLE);
        	addItemPanel.setVisibility(View.GONE);
        }
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_ACTIVITY.byteValue()) {
            talkBtn.setVisibility(View.VISIBLE);
        } else {
            talkBtn.setVisibility(View.GONE);
        }
        shakeBtn.setEventId(event.getID());
        if (titleView != null) {
            // Long-pressing the title triggers a shake unless the event is private.
            if (event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
                titleView.setOnLongClickListener(this);
            } else {
                titleView.setOnLongClickListener(null);
            }
        }
    }
    
    /**
     * Builds a "lat,log,radius" geocode: withGeocode false always uses "0,0,15000" and ignores
     * geo, while true with null geo reads the map centre, so a map at 31.2, 121.5, 2000 gives
     * "31.2,121.5,2000".
     */
    private void sendTag(String value, boolean withGeocode, String geo) {
    	if (withGeocode) {
	    	if (geo == null) {
		        Double[] latlogradius = mapComponent.getLatLogRadius();
		        geo = latlogradius[0] + "," + latlogradius[1] + "," + latlogradius[2];
	    	}
    	} else {
    		geo = "0,0,15000";
    	}
        // Clears the event's auto items, then cancels the running load; a cancelled AsyncTask does
        // not reach onPostExecute, and the new task replaces entityTask in any case.
        DatabaseManager.getInstance().deleteAutoItems(eventId);
        if (entityTask != null) {
        	entityTask.cancel(false);
        }
        entityTask = new EntityTask(value, geo);
        entityTask.execute();
    }
    
    private void goFollower() {
		// Negative ids belong to events not yet synced, so the follower list is not opened for
		// them.
		if (event.getID() >= 0) {
			Bundle paras = new Bundle();
			Intent intent = new Intent(this, EventFollowerActivity.class);
			paras.putInt("id", event.getID());
			intent.putExtras(paras);
			startActivity(intent);
		}
    }
    
    public void inviteFriend() {
        // The owner of a mobile-type or private event gets the follower list; everyone else gets
        // the share dialog.
        if((!DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType()) && !DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag()))
                || !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())){
            ShareAlertDialog alert = new ShareAlertDialog(this, event.getID().toString(), event.getDeviceName(), "",event.getType().toString(), "0","1","","","");
            alert.show();
        }
        else {
            goFollower();
        }
        
    }
    
    @Override
    public void onClick(View view) {
        Bundle paras = new Bundle();
        switch (view.getId()) {
            case R.id.backBtn:
                this.finish();
                break;
            case R.id.browserBtn:
                CommonDao.getInstance().goBrowser(this, event.getAddress(), event.getTitle());
                break;
            case R.id.addBtn:
                // Guests are sent to login instead of the add menu.
                if(CommonDao.getInstance().isGuest()){
                	Intent intent = new Intent(this, LoginActivity.class);
                    this.startActivity(intent);
                }
                else{
    				showAddItemDialog();
                }
				break;
            case R.id.shareBtn:
				// Both branches confirm with the user and run the same ShareToFriendTask toggle,
				// differing only in prompt text; the task's callback passes the affected event id
				// to shareTofriendCallback.
				if (event.getm_ShareToFriend() > 0) {
					Alert.showConfirmAlert(this, ApplicationContext
							.getResString(R.string.WARNING),
									"Do you want to remove it from your favorite event list?",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int which) {
                            ShareToFriendTask shareToFriendTask = new ShareToFriendTask(new CallbackHandler() {

								@Override
								public void callback(Object... paras) {
									if (paras != null && paras.length > 0) {
										Integer t = (Integer) paras[0];
										shareTofriendCallback(t);
									}
								}
							}, event, null, null);
							shareToFriendTask.execute();
										}
									});
				} else {
					Alert.showConfirmAlert(this, ApplicationContext
							.getResString(R.string.WARNING),
									"Do you want to add it into your favorite event list?",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int which) {
                            ShareToFriendTask shareToFriendTask = new ShareToFriendTask(new CallbackHandler() {

								@Override
								public void callback(Object... paras) {
									if (paras != null && paras.length > 0) {
										Integer t = (Integer) paras[0];
										shareTofriendCallback(t);
									}
								}
							}, event, null, null);
							shareToFriendTask.execute();
										}
									});
				}
				break;
            case R.id.optionBtn:
                // The dialog reports the chosen option through optionCallbackHandler.
                EventOptionDialog.show(this, optionCallbackHandler, event, optionBtn, Gravity.TOP | Gravity.RIGHT);
                break;
            case R.id.title:
            	// An original id below -10000 jumps straight to the event with its absolute id,
            	// for example -10005 goes to 10005; otherwise the catalog menu opens.
            	if (event.getOriginalID() < -10000) {
            		GoEvenTask.go(this, Math.abs(event.getOriginalID()), "");
            	} else {
            		EventCatelogWindow.show(this, event, titleView, new EventCatelogWindow.OnItemClickListener() {
						@Override
						public void onItemClick(int index) {
			                Bundle paras = new Bundle();
							switch (index) {
							// Entries 0 to 4 and 9 need the event confirmed or non-negative
							// points, and 3, 4 and 9 also need a synced id; the later entries open
							// without checks.
							case 0:
                                if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0) {
									goPhoto();
								}
								break;
							case 1:
								if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0) {
									goMap();
								}
								break;
							case 2:
								if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0) {
									goActivity(Chat.TYPE_CHAT, ApplicationContext
											.getResString(R.string.CHATS),
											null);
								}
								break;
							case 3:
								if ((DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0)
										&& event.getID() >= 0) {
									goFollower();
								}
								break;
							case 4:
								if ((DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0)
										&& event.getID() >= 0) {
									goQuiz();
								}
								break;
							case 5:
								goActivity(Chat.TYPE_ACTIVITY, ApplicationContext
										.getResString(R.string.NEWS),
										null);
								break;
							case 6:
								// Entries 6, 7, 8 and 10 open NestedActivity with nestedType 1, 3,
								// 2 and 6 respectively, reusing the same Bundle.
								Intent intent = new Intent(MapEventActivity.this, NestedActivity.class);
								paras.putInt("nestedType", 1);
								paras.putString("id", event.getID().toString());
			                    paras.putString("backText", event.getDeviceName());
			                    paras.putString("type", event.getType().toString());
			                    paras.putString("titleText", ApplicationContext.getResString(R.string.BASIC_INFO));
			                    intent.putExtras(paras);
			                    MapEventActivity.this.startActivity(intent);
								break;
							case 7: 
								intent = new Intent(MapEventActivity.this, NestedActivity.class);
								paras.putInt("nestedType", 3);
								paras.putString("id", event.getID().toString());
			                    paras.putString("backText", event.getDeviceName());
			                    paras.putString("type", event.getType().toString());
			                    paras.putString("titleText", ApplicationContext.getResString(R.string.LOADING_CHAT));
			                    intent.putExtras(paras);
			                    MapEventActivity.this.startActivity(intent);
								break;
							case 8:
								intent = new Intent(MapEventActivity.this, NestedActivity.class);
								paras.putInt("nestedType", 2);
								paras.putString("id", event.getID().toString());
			                    paras.putString("backText", event.getDeviceName());
			                    paras.putString("type", event.getType().toString());
			                    paras.putString("titleText", ApplicationContext.getResString(R.string.COMPETITOR));
			                    intent.putExtras(paras);
			                    MapEventActivity.this.startActivity(intent);
								break;
							case 9:
								if ((DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag())
										|| event.getPoints() >= 0)
										&& event.getID() >= 0) {
									goLike();
								}
								break;
							case 10:
								intent = new Intent(MapEventActivity.this, NestedActivity.class);
								paras.putInt("nestedType", 6);
								paras.putString("id", event.getID().toString());
			                    paras.putString("backText", event.getDeviceName());
			                    paras.putString("titleText", ApplicationContext.getResString(R.string.VOTES));
			                    intent.putExtras(paras);
			                    MapEventActivity.this.startActivity(intent);
			                    break;
							case 11:
								goPhoto();
								break;
							case 12:
								goActivity(Chat.TYPE_CHAT, ApplicationContext
										.getResString(R.string.CHATS),
										true);
								break;
							case 13:
								goActivity(Chat.TYPE_CHAT, ApplicationContext
										.getResString(R.string.CHATS),
										false);
								break;
							case 14:
								shakeBtn.triggerShake();
								break;
							case 15:
								// Discovery is keyed by the event id with ".18" appended.
								DiscoverTask.go(MapEventActivity.this, event.getID() + ".18", ApplicationContext
										.getResString(R.string.MORE));
			                    break;
							default:
								break;
							}
						}
					});
            	}
            	break;
            case R.id.addLinkBtn:{
            	// The add-link request carries the device id and the absolute original id, is
            	// signed by CodeUtils.getSigatureUrl and opens in the browser.
            	String url  = "action=AddLink&udid=" + CommonDao.getInstance().getDevice_id() +
            					"&linkid=" + Math.abs(event.getOriginalID());
            	url = CodeUtils.getSigatureUrl("http://www.service-host.example/Mobile", url);
            	CommonDao.getInstance().goBrowser(this, url, event.getDeviceName());
            	break;
            }
            case R.id.tagBtn:
                showAllTagDialog();
                break;
            case R.id.followBtn:
            	// Runs option 1 directly, without showing the dialog; its result arrives in
            	// optionCallbackHandler.
            	EventOptionDialog.execute(this, optionCallbackHandler, event, 1);
            	break;
            default:
                break;
        }
    }
    
    private void goQuiz(){
        // Negative, unsynced ids are skipped here, as in goLike and goMap.
        if (event.getID() >= 0) {
        	Bundle paras = new Bundle();
            Intent intent = new Intent(this, QuizListActivity.class);
            paras.putInt("eventId", event.getID());
            intent.putExtras(paras);
            startActivity(intent);
        }
    }
    
    
    private void goLike(){
    	if (event.getID() >= 0) {
    		Bundle paras = new Bundle();
    		Intent intent = new Intent(this, LikeListActivity.class);
    		paras.putInt("eventId", event.getID());
    		intent.putExtras(paras);
    		startActivity(intent);
    	}
    }
    
    /**
     * recordFlag is only put when non-null, so the chat list can tell a missing flag from false.
     */
    private void goActivity(Byte chatType, String titleText, Boolean recordFlag) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(this, ChatListActivity.class);
        paras.putInt("id", event.getID());
        paras.putString("backBtnText", event.getDeviceName());
        paras.putByte("type", chatType);
        paras.putString("titleText", titleText);
        if (recordFlag != null) {
            paras.putBoolean("recordFlag", recordFlag);
        }
        intent.putExtras(paras);
        startActivity(intent);
    }
    private void goPhoto() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(this, PhotoListActivity.class);
        paras.putInt("id", event.getID());
        intent.putExtras(paras);
        startActivity(intent);
    }
    private void goMap() {
    	if (event.getID() >= 0) {
    		Bundle paras = new Bundle();
    		Intent intent = new Intent(this, MapListActivity.class);
    		paras.putInt("id", event.getID());
    		intent.putExtras(paras);
    		startActivity(intent);
    	}
    }
    
    /**
     * Request codes 13 (chat), 19 (map) and 12 (photo) select the matching branches of
     * onActivityResult, which refresh and re-centre on the new item.
     */
    public void addItem(String addAction) 
    {
    	if(addAction.equals(ACTIONBTN_ADDCHAT))
    	{    		
            Intent addChatIntent = new Intent(this, AddChatFormActivity.class);
            Bundle addChatPara = new Bundle();
            addChatPara.putInt("eventId", event.getID());
            addChatIntent.putExtras(addChatPara);
            this.startActivityForResult(addChatIntent, 13);
    	}
    	else if(addAction.equals(ACTIONBTN_ADDMAP))
    	{
    		Bundle mapPara = new Bundle();
            Intent mapIntent = new Intent(this, AddMapActivity.class);
            mapPara.putInt("eventId", event.getID());
            mapIntent.putExtras(mapPara);
            startActivityForResult(mapIntent, 19);
    	}
    	else
    	{
    		Intent addPhotoIntent = new Intent(this,AddPhotoFormActivity.class);
            Bundle addPhotoPara = new Bundle();
            addPhotoPara.putInt("eventId", event.getID());
            addPhotoIntent.putExtras(addPhotoPara);
            // 等待返回码
            this.startActivityForResult(addPhotoIntent, 12);
    	}
    }
    
    /**
     * Names and action ids are added in parallel, in the order 0 to 4, so the clicked index equals
     * the ADDITEM constant the switch compares against.
     */
    public void showAddItemDialog() {
		List<String> nameList = new ArrayList<String>();
		List<Integer> actionList = new ArrayList<Integer>();
		nameList.add(ApplicationContext.getResString(R.string.TAKE_PHOTO_FROM_CAMERA));
		actionList.add(ADDITEM_FROMCAMERA);
		nameList.add(ApplicationContext.getResString(R.string.PICK_PHOTO_FROM_LIBRARY));
		actionList.add(ADDITEM_FROMLIB);
		nameList.add(ApplicationContext.getResString(R.string.ADD_MAP));
		actionList.add(ADDITEM_LOCATION);
		nameList.add(ApplicationContext.getResString(R.string.ADD_MESSAGE));
		actionList.add(ADDITEM_MESSAGE);
        nameList.add(ApplicationContext.getResString(R.string.ADD_STICKER));
        actionList.add(ADDITEM_STICKER);
		PopMenu.show(this, new PopMenu.OnItemClickListener() {
			@Override
			public void onItemClick(int index) {
				switch (index) {
				case ADDITEM_LOCATION: {
					Bundle mapPara = new Bundle();
					// The map form opens with startActivity here, unlike the panel's request 19,
					// so no onActivityResult refresh follows it.
					Intent intent = new Intent(MapEventActivity.this,
							AddMapActivity.class);
					mapPara.putInt("eventId", event.getID());
					intent.putExtras(mapPara);
					startActivity(intent);
					break;
				}
				case ADDITEM_MESSAGE: {
					Intent addChatIntent = new Intent(MapEventActivity.this,
							AddChatFormActivity.class);
					Bundle addChatPara = new Bundle();
					addChatPara.putInt("eventId", event.getID());
					addChatIntent.putExtras(addChatPara);
					startActivityForResult(addChatIntent, 13);
					break;
				}
				case ADDITEM_FROMCAMERA: {
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = null;
					try {
						uri = Uri.fromFile(FileManager.getInstance()
								.createFile(
										FileManager.getInstance()
												.getCameraCapturePath()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, ADDITEM_FROMCAMERA);
					break;
				}
				case ADDITEM_FROMLIB: {
					// The picker result comes back as request 1, where getPickPhotoPath resolves
					// the chosen image to a file path.
					Intent intent = new Intent(
							Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, ADDITEM_FROMLIB);
					break;
				}
                case ADDITEM_STICKER: {
                    Intent stickerIntent = new Intent(MapEventActivity.this, SelectStickerActivity.class);
                    Bundle stickerPara = new Bundle();
                    stickerPara.putInt("id", event.getID());
                    stickerIntent.putExtras(stickerPara);
                    // Sticker results come back as request 16, which refreshes with the photo
                    // update flag set.
                    startActivityForResult(stickerIntent, 16);
                    break;
                }
				default:
					break;
				}
			}
		}, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, addBtn);
	}
    
    public void showAllTagDialog() {
        PopMenu.show(this, new PopMenu.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {
                // infoValues is indexed in parallel with infoNames; the tag is posted without a
                // geocode, so "0,0,15000" is used.
                sendTag(event.getInfoValues().get(index), false, null);
            }
        }, Gravity.BOTTOM | Gravity.LEFT, event.getInfoNames(), null, null, tagBtn);
    }
    
    public void shareTofriendCallback(Integer eid){
    	// Refreshes the cached event list first; the heart only changes when the returned id is
    	// this event's.
    	CommonDao.getInstance().dealCache(this, "get_all_event");
    	if(event.getID().equals(eid)){
    		if(event.getm_ShareToFriend() > 0){
    			mapComponent.shareBtn.setImageResource(R.drawable.redheart);
    		}
    		else{
    			mapComponent.shareBtn.setImageResource(R.drawable.greyheart);
    		}
    	}
    }
    
    // handles the result of an event option
    private CallbackHandler optionCallbackHandler = new CallbackHandler() {

        @Override
        public void callback(Object... paras) {
            if (paras == null || paras.length != 2) {
                return;
            }
            if (paras[0] instanceof Integer && paras[1] instanceof Boolean) {
                Boolean ret = (Boolean) paras[1];
                if (ret) {
                    Integer option = (Integer) paras[0];
                    // Options 9, 3 and 0 close the screen.
                    if (option == 9 
                            || option == 3
                            || option == 0) {
                        finish();
                    } else if (option == 1) {
                        // Option 1 rebuilds the controls, then marks the event confirmed and adds
                        // UI flag 1.
                        constructUI();
                        event.setm_ConfirmFlag(DeviceLocationInfo.CONFIRMFLAG_YES);
                        event.getUiFlags().add(Integer.valueOf(1));
                    } else if (option == 10) {
                        shakeBtn.triggerShake();
                    } else if (option == 14) {
                    	listView.scrollTo(0, 0);
                    	// Passes a single argument, so refresh skips its event id comparison and
                    	// just reloads.
                    	refresh(true);
                    } else if (option == 15) {
						Intent sortIntent = new Intent(MapEventActivity.this,
								EntitySortListActivity.class);
						Bundle sortPara = new Bundle();
						sortPara.putInt("eventId", event.getID());
						sortIntent.putExtras(sortPara);
						// The sort screen replies as request 18 with a "code" string naming the
						// lists to reload.
						startActivityForResult(sortIntent, 18);
                    }
                }
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A shake only counts for a synced event that is not private.
        if (CommonDao.getInstance(this).checkSensor(sensorEvent)) {
            if (event.getID() >= 0
                    && event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
            	shakeBtn.triggerShake();
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        
    }

    @Override
    public void onInfoConfirm(String keyword, Double lat, Double log, Double radius) {
    	if (keyword != null && keyword.length() > 0) {
    		if (keyword.indexOf("&") != 0) {
        		keyword = "&" + keyword;
        	}
    	} else {
    		keyword = ":";
    	}
        // With lat 31.2, log 121.5 and radius 500 the geocode is "31.2,121.5,500".
        String geo = lat + "," + log + "," + radius;
        sendTag(keyword, true, geo);
    }

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.title:
			shakeBtn.triggerShake();
			return true;
		default:
			break;
		}
		return false;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK; cancelled or failed results are ignored.
        if (resultCode == -1) {
            // Camera and library results are forwarded to the photo form with the file path and
            // original request code, and its reply comes back as 12.
            if (requestCode == 0 || requestCode == 1) {
                Intent addPhotoIntent = new Intent(this,
                        AddPhotoFormActivity.class);
                Bundle addPhotoPara = new Bundle();
                addPhotoPara.putInt("eventId", event.getID());

                if (requestCode == 0) {
                    addPhotoPara.putString("filePath", 
                            FileManager.getInstance().getCameraCapturePath());
                }
                else if (requestCode == 1) {
                    addPhotoPara.putString("filePath", 
                            FileManager.getInstance().getPickPhotoPath(this, intent));
                }
                addPhotoPara.putInt("requestCode", requestCode);
                
                addPhotoIntent.putExtras(addPhotoPara);
                this.startActivityForResult(addPhotoIntent, 12);
            }
            else if (requestCode == 12) {
                // Requests 12, 13 and 19 flag the matching list for update, scroll to the top,
                // reload and then re-centre on the new item's geocode.
                event.setUpdatePhotoFlag(true);
                listView.scrollTo(0, 0);
                refresh();
                afterAddItem(intent);
            } else if (requestCode == 13) {
                event.setUpdateChatFlag(true);
                listView.scrollTo(0, 0);
                refresh();
                afterAddItem(intent);
            } else if (requestCode == 19) {
                event.setUpdateMapFlag(true);
                listView.scrollTo(0, 0);
                refresh();
                afterAddItem(intent);
            } else if (requestCode == 10) {
            	// Bundle.getDouble returns 0.0 for a missing key, so absent coordinates reach
            	// onInfoConfirm as zeros.
            	Bundle b = intent.getExtras();
            	if (b != null) {
	        		if (b.containsKey("keyword")) {
	        			keyword = b.getString("keyword");
	        		}
	        		onInfoConfirm(b.getString("keyword"), b.getDouble("lat"), b.getDouble("log"), b.getDouble("radius"));
            	}
			} else if (requestCode == 16) {
			    event.setUpdatePhotoFlag(true);
			    listView.scrollTo(0, 0);
			    refresh();
			} else if (requestCode == 18) {
				Bundle b = intent.getExtras();
				// Each digit in the code flags one list: "0" photos, "2" chats, "1" maps, "3"
				// likes and "4" quizzes, so "02" reloads photos and chats. Without a "code" key
				// nothing reloads.
				if (b.containsKey("code")) {
					String code = b.getString("code");
					if (code.contains("0")) {
						event.setUpdatePhotoFlag(true);
					}
					if (code.contains("2")) {
						event.setUpdateChatFlag(true);
					}
					if (code.contains("1")) {
						event.setUpdateMapFlag(true);
					}
					if (code.contains("3")) {
						event.setUpdateLikeFlag(true);
					}
					if (code.contains("4")) {
						event.setUpdateQuizFlag(true);
					}
					refresh();
				}
			}
        }
    }
    
    /**
     * Runs right after refresh started a plain reload; sendTag then cancels that task and starts
     * one that posts ":" at the new item's location.
     */
    private void afterAddItem(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("geocode")) {
        	// Without an invite flag only the item's lat and log are kept, with the event radius
        	// or 15000; "31.2,121.5,300" with radius 0 becomes "31.2,121.5,15000". Invited events
        	// use the geocode as it stands.
        	if (event.getInviteFlag() == 0) {
                String[] geos = bundle.getString("geocode").split(",");
                if (event.getRadius() != null && event.getRadius() > 0) {
                    sendTag(":", true, geos[0] + "," + geos[1] + "," + event.getRadius());
                } else {
                    sendTag(":", true, geos[0] + "," + geos[1] + ",15000");
                }
        	} else {
        		sendTag(":", true, bundle.getString("geocode"));
        	}
        }
    }
    
    /**
     * Applies only to location events with an "http" address that the user does not own: true
     * shows the browser button, false opens the address at once. init passes false, and
     * onPostExecute passes true when the user owns any item.
     */
    public void checkBrowserGo(boolean flag) {
    	if (DeviceLocationInfo.DEVICETYPE_LOCATION.equals(event.getType()) && 
        		event.getAddress() != null && event.getAddress().startsWith("http") &&
        		!CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
    		if (flag) {
    			browserBtn.setVisibility(View.VISIBLE);
    		} else {
    			CommonDao.getInstance().goBrowser(this, event.getAddress(), event.getTitle());
    		}
        }
    }
    
    /**
     * Queues a typed message as an ACTION_ADD_TEXT operation in the local database instead of
     * sending it directly; dealCache with "excute_operation" starts processing of the queue.
     */
    class MessagePostHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // If building the JSON throws, the trace is printed and the operation is saved with
            // whatever fields were put.
            JSONObject json = new JSONObject();
            try {
                json.put("id", event.getID());
                json.put("type", Chat.TYPE_CHAT.toString());
                json.put("takentime", System.currentTimeMillis());
                json.put("message", msg.getData().getString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Operation op = new Operation();
            op.setAction(Operation.ACTION_ADD_TEXT);
            op.setEventId(event.getID());
            op.setParas(json.toString());
            DatabaseManager.getInstance(MapEventActivity.this).saveOrUpdateOpera(op);
            DatabaseManager.getInstance().deleteAutoItems(eventId);
            // Clears the event's auto items and stores the message text with updateAutoItemTime
            // before reloading.
            DatabaseManager.getInstance().updateAutoItemTime(eventId, msg.getData().getString("message"));
            CommonDao.getInstance(MapEventActivity.this).dealCache(MapEventActivity.this, "excute_operation");
            listView.scrollTo(0, 0);
            refresh(true);
        }
        
    }
    

    class AudioRecordHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // Acts only when a "close" flag is present and true in the message data.
            if (msg.getData().containsKey("close") 
                    && msg.getData().getBoolean("close")) {
                Operation op = new Operation();
                op.setParas(msg.getData().getString("fileName"));
                op.setLocalPath(msg.getData().getString("path"));
                op.setAction(Operation.ACTION_ADD_VOICE);
                op.setEventId(event.getID());
                op.setTime(System.currentTimeMillis());
                op.setSize(msg.getData().getLong("size"));
                op.setDuration(msg.getData().getLong("duration"));
                
                // Stick-startup events open the chat form with the recording's path, name,
                // duration and size (request 13); other events queue an ACTION_ADD_VOICE
                // operation, register the file and reload.
                if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STICK.byteValue()) {
                    Intent goAddChatIn = new Intent(
                            MapEventActivity.this, AddChatFormActivity.class);
                    Bundle goAddChatPara = new Bundle();
                    goAddChatPara.putInt("eventId", event.getID());
                    goAddChatPara.putString("path", op.getLocalPath());
                    goAddChatPara.putString("fileName", op.getParas());
                    goAddChatPara.putLong("duration", op.getDuration());
                    goAddChatPara.putLong("size", op.getSize());
                    goAddChatIn.putExtras(goAddChatPara);
                    startActivityForResult(goAddChatIn, 13);
                } else {
                    DatabaseManager.getInstance(MapEventActivity.this).saveOrUpdateOpera(op);
                    DatabaseManager.getInstance().deleteAutoItems(eventId);
                    CommonDao.getInstance(MapEventActivity.this).dealCache(MapEventActivity.this, "excute_operation");
                    DatabaseManager.getInstance(MapEventActivity.this).insertFile(op.getLocalPath(), op.getLocalPath());
                    listView.scrollTo(0, 0);
                    refresh(true);
                }
                
            }
        }
        
    }
    
    /**
     * Posts an optional command, loads every item list for the event, merges them into one
     * time-sorted entity list and rebuilds the author list; onPostExecute publishes the results
     * only if this task is still current.
     */
    public class EntityTask extends AsyncTask {

        List<Entity> entityList = new ArrayList<Entity>();
        List<Photo> photos;
        List<GeoInfo> geoInfos;
        List<Chat> chats;
        List<Like> likes;
        List<Quiz> quizs;
        /**
         * Set when the current user owns any loaded item; onPostExecute then shows the browser
         * button.
         */
        private boolean hasItemsFlag = false;
        private boolean ret = false;
        private String command;
        private String geocode;
        
        public EntityTask(String command, String geocode) {
            super();
            this.command = command;
            this.geocode = geocode;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            // A failed command post returns before any fetch, so onPostExecute receives null lists
            // and an empty entity list.
            if (command != null && command.length() > 0) {
                ret = ChatDao.getInstance().addChat(event.getID().toString(), 
                    command,Chat.TYPE_CHAT.toString(),
                    "" + System.currentTimeMillis(),
                    geocode, null, null, null, null).getRet();
                if (!ret) {
                    return null;
                }
            }
            photos = PhotoDao.getInstance().getAllPhoto(false, event.getID());
            geoInfos = MapDao.getInstance().getAllMap(false, event.getID());
            chats = ChatDao.getInstance().getAllChat(false, event.getID(),
                Chat.TYPE_CHAT.toString());
            likes = LikeDao.getInstance().getLikeList(false, event.getID(), "0", "100");
            quizs = QuizDao.getInstance().getQuizList(false, event.getID(), "0", "200");
            if (photos != null) {
                for (Photo p : photos) {
                    // Ownership is checked before the user filter, so owned items still set the
                    // flag when they are filtered out.
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                    	if (!userIdFilter.equals(p.getAccountID())) {
                    		continue;
                    	} else {
                            // Photos whose title starts with "#", such as "#cover", are left out
                            // of the timeline with or without a user filter.
                            if (p.getTitle() != null && p.getTitle().startsWith("#")) {
                                continue;
                            }
						}
                    } else {
                        if (p.getTitle() != null && p.getTitle().startsWith("#")) {
                            continue;
                        }
                    }
                    entityList.add(p.generateEntity());
                }
            }
            if (chats != null) {
                for (Chat o : chats) {
                    if (CommonDao.getInstance().isOwner(null, o.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                    	if (!userIdFilter.equals(o.getAccountID())) {
                    		continue;
                    	}
                    }
                    entityList.add(o.generateEntity());
                }
            }
            if (likes != null) {
                for (Like p : likes) {
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                    	if (!userIdFilter.equals(p.getAccountID())) {
                    		continue;
                    	}
                    }
                    entityList.add(p.generateEntity());
                }
            }
            if (quizs != null) {
                for (Quiz p : quizs) {
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                    	if (!userIdFilter.equals(p.getAccountID())) {
                    		continue;
                    	}
                    }
                    entityList.add(p.generateEntity());
                }
            }
            if (geoInfos != null) {
                for (GeoInfo o : geoInfos) {
                    // Map points outside latitude -90..90 or longitude -180..180, or with either
                    // coordinate exactly 0, are skipped before the ownership check.
                    if (o.getLat() < -90 || o.getLat() > 90 || o.getLog() < -180 || o.getLog() > 180
                    		|| o.getLat() == 0 || o.getLog() == 0) {
                    	continue;
                    }
                    if (CommonDao.getInstance().isOwner(null, o.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                    	if (!userIdFilter.equals(o.getAccountID())) {
                    		continue;
                    	}
                    }
                    entityList.add(o.generateEntity());
                }
            }
            EntityTimeComparator comparator = new EntityTimeComparator();
            Collections.sort(entityList, comparator);
            // Grouping returns a new list, which replaces entityList after the time sort.
            entityList = Entity.groupByExtraInfo(entityList);
            // Authors are collected once per account id in first-seen order, sorted by
            // accountName, and then get an "All" entry with an empty id in front; items from A, B
            // and A give [All, A, B], and a single author empties the list.
            if (entityList != null && entityList.size() > 0 && (userIdFilter == null || userIdFilter.length() == 0)) {
                users.clear();
                List<String> userIds = new ArrayList<String>();
                for (Entity en : entityList) {
                	if (!userIds.contains(en.getAccountID())) {
                		userIds.add(en.getAccountID());
                		users.add(new User(en.getAccountID(), CodeUtils.getUserName(en.getM_FirstName(), en.getM_LastName())));
                	}
                }
                userIds.clear();
                Collections.sort(users, new Comparator<User>() {

					@Override
					public int compare(User user1, User user2) {
						return user1.accountName.compareTo(user2.accountName);
					}
                	
                });
                if (users != null && users.size() > 1) {
                	users.add(0, new User("", ApplicationContext
                			.getResString(R.string.ALL)));
                } else {
                	users.clear();
                }
            }
            if (chats != null) {
            	// This sorts the new chats, which are only published in onPostExecute.
            	Collections.sort(chats, new ChatComparator());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object result) {
        	// The refresh animation ends even when the task is stale.
        	if (refreshView.isRefreshing()) {
        		refreshView.finishRefresh();
        	}
            // Only the current task publishes, so a cancelled or replaced load cannot overwrite
            // newer results.
            if (entityTask == this) {
                // While active the shared DataCache lists take the results; while paused they go
                // to the per-screen caches, which onResume later pushes into DataCache.
                if (activityFlag) {
                    DataCache.photoList = photos;
                    DataCache.geoInfoList = geoInfos;
                    DataCache.chatList = chats;
                    DataCache.likeList = likes;
                    DataCache.quizList = quizs;
                } else {
                    photoCache = photos;
                    geoInfoCache = geoInfos;
                    chatCache = chats;
                    likeCache = likes;
                    quizCache = quizs;
                }
                listView.setEntityList(entityList);
                listView.addMorePhotos();
                mapComponent.setItems(entityList);
                // After a command post the list scrolls back to the top, where the new chat
                // appears.
                if (command != null && command.length() > 0) {
                    listView.scrollTo(0, 0);
                }
                if (hasItemsFlag) {
                    checkBrowserGo(true);
                }
                entityTask = null;
            }
        }
    }
    
    /**
     * Fetches the event's followers once from init; the result is discarded and any exception is
     * printed.
     */
    public class FollowerTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                FollowerDao.getInstance().getFollower(
                        true, event.getID().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
    }
}
