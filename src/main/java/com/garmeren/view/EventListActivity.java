/*
 * Shows a list of events chosen by an integer action code, in a two-page ViewPager whose tile
 * scroll view and list view both get the same list. initPara reads the launching intent's extras.
 * init then sets the title, decides from the action whether "Add event" is offered, shows or hides
 * the shake button, and calls refresh. refresh loads events from DataCache and rebuilds both
 * views. Tapping the title opens a portal menu that changes the action and reruns init. onResume
 * registers this activity with CommonDao as sensor listener and, for most actions, as current
 * handler; onPause undoes both.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Portlat;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.EventListItemAdapter;
import com.garmeren.view.adaptor.ViewPagerAdapter;
import com.garmeren.view.component.AddDomainFollowDialog;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DragDownRefreshView;
import com.garmeren.view.component.EventScrollView;
import com.garmeren.view.component.HoldAndShakeButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.component.ShareAlertDialog;
import com.garmeren.view.component.SingleAlertDialog;
import com.garmeren.view.handler.RedirectHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.ShakeFriendsTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The three ViewPager page callbacks and onAccuracyChanged are left empty; paging and sensor
 * accuracy changes have no effect here.
 */
public class EventListActivity extends Activity implements SensorEventListener, RefreshHandler, RedirectHandler, View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Codes passed to PopMenu as item actions in showOptions. The click callback switches on these
	 * values, not on menu positions.
	 */
	public static final int OPTION_LIKE = 0;
	public static final int OPTION_ADDEVENT = 1;
	public static final int OPTION_LISTING = 2;
	/**
	 * When set, refresh opens EventSummaryActivity for this id once the event is in
	 * DataCache.eventCache, then clears it so it opens only once.
	 */
	private Integer targetEventId = null;
	private HoldAndShakeButton shakeBtn;
	/**
	 * Holds the list loaded by the last refresh. addEvent reads its size to decide whether a guest
	 * is sent to login.
	 */
	private List<DeviceLocationInfo> eventList = new ArrayList<DeviceLocationInfo>();
	/**
	 * The order fixes the pager indexes: page 0 is refreshView2 and page 1 is refreshView1.
	 */
	private List<View> pages = new ArrayList<View>();
	private DragDownRefreshView refreshView1;
	private DragDownRefreshView refreshView2;
	private EventListItemAdapter itemListAdapter;
	private ListView itemListView;
	private EventScrollView tileListView;
	/**
	 * Last EventDao refresh time acted on. onResume reloads only when EventDao reports a later
	 * time; starting at 0 means any positive time triggers a reload.
	 */
	private Long refreshTime=0L;
	private BackButton backBtn;

	/**
	 * Selects the data source, the add-event rule and shake visibility. Stays 0 if the intent has
	 * no "action" extra, and changes when a portal is picked from the title menu.
	 */
	private int action=0;
	private TextView titleView;
	private ImageButton optionBtn;
	private ViewPager pagerContainer;
	private DeviceLocationInfo relateEvent;
	/**
	 * Stays -1 when not supplied. For host-restricted actions only the value 0 allows adding
	 * events.
	 */
	private int onlyHostCanPost=-1;
	private int eventCount=0;
	private ImageView downIcon;
	/**
	 * Computed in init and read by showOptions to decide whether the "Add event" entry appears.
	 */
	private boolean addEventFlag=false;
	/**
	 * Shown by the domain-follow handler in addEvent and cancelled by AddDomainFollowTask when it
	 * finishes.
	 */
	private ProgressDialog progress;
	private String title;
	/**
	 * Used by action 34 to look up the cached event whose rank decides posting rights.
	 */
	private Integer originalId;
	private String email;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_list);
		// Must run before the views are set up, because action chooses the starting page below and
		// init relies on the other extras.
		initPara();
		pagerContainer = (ViewPager) this.findViewById(R.id.pagerContainer);
		refreshView1 = (DragDownRefreshView) findViewById(R.id.refreshView1);
		refreshView2 = (DragDownRefreshView) findViewById(R.id.refreshView2);
		titleView = (TextView) findViewById(R.id.titleView);
		titleView.setOnClickListener(this);
		itemListView = (ListView) findViewById(R.id.itemListView);
		// The adapter also acts as the list's click and long-click listener.
		itemListAdapter=new EventListItemAdapter(this,"");
		itemListView.setAdapter(itemListAdapter);
		
		itemListView.setOnItemClickListener(itemListAdapter);
		itemListView.setOnItemLongClickListener(itemListAdapter);
		tileListView = (EventScrollView) findViewById(R.id.tileListView);
		tileListView.addDisallowView(pagerContainer);
		// Tile width is the device width in pixels minus 10, so a 720 px screen gives 710.
		tileListView.setColumn(CommonDao.getInstance().getColumn(this),CommonDao.getInstance().getDeviceWidthPx(this)-10);
		tileListView.setRefreshHandler(this);
		tileListView.getView();
		tileListView.setOnScrollListener(new EventScrollView.OnScrollListener() {

			@Override
			public void onTop() {
			}

			@Override
			public void onLeaveTop() {
			}

			@Override
			public void onScroll() {
			}

			// Reaching the bottom appends the next batch of tiles from the list given in
			// generateListView; the other scroll callbacks do nothing.
			@Override
			public void onBottom() {
				tileListView.addMoreEvents();
			}
		});
		
		pages.add(refreshView2);
		pages.add(refreshView1);
		// Clears any child views before the adapter supplies the two pages.
		pagerContainer.removeAllViews();
		pagerContainer.setAdapter(new ViewPagerAdapter(pages));
		pagerContainer.setOnPageChangeListener(this);
		// Action 1 opens on page 1 (refreshView1); every other action opens on page 0. init
		// repeats this choice on each portal switch.
		if (action==1) {
			pagerContainer.setCurrentItem(1);
		} else {
			pagerContainer.setCurrentItem(0);
		}
		backBtn=(BackButton)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		optionBtn=(ImageButton)findViewById(R.id.optionBtn);
		optionBtn.setOnClickListener(this);
		downIcon=(ImageView)findViewById(R.id.downIcon);
		downIcon.setOnClickListener(this);
		shakeBtn = (HoldAndShakeButton)findViewById(R.id.bottom_bar);
		shakeBtn.setType("1");
		shakeBtn.setAction(true);
		shakeBtn.setStaticText();
		// A pull asks CommonDao to handle the "get_all_event" cache. A background thread then
		// waits a fixed 2 seconds and posts to finishRefreshHandler, so the spinner stops on that
		// timer, not when the reload ends.
		refreshView1.setRefreshListener(new DragDownRefreshView.RefreshListener() {

			@Override
			public void onRefresh(DragDownRefreshView view) {
				CommonDao.getInstance().dealCache (EventListActivity.this, "get_all_event");
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(2000);
							finishRefreshHandler.sendEmptyMessage(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		// Same behaviour for the other page, so a pull on either page reloads the same cache.
		refreshView2.setRefreshListener(new DragDownRefreshView.RefreshListener() {

			@Override
			public void onRefresh(DragDownRefreshView view) {
				CommonDao.getInstance().dealCache (EventListActivity.this, "get_all_event");
				new Thread() {
					@Override
					public void run() {
						try {
							sleep(2000);
							finishRefreshHandler.sendEmptyMessage(0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
		// Runs last because it uses titleView, pagerContainer and shakeBtn, which are found above.
		init();
	}
	/**
	 * Expects the launching intent to carry an extras bundle. Each key is optional, and an absent
	 * key keeps the field's default.
	 */
	private void initPara(){
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle.containsKey("action")){
			this.action=bundle.getInt("action");
		}
		if(bundle.containsKey("email")){
			this.email=bundle.getString("email");
		}else{
			// With no "email" extra, the address comes from the stored profile.
			this.email=SettingDao.getProfile(this).get("email");//default email
		}		
		if(bundle.containsKey("title")){
			this.title=bundle.getString("title");
			
		}
		if(bundle.containsKey("originalId")){
			this.originalId=bundle.getInt("originalId");
			
		}
		if(bundle.containsKey("onlyHostCanPost")){
			this.onlyHostCanPost=bundle.getInt("onlyHostCanPost");
		}
		if(bundle.containsKey("targetEventId")){
			// Goes through the setter, so refresh can open this event after the first load.
			setTargetEventId(bundle.getInt("targetEventId"));
		}
	}
	/**
	 * Reruns on every portal switch, resetting the title, relateEvent, addEventFlag, the current
	 * page and shake visibility, then reloads.
	 */
	private void init(){
		if(title!=null){
			titleView.setText(title);
		}else{
			titleView.setText("Event list");
		}
	
		// Related event for this action. showOptions null-checks it, but action 15 reads its id
		// directly below.
		this.relateEvent=Portlat.getPortlatId(action);
		
		// Actions 8, 2, 1, 6, 0, 35, 36, 37 and 9 never allow adding. 27, 31, 28, 32 and any code
		// of 100 or more need onlyHostCanPost 0. 29 and 30 also need premium, while 13 and 14 need
		// premium only. Action 15 always allows it, and 34 asks the cached event's rank. An action
		// with no branch here, such as 33, keeps the flag's previous value.
		if (action == 8) {
			addEventFlag=false;
		} else if (action == 2) {
			addEventFlag=false;
		} else if (action == 1) {
			addEventFlag=false;
		}else if (action==6) {
			addEventFlag=false;
		}else if (action==27) {
			if (this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==31) {
			if (this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==28) {
			if (this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==29) {
			if (CommonDao.getInstance().isPremium() && this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==30) {
			if (CommonDao.getInstance().isPremium() && this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==13) {
			if (CommonDao.getInstance().isPremium()) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==14) {
			if (CommonDao.getInstance().isPremium()) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}else if (action==32) {
			if (this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		} else if (action==34) {
			// Starts at false and asks canPostDataByRank only when originalId is set and non-zero.
			addEventFlag = false;
			if (originalId != null && originalId != 0) {
				DeviceLocationInfo vEvent = DataCache.eventCache.get(originalId);
				addEventFlag=vEvent.canPostDataByRank();
			}
		} else if(action==0){
			addEventFlag=false;
			// Action 0 sets event id 0 on the shake button, while action 15 below uses the related
			// event's id.
			shakeBtn.setEventId(0);
		}else if(action==35){
			addEventFlag=false;
		} else if(action==36){
			addEventFlag=false;
		} else if(action==15){
			shakeBtn.setEventId(this.relateEvent.getID());
			addEventFlag=true;
		} else if(action==37){
			addEventFlag=false;
		} else if(action==9){
			addEventFlag=false;
		} else if(action>=100){
			if (this.onlyHostCanPost == 0) {
				addEventFlag=true;
			} else {
				addEventFlag=false;
			}
		}
		if (action==1) {
			pagerContainer.setCurrentItem(1);
		} else {
			pagerContainer.setCurrentItem(0);
		}
		// && binds tighter than ||, so the button shows when the action is 0 and CommonDao accepts
		// the current latitude and longitude, or whenever the action is 15.
		if (action==0 && CommonDao.getInstance().validateLocation(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog()) || action==15) {
				shakeBtn.setVisibility(View.VISIBLE);
		} else {
			shakeBtn.setVisibility(View.GONE);
		}
		refresh();
	}
	
	/**
	 * Empties the adapter and the tile children before the activity is torn down.
	 */
	public void onDestroy(){
		itemListAdapter.clear();
		tileListView.removeAllChildren();		
		super.onDestroy();
	}
	
	public void finish(){
		super.finish();
	}
	/**
	 * Built as a field initializer while the activity is constructed, so its messages run on the
	 * main thread, where the timer threads cannot touch views. It ends whichever view is still
	 * refreshing.
	 */
	private Handler finishRefreshHandler = new Handler(){
		public void handleMessage(Message msg){
			if(refreshView1.isRefreshing()){
				refreshView1.finishRefresh();
			}
			if(refreshView2.isRefreshing()){
				refreshView2.finishRefresh();
			}
		}
	};

	/**
	 * Clears both views, then gives the same list to both. The tile view shows its first batch now
	 * and more on each onBottom.
	 */
	private void generateListView(List<DeviceLocationInfo> eventList) {
		tileListView.removeAllChildren();
		itemListAdapter.clearList();
		tileListView.setEventList(eventList);
		tileListView.addMoreEvents();
		itemListAdapter.setInfoList(eventList);
		itemListAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores the title as navigation text in CommonDao, the same store this activity's back button
	 * reads in onCreate.
	 */
	public void onResume(){
		super.onResume();
		CommonDao.getInstance().setNavigate(titleView.getText().toString());
		CommonDao.getInstance(this).registerSensor(this);
		if(action!=9){
			CommonDao.getInstance(this).setCurrentHandler(this);
		}		
		// Actions 6 and 9 never reload here, and action 9 also never registers as current handler.
		if(EventDao.getInstance(this).getRefreshTime()>refreshTime && action!=6 && action!=9){
			refreshTime=EventDao.getInstance(this).getRefreshTime();
			refresh();
		}
		tileListView.toFront();
	}
	
	public void onStop(){
		super.onStop();
		CommonDao.getInstance(this).unregisterSensor(this);
	}
	
	/**
	 * Detaches the current handler and sensor, stops image loading, sends the tile view to the
	 * back and stops any shake in progress.
	 */
	public void onPause(){
		super.onPause();
		CommonDao.getInstance(this).setCurrentHandler(null);
		CommonDao.getInstance(this).unregisterSensor(this);
		ImageLoader.stop();
		tileListView.toBack();
		if(shakeBtn!=null){
			shakeBtn.stop();
		}
	}
	/**
	 * If the first argument is Boolean false, the shake button stops, and for any action but 0
	 * nothing reloads. For example, refresh(false) with action 0 stops the shake and still
	 * reloads, while no arguments or true always reload.
	 */
	@SuppressWarnings("unchecked")
	public void refresh(Object... paras){
		if(paras!=null && paras.length>0 && paras[0] instanceof Boolean){
			Boolean f=(Boolean)paras[0];
			if(!f){
				shakeBtn.stop();
				if (action != 0) {
					return;
				}
			}
		}
		try {
			// Action 8 maps recent ids from the database to events. Action 1 appends the UI 2 list
			// to the UI 1 list. Action 6 shows fans, and 36 and 37 both use the query for 36.
			if (8 == action) {
				List<Integer> idList = DatabaseManager.getInstance(this).getRecentList();
				eventList = DataCache.getRecentEventList(idList);
			} else if (2 == action) {
				eventList = DataCache.getEventByUI(2);
			} else if (1 == action) {
				eventList = DataCache.getEventByUI(1);
				eventList.addAll(DataCache.getEventByUI(2));
			} else if (6 == action) {
				eventList = DataCache.getFansList();
			} else if (action == 36 || action == 37) {
				eventList = DataCache.getEventByUINoTempInMeFollow(36);
			} else if (action == 33) {
				eventList = DataCache.getEventByUI(action);
			} else {
				eventList = DataCache.getEventByUI(action);
			}
			// A null list leaves both views as they were. Otherwise the list is passed through
			// EventDao.checkEventList before display.
			if (eventList != null) {
				eventList = EventDao.getInstance().checkEventList(eventList);
				generateListView(eventList);
				// If the target is not cached yet, targetEventId stays set and the next refresh
				// tries again.
				if (targetEventId != null && DataCache.eventCache.containsKey(targetEventId)) {
					DeviceLocationInfo event = DataCache.eventCache.get(targetEventId);
					Intent it = new Intent(this,EventSummaryActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id",event.getID());
					it.putExtras(bundle);
					this.startActivity(it);
					setTargetEventId(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setTargetEventId(Integer id){
		targetEventId=id;
	}
	
	public Integer getTargetEventId(){
		return targetEventId;
	}
	
	@Override
	public void setString(String str) {
		
	}
	/**
	 * Returns true at the first item whose latitude is within -90..90 and longitude within
	 * -180..180, with both non-null and non-zero. For example, latitude 0 with longitude 10 does
	 * not count. A null or empty list gives false.
	 */
	private Boolean hasGeoCode(List<DeviceLocationInfo> tmpList){
		if(tmpList!=null){
			for(DeviceLocationInfo info:tmpList){
				if(info.getLat()!=null && info.getLog()!=null && info.getLat()>=-90 && info.getLat()<=90 && info.getLog()>=-180 && info.getLog()<=180){
					if(info.getLat()!=0 && info.getLog()!=0){
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Briefcase is offered whenever a related event exists, Listing only to its owner, and Add
	 * event only when addEventFlag is set. With no entries, no menu appears.
	 */
	private void showOptions(){
		List<String> names=new ArrayList<String>();
		List<Integer> actions=new ArrayList<Integer>();
		if(relateEvent!=null){
			names.add("Add to Briefcases");
			actions.add(new Integer(OPTION_LIKE));
			if (CommonDao.getInstance().isOwner(relateEvent.getEMail(),relateEvent.getAccountID())) {
				names.add("Add to Listing");
				actions.add(new Integer(OPTION_LISTING));
			}
		}
		if (addEventFlag){
			names.add("Add event");  
			actions.add(new Integer(OPTION_ADDEVENT));
		}
		if(actions.size()!= 0){
			  PopMenu.show(this, new PopMenu.OnItemClickListener(){
		        	@Override
		            public void onItemClick(int actionClicked) {
		    			switch (actionClicked) {
							case OPTION_LIKE:
								Alert.showBriefcase(EventListActivity.this, relateEvent.getID());
								break;
							case OPTION_ADDEVENT:{
								addEvent();
								break;
							}
							case OPTION_LISTING: {
								Alert.showListingTo(EventListActivity.this,relateEvent);
								break;
							}
							default:
								break;
					    }
		        	}
			    },Gravity.RIGHT|Gravity.TOP,names,null,actions,optionBtn);
		}
	}
	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
		    case R.id.backBtn:
		        this.finish();
		        break;
		    // Title and down icon share this portal menu. Guests are sent to LoginActivity
		    // instead.
		    case R.id.titleView:
		    case R.id.downIcon:
		    	if(CommonDao.getInstance().isGuest()){
		    		this.startActivity(new Intent(this,LoginActivity.class));
		    		return;
		    	}
		    	List<Portlat> portlats = Portlat.getPortals();
		    	final List<String> nameList = new ArrayList<String>();
		    	final List<Integer> indexList = new ArrayList<Integer>();
		    	List<String> imageList = new ArrayList<String>();
		    	// The current action is left out. Each entry's image is its resource path, or else
		    	// its icon resource id as text, keeping the three lists aligned.
		    	for(Portlat portlat : portlats) {
		    		if(portlat.getAction()!=action){
		    			nameList.add(portlat.getText());
		    			indexList.add(portlat.getAction());
		    			if(portlat.getResPath()!=null){
							imageList.add(portlat.getResPath());
						}else{
							imageList.add(portlat.getIconResId()+"");
						}
		    		}
		    	}
				PopMenu.show(this, new PopMenu.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						action=position;
						// PopMenu passes back the chosen action code. Its position in indexList
						// finds the matching name; for example, code 8 at index 2 gives
						// nameList.get(2). init then reloads for the new action.
						title=nameList.get(indexList.indexOf(new Integer(position)));
						init();
					}
				}, Gravity.CENTER, nameList, imageList, indexList, titleView);
	    		break;
		    case R.id.optionBtn:
		    	showOptions();
		    	break;
		    case R.id.shakeBtn:
		    	toShake();
		    	break;
	    }
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		if(CommonDao.getInstance(this).checkSensor(event)){
			if (action==0 && !shakeBtn.isRunning()) {
				shakeBtn.triggerShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	/**
	 * Request code 11 comes from addSimpleEvent. On RESULT_OK with a "tempId" extra, the new
	 * event's summary opens; any other result is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (Activity.RESULT_OK != resultCode)
			return;
	    switch(requestCode) {
	    	case 11:
	    		if (data.getExtras().containsKey("tempId")) {
	    			this.goEvent(data.getExtras().getInt("tempId"));
	    		}
	    		break;
		    default:
	    }
	}
	
	/**
	 * A guest is sent to login only when the loaded list is non-empty; an empty list falls through
	 * to the per-action branches. Codes of 100 or more open a signed AddLink URL using the device
	 * id and the action as link id.
	 */
	public void addEvent() {
		if (CommonDao.getInstance().isGuest() && (eventList != null && eventList.size() > 0)) {
			Intent loginIn = new Intent(this, LoginActivity.class);
			this.startActivity(loginIn);
		} else if (action>=100) {
	    	CommonDao.getInstance(this).goBrowser(this, CodeUtils.getSigatureUrl("http://www.service-host.example/Mobile", "action=AddLink&udid=" + CommonDao.getInstance(this).getDevice_id()+"&linkid="+action),ApplicationContext.getResString(R.string.CREATE_EVENT));
		} else if (action == 27) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_PHOTO);
		} else if (action==31) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_MAP);
		} else if (action==28) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_ACTIVITY);
		} else if (action == 29) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_FAVOIRITE);
		} else if (action == 30) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_QUIZ);
		} else if (action == 13) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_TEST);
		} else if (action == 14) {
			addSimpleEvent(DeviceLocationInfo.STARTUP_STUDY);
		} else if (action == 34) {
			final ShareAlertDialog dialog = new ShareAlertDialog(this);
			dialog.show();
		} else if (action==32) {
			AddDomainFollowDialog.show(this, new Handler(){
				public void handleMessage(Message msg) {
					String website = msg.getData().getString("domain");
					progress = Alert.showProgress(EventListActivity.this);
					new AddDomainFollowTask(website).execute();
				}
				
			});
		} else if (action==15) {
			// Opens the browser once for each category of rank 24, using that category's original
			// id as link id.
			for(DeviceLocationInfo cate : DataCache.catagorys) {
				if (cate.getRank() == 24) {
					CommonDao.getInstance(this).goBrowser(this, CodeUtils.getSigatureUrl("http://www.service-host.example/Mobile", "action=AddLink&udid=" + CommonDao.getInstance(this).getDevice_id()+"&linkid="+cate.getOriginalID()),ApplicationContext.getResString(R.string.CREATE_EVENT));
				}
			}
		}
	}
	/**
	 * Passes the startup type as a byte extra. Request code 11 is matched in onActivityResult to
	 * open the created event.
	 */
	public void addSimpleEvent(Byte startup){
		Intent it = new Intent(this,EventCreateActivity.class);
		Bundle paras = new Bundle();
		paras.putByte("startup", startup);
		it.putExtras(paras);
		this.startActivityForResult(it, 11);
	}
	/**
	 * Always sends onlyHostCanPost as 0 along with the event id.
	 */
	private void goEvent(Integer id){
    	Bundle paras=new Bundle();
    	Intent intent;
    	intent=new Intent(this,EventSummaryActivity.class);
		paras.putInt("id", id); 
		paras.putInt("onlyHostCanPost", 0);
		intent.putExtras(paras);
		this.startActivity(intent);
    }
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	/**
	 * Runs ShakeFriendsTask with the stored "his" coordinates and the shake time and distance
	 * settings. A positive total opens AddFriendsActivity with the returned json. Otherwise an
	 * alert's button calls this method again, so each retry starts a fresh task.
	 */
	private void shakeFriend(){
		new ShakeFriendsTask(this,new Handler(){
			public void handleMessage(Message msg) {
				if (msg.getData().getInt("total") > 0) {
			    	Intent addFriendIntent = new Intent(EventListActivity.this, AddFriendsActivity.class);
			    	Bundle addFriendPara = new Bundle();
			    	addFriendPara.putString("json", msg.getData().getString("json"));
			    	addFriendIntent.putExtras(addFriendPara);
			    	EventListActivity.this.startActivity(addFriendIntent);
				} else {
					SingleAlertDialog.show(EventListActivity.this, ApplicationContext.getResString(R.string.SHAKE_FRIEND), ApplicationContext.getResString(R.string.TRY_IT_AGAIN),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								shakeFriend();
								dialog.cancel();
							}
						}
					);
				}
			}
		}, "" + CommonDao.getInstance().getHisLat(), "" + CommonDao.getInstance().getHisLog()
			, SettingDao.getShakeTimein(this).toString(), SettingDao.getShakeDistance(this).toString()).execute();
	}
	/**
	 * Action 6 asks for confirmation and then shakes for friends. Every other action opens
	 * ShakeDialog with the current coordinates and type "1", and reloads the event cache when the
	 * dialog reports back.
	 */
	private void toShake() {
		if (action == 6) {
			SingleAlertDialog.show(EventListActivity.this, ApplicationContext.getResString(R.string.SHAKE_FRIEND), ApplicationContext.getResString(R.string.SHAKE_FRIEND_MESSAGE),
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								shakeFriend();
								dialog.cancel();
							}
					}
			);
		} else {
			String shaketype="1";
			ShakeDialog.show(this,new Handler(){
				@Override
				public void handleMessage(Message msg) {
					CommonDao.getInstance(EventListActivity.this).dealCache (EventListActivity.this, "get_all_event");
				}
			},ApplicationContext.getResString(R.string.SHAKE_RECEIVE_EVENT),"0","0",shaketype,"" + CommonDao.getInstance().getLat(), ""+CommonDao.getInstance().getLog()
			,SettingDao.getShakeTimein(this).toString(), SettingDao.getShakeDistance(this).toString(),null);
		}		
	}
	/**
	 * Adds a followed domain off the main thread. An exception leaves resultId at 0, so
	 * onPostExecute only cancels the progress dialog, and the cache reloads only for a positive
	 * id.
	 */
	private class AddDomainFollowTask extends AsyncTask<Object, Void, Object> {
		private int resultId=0;
		private String website;
		public AddDomainFollowTask(String website) {
			this.website = website;
		}
		@Override
		protected Object doInBackground(Object... params) {
			try{
				resultId = MeDao.getInstance().addDomainFollow(this.website);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			if (progress != null) {
				progress.cancel();
			}
			if(resultId>0){
				CommonDao.getInstance().dealCache(EventListActivity.this, "get_all_event", true);
			}
		}
	}
}
