/*
 * Runs the home screen: it sets up the shared CommonDao and EventDao singletons, shows a tile grid
 * of cached events, starts the cache and location services, and routes launch intents to other
 * screens. Intents enter through onCreate and onNewIntent, which read the "target" and "action"
 * extras. User input arrives through the buttons, the search field, a sensor callback and the back
 * key. While resumed, the activity is CommonDao's refresh handler and sensor listener, and
 * CommonDao.running stays true from onCreate until one of the two finish methods runs.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.service.CacheService;
import com.garmeren.service.LocationService;
import com.garmeren.utils.Alert;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.component.EventScrollView;
import com.garmeren.view.component.SearchTextView;
import com.garmeren.view.handler.RefreshHandler;

import java.util.List;

public class MainActivity extends Activity implements RefreshHandler, View.OnClickListener, View.OnLongClickListener, SensorEventListener, TextView.OnEditorActionListener {
   private EventScrollView tileListView;
   private SearchTextView keywordView;
   private ImageButton mainBtn;
   private ImageButton moreBtn;
   private DatabaseManager dbMgr;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       // init runs before any view exists, so the CommonDao and EventDao singletons are obtained
       // with this context before later lines call CommonDao.getInstance() without one.
       init();
       setContentView(R.layout.main);
       initView();
       dbMgr = DatabaseManager.getInstance(this);
       // Tile width is the screen width in pixels divided by the column count, using integer
       // division: 1080 px over 3 columns gives 360, and over 7 columns gives 154, with the
       // remainder dropped.
       CommonDao.getInstance().setTileWidth(CommonDao.getInstance().getDeviceWidthPx(this) / CommonDao.getInstance().getColumn(this));
       CommonDao.getInstance().getDeviceHeightPx(this);
       CommonDao.running = true;
       registerReceiver();
       // onCreate forwards the launch intent only when it carries "target"; a launch that carries
       // only "action" is not routed here.
       if (getIntent().hasExtra("target")) {
          onNewIntent(getIntent());
       }
    }

   private void init(){
      CommonDao.getInstance(this);
      EventDao.getInstance(this);
      CommonDao.getInstance().setMainRefreshHandler(this);
      // The connectivity service is stored in a static field of HttpClientManager, so every
      // HttpClientManager caller shares this one instance.
      HttpClientManager.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      SettingDao.setSyncDataTime(this, null);
   }

   @Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			Bundle b = intent.getExtras();
			// A link sends target 0 with targetEventId: the incoming list opens, and it opens that
			// event once it is cached. Target 3 opens its keyword as action 7 does; 2 stays home.
			if (b != null && b.containsKey("target")) {
				if (b.getInt("target") == 0) {
					Intent listIn = new Intent(this, EventListActivity.class);
					listIn.putExtra("action", 0);
					listIn.putExtra("title", ApplicationContext.getResString(R.string.INCOMINGS));
					listIn.putExtra("targetEventId", b.getInt("targetEventId"));
					startActivity(listIn);
				} else if (b.getInt("target") == 3) {
					// Writing action 7 into the same bundle makes the action block below treat a
					// target 3 keyword exactly like an action 7 request.
					b.putInt("action", 7);
				}
			}
			if (b != null && b.containsKey("action")) {
				// If both "keyword" and "passcode" are present, both goQuery and goShake run and
				// two activities are started.
				if (b.getInt("action") == 9) {
					if (b.containsKey("keyword")) {						
			      	goQuery(b.getString("keyword"));			      	
					}
					if (b.containsKey("passcode")) {
						goShake(b.getString("passcode"));
					}
				} 
				if (b.getInt("action") == 7) {
					String keyword = b.getString("keyword");
					// A numeric keyword whose event is already cached opens that event directly
					// and returns. A non-numeric or null keyword makes parseInt throw, and the
					// catch lets it fall through to goChannel. For example, "42" with event 42
					// cached opens its summary, while "42" not cached, or "music", opens the
					// channel search.
					try {
						Integer id = Integer.parseInt(keyword);
						if (DataCache.eventCache.containsKey(id)) {
							Intent eventIn = new Intent(this, EventSummaryActivity.class);
				         Bundle para = new Bundle();
				         para.putInt("id", id);
				         eventIn.putExtras(para);
				         startActivity(eventIn);
				         return;
						}
					} catch (Exception err) {
					}
					
			      goChannel(keyword, b.getString("reverse"));
			      
				} 
				// Action -1 clears the settings, the database rows and users, and the in-memory
				// cache. It then empties the tiles and asks CommonDao to reload all events, so no
				// stale tile survives the reset.
				if (b.getInt("action") == -1) {
					SettingDao.clearSetting(this);
		         DatabaseManager.getInstance(this).deleteAll();
		         DatabaseManager.getInstance(this).clearUsers();
		         DataCache.clearAllCache();
					tileListView.removeAllChildren();
					CommonDao.getInstance().dealCache(ApplicationContext.getInstance(), "get_all_event", true);
				}
			}
		}		
	}

   @Override
   public void onResume() {
      super.onResume();
      // onPause sets the handler to null, so it must be registered again here or CommonDao
      // refreshes would not reach this screen after a pause.
      CommonDao.getInstance().setMainRefreshHandler(this);
      CommonDao.getInstance().registerSensor(this);
      CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.HOME));
      // refresh rebuilds the tiles from DataCache on every resume, so changes made on other
      // screens appear on return.
      refresh();
      tileListView.toFront();      
      keywordView.setHint(ApplicationContext.getResString(R.string.CHANNEL_NAME));
   }

   @Override
   public void onPause() {
      super.onPause();
      CommonDao.getInstance().setMainRefreshHandler(null);
      CommonDao.getInstance().unregisterSensor(this);
      ImageLoader.stop();
      tileListView.toBack();
   }
   
   /**
    * Despite its name, this method registers no receiver. It starts CacheService with the
    * smart-cache flag as its mode, then starts LocationService with the device id, the power flag
    * and this task's id.
    */
   private void registerReceiver() {
   	boolean agent = SettingDao.getSmartCache(this);
		Intent it = new Intent(this, CacheService.class);
		Bundle para = new Bundle();
		para.putString("command", "set_mode");
		para.putBoolean("mode", agent);
		it.putExtras(para);
		this.startService(it);

		boolean state = SettingDao.getKeyPower(this);
		Intent alarmIntent = new Intent(this, LocationService.class);
		Bundle bundle = new Bundle();
		bundle.putString("udid", CommonDao.getInstance(this).getDevice_id());
		bundle.putBoolean("mode", state);
		bundle.putInt("taskId", this.getTaskId());
		bundle.putString("alarmMessage",
				"");
		alarmIntent.putExtras(bundle);
		this.startService(alarmIntent);
		// setFirstFlag runs as soon as the dialog is shown, because show does not block, so the
		// question is asked only once even if no button is ever pressed.
		if (SettingDao.getFirstFlag(this)) {
			// First time running application, we ask user to select the power
			// setting
			new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(ApplicationContext.getResString(R.string.QUESTION_WANT_USE_CURRENT_LOCATION))
					.setPositiveButton(ApplicationContext.getResString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									SettingDao.setKeyPower(MainActivity.this, true);
									// This second start of LocationService carries only mode and
									// alarmMessage, without udid or taskId.
									Intent alarmIntent = new Intent(
											MainActivity.this, LocationService.class);
									Bundle bundle = new Bundle();
									bundle.putBoolean("mode", true);
									bundle.putString("alarmMessage",
											"");
									alarmIntent.putExtras(bundle);
									MainActivity.this.startService(alarmIntent);
								}
							})
					.setNegativeButton(ApplicationContext.getResString(R.string.DO_NOT_ALLOW),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									SettingDao.setKeyPower(MainActivity.this, false);
								}
							}).show();
			SettingDao.setFirstFlag(this, false);
		}
	}
   
   /**
    * exitApp reaches this override: it stops both services, clears the running flag and brings the
    * home screen forward as a new task before finishing.
    */
   @Override
   public void finish() {
      Intent it = new Intent(this, LocationService.class);
      this.stopService(it);
      it = new Intent(this, CacheService.class);
		this.stopService(it);
		CommonDao.running = false;

		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(home);
      super.finish();
   }
   
   /**
    * Does the same shutdown as finish but does not launch the home screen.
    */
   public void finishNotExit() {
   	Intent it = new Intent(this, LocationService.class);
      this.stopService(it);
      it = new Intent(this, CacheService.class);
		this.stopService(it);
		CommonDao.running = false;
		super.finish();
   }
   
   @Override
   public void onDestroy(){
      super.onDestroy();
   }
    
	/**
	 * The arguments are ignored. The grid is rebuilt from scratch: the cached events, then the
	 * channel tile, then a first batch of extra events.
	 */
	public void refresh(Object... paras) {
		tileListView.removeAllChildren();
		tileListView.setEventListWithoutConfig(DataCache.getEventByUI(35));
		tileListView.addChannelTile();
		tileListView.addMoreEvents();
	}
   
	public void generateListView(List<DeviceLocationInfo> rlist) {
      // A null list leaves the current tiles unchanged.
      if (rlist != null) {
      	tileListView.removeAllChildren();
      	tileListView.setEventList(rlist);
      	tileListView.addMoreEvents();
      }
	}
    
   private void initView() {
   	tileListView = (EventScrollView)this.findViewById(R.id.tileListView);
   	tileListView.offset = 20;
   	tileListView.setColumn(CommonDao.getInstance().getColumn(this), CommonDao.getInstance().getDeviceWidthPx(this) - 10);
   	keywordView = (SearchTextView)this.findViewById(R.id.keywordView);
   	mainBtn = (ImageButton)this.findViewById(R.id.mainBtn);
   	mainBtn.setOnClickListener(this);
   	mainBtn.setOnLongClickListener(this);
   	
      moreBtn = (ImageButton)this.findViewById(R.id.moreBtn);
      moreBtn.setOnClickListener(this);
   	keywordView.setOnEditorActionListener(this);
      tileListView.setFrom(ApplicationContext.getResString(R.string.HOME));
      tileListView.getView();
  		tileListView.setOnScrollListener(new EventScrollView.OnScrollListener() {
				
				@Override
				public void onTop() {
				}
				
				@Override
				public void onScroll() {
				}
				
				@Override
				public void onLeaveTop() {
				}
				
				// Reaching the bottom appends another batch of events. The other scroll callbacks
				// do nothing.
				@Override
				public void onBottom() {
					tileListView.addMoreEvents();
				}
			});
   }
   
   public boolean dispatchKeyEvent(KeyEvent event) {
      boolean dispatch = true;
      // The back key never reaches super, so its default finishing does not run. The exit dialog
      // opens only on ACTION_DOWN, so the matching up event does not open a second dialog.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
         dispatch = false;
         if (event.getAction() == KeyEvent.ACTION_DOWN) {
        	 exitApp();
         }
      } else {
         dispatch = super.dispatchKeyEvent(event);
      }
      return dispatch;
   }

   public void onClick(View v) {
      Intent intent = null;
      switch (v.getId()) {
      case R.id.moreBtn:
         intent = new Intent(this, MoreActivity.class);
         startActivity(intent);
         break;
      case R.id.mainBtn:
      	// Guests are sent to login. Signed-in users get the recent list, action 8, which is the
      	// same path onSensorChanged takes.
      	if (CommonDao.getInstance().isGuest()) {
      		intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
      	} else {
	   		goListPage(8, ApplicationContext.getResString(R.string.RECENT));
      	}
         break;
      default:
         break;
      }
   }
   
   // exit app
 	private void exitApp() {
 		new AlertDialog.Builder(this)
 				.setTitle(ApplicationContext.getResString(R.string.EXIT))
 				.setMessage(ApplicationContext.getResString(R.string.QUESTION_EXIT_GARMEREN))
 				.setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int id) {
 						finish();
 					}
 				})
				.setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                  }
                }).show();
 	}


 	/**
 	 * Hides the keyboard and clears the sync time, then fetches page "1" for the keyword off the
 	 * main thread while a progress dialog shows. A ChannelActivity opens only when the result has
 	 * a non-empty event list.
 	 */
 	public void goChannel(final String keyword, final String reverse) {
		CommonDao.getInstance().hideSoftKeyboard(keywordView);
    	SettingDao.setSyncDataTime(this, null);
    	final ProgressDialog progress = Alert.showProgress(this);
    	new AsyncTask() {
    		// This field carries the result from doInBackground to onPostExecute. If the fetch
    		// throws, it stays null, the dialog is dismissed and nothing opens.
    		public DiscoverResult discoverResult = null;
    		@Override
    		protected Object doInBackground(Object... params) {
    			try {
    				discoverResult = EventDao.getInstance().getDiscoverList("1", keyword, false);
    			} catch (Exception err) {
    				err.printStackTrace();
    			}
    			return null;
    		}
    		
    		protected void onPostExecute(Object result) {
    			progress.dismiss();
    			if (discoverResult != null && discoverResult.getEventList() != null &&
					  discoverResult.getEventList().size() > 0) {
					Intent intent = new Intent(MainActivity.this, ChannelActivity.class);
					Bundle paras = new Bundle();
					if (discoverResult.getChannelTitle() != null && discoverResult.getChannelTitle().length() > 0) {
						// The title pairs the channel title with the keyword: channel "Music" and
						// keyword "42" give "Music (42)". It is set only for a non-empty channel
						// title.
						paras.putString("channelTitle", discoverResult.getChannelTitle() + " (" + keyword + ")");
					}
					paras.putString("keyword", keyword);
					if (reverse != null) {
						paras.putString("reverse", reverse);
					}
					// The url, response and time are copied only when a response result is
					// present.
					if (discoverResult.getResponseResult() != null) {
						paras.putString("url", discoverResult.getResponseResult().getUrl());
						paras.putString("response", discoverResult.getResponseResult().getResponse());
						paras.putLong("time", discoverResult.getResponseResult().getTime());
					}
					intent.putExtras(paras);
					startActivity(intent);
				}
    		}
    	}.execute();
	}
 	
 	public void goQuery(String keyword) {
 		CommonDao.getInstance().hideSoftKeyboard(keywordView);
 		Intent intent = new Intent(this, SearchActivity.class);
      Bundle paras = new Bundle();
      paras.putInt("action", 9);
      paras.putString("keyword", keyword); 
      intent.putExtras(paras);
      startActivity(intent);
 	}
  
 	/**
 	 * The argument is passed to BrowserActivity as "passcode", together with action -1.
 	 */
 	public void goShake(String keyword) {
 		Intent intent = new Intent(this, BrowserActivity.class);
      Bundle paras = new Bundle();
      paras.putInt("action", -1);
      paras.putString("passcode", keyword); 
      intent.putExtras(paras);
      startActivity(intent);
 	}
 	
	public void goListPage(Integer action, String title) {
		Intent intent = new Intent(this, EventListActivity.class);
		Bundle para = new Bundle();
    	para.putInt("action", action);
    	// onlyHostCanPost is always 0 for lists opened from here.
    	para.putInt("onlyHostCanPost", 0);
        para.putString("title", title);
        intent.putExtras(para);
    	startActivity(intent);
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// A sensor event that passes checkSensor does the same as a click on mainBtn.
		if (CommonDao.getInstance(this).checkSensor(sensorEvent)) {
      	if (CommonDao.getInstance().isGuest()) {
      		startActivity(new Intent(this, LoginActivity.class));
      	} else {
      		goListPage(8, ApplicationContext.getResString(R.string.RECENT));
   		}
		}		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	/**
	 * The action id and key event are ignored, so every editor action saves the typed text as a
	 * recent channel and searches it. Returning true consumes the action.
	 */
	@Override
	public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
			SettingDao.addRecentChannel(this, keywordView.getText().toString());
			goChannel(keywordView.getText().toString(), null);
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		startActivity(new Intent(this, BrowserActivity.class));
		// Returning true consumes the long press, so the click listener does not also run after
		// it. For mainBtn, only the browser opens.
		return true;
	}
	
	
}
