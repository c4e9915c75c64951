/*
 * Shows one event's timeline screen, or sends the user on to another screen when the cached event
 * calls for one. The event comes from DataCache.eventCache under the "id" extra. An EntityTask
 * loads photos, chats, likes, quizzes and geo items in the background, merges them into one
 * time-sorted entity list plus theme items, and its onPostExecute hands them to the scroll view
 * and theme tiles. refresh() restarts that task when the event's update flags or a force flag ask
 * for it. It is called from onResume, pull-down, post handlers and activity results. User input
 * (text, voice, tag commands, shake) is queued as Operation rows through DatabaseManager and then
 * processed by dealCache("excute_operation").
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
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.garmeren.model.Item;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.Portlat;
import com.garmeren.model.Quiz;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.ChatComparator;
import com.garmeren.view.adaptor.EntityTimeComparator;
import com.garmeren.view.component.AddItemPanel;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DragDownRefreshView;
import com.garmeren.view.component.EntityScrollView;
import com.garmeren.view.component.EntityTile;
import com.garmeren.view.component.EventCatelogWindow;
import com.garmeren.view.component.EventOptionDialog;
import com.garmeren.view.component.HoldAndShakeButton;
import com.garmeren.view.component.HoldTalkButton;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.MessageEditView;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.ShareAlertDialog;
import com.garmeren.view.component.ThemeTileGroup;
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

public class EventSummaryActivity extends MapActivity implements SensorEventListener, View.OnClickListener, View.OnLongClickListener, RefreshHandler, AddEventHandler {

    /**
     * Action names for addItem: only ACTIONBTN_ADDCHAT and ACTIONBTN_ADDMAP are compared there,
     * and any other string opens the photo form.
     */
    private static final String ACTIONBTN_FAVORITE = "favorite";
    private static final String ACTIONBTN_ADDMAP = "addmap";
    private static final String ACTIONBTN_ADDCHAT = "addchat";
    private static final String ACTIONBTN_ADDPHOTO = "addphoto";
    private static final String ACTIONBTN_LEAVE = "leave";
    private static final String ACTIONBTN_FOLLOW = "follow";
    private static final String ACTIONBTN_INVITE = "invite";

    /**
     * Positions in the add-item popup. ADDITEM_FROMCAMERA and ADDITEM_FROMLIB are also used as
     * request codes, which onActivityResult checks as the literals 0 and 1, so their values must
     * stay 0 and 1.
     */
    private static final int ADDITEM_FROMCAMERA = 0;
    private static final int ADDITEM_FROMLIB = 1;
    private static final int ADDITEM_LOCATION = 2;
    private static final int ADDITEM_MESSAGE = 3;
    private static final int ADDITEM_STICKER = 4;
    private MessageEditView msgBtn;
    private ImageButton optionBtn;
    private ImageButton addLinkBtn;
    private ImageButton browserBtn;
    private ImageButton tagBtn;
    private ImageView addBtn;
    private ImageButton startBtn;
    private ImageButton submitBtn;
    private ThemeTileGroup themeTileGroup;
    private TextView titleView;
    private TextView descriptionView;
    private EntityScrollView listView;
    private ImageButton shareBtn;
    private TextView followBtn;
    private LinearLayout actionView;
    private HoldAndShakeButton shakeBtn;
    private HoldAndShakeButton holdBtn;
    private HoldTalkButton talkBtn;
    private RelativeLayout bottomBar;
    private BackButton backBtn;
    private PhotoView profileView;
    private LinearLayout mapContainer;
    /**
     * The two handlers are created in initView and handed to talkBtn and msgBtn, which pass them
     * finished recordings and typed messages.
     */
    private AudioRecordHandler audioRecordHandler;
    private AddItemPanel addItemPanel;
    private DragDownRefreshView refreshView;
    private MapComponent mapComponent;
    private MessagePostHandler messagePostHandle;
    /**
     * Most recent loading task. refresh, filterUser and onPause cancel it before replacing it, so
     * a newer load supersedes an older one.
     */
    private EntityTask entityTask;
    /**
     * Account id chosen in the author popup. It is set only by filterUser, and EntityTask treats
     * null or empty as "show everyone".
     */
    private String userIdFilter;
    /**
     * True between onResume and onPause. refresh does nothing while it is false, so flags set
     * while paused wait for the next resume.
     */
    private Boolean activityFlag = false;
    /**
     * Per-screen copies of DataCache's shared lists. onPause stores the shared lists here and
     * onResume writes them back, so this event's data returns to DataCache after another screen
     * has replaced the shared lists.
     */
    private List<Photo> photoCache = new ArrayList<Photo>();
    private List<Chat> chatCache = new ArrayList<Chat>();
    private List<GeoInfo> geoInfoCache = new ArrayList<GeoInfo>();
    private List<Like> likeCache = new ArrayList<Like>();
    private List<Quiz> quizCache = new ArrayList<Quiz>();
    /**
     * Distinct authors of the last unfiltered load, for the filter popup. EntityTask leaves it
     * either empty or as an "All" entry followed by at least two authors.
     */
    private List<User> users = new ArrayList<User>();

    /**
     * Optional "action" extra. The value 17 makes link tiles pass 17 on, and makes a successful
     * follow return followId to the caller and finish.
     */
    private int action;
    /**
     * The cached event object. refresh swaps in whatever instance the cache currently holds for
     * eventId.
     */
    private DeviceLocationInfo event;
    /**
     * A negative value can be replaced by a server id through setEventId. Every cache lookup and
     * auto-item deletion uses this field.
     */
    private Integer eventId;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must run before init, because init reaches config and constructUI, which use
        // listView, titleView and the buttons bound in initView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_summary);

        initView();

        init();
    }

    /**
     * Registers this screen as CommonDao's current handler and stores the title as the navigation
     * text; initView reads that text for the back button. If the event has left the cache, the
     * screen closes. Otherwise it re-arms the shake sensor, refreshes and restores its cached
     * lists.
     */
    public void onResume() {
        super.onResume();
        // Set before refresh below, which returns immediately while the flag is false.
        activityFlag = true;
        CommonDao.getInstance().setCurrentHandler(this);
        CommonDao.getInstance().setNavigate(titleView.getText().toString());
        // Also covers events removed from the cache while this screen was paused.
        if (!DataCache.eventCache.containsKey(eventId)) {
            finish();
        } else {
            CommonDao.getInstance(this).registerSensor(this);

            refresh();

            listView.toFront();
            // Theme tiles are moved front and back only for non-map startups; onPause does the
            // reverse under the same condition.
            if (themeTileGroup != null && event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
                themeTileGroup.toFront();
            }
            // Hands this event's saved lists back to the shared DataCache fields. On the first
            // resume these are the empty lists created with the activity.
            DataCache.photoList = photoCache;
            DataCache.chatList = chatCache;
            DataCache.geoInfoList = geoInfoCache;
            DataCache.likeList = likeCache;
            DataCache.quizList = quizCache;

            if (profileView != null) {
                profileView.load();
            }

            // On test or study events, one quiz that already has an answer is enough to hide the
            // submit button. EntityTask.onPostExecute applies the same rule through hasAnswer.
            if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue()) {
                if (DataCache.quizList != null && DataCache.quizList.size() > 0) {
                    for (Quiz q : DataCache.quizList) {
                        if (q.getAnswer() != null && q.getAnswer().length() > 0) {
                            submitBtn.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes onResume: stops image loading and audio playback, detaches from CommonDao and the
     * sensor, and parks the theme tiles and list.
     */
    public void onPause() {
        super.onPause();
        activityFlag = false;
        ImageLoader.stop();
        CommonDao.getInstance().setCurrentHandler(null);
        if (themeTileGroup != null && event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
            themeTileGroup.toBack();
        }
        AudioSwitchPlayer.forceStop();
        listView.toBack();
        CommonDao.getInstance(this).unregisterSensor(this);

        // Keeps references to the shared lists as they are now, so onResume can restore them even
        // if another screen assigns new lists to DataCache meanwhile.
        photoCache = DataCache.photoList;
        chatCache = DataCache.chatList;
        geoInfoCache = DataCache.geoInfoList;
        likeCache = DataCache.likeList;
        quizCache = DataCache.quizList;

        if (profileView != null)
            profileView.recycle();
        // A load still running is cancelled with interruption allowed; refresh starts a fresh one
        // on resume.
        if (entityTask != null && !entityTask.isCancelled()) {
            entityTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all tiles. Then it resets the exam flag and spent time on the cached event
        // object, so the next opening of this event starts without them, and drops the event's
        // auto items.
        listView.removeAllChildren();

        if (event != null) {
            event.setExamFlag(false);
            event.setSpendTime(0l);
            DatabaseManager.getInstance().deleteAutoItems(event.getID());
        }
    }

    /**
     * MapActivity requires this; false means no route is shown on the map component.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Load the event and route to the matching screen
     */

    public void init() {
        // Reads the event id from the extras; Bundle.getInt gives 0 when "id" is absent.
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        eventId = bundle.getInt("id");
        event = DataCache.eventCache.get(eventId);

        // Checks run in order. A missing event closes the screen. A non-empty transfer info hands
        // over to DiscoverTask. A virtual startup opens a list screen. A map startup with invite
        // flag 0 opens MapEventActivity. Only the remaining events build this screen.
        if (event == null) {
            finish();
        } else if (event.getTransferInfo() != null && event.getTransferInfo().length() > 0) {
            DiscoverTask.go(this, event.getTransferInfo(), null);
            finish();
        } else if (event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_VIRTUAL.intValue()) {
            // A negative converted type means no list screen is started, and init then does
            // nothing more for this event.
            int portlatType = Portlat.convertVirtualType(event.getRank());
            if (portlatType >= 0) {
                Intent gointent = new Intent(this, EventListActivity.class);
                Bundle para = new Bundle();
                para.putInt("action", portlatType);
                para.putString("title", event.getDeviceName());
                // Rank 17 with a non-zero original id also passes originalId to the list screen.
                if (event.getRank().intValue() == 17 && event.getOriginalID().intValue() != 0) {
                    para.putInt("originalId", event.getOriginalID());
                }
                // The post-photo flag travels as "onlyHostCanPost" for the list screen to use.
                para.putInt("onlyHostCanPost", event.getPostPhotoFlag().intValue());
                gointent.putExtras(para);
                startActivity(gointent);
                finish();
            }
        } else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue() && event.getInviteFlag().byteValue() == 0) {
            Bundle paras = new Bundle();
            Intent goIntent = new Intent(this, MapEventActivity.class);
            paras.putInt("id", event.getID());
            goIntent.putExtras(paras);
            startActivity(goIntent);
            finish();
        } else {
            // The static map must exist before config, which detaches it from any old parent and
            // adds it to the event tile's map container.
            mapComponent = new MapComponent(this);
            mapComponent.setStatic();

            // The default action stays 0 when the caller sent none.
            if (bundle.containsKey("action")) {
                action = bundle.getInt("action");
            }

            // Records when this event was last shown, as the current epoch milliseconds.
            DatabaseManager.getInstance(this).setShowTime(eventId, System.currentTimeMillis());

            config();

            // The first load passes false for every update flag. refresh passes the event's own
            // flags instead.
            new EntityTask(false, false, false, false, false).execute();
            // Fetches the follower list with flag true in the background. Its result is not read
            // by this screen.
            new FollowerTask().execute();

            // With false, a non-owned location event whose address starts with "http" opens the
            // browser at once, instead of only showing browserBtn.
            checkBrowserGo(false);
        }
    }

    /**
     * Part of AddEventHandler: it replaces a negative id only when it matches localId. For
     * example, with eventId -5, setEventId(-5, 42) makes it 42, while setEventId(-3, 42) or any
     * call once the id is positive changes nothing.
     */
    public void setEventId(Integer localId, Integer eventId) {
        if (this.eventId.intValue() < 0 && localId.equals(this.eventId)) {
            this.eventId = eventId;
        }
    }

    /**
     * paras[0] is a Boolean force flag, and an optional paras[1] is an Integer event id. When the
     * id is present it decides alone: refresh(false, 42) forces a reload if eventId is 42, and
     * refresh(true, 7) does not. Nothing happens while paused or while an audio recording dialog
     * runs.
     */
    public void refresh(Object... paras) {
        if (activityFlag && !AudioRecordDialog.running) {
            boolean forceFlag = false;
            if (paras != null && paras.length > 0) {
                forceFlag = (Boolean) paras[0];
                if (paras.length > 1) {
                    Integer eId = (Integer) paras[1];
                    if (eId.intValue() == eventId.intValue())
                        forceFlag = true;
                    else
                        forceFlag = false;
                }
            }

            // Swaps in the cache's current object. A changed creation date means a full config
            // (map re-added, tiles rebuilt). Otherwise only the title and description are updated.
            // Exam flag and spent time live on the old object, so they are copied over.
            DeviceLocationInfo tmp = DataCache.eventCache.get(eventId);
            if (tmp != null) {
                boolean examFlag = event.isExamFlag();
                long spendTime = event.getSpendTime();
                if (!tmp.getm_CreateDate().equals(event.getm_CreateDate())) {
                    event = tmp;
                    config();
                } else {
                    event = tmp;
                    setTitleAndDescription();
                }
                event.setExamFlag(examFlag);
                event.setSpendTime(spendTime);
            }

            // A new load starts only when some update flag is set or the call was forced. A forced
            // load still passes the event's flags, which may all be false.
            if (event.isUpdatePhotoFlag() || event.isUpdateMapFlag() || event.isUpdateChatFlag() || event.isUpdateLikeFlag() || event.isUpdateQuizFlag() || forceFlag) {
                if (entityTask != null && !entityTask.isCancelled()) {
                    entityTask.cancel(true);
                }

                entityTask = new EntityTask(event.isUpdatePhotoFlag(), event.isUpdateMapFlag(), event.isUpdateChatFlag(), event.isUpdateLikeFlag(), event.isUpdateQuizFlag());
                entityTask.execute();
            }
        }
    }

    /**
     * descriptionView stays null until config binds it from the event tile, so this is safe to
     * call earlier.
     */
    public void setTitleAndDescription() {
        titleView.setText(event.getDeviceName());
        if (descriptionView != null) {
            if (event.getDescription() != null && event.getDescription().length() > 0) {
                descriptionView.setText(event.getDescription());
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    public void config() {
        // A View can have only one parent, and Android throws when adding a child that already has
        // one. The map is therefore removed from the old container before config re-adds it.
        if (mapComponent != null) {
            if (mapComponent.getParent() != null) {
                ViewGroup parent = (ViewGroup) mapComponent.getParent();
                parent.removeView(mapComponent);
            }
        }
        // setEvent builds the event tile, and the share, follow, description, theme and map views
        // are looked up inside it. These lookups must follow setEvent and be redone on every
        // config.
        listView.setEvent(event);
        LinearLayout eventTile = listView.getEventTile();
        shareBtn = (ImageButton) eventTile.findViewById(R.id.shareBtn);
        followBtn = (TextView) eventTile.findViewById(R.id.followBtn);
        descriptionView = (TextView) eventTile.findViewById(R.id.descriptionTag);
        actionView = (LinearLayout) findViewById(R.id.actionView);

        // The theme group bound by an earlier config is sent back before the new one replaces it.
        // On the first call the field is still null.
        if (themeTileGroup != null && event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
            themeTileGroup.toBack();
        }
        profileView = (PhotoView) findViewById(R.id.profileView);
        themeTileGroup = (ThemeTileGroup) eventTile.findViewById(R.id.themeView);
        themeTileGroup.init(event);
        mapContainer = (LinearLayout) eventTile.findViewById(R.id.mapContainer);

        if (mapComponent != null) {
            mapContainer.addView(mapComponent);
            // The map is as wide as the device and a third as tall: a width of 720 gives 720 by
            // 240.
            mapComponent.setLayoutWH(CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width() / 3);
        }

        titleView.setText(event.getDeviceName());

        // constructUI needs the views bound just above.
        constructUI();
    }

    /**
     * Binds the fixed bottom-bar and header views and their listeners. It runs before init, so it
     * touches the event only inside listeners that fire later.
     */
    public void initView() {
        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        talkBtn = (HoldTalkButton) findViewById(R.id.talkBtn);
        msgBtn = (MessageEditView) findViewById(R.id.msgBtn);
        msgBtn.setHint(ApplicationContext.getResString(R.string.TIP_TYPE_OR_SHAKE_TO_COMMAND));
        msgBtn.setPostBtnVisible(View.GONE);

        optionBtn = (ImageButton) findViewById(R.id.optionBtn);
        addLinkBtn = (ImageButton) findViewById(R.id.addLinkBtn);
        browserBtn = (ImageButton) findViewById(R.id.browserBtn);
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());

        addItemPanel = (AddItemPanel) findViewById(R.id.addItemPanel);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setOnClickListener(this);

        listView = (EntityScrollView) findViewById(R.id.listView);
        // Width for the columns is the device width in pixels minus 20, for example 1080 gives
        // 1060.
        listView.getView();
        listView.setColumn(CommonDao.getInstance().getTimelineColumn(this), CommonDao.getInstance().getDeviceWidthPx(this) - 20);

        // Routes tile taps. A chat whose original and from ids are both negative, and which
        // Entity.checkNudge rejects, opens its original item. A tile with original id >= 0 and
        // from id below -2 links to the positive from id: from -7 gives 7, with 17 passed only
        // when action is 17. Every other tile opens itself.
        listView.setOnTileClickListener(new EntityTile.OnTileClickListener() {

            @Override
            public void onTileClick(EntityTile entityTile) {
                Entity entity = entityTile.getEntity();
                if (!Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())
                        && entity.getReferenceObj() instanceof Chat && entity.getOriginalID() < 0 && entity.getFromID() < 0) {
                    Chat chat = (Chat) entity.getReferenceObj();
                    Chat.goOriginalItem(EventSummaryActivity.this, chat.getType().byteValue(), chat.getSubType(), chat.getFollowingID(), chat.getFromID());
                } else if (entity.getOriginalID() >= 0 && entity.getFromID() < -2) {
                    if (action == 17) {
                        Entity.goLinkTo(EventSummaryActivity.this, Math.abs(entity.getFromID()), entity.getTitle(), 17);
                    } else {
                        Entity.goLinkTo(EventSummaryActivity.this, Math.abs(entity.getFromID()), entity.getTitle(), null);
                    }
                } else {
                    entityTile.goEntity();
                }
            }
        });

        // Pull-down clears the event's sync time and sets all five update flags, so refresh
        // reloads every type. The current handler is cleared here and restored in onPostExecute
        // once refreshView reports it was refreshing.
        refreshView = (DragDownRefreshView) findViewById(R.id.refreshView);
        refreshView.setRefreshListener(new DragDownRefreshView.RefreshListener() {

            @Override
            public void onRefresh(DragDownRefreshView view) {
                CommonDao.getInstance().setCurrentHandler(null);
                DatabaseManager.getInstance(EventSummaryActivity.this).clearEventSyncTime(event.getID());
                event.setUpdatePhotoFlag(true);
                event.setUpdateChatFlag(true);
                event.setUpdateMapFlag(true);
                event.setUpdateLikeFlag(true);
                event.setUpdateQuizFlag(true);
                refresh();
            }
        });

        audioRecordHandler = new AudioRecordHandler();
        messagePostHandle = new MessagePostHandler();

        talkBtn.setCallbackHandler(audioRecordHandler);
        talkBtn.setMainView(listView);
        msgBtn.setCallbackHandler(messagePostHandle);
        tagBtn = (ImageButton) findViewById(R.id.tagBtn);
        addBtn = (ImageButton) findViewById(R.id.addBtn);

        tagBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);

        shakeBtn = (HoldAndShakeButton) findViewById(R.id.shakeBtn);
        // The type strings and action booleans are passed to HoldAndShakeButton as they stand;
        // their eventIds are set later in constructUI.
        shakeBtn.setType("2");
        shakeBtn.setAction(false);

        holdBtn = (HoldAndShakeButton) findViewById(R.id.holdBtn);
        holdBtn.setType("1");
        holdBtn.setAction(true);
        holdBtn.setStaticText();

        // The first listener asks the camera to write to the capture path. onActivityResult reads
        // that same path for request 0. If creating the file throws, the intent is still sent with
        // a null output Uri.
        addItemPanel.setAllOnclickListener(new View.OnClickListener() {// 相机

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = null;
                try {
                    uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, ADDITEM_FROMCAMERA);
            }
        }, new View.OnClickListener() {// 文字

                    @Override
                    public void onClick(View arg0) {
                        addItem(ACTIONBTN_ADDCHAT);
                    }
                }, new View.OnClickListener() {// MAP

                    @Override
                    public void onClick(View arg0) {
                        addItem(ACTIONBTN_ADDMAP);
                    }
                });
        // Start and submit stay hidden until EntityTask finds quizzes on a test or study event.
        startBtn = (ImageButton) findViewById(R.id.startBtn);
        startBtn.setOnClickListener(this);
        startBtn.setVisibility(View.GONE);
        submitBtn = (ImageButton) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);
        submitBtn.setVisibility(View.GONE);

        // Runs last, after backBtn, optionBtn, addLinkBtn and browserBtn have been bound above.
        initListeners();
    }

    private void initListeners() {
        backBtn.setOnClickListener(this);

        optionBtn.setOnClickListener(this);
        addLinkBtn.setOnClickListener(this);
        browserBtn.setOnClickListener(this);
    }

    /**
     * Sets which buttons show from the event's owner, confirm flag, weekend flag, fromID and
     * startup. config calls it after each rebind, and optionCallbackHandler calls it after a
     * follow succeeds.
     */
    private void constructUI() {
        // Tag commands are offered only when the event has info and at least one info name.
        // showAllTagDialog lists those names.
        if (event.getInfo() != null && event.getInfoNames() != null && event.getInfoNames().size() > 0) {
            tagBtn.setVisibility(View.VISIBLE);
        } else {
            tagBtn.setVisibility(View.GONE);
        }

        // The favourite heart shows for owners, confirm flag 2, or public events. It is red when
        // shareToFriend is above 0; shareTofriendCallback later keeps the icon and flag in step.
        if (CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) || event.getm_ConfirmFlag().byteValue() == 2 || event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC) {
            shareBtn.setVisibility(View.VISIBLE);
            shareBtn.setOnClickListener(this);
            if (event.getm_ShareToFriend().byteValue() > 0)
                shareBtn.setImageResource(R.drawable.redheart);
            else
                shareBtn.setImageResource(R.drawable.greyheart);
        } else {
            shareBtn.setVisibility(View.GONE);
        }

        // Following is offered only to non-owners of a non-public event that is not yet confirmed.
        if (event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC
                    && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) && event.getm_ConfirmFlag().byteValue() != DeviceLocationInfo.CONFIRMFLAG_YES) {
            followBtn.setVisibility(View.VISIBLE);
            followBtn.setText("+" + ApplicationContext.getResString(R.string.FOLLOW));
            followBtn.setOnClickListener(this);
        } else {
            followBtn.setVisibility(View.GONE);
        }

        // For a public event the user does not own, an original id strictly between 1000 and 10000
        // swaps the option button for addLinkBtn. For example, 5000 shows addLinkBtn, while 1000
        // or 10000 show optionBtn.
        if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
            if (event.getOriginalID().intValue() < 10000 && event.getOriginalID().intValue() > 1000) {
                addLinkBtn.setVisibility(View.VISIBLE);
                optionBtn.setVisibility(View.GONE);
            } else {
                addLinkBtn.setVisibility(View.GONE);
                optionBtn.setVisibility(View.VISIBLE);
            }
        } else {
            optionBtn.setVisibility(View.VISIBLE);
            addLinkBtn.setVisibility(View.GONE);
        }

        shakeBtn.setEventId(eventId);
        holdBtn.setEventId(eventId);

        // Sets the top margin to the theme group's height minus half the action view's height. A
        // 300 px theme group and a 60 px action view give 270.
        RelativeLayout.LayoutParams actionViewLayout = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
        actionViewLayout.setMargins(actionViewLayout.leftMargin, themeTileGroup.getLayoutParams().height - actionViewLayout.height / 2, actionViewLayout.rightMargin, actionViewLayout.bottomMargin);
        actionView.setOnClickListener(this);

        // The title long-press triggers a shake. It is wired for every non-private event, the same
        // rule onSensorChanged uses.
        if (event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
            titleView.setOnLongClickListener(this);
        } else {
            titleView.setOnLongClickListener(null);
        }

        // When fromID is non-zero, only the hold button shows and every input is hidden. Otherwise
        // the startup type decides and the hold button is hidden.
        if (event.getFromID().intValue() != 0) {
            holdBtn.setVisibility(View.VISIBLE);
            addItemPanel.setVisibility(View.GONE);
            msgBtn.setVisibility(View.GONE);
            talkBtn.setVisibility(View.GONE);
        } else {
            // Test and study events take no posts; their only actions are the start and submit
            // buttons.
            if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue()) {
                addBtn.setVisibility(View.GONE);
                talkBtn.setVisibility(View.GONE);
                msgBtn.setVisibility(View.GONE);
                addItemPanel.setVisibility(View.GONE);
            } else {
                if (event.canPostDataByRank()) {
                    addBtn.setVisibility(View.VISIBLE);
                } else {
                    addBtn.setVisibility(View.GONE);
                }

                if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_ACTIVITY.byteValue())
                    talkBtn.setVisibility(View.VISIBLE);
                else
                    talkBtn.setVisibility(View.GONE);
                // The text field replaces the add-item panel for activity, favourite and quiz
                // startups, and whenever rank forbids posting. In every other case the panel
                // shows.
                if (DeviceLocationInfo.STARTUP_ACTIVITY.intValue() == event.getStartUp().intValue() || DeviceLocationInfo.STARTUP_FAVOIRITE.intValue() == event.getStartUp().intValue()
                        || DeviceLocationInfo.STARTUP_QUIZ.intValue() == event.getStartUp().intValue() || !event.canPostDataByRank()) {
                    msgBtn.setVisibility(View.VISIBLE);
                    addItemPanel.setVisibility(View.GONE);
                } else {
                    msgBtn.setVisibility(View.GONE);
                    addItemPanel.setVisibility(View.VISIBLE);
                }
            }

            holdBtn.setVisibility(View.GONE);
        }
    }

    /**
     * start quiz list
     */
    private void goQuiz() {
        // Skips events with a negative id, such as one still waiting for setEventId.
        if (event.getID() >= 0) {
            Bundle paras = new Bundle();

            Intent intent = new Intent(this, QuizListActivity.class);

            paras.putInt("eventId", event.getID());
            intent.putExtras(paras);

            startActivity(intent);
        }
    }

    /**
     * start like list
     */
    private void goLike() {
        if (event.getID() >= 0) {
            Bundle paras = new Bundle();

            Intent intent = new Intent(this, LikeListActivity.class);

            paras.putInt("eventId", event.getID());
            intent.putExtras(paras);

            startActivity(intent);
        }
    }

    /**
     * activity or chat
     * 
     * @param chatType
     */
    private void goActivity(Byte chatType, String titleText, Boolean recordFlag) {
        // recordFlag is put into the extras only when it is non-null, so the catalog's Chats entry
        // (null) differs from entries 12 and 13 (true and false).
        Bundle paras = new Bundle();

        Intent intent = new Intent(this, ChatListActivity.class);

        paras.putInt("id", event.getID());
        paras.putString("backBtnText", event.getDeviceName());
        paras.putByte("type", chatType);
        paras.putString("titleText", titleText);
        if (recordFlag != null)
            paras.putBoolean("recordFlag", recordFlag);

        intent.putExtras(paras);

        startActivity(intent);
    }

    /**
     * start photo list
     */
    private void goPhoto() {
        // Unlike the other go methods, this one opens the photo list without checking the id sign.
        Bundle paras = new Bundle();
        Intent intent = new Intent(this, PhotoListActivity.class);
        paras.putInt("id", event.getID());
        intent.putExtras(paras);

        startActivity(intent);
    }

    /**
     * start map
     */
    private void goMap() {
        // Same negative-id guard as goQuiz.
        if (event.getID() >= 0) {
            Bundle paras = new Bundle();

            Intent intent = new Intent(this, MapListActivity.class);

            paras.putInt("id", event.getID());
            intent.putExtras(paras);

            startActivity(intent);
        }
    }

    /**
     * Same negative-id guard as goQuiz. goFollower is reached from inviteFriend and from catalog
     * entry 3.
     */
    private void goFollower() {
        if (event.getID() >= 0) {
            Bundle paras = new Bundle();

            Intent intent = new Intent(this, EventFollowerActivity.class);

            paras.putInt("id", event.getID());
            intent.putExtras(paras);

            startActivity(intent);
        }
    }

    /**
     * Owners of a mobile-type or private event are sent to the follower list. Everyone else, and
     * every other event, gets the share dialog built from the event id, name and type.
     */
    public void inviteFriend() {
        if (DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType()) || DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())) {
            boolean ownerFlag = CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID());
            if (!ownerFlag) {
                ShareAlertDialog alert = new ShareAlertDialog(this, event.getID().toString(), event.getDeviceName(), "", event.getType().toString(), "0", "1", "", "", "");
                alert.show();
            } else {
                goFollower();
            }
        } else {
            ShareAlertDialog alert = new ShareAlertDialog(this, event.getID().toString(), event.getDeviceName(), "", event.getType().toString(), "0", "1", "", "", "");
            alert.show();
        }
    }

    /**
     * Dispatches on the clicked view's id. The bundle made here is not used by any branch; the
     * catalog listener builds its own.
     */
    @Override
    public void onClick(View view) {
        Bundle paras = new Bundle();
        switch (view.getId()) {
        case R.id.backBtn:
            finish();
            break;
        // Guests are sent to login instead of the add-item popup.
        case R.id.addBtn:
            if (CommonDao.getInstance().isGuest()) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                showAddItemDialog();
            }
            break;
        // Both branches confirm first, then run ShareToFriendTask for this event. Only the prompt
        // text differs. The task's first callback argument, an event id, goes to
        // shareTofriendCallback.
        case R.id.shareBtn:
            if (event.getm_ShareToFriend().byteValue() > 0) {
                Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), "Do you want to remove it from your favorite event list?", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
                Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), "Do you want to add it into your favorite event list?", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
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
        // The option dialog's results come back through optionCallbackHandler.
        case R.id.optionBtn:
            EventOptionDialog.show(this, optionCallbackHandler, event, optionBtn, Gravity.RIGHT | Gravity.TOP);
            break;
        // Submitting sends the text command "^" through sendTagOnly, which queues it without
        // refreshing the list.
        case R.id.submitBtn:
            Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), "Do you want to submit all your answers", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sendTagOnly("^");
                }
            });
            break;
        // An original id below -10000 makes the title open the event with the positive id, for
        // example -10025 opens 10025. Any other id opens the catalog popup.
        case R.id.title:
            if (event.getOriginalID().intValue() < -10000) {
                GoEvenTask.go(this, Math.abs(event.getOriginalID()), "");
            } else {
                EventCatelogWindow.show(EventSummaryActivity.this, event, titleView, new EventCatelogWindow.OnItemClickListener() {

                    // Catalog entries 0 to 4 and 9 open only when the event is confirmed or its
                    // points are at least 0. Entries 3, 4 and 9 also need a non-negative id. The
                    // remaining entries open unconditionally.
                    @Override
                    public void onItemClick(int index) {
                        Bundle paras = new Bundle();
                        switch (index) {
                        case 0:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                goPhoto();
                            }
                            break;
                        case 1:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                goMap();
                            }
                            break;
                        case 2:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                goActivity(Chat.TYPE_CHAT, ApplicationContext.getResString(R.string.CHATS), null);
                            }
                            break;
                        case 3:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                if (event.getID() >= 0) {
                                    goFollower();
                                }
                            }
                            break;
                        case 4:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                if (event.getID() >= 0) {
                                    goQuiz();
                                }
                            }
                            break;
                        case 5:
                            goActivity(Chat.TYPE_ACTIVITY, ApplicationContext.getResString(R.string.NEWS), null);
                            break;
                        // Entries 6, 7, 8 and 10 open NestedActivity with nestedType 1, 3, 2 and
                        // 6. The bundle is shared within one click only, because a new one is made
                        // per onItemClick.
                        case 6:
                            Intent intent = new Intent(EventSummaryActivity.this, NestedActivity.class);
                            paras.putInt("nestedType", 1);
                            paras.putString("id", event.getID().toString());
                            paras.putString("backText", event.getDeviceName());
                            paras.putString("type", event.getType().toString());
                            paras.putString("titleText", ApplicationContext.getResString(R.string.BASIC_INFO));
                            intent.putExtras(paras);
                            startActivity(intent);
                            break;
                        case 7:
                            Intent intent1 = new Intent(EventSummaryActivity.this, NestedActivity.class);
                            paras.putInt("nestedType", 3);
                            paras.putString("id", event.getID().toString());
                            paras.putString("backText", event.getDeviceName());
                            paras.putString("type", event.getType().toString());
                            paras.putString("titleText", ApplicationContext.getResString(R.string.LOADING_CHAT));
                            intent1.putExtras(paras);
                            startActivity(intent1);
                            break;

                        case 8:
                            Intent intent2 = new Intent(EventSummaryActivity.this, NestedActivity.class);
                            paras.putInt("nestedType", 2);
                            paras.putString("id", event.getID().toString());
                            paras.putString("backText", event.getDeviceName());
                            paras.putString("type", event.getType().toString());
                            paras.putString("titleText", ApplicationContext.getResString(R.string.COMPETITOR));
                            intent2.putExtras(paras);
                            startActivity(intent2);
                            break;
                        case 9:
                            if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(event.getm_ConfirmFlag()) || event.getPoints() >= 0) {
                                if (event.getID() >= 0) {
                                    goLike();
                                }
                            }
                            break;
                        case 10:
                            Intent intent3 = new Intent(EventSummaryActivity.this, NestedActivity.class);
                            paras.putInt("nestedType", 6);
                            paras.putString("id", event.getID().toString());
                            paras.putString("backText", event.getDeviceName());
                            paras.putString("titleText", ApplicationContext.getResString(R.string.VOTES));
                            intent3.putExtras(paras);
                            startActivity(intent3);
                            break;
                        case 11:
                            goPhoto();
                            break;
                        case 12:
                            goActivity(Chat.TYPE_CHAT, ApplicationContext.getResString(R.string.CHATS), true);
                            break;
                        case 13:
                            goActivity(Chat.TYPE_CHAT, ApplicationContext.getResString(R.string.CHATS), false);
                            break;
                        case 14:
                            shakeBtn.triggerShake();
                            break;
                        case 15:
                            // The discovery key is the event id followed by ".18"; an id of 42
                            // gives "42.18".
                            DiscoverTask.go(EventSummaryActivity.this, event.getID() + ".18", ApplicationContext.getResString(R.string.MORE));
                            break;
                        default:
                            break;
                        }
                    }
                });
            }
            break;
        case R.id.browserBtn:
            CommonDao.getInstance().goBrowser(this, event.getAddress(), event.getTitle());
            break;
        case R.id.addLinkBtn:
            // The query carries this device's id and the positive original id. getSigatureUrl
            // signs it before it is opened in the browser.
            String url = "action=AddLink&udid=" + CommonDao.getInstance().getDevice_id() + "&linkid=" + Math.abs(event.getOriginalID());
            url = CodeUtils.getSigatureUrl("http://www.portal.example/Mobile", url);
            CommonDao.getInstance().goBrowser(this, url, event.getDeviceName());
            break;
        case R.id.tagBtn:
            showAllTagDialog();
            break;
        case R.id.startBtn:
            Intent startIn = new Intent(this, QuizListActivity.class);
            Bundle startPara = new Bundle();
            startPara.putInt("eventId", event.getID());
            startIn.putExtras(startPara);
            startActivity(startIn);
            break;
        // Lists the authors from the last unfiltered load, skipped when there are none. A tapped
        // index matches the users list, so index 0, "All" with an empty id, clears the filter
        // because EntityTask treats an empty id as no filter.
        case R.id.actionView:
            if (users.size() != 0) {
                List<String> nameList = new ArrayList<String>();
                List<Integer> indexList = new ArrayList<Integer>();
                List<String> iconList = new ArrayList<String>();
                int i = 0;
                for (User user : users) {
                    nameList.add(user.accountName);
                    indexList.add(i++);
                    iconList.add("2130837611");
                }
                PopMenu pop = PopMenu.config(this, new PopMenu.OnItemClickListener() {

                    @Override
                    public void onItemClick(int index) {
                        filterUser(users.get(index).accountId, users.get(index).accountName);
                    };
                }, Gravity.CENTER, nameList, iconList, indexList);
                // The popup is offset from actionView by 95 dip right and 90 dip up, converted to
                // pixels.
                pop.showAsDropDown(actionView, CodeUtils.dip2px(95), CodeUtils.dip2px(-90));
            }
            break;
        case R.id.followBtn:
            // Runs option 1 at once, without showing the dialog; its outcome arrives in
            // optionCallbackHandler.
            EventOptionDialog.execute(this, optionCallbackHandler, event, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Accepts only two arguments, an Integer option and a Boolean success, and ignores failures.
     * Options 0, 3 and 9 close the screen. Option 1 (follow) rebuilds the UI, marks the event
     * confirmed and adds UI flag 1. Option 10 sends the shake command. Option 14 scrolls to the
     * top and forces a reload. Option 15 opens sorting under request 18.
     */
    private CallbackHandler optionCallbackHandler = new CallbackHandler() {

        @Override
        public void callback(Object... paras) {
            if (paras != null && paras.length == 2) {
                if (paras[0] instanceof Integer && paras[1] instanceof Boolean) {
                    Boolean ret = (Boolean) paras[1];
                    if (ret) {
                        Integer option = (Integer) paras[0];
                        if (option == 9 || option == 3 || option == 0) {
                            finish();
                        } else if (option == 1) {
                            constructUI();

                            event.setm_ConfirmFlag(DeviceLocationInfo.CONFIRMFLAG_YES);
                            event.getUiFlags().add(1);

                            // When opened with action 17, a follow hands the event id back as
                            // "followId" and closes. onActivityResult forwards the same extra for
                            // request 17.
                            if (action == 17) {
                                Intent retIn = new Intent();
                                Bundle para = new Bundle();
                                para.putInt("followId", event.getID());
                                retIn.putExtras(para);
                                setResult(RESULT_OK, retIn);
                                finish();
                            }
                        } else if (option == 10) {
                            toShake();
                        } else if (option == 14) {
                            listView.scrollTo(0, 0);
                            refresh(true);
                        }
                        else if(option == 15){
                            Intent sortIntent = new Intent(EventSummaryActivity.this, EntitySortListActivity.class);
                            Bundle sortPara = new Bundle();
                            sortPara.putInt("eventId", event.getID());
                            sortIntent.putExtras(sortPara);
                            startActivityForResult(sortIntent, 18);
                        }
                    }
                }
            }
        }
    };

    /**
     * The popup shows the info names, and the tapped index picks the value at the same position in
     * getInfoValues. Both lists must have the same order and length.
     */
    public void showAllTagDialog() {
        PopMenu.show(this, new PopMenu.OnItemClickListener() {

            @Override
            public void onItemClick(int index) {
                sendTag(event.getInfoValues().get(index));
            }
        }, Gravity.LEFT | Gravity.BOTTOM, event.getInfoNames(), null, null, tagBtn);
    }

    /**
     * Unlike sendTagOnly, this scrolls to the top and forces a reload after queueing, so the new
     * tag appears at once.
     */
    private void sendTag(String value) {
        sendTagOnly(value);
        listView.scrollTo(0, 0);
        refresh(true);
    }

    /**
     * Builds the text payload (event id, chat type, current time, command), stores it as an
     * ACTION_ADD_TEXT operation and clears the event's auto items. dealCache("excute_operation")
     * then processes the queue.
     */
    private void sendTagOnly(String command) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", event.getID());
            json.put("type", Chat.TYPE_CHAT.toString());
            json.put("takentime", System.currentTimeMillis());
            json.put("message", command);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Operation op = new Operation();
        op.setAction(Operation.ACTION_ADD_TEXT);
        op.setEventId(event.getID());
        op.setParas(json.toString());
        DatabaseManager.getInstance(EventSummaryActivity.this).saveOrUpdateOpera(op);
        DatabaseManager.getInstance().deleteAutoItems(eventId);

        CommonDao.getInstance().dealCache(EventSummaryActivity.this, "excute_operation");
    }

    /**
     * Receives typed messages from msgBtn under the "message" key and queues them like sendTagOnly
     * does. It also attaches a location when allowed, then scrolls up and forces a reload.
     */
    class MessagePostHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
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
            // Location is attached only for premium users with photo location on, and only when
            // the last geo update is under 15 minutes old: 60 * 60 * 1000 / 4 = 900000 ms. A fix
            // from 20 minutes ago is left off.
            if (CommonDao.getInstance().isPremium() && SettingDao.getPhotoLocation(EventSummaryActivity.this)) {
                long lastUpdateTime = SettingDao.getLocationGeoTime(EventSummaryActivity.this);
                if (System.currentTimeMillis() - lastUpdateTime < 60 * 60 * 1000 / 4) {
                    op.setAddress(CommonDao.getInstance().getAddress());
                    op.setGeocode(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
                }
            }
            DatabaseManager.getInstance(EventSummaryActivity.this).saveOrUpdateOpera(op);
            DatabaseManager.getInstance().deleteAutoItems(eventId);
            // Also records the message text against the event's auto-item time, after the old auto
            // items are deleted.
            DatabaseManager.getInstance().updateAutoItemTime(eventId, msg.getData().getString("message"));

            CommonDao.getInstance(EventSummaryActivity.this).dealCache(EventSummaryActivity.this, "excute_operation");

            listView.scrollTo(0, 0);
            refresh(true);
        }
    }

    /**
     * nameList and actionList are built in the same order. Each ADDITEM constant equals its
     * position, so the switch below can compare the tapped index directly with the constants.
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
                case ADDITEM_FROMCAMERA:
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = null;
                    try {
                        uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                    startActivityForResult(intent, ADDITEM_FROMCAMERA);
                    break;
                case ADDITEM_FROMLIB:
                    // The gallery pick uses ACTION_GET_CONTENT for any image type, under request
                    // 1. onActivityResult turns the returned intent into a file path.
                    Intent intent1 = new Intent(Intent.ACTION_GET_CONTENT);
                    intent1.setType("image/*");
                    startActivityForResult(intent1, ADDITEM_FROMLIB);
                    break;
                case ADDITEM_LOCATION:
                    Bundle mapPara = new Bundle();
                    Intent mapIntent = new Intent(EventSummaryActivity.this, AddMapActivity.class);
                    mapPara.putInt("eventId", event.getID());
                    mapIntent.putExtras(mapPara);
                    // Started without a result here, so no map update flag is set on return.
                    // addItem's map path uses request 19 instead, which does set it.
                    startActivity(mapIntent);
                    break;
                case ADDITEM_MESSAGE:
                    Intent addChatIntent = new Intent(EventSummaryActivity.this, AddChatFormActivity.class);
                    Bundle addChatPara = new Bundle();
                    addChatPara.putInt("eventId", event.getID());
                    addChatIntent.putExtras(addChatPara);
                    // Requests 13 and 16 mark chats or photos for update in onActivityResult.
                    startActivityForResult(addChatIntent, 13);
                    break;
                case ADDITEM_STICKER:
                    Intent stickerIntent = new Intent(EventSummaryActivity.this, SelectStickerActivity.class);
                    Bundle stickerPara = new Bundle();
                    stickerPara.putInt("id", event.getID());
                    stickerIntent.putExtras(stickerPara);
                    startActivityForResult(stickerIntent, 16);
                    break;
                }
            }
        }, Gravity.RIGHT | Gravity.BOTTOM, nameList, null, actionList, addBtn);
    }

    /**
     * Used by the add-item panel's text and map buttons. The request codes 13, 19 and 12 make
     * onActivityResult set the chat, map or photo update flag.
     */
    public void addItem(String addAction) {
        if (addAction.equals(ACTIONBTN_ADDCHAT)) {
            Intent addChatIntent = new Intent(EventSummaryActivity.this, AddChatFormActivity.class);
            Bundle addChatPara = new Bundle();
            addChatPara.putInt("eventId", event.getID());
            addChatIntent.putExtras(addChatPara);
            startActivityForResult(addChatIntent, 13);
        } else if (addAction.equals(ACTIONBTN_ADDMAP)) {
            Bundle mapPara = new Bundle();
            Intent mapIntent = new Intent(EventSummaryActivity.this, AddMapActivity.class);
            mapPara.putInt("eventId", event.getID());
            mapIntent.putExtras(mapPara);
            startActivityForResult(mapIntent, 19);
        } else {
            Intent addPhotoIntent = new Intent(EventSummaryActivity.this, AddPhotoFormActivity.class);
            Bundle addPhotoPara = new Bundle();
            addPhotoPara.putInt("eventId", event.getID());
            addPhotoIntent.putExtras(addPhotoPara);
            startActivityForResult(addPhotoIntent, 12);
        }
    }

    /**
     * Reloads the all-event cache, then updates the heart only if the result is for this event.
     * The flag is also reduced to 1 or 0: a value of 3 shows a red heart and is stored as 1.
     */
    public void shareTofriendCallback(Integer eid) {
        CommonDao.getInstance().dealCache(this, "get_all_event");
        if (event.getID().equals(eid)) {
            if (event.getm_ShareToFriend().byteValue() > 0) {
                shareBtn.setImageResource(R.drawable.redheart);
                event.setm_ShareToFriend(new Byte("1"));
            } else {
                shareBtn.setImageResource(R.drawable.greyheart);
                event.setm_ShareToFriend(new Byte("0"));
            }
        }
    }

    /**
     * Returns true for every view, so no long press falls through to a click.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
        case R.id.title:
            shakeBtn.triggerShake();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Splits the event address at its first '?', and appends the event id and device id to any
     * existing parameters. An address "page?x=1" gives base "page" and parameters
     * "x=1&id=42&udid=…". The result is signed before opening.
     */
    public void goEventWebPage() {
        String addr;
        String urlPara;
        String p = "id=" + event.getID() + "&udid=" + CommonDao.getInstance().getDevice_id();
        if (event.getAddress().contains("?")) {
            addr = event.getAddress().substring(0, event.getAddress().indexOf("?"));
            urlPara = event.getAddress().substring(event.getAddress().indexOf("?") + 1) + "&" + p;
        } else {
            addr = event.getAddress();
            urlPara = p;
        }

        String url = CodeUtils.getSigatureUrl(addr, urlPara);

        CommonDao.getInstance().goBrowser(this, url, event.getTitle());
    }

    /**
     * Runs one load of the event's content. The boolean flags are passed to the DAOs as given. It
     * fills entityList for the timeline and itList for the theme tiles, and notes whether the user
     * owns any item (hasItemsFlag) or any quiz has an answer (hasAnswer).
     */
    public class EntityTask extends AsyncTask<Object, Void, Object> {
        List<Entity> entityList = new ArrayList<Entity>();
        List<Item> itList = new ArrayList<Item>();

        private boolean hasItemsFlag = false;
        private boolean hasAnswer = false;
        private Boolean photoFlag;
        private Boolean mapFlag;
        private Boolean chatFlag;
        private Boolean likeFlag;
        private Boolean quizFlag;

        public EntityTask(Boolean photoFlag, Boolean mapFlag, Boolean chatFlag, Boolean likeFlag, Boolean quizFlag) {
            this.photoFlag = photoFlag;
            this.mapFlag = mapFlag;
            this.chatFlag = chatFlag;
            this.likeFlag = likeFlag;
            this.quizFlag = quizFlag;
        }

        /**
         * Fetches every content type and replaces the shared DataCache lists. It then converts the
         * results into entities, keeping only the chosen author when userIdFilter is set.
         */
        protected Object doInBackground(Object... objects) {
            List<Photo> photos = PhotoDao.getInstance().getAllPhoto(photoFlag, event.getID());
            // The previous list object is emptied before the reference is replaced. A saved
            // reference to it in photoCache or chatCache then sees an empty list.
            DataCache.photoList.clear();
            DataCache.photoList = photos;
            List<GeoInfo> geoInfos = MapDao.getInstance().getAllMap(mapFlag, event.getID());
            if (DataCache.geoInfoList != null)
                DataCache.geoInfoList.clear();
            DataCache.geoInfoList = geoInfos;
            List<Chat> chats = ChatDao.getInstance().getAllChat(chatFlag, event.getID(), Chat.TYPE_CHAT.toString());
            DataCache.chatList.clear();
            DataCache.chatList = chats;
            // Chats are ordered with ChatComparator before they are stored and used for the theme
            // items below.
            Collections.sort(DataCache.chatList, new ChatComparator());
            List<Like> likes = LikeDao.getInstance().getLikeList(likeFlag, event.getID(), "0", "100");
            DataCache.likeList = likes;
            // If the event has quizzes but none are cached, the quiz fetch is forced even when the
            // caller passed false.
            if (!quizFlag && event.getTotalQuiz() > 0 && (DataCache.quizList == null || DataCache.quizList.size() == 0))
                quizFlag = true;
            List<Quiz> quizs;
            // During an exam, the in-memory quiz list is kept rather than refetched.
            if (event.isExamFlag()) {
                quizs = DataCache.quizList;
            } else {
                quizs = QuizDao.getInstance().getQuizList(quizFlag, event.getID(), "0", "200");
                DataCache.quizList = quizs;
            }

            // Photos whose title starts with "#" are left out of the timeline but still count for
            // hasItemsFlag. hasGeoItem is set only while no author filter is active.
            if (photos != null) {
                for (Photo p : photos) {
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                        if (userIdFilter.equals(p.getAccountID())) {
                            if (p.getTitle() == null || !p.getTitle().startsWith("#"))
                                entityList.add(p.generateEntity());
                        }
                    } else {
                        if (p.getTitle() == null || !p.getTitle().startsWith("#"))
                            entityList.add(p.generateEntity());
                        if (!event.hasGeoItem && CommonDao.getInstance().validateLocation(p.getLat(), p.getLog())) {
                            event.hasGeoItem = true;
                        }
                    }
                }
            }

            // Collects the geo items that pass the checks below, for Item.generateItemList.
            List<GeoInfo> tmpGList = new ArrayList<GeoInfo>();
            if (chats != null) {
                for (Chat o : chats) {
                    if (CommonDao.getInstance().isOwner(null, o.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                        if (userIdFilter.equals(o.getAccountID())) {
                            entityList.add(o.generateEntity());
                        }
                    } else {
                        entityList.add(o.generateEntity());
                        if (!event.hasGeoItem && CommonDao.getInstance().validateLocation(o.getLat(), o.getLog())) {
                            event.hasGeoItem = true;
                        }
                    }
                }
            }
            if (likes != null) {
                for (Like p : likes) {
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    if (userIdFilter != null && userIdFilter.length() > 0) {
                        if (userIdFilter.equals(p.getAccountID())) {
                            entityList.add(p.generateEntity());
                        }
                    } else {
                        entityList.add(p.generateEntity());
                    }
                }
            }
            if (quizs != null) {
                for (Quiz p : quizs) {
                    if (CommonDao.getInstance().isOwner(null, p.getAccountID())) {
                        hasItemsFlag = true;
                    }
                    // Test and study events never show quizzes as timeline tiles. hasAnswer is
                    // still computed from every quiz.
                    if (!(event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue())) {
                        if (userIdFilter != null && userIdFilter.length() > 0) {
                            if (userIdFilter.equals(p.getAccountID())) {
                                entityList.add(p.generateEntity());
                            }
                        } else {
                            entityList.add(p.generateEntity());
                        }
                    }

                    if (p.getAnswer() != null && p.getAnswer().length() > 0) {
                        hasAnswer = true;
                    }
                }
            }
            if (geoInfos != null) {
                for (GeoInfo o : geoInfos) {
                    // Skips impossible coordinates and any point with latitude or longitude
                    // exactly 0. For example (0, 10) and (95, 10) are dropped, while (48.1, 11.5)
                    // is kept.
                    if (o.getLat() < -90 || o.getLat() > 90 || o.getLog() < -180 || o.getLog() > 180 || o.getLat() == 0 || o.getLog() == 0) {
                        continue;
                    }

                    if (CommonDao.getInstance().isOwner(null, o.getAccountID())) {
                        hasItemsFlag = true;
                    }

                    // Mobile-type events also drop geo items of type 2 from both the timeline and
                    // the theme items.
                    if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()) {
                        if (o.getType() != 2) {
                            if (userIdFilter != null && userIdFilter.length() > 0) {
                                if (userIdFilter.equals(o.getAccountID())) {
                                    entityList.add(o.generateEntity());
                                }
                            } else {
                                entityList.add(o.generateEntity());
                            }
                            tmpGList.add(o);
                        }
                    } else {
                        if (userIdFilter != null && userIdFilter.length() > 0) {
                            if (userIdFilter.equals(o.getAccountID())) {
                                entityList.add(o.generateEntity());
                            }
                        } else {
                            entityList.add(o.generateEntity());
                        }
                        tmpGList.add(o);
                    }

                    if (!event.hasGeoItem && CommonDao.getInstance().validateLocation(o.getLat(), o.getLog())) {
                        event.hasGeoItem = true;
                    }
                }
            }

            // Entities are sorted by time first, then grouped through Entity.groupByExtraInfo.
            EntityTimeComparator comparator = new EntityTimeComparator();
            Collections.sort(entityList, comparator);
            entityList = Entity.groupByExtraInfo(entityList);

            if (event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
                // Theme items use the full shared photo and chat lists, so the author filter does
                // not affect them. Geo items come only from the checked ones.
                itList = Item.generateItemList(event.getID(), DataCache.photoList, DataCache.chatList, tmpGList);
            }

            // Rebuilt only from an unfiltered, non-empty load, so filtering keeps the full author
            // list. Each account is taken once, from its first entity, and sorted by name. Three
            // authors give four entries with "All" first. A single author clears the list, so the
            // popup is not offered.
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
                    users.add(0, new User("", ApplicationContext.getResString(R.string.ALL)));
                } else {
                    users.clear();
                }
            }

            // For an original id below -10000, the event with the positive id is looked up in the
            // cache. If its item type is 2, 6 or 5, that item is added as a theme item of type 0,
            // 1 or 2. Its url is the photo url, the title, or a static map url built from the
            // item's coordinates.
            if (event.getOriginalID() < -10000) {
                DeviceLocationInfo princeEvent = DataCache.eventCache.get(Math.abs(event.getOriginalID()));
                if (princeEvent != null && princeEvent.getItem() != null && (princeEvent.getItem().itemType == 2 || princeEvent.getItem().itemType == 6 || princeEvent.getItem().itemType == 5)) {
                    Item princeItem = new Item();
                    princeItem.eventId = princeEvent.getID();
                    princeItem.itemId = null;
                    princeItem.modifyDate = DateUtils.parseDateString(princeEvent.getItem().time, null);
                    if (princeEvent.getItem().itemType == 2) {
                        princeItem.type = 0;
                        princeItem.url = princeEvent.getItem().photoUrl;
                    } else if (princeEvent.getItem().itemType == 6) {
                        princeItem.type = 1;
                        princeItem.url = princeEvent.getItem().title;
                    } else if (princeEvent.getItem().itemType == 5) {
                        princeItem.type = 2;
                        princeItem.url = CodeUtils.parseStaticMapUrl(princeEvent.getItem().itemLat, princeEvent.getItem().itemLog);
                    }

                    if (event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
                        itList.add(princeItem);
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. It restores the handler that pull-down cleared, fills the
         * timeline, and rebuilds the theme tiles, or the map items for map startups. It then sets
         * quiz buttons and the browser button.
         */
        protected void onPostExecute(Object result) {
            if (refreshView.isRefreshing()) {
                CommonDao.getInstance().setCurrentHandler(EventSummaryActivity.this);
                refreshView.finishRefresh();
            }
            listView.setEntityList(entityList);
            listView.addMorePhotos();

            if (event.getStartUp().byteValue() != DeviceLocationInfo.STARTUP_MAP.byteValue()) {
                themeTileGroup.recycle();
                themeTileGroup.init(event, itList);
            } else {
                mapComponent.setItems(entityList);
            }

            if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue()) {
                if (DataCache.quizList != null && DataCache.quizList.size() > 0) {
                    // The start button shows whenever the shared quiz list has entries; the submit
                    // check below depends on it.
                    startBtn.setVisibility(View.VISIBLE);
                } else {
                    startBtn.setVisibility(View.GONE);
                }

                // Submitting is offered while quizzes are loaded and none has an answer yet.
                if (hasAnswer || startBtn.getVisibility() != View.VISIBLE) {
                    submitBtn.setVisibility(View.GONE);
                } else {
                    submitBtn.setVisibility(View.VISIBLE);
                }
            }

            // When the user owns an item here, checkBrowserGo(true) only shows the browser button
            // instead of opening the browser.
            if (hasItemsFlag) {
                checkBrowserGo(true);
            }
        }
    }

    /**
     * refresh follower list
     */
    public class FollowerTask extends AsyncTask<Object, Void, Object> {

        /**
         * Exceptions are printed and the task returns null either way; the result is not read.
         */
        @Override
        protected Object doInBackground(Object... paras) {
            try {
                FollowerDao.getInstance().getFollower(true, event.getID().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only readings that CommonDao.checkSensor accepts act as a shake, and only for events
        // with a non-negative id that are not private.
        if (CommonDao.getInstance(this).checkSensor(sensorEvent) && event.getID() >= 0) {
            if (event.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
                shakeBtn.triggerShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Acts only on a message whose "close" entry is true. It builds a voice operation from the
     * recording's file name, path, size and duration.
     */
    class AudioRecordHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().containsKey("close") && msg.getData().getBoolean("close")) {
                Operation op = new Operation();
                op.setParas(msg.getData().getString("fileName"));
                op.setLocalPath(msg.getData().getString("path"));
                op.setAction(Operation.ACTION_ADD_VOICE);
                op.setEventId(event.getID());
                op.setTime(System.currentTimeMillis());
                op.setSize(msg.getData().getLong("size"));
                op.setDuration(msg.getData().getLong("duration"));
                // Stick-startup events send the recording to the chat form (request 13) instead of
                // queueing it here, so the operation built above is not saved in that case.
                if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STICK.byteValue()) {
                    Intent goAddChatIn = new Intent(EventSummaryActivity.this, AddChatFormActivity.class);
                    Bundle goAddChatPara = new Bundle();
                    goAddChatPara.putInt("eventId", event.getID());
                    goAddChatPara.putString("path", op.getLocalPath());
                    goAddChatPara.putString("fileName", op.getParas());
                    goAddChatPara.putLong("duration", op.getDuration());
                    goAddChatPara.putLong("size", op.getSize());
                    goAddChatIn.putExtras(goAddChatPara);
                    startActivityForResult(goAddChatIn, 13);
                } else {
                    if (CommonDao.getInstance().isPremium() && SettingDao.getPhotoLocation(EventSummaryActivity.this)) {
                        long lastUpdateTime = SettingDao.getLocationGeoTime(EventSummaryActivity.this);
                        // Same 15-minute rule as text posts, but only coordinates are attached,
                        // without an address.
                        if (System.currentTimeMillis() - lastUpdateTime < 60 * 60 * 1000 / 4) {
                            op.setGeocode(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
                        }
                    }
                    DatabaseManager.getInstance(EventSummaryActivity.this).saveOrUpdateOpera(op);
                    DatabaseManager.getInstance().deleteAutoItems(eventId);
                    CommonDao.getInstance(EventSummaryActivity.this).dealCache(EventSummaryActivity.this, "excute_operation");
                    // Registers the recording's local path, passing it as both arguments, once the
                    // operation is queued.
                    DatabaseManager.getInstance(EventSummaryActivity.this).insertFile(op.getLocalPath(), op.getLocalPath());
                    listView.scrollTo(0, 0);
                    refresh(true);
                }
            }
        }
    }

    /**
     * Queues the text command "?" like sendTagOnly. It does not refresh; option 10 reaches it
     * without a reload.
     */
    private void toShake() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", event.getID());
            json.put("type", Chat.TYPE_CHAT.toString());
            json.put("takentime", System.currentTimeMillis());
            json.put("message", "?");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Operation op = new Operation();
        op.setAction(Operation.ACTION_ADD_TEXT);
        op.setEventId(event.getID());
        op.setParas(json.toString());
        DatabaseManager.getInstance().saveOrUpdateOpera(op);
        DatabaseManager.getInstance().deleteAutoItems(eventId);

        CommonDao.getInstance().dealCache(this, "excute_operation");
    }

    /**
     * Sets the author filter and reloads with every update flag false. An empty id, as the "All"
     * entry passes, shows everyone again.
     */
    public void filterUser(String userId, String userName) {
        userIdFilter = userId;
        if (entityTask != null && !entityTask.isCancelled()) {
            entityTask.cancel(true);
        }
        entityTask = new EntityTask(false, false, false, false, false);
        entityTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Android delivers results before onResume, so activityFlag is still false and the refresh
        // calls below return at once. The update flags they set stay on the event, and onResume's
        // refresh then loads those types.
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            // Camera (0) and gallery (1) results are handed to the photo form with the image path;
            // its own result returns as request 12.
            if (requestCode == 0 || requestCode == 1) {
                Intent addPhotoIntent = new Intent(EventSummaryActivity.this, AddPhotoFormActivity.class);
                Bundle addPhotoPara = new Bundle();
                addPhotoPara.putInt("eventId", event.getID());
                if (requestCode == 0)
                    addPhotoPara.putString("filePath", FileManager.getInstance().getCameraCapturePath());
                else if (requestCode == 1) {
                    addPhotoPara.putString("filePath", FileManager.getInstance().getPickPhotoPath(this, intent));
                }
                addPhotoPara.putInt("requestCode", requestCode);
                addPhotoIntent.putExtras(addPhotoPara);
                startActivityForResult(addPhotoIntent, 12);
            } else if (requestCode == 12) {
                event.setUpdatePhotoFlag(true);
                listView.scrollTo(0, 0);
                refresh();
            } else if (requestCode == 16) {
                event.setUpdatePhotoFlag(true);
                listView.scrollTo(0, 0);
                refresh();
            } else if (requestCode == 13) {
                event.setUpdateChatFlag(true);
                listView.scrollTo(0, 0);
                refresh();
            } else if (requestCode == 19) {
                event.setUpdateMapFlag(true);
                listView.scrollTo(0, 0);
                refresh();
            } else if (requestCode == 17) {
                // Forwards the followId extra unchanged to this screen's caller and closes.
                Bundle b = intent.getExtras();
                Intent retIn = new Intent();
                Bundle para = new Bundle();
                para.putInt("followId", b.getInt("followId"));
                retIn.putExtras(para);
                setResult(RESULT_OK, retIn);
                finish();
            }
            else if(requestCode == 18){
                // The sort screen returns a code string of digits: 0 photos, 1 map, 2 chats, 3
                // likes, 4 quizzes. For example "02" marks photos and chats. refresh is not
                // forced, so only those flags trigger a load.
                Bundle b = intent.getExtras();
                if (b.containsKey("code")) {
                    String code = b.getString("code");
                    if(code.contains("0")){
                        event.setUpdatePhotoFlag(true);
                    }
                    if(code.contains("2")){
                        event.setUpdateChatFlag(true);
                    }
                    if(code.contains("1")){
                        event.setUpdateMapFlag(true);
                    }
                    if(code.contains("3")){
                        event.setUpdateLikeFlag(true);
                    }
                    if(code.contains("4")){
                        event.setUpdateQuizFlag(true);
                    }
                    refresh();
                }
            }
        }
    }

    /**
     * Applies only to location-type events whose address starts with "http" and which the user
     * does not own. flag false opens the browser at once; flag true only shows browserBtn.
     */
    public void checkBrowserGo(boolean flag) {
        if (DeviceLocationInfo.DEVICETYPE_LOCATION.equals(event.getType()) && event.getAddress() != null && event.getAddress().startsWith("http") && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
            if (flag) {
                browserBtn.setVisibility(View.VISIBLE);
            } else {
                CommonDao.getInstance().goBrowser(this, event.getAddress(), event.getTitle());
            }
        }
    }
}
