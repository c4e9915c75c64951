/*
 * Shows discovered events for either a keyword search or a distance around the device, in one
 * screen with two modes. onCreate picks the mode from the "action" extra: 9 shows the search bar,
 * 3 shows the distance bar, and any other value closes the screen. Later, the radio groups and the
 * keyboard's editor action switch the mode or refilter. Every request goes through getAndShow,
 * whose background task calls EventDao.getDiscoverList and passes the event list to
 * generateListView, which fills both the tile grid and the list that the ViewPager pages between.
 * The action field is shared state, and the task reads it when it runs to choose which query to
 * send.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.EventListItemAdapter;
import com.garmeren.view.adaptor.ViewPagerAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.EventScrollView;
import com.garmeren.view.component.SearchTextView;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, TextView.OnEditorActionListener {

	private EventListItemAdapter listAdapter;
	private EventScrollView tileListView;
	private RadioGroup toggleRadio;
	private BackButton backBtn;
	private EventDao dao = EventDao.getInstance();
	private LinearLayout searchBar;
	private List<View> pages = new ArrayList<View>();
	private ViewPager pagerContainer;
	private RadioGroup distanceBar;
	private TextView titleView;
	private SearchTextView textView;
	private ListView itemListView;
	/**
	 * Current mode: 9 is keyword search and 3 is distance. The background task and onResume branch
	 * on it, and any other value makes neither query.
	 */
	private int action;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		initView();
		Intent intent = getIntent();
		Bundle para = intent.getExtras();
		// Without an "action" extra the mode stays 0, so the screen shows but no data is loaded.
		if (para.containsKey("action")) {
			this.action = para.getInt("action");
			if (action == 9) {
				distanceBar.setVisibility(View.GONE);
				searchBar.setVisibility(View.VISIBLE);
				titleView.setText(ApplicationContext.getResString(R.string.SEARCH));
				// Without a keyword the search screen opens empty and waits for the user to submit
				// text.
				if (para.containsKey("keyword"))
					getAndShow(para.getString("keyword"), null);
			} else if (action == 3) {
				distanceBar.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.GONE);
				titleView.setText(ApplicationContext.getResString(R.string.NEARBY));
				// Opens distance mode at 20, the same string getDistance gives for the distance4
				// button.
				getAndShow(null, "distance:20");
			} else {
				finish();
				return;
			}
		}
		toggleRadio.setOnCheckedChangeListener(this);
	}

	public void onResume() {
		super.onResume();
		if (action == 9) {
			// Stores this screen's title as the shared navigation label, which the next screen's
			// back button shows.
			CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SEARCH));
		} else if (action == 3) {
			CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.NEARBY));
		}
		// Paired with toBack and ImageLoader.stop in onPause.
		tileListView.toFront();
	}
	
	public void onPause() {
		super.onPause();
		ImageLoader.stop();
		tileListView.toBack();
    }

	private void initView() {
		pagerContainer = (ViewPager) findViewById(R.id.pagerContainer);
		
		toggleRadio = (RadioGroup) findViewById(R.id.toggleRadio);
		titleView = (TextView) findViewById(R.id.titleView);
		distanceBar = (RadioGroup) findViewById(R.id.distanceBar);
		distanceBar.setOnCheckedChangeListener(this);
		backBtn = (BackButton) findViewById(R.id.backBtn);
		// Reads the label stored by the screen shown before this one, since this activity's
		// onResume has not yet replaced it.
		backBtn.setText(CommonDao.getInstance().getNavigate());
		searchBar = (LinearLayout) findViewById(R.id.searchBar);
		textView = (SearchTextView) findViewById(R.id.keyword);
		textView.setOnEditorActionListener(this);
		
		itemListView = (ListView) findViewById(R.id.itemListView);
		// The same adapter is the list's data source and also its click and long-click listener.
		listAdapter = new EventListItemAdapter(this, "Discover");
		itemListView.setAdapter(listAdapter);
		itemListView.setOnItemClickListener(listAdapter);
		itemListView.setOnItemLongClickListener(listAdapter);
				
		tileListView = (EventScrollView) findViewById(R.id.tileListView);
		// Tiles span the device width less 10 pixels, split into the column count that CommonDao
		// gives for this context.
		tileListView.setColumn(CommonDao.getInstance().getColumn(this),
				CommonDao.getInstance().getDeviceWidthPx(this) - 10);
		tileListView.getView();
		tileListView.setOnScrollListener(new EventScrollView.OnScrollListener(){

			@Override
			public void onTop() {
				
			}

			@Override
			public void onLeaveTop() {
				
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
				// Reaching the bottom of the grid appends more tiles from the list given to
				// setEventList, so tiles arrive in batches as the user scrolls.
				tileListView.addMoreEvents();
			}
			
		});
		// Page 0 is the tile grid and page 1 the plain list; both show the same results.
		pages.add(tileListView);
		pages.add(itemListView);
		pagerContainer.removeAllViews();
		pagerContainer.setAdapter(new ViewPagerAdapter(pages));
		pagerContainer.setCurrentItem(0);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void finish(){
		// Empties both result views before the activity closes; this runs for the back button and
		// for the unknown-action branch in onCreate.
		listAdapter.clear();
		tileListView.removeAllChildren();
		super.finish();
	}
	
	/**
	 * Each call starts a new task, and every task that completes replaces the views with its own
	 * results.
	 */
	private void getAndShow(String keyword, String distance) {
		DataLoadTask task = new DataLoadTask(keyword, distance);
		task.execute();
	}

	private void generateListView(List<DeviceLocationInfo> resultList) throws Exception {
		// A null list leaves the views showing the previous results.
		if (resultList != null) {
			tileListView.removeAllChildren();
			listAdapter.clearList();
			tileListView.setEventList(resultList);
			// Only the first tiles are added here; the rest arrive through onBottom.
			tileListView.addMoreEvents();
			listAdapter.setInfoList(resultList);
			listAdapter.notifyDataSetChanged();
		}
	}

	public void onCheckedChanged(RadioGroup radioGroup, int id) {
		// Stays empty for the search toggle, so the getAndShow below sends no keyword and search
		// mode waits for typed text.
		String keyword = "";
		if (radioGroup.getId() == toggleRadio.getId()) {
            switch (id) {
            case R.id.toggle_s:
                textView.setText("");
                action = 9;
            	titleView.setText(ApplicationContext.getResString(R.string.SEARCH));
        		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SEARCH));
                distanceBar.setVisibility(View.GONE);
        		searchBar.setVisibility(View.VISIBLE);               
                break;
            case R.id.toggle_n:
                // Switching to distance mode reuses whichever distance button is already checked;
                // with none checked, getDistance gives null.
                keyword = getDistance(distanceBar.getCheckedRadioButtonId());
                action = 3;
            	titleView.setText(ApplicationContext.getResString(R.string.NEARBY));
        		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.NEARBY));
                distanceBar.setVisibility(View.VISIBLE);
        		searchBar.setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
		// Distance buttons refilter directly; for example, checking distance2 sends "distance:5".
		if (distanceBar.getId() == radioGroup.getId()) {
			keyword = getDistance(id);                      
        }
		getAndShow(null, keyword);
	}

	/**
	 * Maps a distance button id to a query string: distance1 to distance6 give 1, 5, 10, 20, 50
	 * and 100, and any other id gives null.
	 */
	private String getDistance(int id) {
		String s;
        switch (id) {
        case R.id.distance1:
                s = "distance:1";
                break;
        case R.id.distance2:
                s = "distance:5";
                break;
        case R.id.distance3:
                s = "distance:10";
                break;
        case R.id.distance4:
                s = "distance:20";
                break;
        case R.id.distance5:
                s = "distance:50";
                break;
        case R.id.distance6:
                s = "distance:100";
                break;
        default:
                s = null;
                break;
        }
        return s;
	}
	
	/**
	 * Runs the query off the UI thread, then fills the views in onPostExecute on the UI thread.
	 */
	private class DataLoadTask extends AsyncTask {

		DiscoverResult discoverResult = null;
		private String keyword;
		private String distance;

		DataLoadTask(String keyword, String distance) {
			this.keyword = keyword;
			this.distance = distance;
		}

		@Override
		protected Object doInBackground(Object... objects) {

			try {
				// Reads action when the task runs, not when it was created, so a mode change
				// before it runs changes the query.
				if(action == 9) {
					// An empty or null keyword in search mode sends no request and leaves
					// discoverResult null.
					if(keyword != null && keyword.length() > 0 ) {
						discoverResult = dao.getDiscoverList("1", keyword, false);
					}
				} else if (action == 3) {
					discoverResult = dao.getDiscoverList("2", distance, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Object result) {
			try {
				// Errors here, including a missing result, are printed and the current results
				// stay on screen.
				generateListView(discoverResult.getEventList());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Every editor action on the keyword field searches with the current text and hides the
		// keyboard; returning true consumes the action.
		getAndShow(textView.getText().toString(), null);
		CommonDao.getInstance().hideSoftKeyboard(textView);
		return true;
	}
	
}
