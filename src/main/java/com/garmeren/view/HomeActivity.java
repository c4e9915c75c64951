/*
 * Shows the recent-events tile grid and lets the user jump to event lists. refresh turns the ids
 * from DatabaseManager.getRecentList into events through DataCache and rebuilds the scroll view,
 * which appends further tiles each time it reports reaching the bottom. Between onResume and
 * onPause the activity is CommonDao's home refresh handler and sensor listener, so refresh calls
 * and sensor events arrive only while it is in the foreground. A portal chosen from the title
 * menu, the my button, or a sensor event that passes checkSensor each start EventListActivity with
 * an "action" extra.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Portlat;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.EventScrollView;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity implements RefreshHandler,View.OnClickListener,SensorEventListener{

	private EventScrollView tileListView;
    private BackButton backBtn;
    private ImageButton myBtn;
    private TextView titleView;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
        initView();
        // Tile width is device width divided by column count, e.g. 1080 px over 3 columns gives
        // 360; it is stored after initView and before refresh builds the first tiles.
        CommonDao.getInstance().setTileWidth(CommonDao.getInstance().getDeviceWidthPx(this)/CommonDao.getInstance().getColumn(this));
        refresh();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		CommonDao.getInstance().setHomeRefreshHandler(this);
		// Paired with unregisterSensor in onPause, so sensor events reach this activity only while
		// it is resumed.
		CommonDao.getInstance().registerSensor(this);
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.RECENT));
		tileListView.toFront();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Clears the handler set in onResume, so CommonDao holds no handler for this activity
		// while it is paused.
		CommonDao.getInstance().setHomeRefreshHandler(null);
		CommonDao.getInstance().unregisterSensor(this);
		ImageLoader.stop();
		tileListView.toBack();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void refresh(Object... paras) {
		List<Integer> ids = DatabaseManager.getInstance(this).getRecentList();
		List<DeviceLocationInfo> eventList = DataCache.getRecentEventList(ids);
		generateListView(eventList);
	}
	
	public void generateListView(List<DeviceLocationInfo> rlist) {
		// A null list leaves the current tiles in place; otherwise old children are removed before
		// the new list is set and the first batch is added.
		if(rlist != null) {
			tileListView.removeAllChildren();
			tileListView.setEventList(rlist,rlist);
			tileListView.addMoreEvents();
		}
	}
	
	private void initView() {
		tileListView = (EventScrollView)findViewById(R.id.tileListView);
        tileListView.offset = 20;
        // The layout width passed is 10 px less than the device width, e.g. 1080 becomes 1070.
        tileListView.setColumn(CommonDao.getInstance().getColumn(this), CommonDao.getInstance().getDeviceWidthPx(this)-10);
        
        titleView = (TextView)findViewById(R.id.titleView);
        titleView.setOnClickListener(this);
        
        backBtn = (BackButton)findViewById(R.id.backBtn);
        myBtn = (ImageButton)findViewById(R.id.myBtn);
        
        backBtn.setOnClickListener(this);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        myBtn.setOnClickListener(this);
        tileListView.setFrom(ApplicationContext.getResString(R.string.HOME));
        tileListView.getView();
        // Only onBottom acts, loading the next batch of tiles; the other scroll callbacks do
        // nothing.
        tileListView.setOnScrollListener(new EventScrollView.OnScrollListener(){

        	@Override
        	public void onBottom() {
        		tileListView.addMoreEvents();
        	}

			@Override
			public void onTop() {
			}

			@Override
			public void onLeaveTop() {
			}

			@Override
			public void onScroll() {
			}
        	
        });
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.backBtn: {
        	finish();
            break;
        }
        case R.id.titleView: {
        	// The three lists are filled in portal order, so position i in each describes the same
        	// portal; icon resource ids go in as strings.
        	List<Portlat> portlats = Portlat.getPortals();
        	List<String> nameList = new ArrayList<String>();
        	List<Integer> indexList = new ArrayList<Integer>();
        	List<String> imageList = new ArrayList<String>();
        	
        	for(Portlat portlat:portlats) {
        		nameList.add(portlat.getText());
        		indexList.add(portlat.getAction());
        		imageList.add(portlat.getIconResId()+"");
        	}
        	PopMenu.show(HomeActivity.this, new PopMenu.OnItemClickListener(){

				@Override
				public void onItemClick(int index) {
					Intent intent = new Intent(HomeActivity.this,
							EventListActivity.class);
					Bundle para = new Bundle();
					para.putInt("action", index);
					intent.putExtras(para);
					startActivity(intent);
				}}, 17, nameList, imageList, indexList, titleView);
        	break;
        }
        case R.id.myBtn: {
        	goFollow();
            break;
        }
        default:
            break;
        }
	}
	
	private void goFollow() {
		Intent intent = new Intent(HomeActivity.this,
				EventListActivity.class);
		Bundle para = new Bundle();
		para.putInt("action", 1);
		intent.putExtras(para);
		startActivity(intent);
	}
	
	private void goInvite() {
		Intent intent = new Intent(HomeActivity.this,
				EventListActivity.class);
		Bundle para = new Bundle();
		para.putInt("action", 26);
		intent.putExtras(para);
		startActivity(intent);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// Each event accepted by checkSensor starts a new EventListActivity with action 26.
		if(CommonDao.getInstance(this).checkSensor(sensorEvent)) {
			goInvite();
		}
	}

}
