/*
 * Shows the events for one keyword or channel, taken from the shared DataCache and filtered
 * through EventDao.checkEventList, in a list adapter and a tiled scroll view held in a two-page
 * ViewPager. onCreate reads the intent extras, then builds the views, then fills both views from
 * the cache without any network call. A drag-down on either page, or the hold button's callback,
 * starts a RefreshTask. That task fetches the discover list for the keyword in the background and
 * then rebuilds both views from the cache. The option menu offers briefcase, listing and favorite
 * actions, and a favorite change is sent through LikeChannelTask, which then updates the cached
 * channel set and channel list.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.garmeren.dao.EventDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Channel;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Portlat;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.EventListItemAdapter;
import com.garmeren.view.adaptor.ViewPagerAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DragDownRefreshView;
import com.garmeren.view.component.EventScrollView;
import com.garmeren.view.component.HoldAndShakeButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelActivity extends Activity implements View.OnClickListener {
    private BackButton backBtn;
    private TextView titleView;
    private ListView itemListView;

    private EventListItemAdapter listAdapter;
    private String reverse;
    private ViewPager pagerContainer;
    private List<View> pages = new ArrayList<View>();
    private String url;
    private String response;
    private Long time;
    /**
     * Defaults to 0 when the extra is absent; any positive value makes the title show channelTitle
     * or the keyword, even when the keyword is empty.
     */
    private int action = 0;
    private String channelTitle;

    /**
     * These codes are the values PopMenu reports back to showOptions, which switches on them; the
     * menu's entries can appear in any subset.
     */
    private static final int OPTION_LIKE = 0;
    private static final int OPTION_ADDTOHOME = 1;
    private static final int OPTION_REMOVEFROMHOME = 2;
    private static final int OPTION_LISTING = 3;
    private ImageButton optionBtn;
    private DragDownRefreshView refreshView1;
    private DragDownRefreshView refreshView2;
    private EventScrollView tileListView;
    private ProgressDialog progress;

    private String keyword;
    /**
     * Set only when the keyword's part before its first dot passes CodeUtils.validateInteger; it
     * controls the hold button and the briefcase and listing options.
     */
    private Integer eventId;
    private HoldAndShakeButton holdBtn;
    /**
     * Looked up in DataCache.eventCache by eventId in initView; null when the event is not cached,
     * which hides the owner-only controls.
     */
    private DeviceLocationInfo relateEvent;
    private ImageView downIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initPara must run before initView, because initView reads keyword, action, channelTitle
        // and eventId to pick the title and the hold button's visibility.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel);

        initPara();
        initView();

        // RefreshTask reads the same key 9 after its fetch, so the first display and every refresh
        // show the same cached set.
        List<DeviceLocationInfo> es = DataCache.getEventByUI(9);
        es = EventDao.getInstance().checkEventList(es);
        generateListView(es);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Stores this screen's title as the navigation label, so the next screen opened from here
        // can show it on its back button.
        CommonDao.getInstance().setNavigate(titleView.getText().toString());
        tileListView.toFront();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Image loading is stopped and the tile view sent back while the screen is hidden, and
        // onResume brings the tile view to front again.
        ImageLoader.stop();
        tileListView.toBack();
    }

    private void initPara() {
        // Each extra is read only when present, so a missing key keeps the field's default: null
        // for the strings and time, 0 for action.
        Intent in = getIntent();
        Bundle para = in.getExtras();
        if (para != null) {
            if (para.containsKey("keyword")) {
                keyword = para.getString("keyword");
            }
            if (para.containsKey("channelTitle")) {
                channelTitle = para.getString("channelTitle");
            }
            if (para.containsKey("reverse")) {
                this.reverse = para.getString("reverse");
            }
            if (para.containsKey("url")) {
                this.url = para.getString("url");
            }
            if (para.containsKey("response")) {
                this.response = para.getString("response");
            }
            if (para.containsKey("time")) {
                this.time = para.getLong("time");
            }
            if (para.containsKey("action")) {
                this.action = para.getInt("action");
            }
        }
        // a keyword of the form "<number>.<rest>" refers to an event
        if (keyword != null && keyword.contains(".")) {
            // Example: "42.music" gives the prefix "42", and if it validates, eventId becomes 42.
            // "abc.def" gives "abc", which fails validation, so eventId stays null.
            String prex = keyword.substring(0, keyword.indexOf("."));
            if (CodeUtils.validateInteger(prex))
                eventId = Integer.parseInt(prex);
        }
    }

    private void initView() {
        pagerContainer = (ViewPager) findViewById(R.id.pagerContainer);

        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setOnClickListener(this);
        optionBtn = (ImageButton) findViewById(R.id.optionBtn);
        optionBtn.setOnClickListener(this);
        // With a positive action or a non-empty keyword, a non-empty channelTitle wins over the
        // keyword; with neither, the title is the SEARCH string.
        if (action > 0) {
            if (channelTitle != null && channelTitle.length() > 0) {
                titleView.setText(channelTitle);
            } else {
                titleView.setText(keyword);
            }
        } else if (keyword != null && keyword.length() > 0) {
            if (channelTitle != null && channelTitle.length() > 0) {
                titleView.setText(channelTitle);
            } else {
                titleView.setText(keyword);
            }
        } else {
            titleView.setText(ApplicationContext.getResString(R.string.SEARCH));
        }
        backBtn = (BackButton) findViewById(R.id.backBtn);
        // Reads the label the previous screen stored, before onResume overwrites it with this
        // screen's title.
        backBtn.setText(CommonDao.getInstance().getNavigate());


        downIcon = (ImageView) findViewById(R.id.downIcon);
        downIcon.setOnClickListener(this);


        refreshView1 = (DragDownRefreshView) findViewById(R.id.refreshView1);
        refreshView2 = (DragDownRefreshView) findViewById(R.id.refreshView2);

        itemListView = (ListView) findViewById(R.id.itemListView);
        listAdapter = new EventListItemAdapter(this, ApplicationContext.getResString(R.string.DISCOVER));
        itemListView.setAdapter(listAdapter);

        itemListView.setOnItemClickListener(listAdapter);
        itemListView.setOnItemLongClickListener(listAdapter);

        tileListView = (EventScrollView) findViewById(R.id.tileListView);
        tileListView.addDisallowView(pagerContainer);
        // The tile width is the device width in pixels minus 10, split into the column count
        // CommonDao returns for this device.
        tileListView.setColumn(CommonDao.getInstance().getColumn(this), CommonDao.getInstance().getDeviceWidthPx(this) - 10);
        tileListView.setFrom(ApplicationContext.getResString(R.string.SEARCH));
        tileListView.getView();

        tileListView.setOnScrollListener(new EventScrollView.OnScrollListener() {
            @Override
            public void onTop() {
            }

            @Override
            public void onScroll() {
            }

            @Override
            public void onBottom() {
                // Reaching the bottom appends the next batch of tiles from the original list
                // handed over in generateListView.
                tileListView.addMoreEvents();
            }

            @Override
            public void onLeaveTop() {
            }
        });

        // refreshView2 is added first, so page 0, the page shown at start, is refreshView2.
        pages.add(refreshView2);
        pages.add(refreshView1);
        pagerContainer.removeAllViews();
        pagerContainer.setAdapter(new ViewPagerAdapter(pages));
        pagerContainer.setCurrentItem(0);

        holdBtn = (HoldAndShakeButton) findViewById(R.id.holdBtn);
        holdBtn.setType("1");
        holdBtn.setAction(true);
        holdBtn.setStaticText();
        // The hold button and both drag-down views start a new RefreshTask on each trigger;
        // nothing here stops two tasks from running at once.
        holdBtn.setReceiveDataHandler(new CallbackHandler() {
            @Override
            public void callback(Object... paras) {
                new RefreshTask().execute();
            }
        });

        backBtn.setOnClickListener(this);
        refreshView1.setRefreshListener(new DragDownRefreshView.RefreshListener() {
            public void onRefresh(DragDownRefreshView view) {
                new RefreshTask().execute();
            }
        });
        refreshView2.setRefreshListener(new DragDownRefreshView.RefreshListener() {
            public void onRefresh(DragDownRefreshView view) {
                new RefreshTask().execute();
            }
        });
        // The hold button shows only when eventId was parsed, the event is in the cache and
        // CommonDao.isOwner accepts its email and account id.
        if (eventId != null) {
            relateEvent = DataCache.eventCache.get(eventId);
            if (relateEvent != null && CommonDao.getInstance().isOwner(relateEvent.getEMail(), relateEvent.getAccountID())) {
                holdBtn.setEventId(eventId);
                holdBtn.setVisibility(View.VISIBLE);
            } else {
                holdBtn.setVisibility(View.GONE);
            }
        } else {
            holdBtn.setVisibility(View.GONE);
        }
    }

    public void finish() {
        // Clears the adapter and the tile children before closing; this runs for the back button
        // and after a portal is picked.
        listAdapter.clear();
        tileListView.removeAllChildren();
        super.finish();
    }

    private void generateListView(List<DeviceLocationInfo> resultList) {
        // A null list leaves both views unchanged; an empty list clears them. Otherwise the tiles
        // are rebuilt from scratch with a first batch, and the list adapter gets the same list.
        if (resultList != null) {
            tileListView.removeAllChildren();
            listAdapter.clearList();
            tileListView.setEventListOriginal(resultList);
            tileListView.addMoreEvents();
            listAdapter.setInfoList(resultList);
            listAdapter.notifyDataSetChanged();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.titleView:
            case R.id.downIcon:
                // Guests go to the login screen instead of the portal menu.
                if (CommonDao.getInstance().isGuest()) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    List<Portlat> portlats = Portlat.getPortals();
                    final List<String> nameList = new ArrayList<String>();
                    final List<Integer> indexList = new ArrayList<Integer>();
                    List<String> imageList = new ArrayList<String>();
                    // Builds three parallel lists, one entry per portal; the image is the resource
                    // path, or the icon resource id as a string when there is no path.
                    for (Portlat portlat : portlats) {
                        nameList.add(portlat.getText());
                        indexList.add(portlat.getAction());
                        if (portlat.getResPath() != null) {
                            imageList.add(portlat.getResPath());
                        } else {
                            imageList.add("" + portlat.getIconResId());
                        }
                    }
                    PopMenu.show(this, new PopMenu.OnItemClickListener() {
                        public void onItemClick(int index) {
                            // Sets HOME as the navigation label before opening the event list,
                            // then finishes this screen so it does not stay on the back stack.
                            CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.HOME));
                            Intent intent = new Intent(ChannelActivity.this, EventListActivity.class);
                            Bundle para = new Bundle();
                            para.putInt("action", index);
                            para.putInt("onlyHostCanPost", 0);
                            // PopMenu reports a portal's action value, not its position, so
                            // indexOf maps it back to a name. Example: actions [3, 7] and index 7
                            // give position 1, the second name.
                            para.putString("title", nameList.get(indexList.indexOf(index)));
                            intent.putExtras(para);
                            startActivity(intent);
                            finish();
                        }
                    }, Gravity.CENTER, nameList, imageList, indexList, titleView);

                }
                break;
            case R.id.optionBtn:
                showOptions();
                break;
            default:
                break;
        }
    }

    private void showOptions() {
        List<String> nameList = new ArrayList<String>();
        final List<Integer> indexList = new ArrayList<Integer>();
        // The briefcase entry needs only an event id; the listing entry also needs the cached
        // event to be owned by the current user.
        if (eventId != null) {
            nameList.add("Add to Briefcases");
            indexList.add(new Integer(OPTION_LIKE));

            if (relateEvent != null && CommonDao.getInstance().isOwner(relateEvent.getEMail(), relateEvent.getAccountID())) {
                nameList.add("Add to Listing");
                indexList.add(new Integer(OPTION_LISTING));
            }
        }
        // Favorites are stored in lowercase, so the keyword is lowercased to match. Without a
        // keyword no favorite option is offered.
        if (keyword != null && DataCache.myCollection.getChannelSet().contains(keyword.toLowerCase())) {
            nameList.add("Remove from Favorite");
            indexList.add(new Integer(OPTION_REMOVEFROMHOME));
        } else if (keyword != null) {
            nameList.add("Add to Favorite");
            indexList.add(new Integer(OPTION_ADDTOHOME));
        }
        // The favorite branch adds an entry only when a keyword is set, so the list may be empty.
        if (indexList.size() != 0) {
            PopMenu.show(this, new PopMenu.OnItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    switch (index) {
                        case OPTION_LIKE:
                            Alert.showBriefcase(ChannelActivity.this, eventId);
                            break;
                        case OPTION_ADDTOHOME:
                            likeChannel(1);
                            break;
                        case OPTION_REMOVEFROMHOME:
                            likeChannel(0);
                            break;
                        case OPTION_LISTING:
                            Alert.showListingTo(ChannelActivity.this, relateEvent);
                            break;
                    }
                }
            }, Gravity.TOP | Gravity.RIGHT, nameList, null, indexList, optionBtn);
        }
    }

    private void likeChannel(int flag) {
        // Without a connection it shows a message and starts no task. flag 1 adds the keyword as a
        // favorite and flag 0 removes it. The progress dialog opened here is cancelled in
        // onPostExecute.
        if (!CommonDao.getInstance(this).hasConnectInternet()) {
            Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
            return;
        }
        new LikeChannelTask(flag).execute();
        progress = Alert.showProgress(ChannelActivity.this);
    }

    private class LikeChannelTask extends AsyncTask {
        private int flag;
        private Boolean ret;

        private LikeChannelTask(int flag) {
            this.flag = flag;
        }

        protected Object doInBackground(Object... objects) {
            // ret is written on the background thread and read in onPostExecute, which runs after
            // doInBackground returns.
            ret = EventDao.getInstance().likeChannel(keyword, flag);
            return null;
        }


        protected void onPostExecute(Object result) {
            if (ret) {
                if (flag == 0) {
                    if (DataCache.myCollection != null && DataCache.myCollection.getChannelSet() != null) {
                        // Favorites are removed in lowercase, and the channel list is matched
                        // ignoring case. The loop breaks right after its removal, so it never
                        // steps further through a list it has just changed.
                        DataCache.myCollection.getChannelSet().remove(keyword.toLowerCase());

                        for (Channel ch : DataCache.channelList) {
                            if (ch.getShortName().equalsIgnoreCase(keyword)) {
                                DataCache.channelList.remove(ch);
                                break;
                            }
                        }
                    }
                } else if (flag == 1) {
                    if (DataCache.myCollection != null && DataCache.myCollection.getChannelSet() != null)
                        DataCache.myCollection.getChannelSet().add(keyword.toLowerCase());
                }

                // Only a successful call clears the sync time and calls dealCache with
                // "get_all_event"; a failed call changes no cached state.
                SettingDao.setSyncDataTime(ChannelActivity.this, null);
                CommonDao.getInstance().dealCache(ChannelActivity.this, "get_all_event");
            }
            // The dialog is cancelled whether the call succeeded or not.
            progress.cancel();
        }
    }

    private class RefreshTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Asks for page "1" of the discover list for the keyword. Exceptions are printed
                // and swallowed, so onPostExecute still runs and the spinners still stop.
                EventDao.getInstance().getDiscoverList("1", keyword, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only a view that is refreshing gets finishRefresh; a refresh started by the hold
            // button may leave neither view refreshing.
            if (refreshView1.isRefreshing()) {
                refreshView1.finishRefresh();
            }
            if (refreshView2.isRefreshing()) {
                refreshView2.finishRefresh();
            }
            // The views are rebuilt from the cache whether or not the fetch succeeded, so a failed
            // fetch shows the cached events again.
            List<DeviceLocationInfo> es = DataCache.getEventByUI(9);
            es = EventDao.getInstance().checkEventList(es);
            generateListView(es);
        }
    }
}
