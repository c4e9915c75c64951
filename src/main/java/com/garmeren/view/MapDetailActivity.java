package com.garmeren.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.adaptor.MapPagerAdapter;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.MapPage;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.PressHoldTextButton;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DeleteGeoMapTask;
import com.garmeren.view.task.DeleteMapAudioTask;
import com.garmeren.view.task.UpdateMapAudioTask;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail screen of an event's map pins: pages through them, deletes a pin and records, replaces
 * or deletes a pin's voice note. Extras: "id" (event id, must be in DataCache.eventCache) and
 * "itemId" (the pin shown first).
 */
public class MapDetailActivity extends MapActivity implements PressHoldTextButton.OnHoldListener, CallbackHandler, ViewPager.OnPageChangeListener,
        View.OnClickListener {
    private ViewPager pageContainer;
    private MapPagerAdapter pagerAdapter;
    /**
     * A map activity holds a single MapView, so one map component is made here and moved into the
     * page being shown.
     */
    private MapComponent mapComponent;
    private TextView indexView;
    private BackButton backBtn;
    private ImageButton trashBtn;
    private ImageButton operaBtn;
    private PressHoldTextButton unlockBtn;
    private AudioRecordHandler handler;
    private DeviceLocationInfo event;
    private Integer eventId;
    private Integer initItemId = null;
    private GeoInfo geoInfo;

    private final int CALLBACK_ACTION_REPLACEAUDIO = 0;
    private final int CALLBACK_ACTION_RECENTAUDIO = 1;
    private final int CALLBACK_ACTION_DELETEAUDIO = 2;

    /**
     * MapPage reports (pin id, unlock flag) once its comments are loaded. The bar is redrawn only
     * when the id is the pin now shown.
     */
    private CallbackHandler fromMapPageCallback = new CallbackHandler() {
        @Override
        public void callback(Object... paras) {
            if (geoInfo != null && paras != null && paras.length > 1) {
                if (paras[0] instanceof Integer) {
                    Integer callbackId = (Integer) paras[0];
                    Boolean unlockFlag = (Boolean) paras[1];
                    if (callbackId.equals(geoInfo.getID())) {
                        configBottomBar(unlockFlag);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        initParas();
        if (event == null) {
            finish();
            return;
        }
        initView();
        // Pins are fetched from the server only when the event is flagged for a map update, as the
        // map list does; otherwise the cached pins are paged.
        new DataLoadTask(event.isUpdateMapFlag()).execute();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioSwitchPlayer.forceStop();
    }

    @Override
    public void finish() {
        AudioSwitchPlayer.forceStop();
        if (pagerAdapter != null) {
            pagerAdapter.recycle();
        }
        super.finish();
    }

    private void initParas() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("id")) {
            eventId = bundle.getInt("id");
            event = DataCache.eventCache.get(eventId);
            if (bundle.containsKey("itemId")) {
                initItemId = bundle.getInt("itemId");
            }
        }
    }

    private void initView() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);
        indexView = (TextView) findViewById(R.id.indexView);
        indexView.setOnClickListener(this);
        trashBtn = (ImageButton) findViewById(R.id.trashBtn);
        trashBtn.setOnClickListener(this);
        operaBtn = (ImageButton) findViewById(R.id.operaBtn);
        operaBtn.setOnClickListener(this);
        unlockBtn = (PressHoldTextButton) findViewById(R.id.unlockBtn);
        unlockBtn.setOnHoldListener(this);

        pageContainer = (ViewPager) findViewById(R.id.pageContainer);
        pagerAdapter = new MapPagerAdapter();
        pageContainer.setAdapter(pagerAdapter);
        pageContainer.setOnPageChangeListener(this);

        handler = new AudioRecordHandler();

        mapComponent = new MapComponent(this);
        mapComponent.setStatic();
    }

    /**
     * Collects the event's pins in the background (from the server when remoteFlag is set, which
     * replaces DataCache.geoInfoList), then builds one page per pin and opens the "itemId" pin.
     */
    private class DataLoadTask extends AsyncTask<Object, Object, Object> {
        private Boolean remoteFlag;
        private List<GeoInfo> pins = new ArrayList<GeoInfo>();

        DataLoadTask(Boolean remoteFlag) {
            this.remoteFlag = remoteFlag;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                if (remoteFlag) {
                    DataCache.geoInfoList = MapDao.getInstance().getAllMap(remoteFlag, event.getID());
                }
                // The cache may also hold pins of other events (updates), so only this event's
                // pins are paged.
                if (DataCache.geoInfoList != null) {
                    for (GeoInfo info : DataCache.geoInfoList) {
                        if (info.getID() != null && event.getID().equals(info.getFollowingID())) {
                            pins.add(info);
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
            int index = 0;
            List<MapPage> pages = new ArrayList<MapPage>();
            for (GeoInfo info : pins) {
                MapPage page = MapPage.createPage(MapDetailActivity.this, event, info, pageContainer, handler);
                page.setCallbackHandler(fromMapPageCallback);
                if (initItemId != null && initItemId.equals(info.getID())) {
                    index = pages.size();
                }
                pages.add(page);
            }
            if (pages.size() == 0) {
                finish();
                return;
            }
            pagerAdapter.getListViews().clear();
            pagerAdapter.getListViews().addAll(pages);
            pagerAdapter.notifyDataSetChanged();
            // onPageSelected does not fire when the index is already current (0), so the pin is
            // shown by hand as well.
            pageContainer.setCurrentItem(index);
            setCurrentPin(index);
        }
    }

    /**
     * Shows the counter ("3/10"), keeps it as the navigation label for the next screen, moves the
     * map component into the page and redraws the bottom bar for its pin.
     */
    private void setCurrentPin(int index) {
        MapPage page = pagerAdapter.getIndexView(index);
        if (page == null) {
            return;
        }
        geoInfo = page.getGeoInfo();
        indexView.setText((index + 1) + "/" + pagerAdapter.getCount());
        CommonDao.getInstance().setNavigate(indexView.getText().toString());

        if (mapComponent.getParent() != null) {
            ((ViewGroup) mapComponent.getParent()).removeView(mapComponent);
        }
        page.insertMapComponent(mapComponent);
        // The page's map area is a square as wide as the pager.
        int width = CommonDao.getInstance().getDeviceWidthPx(this);
        mapComponent.setLayoutWH(width, width);

        configBottomBar(page.getUnlockFlag());
        // Audio of the page left behind is stopped.
        AudioSwitchPlayer.forceStop();
    }

    /**
     * A nudge pin shows the unlock button once its page allows it. The trash button is for the
     * event owner, the pin owner, or a rank of 10000 and above that passes checkRank. The audio
     * menu is for the owner of a pin already on the server.
     */
    private void configBottomBar(Boolean unlockFlag) {
        boolean nudge = Entity.checkNudge(geoInfo.getOriginalID(), geoInfo.getFromID(), geoInfo.getAccountID());
        unlockBtn.setVisibility(nudge && unlockFlag ? View.VISIBLE : View.GONE);
        if (CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) || CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())
                || (event.getRank().intValue() >= 10000 && event.checkRank())) {
            trashBtn.setVisibility(View.VISIBLE);
        } else {
            trashBtn.setVisibility(View.GONE);
        }
        if (!nudge && geoInfo.getID() > 0 && CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())) {
            operaBtn.setVisibility(View.VISIBLE);
        } else {
            operaBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
            case R.id.indexView:
                finish();
                break;
            case R.id.trashBtn:
                deletePin();
                break;
            case R.id.operaBtn:
                showOperaMenu();
                break;
            default:
                break;
        }
    }

    /**
     * After confirmation the pin is deleted (on the server for a positive id, else its queued
     * operation); on success its page is dropped.
     */
    private void deletePin() {
        final MapPage page = pagerAdapter.getIndexView(pageContainer.getCurrentItem());
        if (page == null) {
            return;
        }
        Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.DELETE), ApplicationContext.getResString(R.string.QUESTION_DELETE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new DeleteGeoMapTask(MapDetailActivity.this, new RefreshHandler() {
                    @Override
                    public void refresh(Object... data) {
                        // true means deleted; no argument means the deletion failed.
                        if (data != null && data.length > 0 && Boolean.TRUE.equals(data[0])) {
                            removePage(page);
                        } else {
                            Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
                        }
                    }
                }, event, page.getGeoInfo().getID()).execute();
            }
        });
    }

    /**
     * Removes the pin from the cache and the pager. Selection stays at the same position, or moves
     * back one when the last page went. An empty pager closes the screen.
     */
    private void removePage(MapPage page) {
        int delIndex = pagerAdapter.getListViews().indexOf(page);
        if (delIndex < 0) {
            return;
        }
        if (DataCache.geoInfoList != null) {
            DataCache.geoInfoList.remove(page.getGeoInfo());
        }
        page.recycle();
        pagerAdapter.getListViews().remove(page);
        pageContainer.removeAllViews();
        pageContainer.setAdapter(pagerAdapter);
        if (pagerAdapter.getCount() == 0) {
            finish();
            return;
        }
        int index = delIndex < pagerAdapter.getCount() ? delIndex : delIndex - 1;
        pageContainer.setCurrentItem(index);
        setCurrentPin(index);
    }

    private void showOperaMenu() {
        if (geoInfo == null) {
            return;
        }
        List<String> nameList = new ArrayList<String>();
        List<Integer> actionList = new ArrayList<Integer>();
        nameList.add(ApplicationContext.getResString(R.string.RECORD_NEW_AUDIO));
        actionList.add(CALLBACK_ACTION_REPLACEAUDIO);
        if (CommonDao.getInstance().getLastestVisitAudioUrl() != null && CommonDao.getInstance().getLastestVisitAudioUrl().length() > 0) {
            nameList.add(ApplicationContext.getResString(R.string.USE_RECENT_AUDIO));
            actionList.add(CALLBACK_ACTION_RECENTAUDIO);
        }
        if (geoInfo.getAudioUrl() != null && geoInfo.getAudioUrl().length() > 0) {
            nameList.add(ApplicationContext.getResString(R.string.DELETE_AUDIO));
            actionList.add(CALLBACK_ACTION_DELETEAUDIO);
        }
        PopMenu.show(this, this, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, operaBtn);
    }

    /**
     * PopMenu passes back the action code of the chosen item as paras[0].
     */
    @Override
    public void callback(Object... paras) {
        if (paras != null && paras.length > 0 && paras[0] instanceof Integer) {
            final MapPage page = pagerAdapter.getIndexView(pageContainer.getCurrentItem());
            if (page == null) {
                return;
            }
            switch ((Integer) paras[0]) {
                case CALLBACK_ACTION_REPLACEAUDIO: {
                    AudioRecordDialog.show(this, handler, false, false);
                    break;
                }
                case CALLBACK_ACTION_RECENTAUDIO: {
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), "Use the recent audio for the pin?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new UpdateMapAudioTask(audioCallback(page), page.getGeoInfo(), CommonDao.getInstance().getLastestVisitAudioUrl()).execute();
                        }
                    });
                    break;
                }
                case CALLBACK_ACTION_DELETEAUDIO: {
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), "Delete the pin's audio?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new DeleteMapAudioTask(audioCallback(page), page.getGeoInfo()).execute();
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * The audio tasks answer callback(true) on success, having already set the pin's audio url,
     * and callback() on failure. On success the page is filled again; a new url also gives the
     * duration shown on the player.
     */
    private CallbackHandler audioCallback(final MapPage page) {
        return new CallbackHandler() {
            @Override
            public void callback(Object... data) {
                if (data != null && data.length > 0 && Boolean.TRUE.equals(data[0])) {
                    GeoInfo info = page.getGeoInfo();
                    if (info.getAudioUrl() != null && info.getAudioUrl().length() > 0) {
                        info.setDuration(CodeUtils.parseDuration(info.getAudioUrl()));
                    }
                    page.config();
                } else {
                    Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
                }
            }
        };
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentPin(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onHoldStart() {
        MapPage page = pagerAdapter.getIndexView(pageContainer.getCurrentItem());
        if (page != null) {
            page.showNudge();
        }
    }

    @Override
    public void onHoldEnd() {
        MapPage page = pagerAdapter.getIndexView(pageContainer.getCurrentItem());
        if (page != null) {
            page.hideNudge();
        }
    }

    /**
     * Receives the recording made from a page (add or replace audio) or from the menu. A finished
     * recording of at least 1 unit becomes the pin's voice note: it is queued as a GEO_VOICE
     * operation (one per pin, reused) that the cache service uploads and saves with addMap.
     */
    class AudioRecordHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.getData().containsKey("close") && msg.getData().getBoolean("close") && msg.getData().getLong("duration") >= 1) {
                MapPage page = pagerAdapter.getIndexView(pageContainer.getCurrentItem());
                if (page == null) {
                    return;
                }
                GeoInfo info = page.getGeoInfo();
                Operation op = DatabaseManager.getInstance().getOperation(info.getFollowingID(), info.getID(), Operation.ACTION_GEO_VOICE);
                if (op == null) {
                    op = new Operation();
                    op.setAction(Operation.ACTION_GEO_VOICE);
                    op.setEventId(info.getFollowingID());
                    op.setTime(System.currentTimeMillis());
                    op.setItemId(info.getID());
                } else {
                    // The new local file replaces what was uploaded before.
                    op.setUrl(null);
                }
                op.setParas(msg.getData().getString("fileName"));
                op.setLocalPath(msg.getData().getString("path"));
                op.setDuration(msg.getData().getLong("duration"));
                info.setAudioUrl(op.getLocalPath());
                info.setDuration(op.getDuration().toString());
                DatabaseManager.getInstance(MapDetailActivity.this).saveOrUpdateOpera(op);
                CommonDao.getInstance(MapDetailActivity.this).dealCache(MapDetailActivity.this, "excute_operation");
                DatabaseManager.getInstance(MapDetailActivity.this).insertFile(op.getLocalPath(), op.getLocalPath());
                page.setPlayerBtnEnable(true);
            }
        }
    }
}
