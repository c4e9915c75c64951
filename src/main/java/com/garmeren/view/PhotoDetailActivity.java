/*
 * Shows one event's photos in a swipeable pager, one PhotoPage per photo, with a bottom bar whose
 * controls change with the kind of photo on screen. onCreate reads the event id, an optional start
 * photo id and an auto-play flag from the intent, builds views and listeners, then calls refresh,
 * whose DataLoadTask fills DataCache.photoList (in the background, when asked to reload) and
 * rebuilds the pages on the UI thread. Every page change goes through setCurrentPic and showPic,
 * which keep the shared `photo` field, the "n/m" label and the bottom bar in step with the visible
 * page. An optional timer advances pages through playHandler, and touches, bar buttons, pause and
 * stop cancel it. Menu choices, dialogs, recordings and results of launched forms come back
 * through callback, onActivityResult and the two inner Handler classes, and each of these acts on
 * the photo of the current page.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.PhotoPagerAdapter;
import com.garmeren.view.component.AddItemPanel;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.HoldTalkButton;
import com.garmeren.view.component.MessageEditView;
import com.garmeren.view.component.PhotoPage;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.PressHoldTextButton;
import com.garmeren.view.component.PromoteAlertDialog;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.component.ShareDialog;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DeletePhotoAudioTask;
import com.garmeren.view.task.DeletePhotoTask;
import com.garmeren.view.task.SavePhotoToLibTask;
import com.garmeren.view.task.UpdatePhotoAudioTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that is its own hold listener for the unlock button, sensor listener for shake
 * detection, refresh and callback target for tasks and the pop-up menu, page listener for the
 * pager and touch listener that stops auto play. Most handlers read the shared `photo` field, so
 * it must match the visible page before they run.
 */
public class PhotoDetailActivity extends Activity implements PressHoldTextButton.OnHoldListener, SensorEventListener, RefreshHandler, CallbackHandler, ViewPager.OnPageChangeListener, AddEventHandler,
        View.OnTouchListener {
    private static final int ITEM_NAME = 0;
    private static final int ITEM_VOTES = 1;
    private static final int ITEM_COMMENT = 2;
    private static final int ITEM_FORWARDS = 3;
    private ViewPager photoContainer;
    /**
     * Single handler shared by every PhotoPage, the hold-to-talk button and the recording dialog;
     * it turns finished recordings into comments or photo audio for the current page.
     */
    private AudioRecordHandler handler;
    /**
     * Pager position last set by setCurrentPic or changePic; changePic adds its step to this
     * value, so it has to track the pager.
     */
    private Integer currIndex = 0;
    private TextView indexView;
    /**
     * Looked up in DataCache.eventCache with the "id" extra; when no event is found onCreate
     * finishes before any view is set up.
     */
    private DeviceLocationInfo event;
    private RelativeLayout photoBar;
    private ImageButton jfyBtn;
    private ImageButton sendBtn;
    private ImageButton operaBtn;
    private Button likeBtn;
    private Button trashBtn;
    private MessageEditView messageBtn;
    private HoldTalkButton holdTalkBtn;
    /**
     * Photo of the visible page; showPic sets it on every page change, and the share, menu,
     * delete, like, shake and recording code all read it.
     */
    private Photo photo;
    /**
     * Starts as the "id" extra; setEventId can later swap a negative value for another id.
     */
    private Integer eventId;
    /**
     * Id of the photo auto play last landed on; finish returns it to the caller while the timer is
     * running.
     */
    private Integer autoItemId;
    private PhotoPagerAdapter pagerAdapter;
    private BackButton backBtn;
    private PressHoldTextButton unlockBtn;
    private AddItemPanel addItemPanel;
    /**
     * Choices of showPhotoUploadDialog; position 0 opens the camera and position 1 the image
     * picker.
     */
    private static final CharSequence[] items = {ApplicationContext.getResString(R.string.TAKE_PHOTO_FROM_CAMERA),
            ApplicationContext.getResString(R.string.PICK_PHOTO_FROM_LIBRARY)};
    /**
     * Replaced by a new Timer in stopPlay, because a cancelled java.util.Timer refuses further
     * schedules.
     */
    private Timer playTimer;
    private Handler playHandler;
    /**
     * True only between startPlay and the next stopPlay; showPic skips its own audio start while
     * it is set, and stopPlay does nothing while it is false.
     */
    private Boolean timerRunningFlag = false;
    /**
     * Photo id to select after the next data load; set from the "photoId" extra, by changePic and
     * by refresh with two arguments.
     */
    private Integer initPhotoId = null;
    private MessagePostHandler msgHandler;
    /**
     * Set when the intent carries "autoPlay"; DataLoadTask starts the timer once and clears it, so
     * later reloads do not restart auto play.
     */
    private Boolean autoPlayFlag = false;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, final int which) {
            dialog.cancel();
            toShake();
        }
    };

    /**
     * Pages report an id and an unlock flag here; the bar is reconfigured only when the id is the
     * current photo's, so a page that is not on screen can't change the buttons.
     */
    private CallbackHandler fromPhotoPageCallback = new CallbackHandler() {
        @Override
        public void callback(Object... paras) {
            if (photo != null && paras != null && paras.length > 1) {
                if (paras[0] instanceof Integer) {
                    Integer callbackId = (Integer) paras[0];
                    // The second argument is cast without a type check, so callers must pass a
                    // Boolean after the Integer id.
                    Boolean unlockFlag = (Boolean) paras[1];
                    if (callbackId.intValue() == photo.getID()) {
                        configBottomBar(unlockFlag);
                    }
                }
            }
        }
    };

    /**
     * Action codes put into the action list given to PopMenu in showPhotoOperaDialog; the chosen
     * one comes back as paras[0] of callback and picks its switch case.
     */
    private final int CALLBACK_ACTION_SAVEPHOTO = 0;
    private final int CALLBACK_ACTION_EDITPHOTO = 1;
    private final int CALLBACK_ACTION_DELETEPHOTO = 2;
    private final int CALLBACK_ACTION_DELETEAUDIO = 3;
    private final int CALLBACK_ACTION_PROMOTE = 4;
    private final int CALLBACK_ACTION_REPLACEAUDIO = 5;
    private final int CALLBACK_ACTION_RECENTAUDIO = 6;
    private final int CALLBACK_ACTION_REPORT = 7;

    /**
     * Order matters: initParas must find the event before initView and initListener run, and the
     * return after finish keeps them from running on an activity that is closing.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);

        initParas();
        if (event == null) {
            finish();
            return;
        }
        initView();
        initListener();
        playTimer = new Timer();
        // Built on the main thread so that messages sent from the timer thread in startPlay update
        // views on the UI thread.
        playHandler = new Handler() {
            public void handleMessage(Message msg) {
                Boolean b = msg.getData().getBoolean("para");
                // A true "para" advances one page, wrapping from the last page to the first; with
                // 3 pages and currIndex 2 the pager goes to 0, otherwise changePic(1) moves on by
                // one.
                if (b) {
                    if (currIndex == pagerAdapter.getCount() - 1) {
                        photoContainer.setCurrentItem(0);
                        setCurrentPic(0);
                    } else {
                        changePic(1);
                    }

                    // remember the item shown by auto play and play its audio unless it is a nudge
                    PhotoPage item = pagerAdapter.getIndexView(photoContainer.getCurrentItem());
                    autoItemId = item.getPhoto().getID();
                    if (!Entity.checkNudge(item.getPhoto().getOriginalID(), item.getPhoto().getFromID(), item.getPhoto().getAccountID())) {
                        item.playPhotoAudio();
                    }

                } else {
                    // A false "para" only clears the running flag and leaves the timer alone.
                    timerRunningFlag = false;
                }
            }
        };
        // One argument makes refresh skip the server reload and rebuild the pages from the cached
        // DataCache.photoList; the value passed is not read.
        refresh(false);
    }

    /**
     * The sensor registered here is unregistered in onPause and onStop.
     */
    public void onResume() {
        super.onResume();
        CommonDao.getInstance(this).registerSensor(this);

        // The bounds check keeps a pager with no pages, or a position outside the adapter, from
        // being looked up; the current page is then reset and loaded again.
        if (pagerAdapter != null && photoContainer != null && pagerAdapter.getCount() > 0 && photoContainer.getCurrentItem() >= 0
                && photoContainer.getCurrentItem() < pagerAdapter.getCount()) {
            Integer index = photoContainer.getCurrentItem();
            PhotoPage currView = pagerAdapter.getIndexView(index);
            currView.resetPhoto();
            currView.load();
        }

    }

    /**
     * stopPlay runs before the flag is cleared because it only cancels the timer while
     * timerRunningFlag is true; clearing the flag first would leave the timer running.
     */
    public void onPause() {
        stopPlay();
        ImageLoader.stop();
        timerRunningFlag = false;
        super.onPause();

        CommonDao.getInstance(this).unregisterSensor(this);

    }

    /**
     * Stops audio and recycles every page before closing; while auto play is running, the last
     * auto-played photo id is returned as RESULT_OK under "autoItemId".
     */
    public void finish() {
        AudioSwitchPlayer.forceStop();
        if (pagerAdapter != null) {
            pagerAdapter.recycle();
        }
        if (timerRunningFlag) {
            Intent closeIntent = new Intent();
            Bundle para = new Bundle();
            para.putInt("autoItemId", autoItemId);
            closeIntent.putExtras(para);
            setResult(RESULT_OK, closeIntent);
            // Called inside the branch because stopPlay needs the flag still set to cancel the
            // timer.
            stopPlay();
            timerRunningFlag = false;
        }
        super.finish();
    }

    /**
     * Only a negative current id that equals localId is replaced; any other call leaves eventId as
     * it was.
     */
    public void setEventId(Integer localId, Integer eventId) {
        if (this.eventId < 0 && localId.equals(this.eventId)) {
            this.eventId = eventId;
        }
    }

    /**
     * No arguments, or any count but one, reloads from the server; one argument uses only the
     * cache. Two arguments also reload, and in addition ask DataLoadTask to land on the page
     * before the current one, e.g. from position 3 the page at position 2 is selected after the
     * reload.
     */
    public void refresh(Object... paras) {
        Boolean tmp = true;
        if (paras != null) {
            if (paras.length == 1) {
                tmp = false;
            }
            // The photo id of the page before the current one, by adapter position, is taken
            // only when there is such a page.
            if (paras.length == 2 && pagerAdapter.getCount() > 0) {
                int index = photoContainer.getCurrentItem();
                if (index > 0) {
                    PhotoPage prevPhoto = pagerAdapter.getIndexView(index - 1);
                    initPhotoId = prevPhoto.getPhoto().getID();
                }
            }
        }

        // The load always runs asynchronously, so the pager shows its old pages until
        // onPostExecute replaces them.
        DataLoadTask task = new DataLoadTask(PhotoDetailActivity.this, tmp);
        task.execute();
    }

    /**
     * Loads the photo list off the UI thread and swaps in new pages on it; pages and index belong
     * to one run, so each refresh needs a new task.
     */
    private class DataLoadTask extends AsyncTask {
        private List<PhotoPage> pages = new ArrayList<PhotoPage>();
        private int index = 0;
        private PhotoDetailActivity activity;
        private Boolean remoteFlag;

        DataLoadTask(PhotoDetailActivity activity, Boolean remoteFlag) {
            this.activity = activity;
            this.remoteFlag = remoteFlag;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // Without remoteFlag nothing is fetched and onPostExecute works from whatever
                // DataCache.photoList already holds.
                if (remoteFlag) {
                    if (DataCache.photoList != null) {
                        DataCache.photoList.clear();
                    }
                    // The old list is emptied and replaced before the fetch, so if getAllPhoto
                    // throws, the catch below leaves an empty list and onPostExecute builds no
                    // pages.
                    DataCache.photoList = new ArrayList<Photo>();
                    if (event != null) {
                        DataCache.photoList.addAll(PhotoDao.getInstance().getAllPhoto(remoteFlag, event.getID()));
                    }
                }
            } catch (Exception exc)
            {
                exc.printStackTrace();
            } catch (Error err) {
                err.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (DataCache.photoList != null) {
                    int pageIndex = 0;
                    for (Photo p : DataCache.photoList) {
                        // A voice recording stored locally for the photo overrides the audio url
                        // from the list, so a recording not yet sent to the server still plays.
                        String path = DatabaseManager.getInstance(PhotoDetailActivity.this).getOperationPath(p.getFollowingID(), p.getID(), Operation.ACTION_PHOTO_VOICE);
                        if (path != null && path.length() > 0)
                            p.setAudioUrl(path);
                        PhotoPage page = PhotoPage.createPage(PhotoDetailActivity.this, event, p, photoContainer, handler);
                        pages.add(page);
                        page.setCallbackHandler(fromPhotoPageCallback);
                        if (activity.initPhotoId != null && activity.initPhotoId.equals(p.getID())) {
                            index = pageIndex;
                        }
                        pageIndex++;
                    }
                    // This first-photo value is only provisional; setCurrentPic below calls
                    // showPic, which sets `photo` to the selected page's photo.
                    if (DataCache.photoList.size() > 0) {
                        photo = DataCache.photoList.get(0);
                    } else {
                        photo = null;
                    }
                }
                // Old pages are recycled before the adapter list is cleared, and the adapter is
                // told of the change before the position is set, so setCurrentItem sees the new
                // count.
                photoContainer.removeAllViews();
                for (PhotoPage v : pagerAdapter.getListViews()) {
                    v.recycle();
                }
                pagerAdapter.getListViews().clear();
                for (PhotoPage pv : pages) {
                    pagerAdapter.getListViews().add(pv);
                }
                pagerAdapter.notifyDataSetChanged();
                photoContainer.setCurrentItem(index);
                setCurrentPic(index);

                // The id is read after startPlay so finish can report the start page even if the
                // timer never advances.
                if (autoPlayFlag) {
                    startPlay();
                    autoItemId = pagerAdapter.getIndexView(index).getPhoto().getID();
                    autoPlayFlag = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeats the cleanup of onPause so audio and the timer are stopped even when the activity is
     * stopped directly.
     */
    public void onStop() {
        super.onStop();
        stopPlay();
        timerRunningFlag = false;
        AudioSwitchPlayer.forceStop();
        CommonDao.getInstance(this).unregisterSensor(this);
    }


    /**
     * The timer is cancelled and dropped here, so no tick reaches playHandler after the activity
     * is destroyed.
     */
    public void onDestroy() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        super.onDestroy();
    }

    private void initParas() {
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        // Bundle.getInt gives 0 when "id" is absent, and the event lookup then uses 0.
        eventId = bundle.getInt("id");
        event = DataCache.eventCache.get(eventId);
        if (bundle.containsKey("photoId")) {
            initPhotoId = bundle.getInt("photoId");
        }

        // Only the presence of "autoPlay" is checked; its value is ignored.
        if (bundle.containsKey("autoPlay")) {
            autoPlayFlag = true;
        }
    }

    /**
     * Finds the views and wires the pager, adapter and handlers; initListener and every later
     * method rely on these fields being set here.
     */
    private void initView() {
        unlockBtn = (PressHoldTextButton) this.findViewById(R.id.unlockBtn);
        photoBar = (RelativeLayout) this.findViewById(R.id.photoBar);
        sendBtn = (ImageButton) this.findViewById(R.id.sendBtn);
        jfyBtn = (ImageButton) this.findViewById(R.id.jfyBtn);
        operaBtn = (ImageButton) this.findViewById(R.id.operaBtn);
        trashBtn = (Button) this.findViewById(R.id.trashBtn);
        RelativeLayout.LayoutParams trashLayout = (RelativeLayout.LayoutParams) trashBtn.getLayoutParams();
        // A right margin of half the device width keeps the trash button in the left half, and the
        // like button's left margin below keeps it in the right half; on a 720-pixel-wide screen
        // both margins are 360.
        trashLayout.setMargins(5, 5, CommonDao.getInstance().getDevice_width() / 2, 5);
        likeBtn = (Button) this.findViewById(R.id.likeBtn);
        RelativeLayout.LayoutParams likeLayout = (RelativeLayout.LayoutParams) likeBtn.getLayoutParams();
        likeLayout.setMargins(CommonDao.getInstance().getDevice_width() / 2, 5, 5, 5);
        backBtn = (BackButton) this.findViewById(R.id.backBtn);
        // Shows the navigation text CommonDao holds, the same "n/m" text showPic stores there.
        backBtn.setText(CommonDao.getInstance().getNavigate());
        photoContainer = (ViewPager) this.findViewById(R.id.photoContainer);

        pagerAdapter = new PhotoPagerAdapter();

        photoContainer.setAdapter(pagerAdapter);
        photoContainer.setOnPageChangeListener(this);
        photoContainer.setOnTouchListener(this);
        indexView = (TextView) this.findViewById(R.id.indexView);
        holdTalkBtn = (HoldTalkButton) this.findViewById(R.id.holdTalkBtn);
        messageBtn = (MessageEditView) this.findViewById(R.id.messageBtn);
        handler = new AudioRecordHandler();
        msgHandler = new MessagePostHandler();
        messageBtn.setCallbackHandler(msgHandler);
        // Recording and typed messages from these two controls come back through
        // AudioRecordHandler and MessagePostHandler.
        holdTalkBtn.setCallbackHandler(handler);
        holdTalkBtn.setMainView(photoContainer);
        addItemPanel = (AddItemPanel) findViewById(R.id.addItemPanel);
    }

    private void initListener() {
        // The three panel listeners open, in order, the camera (request 0), the chat form (request
        // 13) and the map form (request 19); onActivityResult continues each one.
        addItemPanel.setAllOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri = null;
                try {
                    // If the capture file can't be created the exception is printed and the camera
                    // intent is sent with a null output uri.
                    uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, 0);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addChatIntent = new Intent(PhotoDetailActivity.this, AddChatFormActivity.class);
                Bundle addChatPara = new Bundle();
                addChatPara.putInt("eventId", event.getID());
                addChatPara.putString("to", photo.getAccountID());
                addChatIntent.putExtras(addChatPara);
                startActivityForResult(addChatIntent, 13);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle mapPara = new Bundle();
                Intent mapIntent = new Intent(PhotoDetailActivity.this, AddMapActivity.class);
                mapPara.putInt("eventId", event.getID());
                mapPara.putString("to", photo.getAccountID());
                mapIntent.putExtras(mapPara);
                startActivityForResult(mapIntent, 19);
            }
        });
        // One listener serves every bar button; back and the index label close the activity, and
        // every other button first stops auto play.
        View.OnClickListener prevNextListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v.getId() == R.id.backBtn || v.getId() == R.id.indexView) {
                    finish();
                } else {
                    stopPlay();
                    timerRunningFlag = false;
                    if (v.getId() == R.id.recorderBtn) {

                    }

                    if (v.getId() == R.id.trashBtn) {
                        deletePhoto();
                    } else if (v.getId() == R.id.likeBtn) {
                        likeIt();
                    } else if (v.getId() == R.id.sendBtn) {

                        // Sharing is offered only for photos with a positive id; others get no
                        // dialog.
                        if (photo != null && photo.getID() > 0) {
                            ShareDialog.show(PhotoDetailActivity.this, new ShareDialog.CallbackHandler() {
                                @Override
                                public void callback(int action) {
                                    // ShareDialog actions: 0 opens the nudge form, 1 pins, 2 opens
                                    // the shake dialog and 3 the tag form.
                                    switch (action) {
                                        case 0: {
                                            Intent sendNudgeIntent = new Intent(PhotoDetailActivity.this, NudgeFormActivity.class);
                                            Bundle para = new Bundle();
                                            para.putInt("eventId", event.getID());
                                            para.putInt("itemId", photo.getID());
                                            para.putInt("itemType", 0);
                                            para.putString("memo", photo.getPartJson().toString());
                                            sendNudgeIntent.putExtras(para);
                                            startActivity(sendNudgeIntent);
                                            break;
                                        }
                                        case 1: {
                                            String alertTitle = null;
                                            // The title states the points to earn or pay, e.g. 5
                                            // gives "Earn 5 pts…" and -3 gives "Pay 3 pts…"; zero
                                            // points leaves it null and showFollowAlert skips the
                                            // confirmation.
                                            if (photo.getPoints() > 0) {
                                                alertTitle = "Earn " + photo.getPoints() + " pts to pin it into your event";
                                            } else if (photo.getPoints() < 0) {
                                                alertTitle = "Pay " + Math.abs(photo.getPoints()) + " pts to pin it into your event";
                                            }
                                            showFollowAlert(alertTitle);
                                            break;
                                        }
                                        case 2: {
                                            toShake();
                                            break;
                                        }
                                        case 3: {
                                            toTag();
                                            break;
                                        }
                                    }
                                }
                            }, sendBtn);
                        }
                    } else if (v.getId() == R.id.jfyBtn) {
                        showJustForYouDialog();
                    } else if (v.getId() == R.id.operaBtn) {
                        // The item menu is offered only while a photo is shown.
                        if (photo != null)
                            showPhotoOperaDialog();
                    }


                }

            }
        };
        backBtn.setOnClickListener(prevNextListener);
        indexView.setOnClickListener(prevNextListener);
        sendBtn.setOnClickListener(prevNextListener);
        jfyBtn.setOnClickListener(prevNextListener);
        operaBtn.setOnClickListener(prevNextListener);
        trashBtn.setOnClickListener(prevNextListener);
        likeBtn.setOnClickListener(prevNextListener);
        unlockBtn.setOnHoldListener(this);
    }

    /**
     * With a message the forward form opens only after YES; a null message opens it at once with
     * the same extras.
     */
    private void showFollowAlert(String message) {
        if (message != null) {
            new AlertDialog.Builder(PhotoDetailActivity.this).setCancelable(false).setTitle(ApplicationContext.getResString(R.string.PIN)).setMessage(message)
                    .setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent forwardIntent = new Intent(PhotoDetailActivity.this, ForwardFormActivity.class);
                            Bundle para = new Bundle();
                            para.putInt("itemId", photo.getID());
                            para.putInt("itemType", 0);
                            para.putString("memo", photo.getPartJson().toString());
                            forwardIntent.putExtras(para);
                            startActivity(forwardIntent);
                        }
                    }).setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).show();
        } else {
            Intent forwardIntent = new Intent(this, ForwardFormActivity.class);
            Bundle para = new Bundle();
            para.putInt("itemId", photo.getID());
            para.putInt("itemType", 0);
            para.putString("memo", photo.getPartJson().toString());
            forwardIntent.putExtras(para);
            startActivity(forwardIntent);
        }
    }

    /**
     * Counts one-second ticks and, once more than three have passed with no audio playing, posts a
     * "para" true message to playHandler and starts over. Without audio the first advance comes on
     * the fifth tick, about five seconds after scheduling; while audio plays the count keeps
     * growing and the advance waits until the player stops.
     */
    private void startPlay() {

        try {
            playTimer.scheduleAtFixedRate(new TimerTask() {
                private int count = 0;

                public void run() {
                    if (count > 3 && !AudioSwitchPlayer.isRunning()) {
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putBoolean("para", true);
                        msg.setData(data);
                        // The tick runs on the timer thread, so page changes are handed to
                        // playHandler rather than done here.
                        playHandler.sendMessage(msg);
                        count = 0;
                    } else {
                        count++;
                    }
                }
            }, 1000, 1000);

            timerRunningFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled Timer can't be scheduled again, so a fresh one replaces it for the next
     * startPlay; nothing happens unless auto play is running.
     */
    public void stopPlay() {
        try {
            if (timerRunningFlag) {
                playTimer.cancel();
                playTimer = new Timer();
                timerRunningFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCurrentPic(Integer index) {
        currIndex = index;
        showPic();
    }

    /**
     * Moves by a relative step; the target is checked against the pager's current position, so
     * with 3 pages at position 2 a step of 1 gives 3, which is out of range, and nothing changes.
     */
    public void changePic(Integer arg) {

        if (pagerAdapter.getListViews() == null || pagerAdapter.getListViews().size() == 0) {
            return;
        }

        int prevIndex = photoContainer.getCurrentItem();
        if (arg + prevIndex < 0 || arg + prevIndex >= pagerAdapter.getCount())
            return;
        currIndex = currIndex + arg;
        // When the position changes, ViewPager also calls onPageSelected, which reaches
        // setCurrentPic.
        photoContainer.setCurrentItem(currIndex);
        showPic();
        // Recording the shown photo lets a later refresh return to it.
        initPhotoId = photo.getID();
    }

    /**
     * Syncs the label, the shared `photo`, the bottom bar and audio with the page the pager shows
     * now; the label uses the page's place in the adapter list, e.g. the second of five pages
     * shows "2/5".
     */
    private void showPic() {
        PhotoPage currView = pagerAdapter.getIndexView(photoContainer.getCurrentItem());
        indexView.setText((pagerAdapter.getListViews().indexOf(currView) + 1) + "/" + pagerAdapter.getListViews().size());
        CommonDao.getInstance().setNavigate(indexView.getText().toString());
        photo = currView.getPhoto();

        configBottomBar(currView.getUnlockFlag());

        // Audio of the previous page is stopped before the new page's audio may start.
        AudioSwitchPlayer.forceStop();
        // The send button is visible only in the third case of configBottomBar, so only those
        // photos are stored as the latest visit.
        if (sendBtn.getVisibility() == View.VISIBLE) {
            CommonDao.getInstance().setLastestVisitPhotoUrl(photo.getUrl());
        }

        // While auto play runs, playHandler starts the audio itself, and nudge photos never start
        // audio here.
        if (!timerRunningFlag && !Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID())) {
            currView.playPhotoAudio();
        }
    }

    /**
     * Picks one of three layouts for photos with a positive id: nudge photos (per
     * Entity.checkNudge) show either the unlock button or the add panel depending on unlockFlag;
     * photos with originalID below -2 and an absolute fromID above 2 show the choice, trash and
     * like buttons; all others show share, talk, menu and message. For example originalID -5 with
     * fromID -4 gets the second layout.
     */
    public void configBottomBar(Boolean unlockFlag) {
        if (photo.getID() > 0) {
            photoBar.setVisibility(View.VISIBLE);
            if (Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID())) {
                jfyBtn.setVisibility(View.GONE);
                sendBtn.setVisibility(View.GONE);
                if (unlockFlag) {
                    unlockBtn.setVisibility(View.VISIBLE);
                    holdTalkBtn.setVisibility(View.GONE);
                    operaBtn.setVisibility(View.GONE);
                    messageBtn.setVisibility(View.GONE);
                    addItemPanel.setVisibility(View.GONE);
                } else {
                    unlockBtn.setVisibility(View.GONE);
                    holdTalkBtn.setVisibility(View.GONE);
                    operaBtn.setVisibility(View.GONE);
                    messageBtn.setVisibility(View.GONE);
                    addItemPanel.setVisibility(View.VISIBLE);
                }
                trashBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
            } else if (photo.getOriginalID() < -2 && Math.abs(photo.getFromID()) > 2) {
                jfyBtn.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.GONE);
                trashBtn.setVisibility(View.VISIBLE);
                likeBtn.setVisibility(View.VISIBLE);
                unlockBtn.setVisibility(View.GONE);
                holdTalkBtn.setVisibility(View.GONE);
                operaBtn.setVisibility(View.GONE);
                messageBtn.setVisibility(View.GONE);
                addItemPanel.setVisibility(View.GONE);
            } else {
                jfyBtn.setVisibility(View.GONE);
                sendBtn.setVisibility(View.VISIBLE);
                unlockBtn.setVisibility(View.GONE);
                trashBtn.setVisibility(View.GONE);
                likeBtn.setVisibility(View.GONE);
                holdTalkBtn.setVisibility(View.VISIBLE);
                operaBtn.setVisibility(View.VISIBLE);
                messageBtn.setVisibility(View.VISIBLE);
                addItemPanel.setVisibility(View.GONE);
            }
        } else {
            photoBar.setVisibility(View.GONE);
            jfyBtn.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
            addItemPanel.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the photo's event id and own id as strings, with a view type and titles, to
     * NestedActivity.
     */
    private void goNested(Integer type, String action, String title) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(this, com.garmeren.view.NestedActivity.class);
        paras.putInt("nestedType", type);
        paras.putString("id", photo.getFollowingID().toString());
        paras.putString("itemId", photo.getID().toString());
        paras.putString("backText", "Back");
        paras.putString("action", action);
        paras.putInt("viewtype", 2);
        paras.putString("titleText", title);
        intent.putExtras(paras);
        startActivity(intent);
    }

    public void onSensorChanged(SensorEvent sensorEvent) {
        if (CommonDao.getInstance(this).checkSensor(sensorEvent)) {
            // A shake counts only when CommonDao accepts the sensor event and the photo has
            // originalID of zero or more and a fromID that is null or not negative.
            if (photo != null && photo.getOriginalID() >= 0 && (photo.getFromID() == null || !(photo.getFromID() < 0))) {
                this.toShake();
            }
        }
    }

    /**
     * Same extras as the nudge form, but with item type 2.
     */
    private void toTag() {
        Intent sendNudgeIntent = new Intent(PhotoDetailActivity.this, TagFormActivity.class);
        Bundle para = new Bundle();
        para.putInt("eventId", event.getID());
        para.putInt("itemId", photo.getID());
        para.putInt("itemType", 2);
        sendNudgeIntent.putExtras(para);
        startActivity(sendNudgeIntent);
    }

    private void toShake() {
        String msg = null;
        // Mobile events and those with the private weekend flag get a message without the
        // distance; all others also mention the shake distance from settings.
        if (DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType()) || DeviceLocationInfo.WEEKFLAG_PRIVATE.equals(event.getWeekendFlag())) {
            msg = "Send this photo to shaker in " + SettingDao.getShakeTimein(this) + " secs with passcode.";
        } else {
            msg = "Send this photo to shaker in " + SettingDao.getShakeTimein(this) + " secs within " + SettingDao.getShakeDistance(this) + " meters or with passcode.";
        }
        ShakeDialog.show(this, null, msg, photo.getFollowingID().toString(), photo.getID().toString(), "16", "" + CommonDao.getInstance().getLat(), ""
                + CommonDao.getInstance().getLog(), SettingDao.getShakeTimein(this).toString(), SettingDao.getShakeDistance(this).toString(), null);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Swipes change the page through the same path as programmatic changes, so label, bar and
     * audio stay in sync.
     */
    @Override
    public void onPageSelected(int position) {
        setCurrentPic(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Any touch on the pager stops auto play; returning false leaves the touch to the pager so
     * swiping still works.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        stopPlay();
        return false;
    }

    /**
     * The nudge stays shown only while the unlock button is held; onHoldEnd hides it again.
     */
    public void onHoldStart() {
        PhotoPage currView = pagerAdapter.getIndexView(photoContainer.getCurrentItem());
        if (currView != null) {
            currView.showNudge();
        }
    }

    public void onHoldEnd() {
        PhotoPage currView = pagerAdapter.getIndexView(photoContainer.getCurrentItem());
        if (currView != null) {
            currView.hideNudge();
        }
    }

    /**
     * Builds matching name and action lists, so position n in the menu maps to action n in
     * callback. Save is left out only for photos with originalID -2 and a positive fromID; edit
     * and the three audio items need the photo's owner; delete also allows the event's owner or
     * rank of at least 10000 passing checkRank; promote needs the send button visible and a
     * premium account; report is always present. A non-owner on a shared photo without premium
     * gets just Save and Report.
     */
    public void showPhotoOperaDialog() {
        if (photo != null) {
            List<String> nameList = new ArrayList<String>();
            List<Integer> actionList = new ArrayList<Integer>();
            if (!(photo.getOriginalID() == -2 && photo.getFromID() > 0)) {
                nameList.add(ApplicationContext.getResString(R.string.SAVE_PHOTO_TO_LIBRARY));
                actionList.add(CALLBACK_ACTION_SAVEPHOTO);
            }
            if (CommonDao.getInstance().isOwner(null, photo.getAccountID())) {
                nameList.add(ApplicationContext.getResString(R.string.EDIT));
                actionList.add(CALLBACK_ACTION_EDITPHOTO);
            }
            if (event != null && (CommonDao.getInstance().isOwner(event != null ? event.getEMail() : "", event.getAccountID()) || CommonDao.getInstance().isOwner(null, photo.getAccountID()) || (event.getRank().intValue() >= 10000 && event.checkRank()))) {
                nameList.add(ApplicationContext.getResString(R.string.DELETE));
                actionList.add(CALLBACK_ACTION_DELETEPHOTO);
            }
            if (CommonDao.getInstance(this).isOwner(null, photo.getAccountID())) {
                nameList.add(ApplicationContext.getResString(R.string.RECORD_NEW_AUDIO_IN_PHOTO));
                actionList.add(CALLBACK_ACTION_REPLACEAUDIO);
            }
            if (CommonDao.getInstance(this).isOwner(null, photo.getAccountID()) && CommonDao.getInstance().getLastestVisitAudioUrl() != null && CommonDao.getInstance().getLastestVisitAudioUrl().length() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.USE_RECENT_AUDIO_IN_PHOTO));
                actionList.add(CALLBACK_ACTION_RECENTAUDIO);
            }
            if (CommonDao.getInstance(this).isOwner(null, photo.getAccountID()) && photo.getAudioUrl() != null && photo.getAudioUrl().length() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.DELETE_AUDIO_IN_PHOTO));
                actionList.add(CALLBACK_ACTION_DELETEAUDIO);
            }
            if (sendBtn.getVisibility() == View.VISIBLE && CommonDao.getInstance().isPremium()) {
                nameList.add(ApplicationContext.getResString(R.string.PROMOTE));
                actionList.add(CALLBACK_ACTION_PROMOTE);
            }
            nameList.add(ApplicationContext.getResString(R.string.REPORT));
            actionList.add(CALLBACK_ACTION_REPORT);
            PopMenu.show(this, this, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, operaBtn);
        }
    }

    /**
     * Receives the action code chosen in the pop-up menu and runs it against the current photo.
     */
    @Override
    public void callback(Object... paras) {
        if (paras != null && paras.length > 0 && paras[0] instanceof Integer) {
            Integer action = (Integer) paras[0];
            switch (action) {
                case CALLBACK_ACTION_SAVEPHOTO: {
                    SavePhotoToLibTask saveTask = new SavePhotoToLibTask(photo.getUrl());
                    saveTask.execute();
                    break;
                }
                case CALLBACK_ACTION_EDITPHOTO: {
                    Intent intent = new Intent(this, PhotoFormActivity.class);
                    Bundle bundle = new Bundle();
                    // The edit form's result comes back as request 5, and onActivityResult reloads
                    // the page when it carries a true "flag".
                    bundle.putInt("eventId", photo.getFollowingID());
                    bundle.putInt("originalId", photo.getOriginalID());
                    bundle.putInt("photoId", photo.getID());
                    bundle.putString("title", photo.getName());
                    bundle.putString("description", photo.getDescription());
                    bundle.putInt("index", photo.getIndexNumber());
                    bundle.putString("pageUrl", photo.getPageUrl());
                    bundle.putString("price", photo.getPrice());
                    bundle.putString("discount", photo.getDiscount());
                    bundle.putInt("originalId", photo.getOriginalID());
                    bundle.putInt("points", photo.getPoints());
                    bundle.putDouble("lat", photo.getLat());
                    bundle.putDouble("log", photo.getLog());
                    bundle.putDouble("radius", photo.getRadius());
                    bundle.putString("address", photo.getAddress());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 5);
                    break;
                }
                case CALLBACK_ACTION_DELETEPHOTO: {
                    deletePhoto();
                    break;
                }
                case CALLBACK_ACTION_DELETEAUDIO: {
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_DELETE_AUDIO_IN_PHOTO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new DeletePhotoAudioTask(PhotoDetailActivity.this, photo).execute();
                        }
                    });
                    break;
                }
                case CALLBACK_ACTION_PROMOTE: {
                    PromoteAlertDialog.show(PhotoDetailActivity.this, photo.getFollowingID(), photo.getID(), 2);
                    break;
                }
                case CALLBACK_ACTION_REPLACEAUDIO: {
                    // The recording ends in AudioRecordHandler, which stores the new audio for the
                    // current photo.
                    AudioRecordDialog.show(this, handler, false);
                    break;
                }
                case CALLBACK_ACTION_RECENTAUDIO: {
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_USE_RECENT_AUDIO_IN_PHOTO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            new UpdatePhotoAudioTask(PhotoDetailActivity.this, photo, CommonDao.getInstance().getLastestVisitAudioUrl()).execute();
                        }
                    });
                    break;
                }
                case CALLBACK_ACTION_REPORT: {
                    CommonDao.getInstance().goBrowser(this, CodeUtils.parseReportUrl(event.getID(), photo.getID(), 2), ApplicationContext.getResString(R.string.REPORT));
                    break;
                }
            }
        }
    }

    /**
     * Only the visible page is reconfigured, and only when the removed audio belongs to its photo.
     */
    public void removePhotoAudio(Integer pid) {
        if (photo.getID().equals(pid)) {
            pagerAdapter.getIndexView(photoContainer.getCurrentItem()).config();
        }
    }

    /**
     * The absolute value of fromID is sent to the server in the background. Only after a non-null
     * reply is the local copy changed to match and the page redrawn.
     */
    private void likeIt() {
        // Kept in a final local so the reply is applied to the photo that was liked, even if the
        // user has swiped to another page since.
        final Photo liked = photo;
        new AsyncTask<Object, Object, Photo>() {
            @Override
            protected Photo doInBackground(Object... objects) {
                try {
                    return liked == null ? null : PhotoDao.getInstance().updatePhoto(liked.getFollowingID().toString(), liked.getID().toString(), null, null, null, null, null, null, null, null,
                            null, "" + Math.abs(liked.getFromID()), null, null, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Photo updated) {
                if (updated != null) {
                    // fromID becomes positive only after the server confirms, and showPic redraws
                    // the bar for whichever photo is current now.
                    liked.setFromID(Math.abs(liked.getFromID()));
                    showPic();
                } else {
                    Alert.showTextAlert(PhotoDetailActivity.this, ApplicationContext.getResString(R.string.OPERATION_FAILED));
                }
            }
        }.execute();
    }

    /**
     * Asks for confirmation first; photos with a positive id are deleted by DeletePhotoTask, and
     * others are deleted only as local operations and removed from the pager at once.
     */
    private void deletePhoto() {
        Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.DELETE), ApplicationContext.getResString(R.string.QUESTION_DELETE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (photo.getID() > 0) {
                    DeletePhotoTask delTask = new DeletePhotoTask(new Handler() {
                        public void handleMessage(Message msg) {
                            // A reply without "ret" is ignored; true removes the page and false
                            // shows a failure message.
                            if (msg.getData().containsKey("ret")) {
                                if (msg.getData().getBoolean("ret")) {
                                    refreshDel();
                                } else {
                                    showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
                                }
                            }
                        }
                    }, event.getID(), photo.getID().toString());
                    delTask.execute();
                } else {
                    DatabaseManager.getInstance(PhotoDetailActivity.this).deleteOpera(photo.getID());
                    refreshDel();
                }
            }
        });
    }

    /**
     * Removes the current page from the cache and adapter, then sets the adapter again so the
     * pager rebuilds its pages. The new position is the same index when a later page exists, else
     * the one before it: deleting position 2 of 3 selects 1, deleting position 1 of 3 also selects
     * 1, which is now the next photo. No pages left closes the activity.
     */
    private void refreshDel() {
        Integer delIndex = photoContainer.getCurrentItem();
        PhotoPage delPage = pagerAdapter.getIndexView(delIndex);
        DataCache.photoList.remove(delPage.getPhoto());
        pagerAdapter.getListViews().remove(delPage);
        photoContainer.removeAllViews();
        photoContainer.setAdapter(pagerAdapter);
        // The label is written from the pager's position before the setCurrentItem below.
        indexView.setText((photoContainer.getCurrentItem() + 1) + "/" + pagerAdapter.getListViews().size());
        if (photoContainer.getCurrentItem() >= 0) {
            PhotoPage inPage = pagerAdapter.getIndexView(photoContainer.getCurrentItem());
            if (inPage != null)
                photo = inPage.getPhoto();
        }
        if (pagerAdapter.getCount() > 0) {
            if (delIndex < pagerAdapter.getCount()) {
                photoContainer.setCurrentItem(delIndex);
            } else {
                photoContainer.setCurrentItem(delIndex - 1);
            }
        }
        else {
            finish();
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    public void showMessage(String msg) {
        if (msg != null && msg.length() != 0) {
            Toast toast = Toast.makeText(PhotoDetailActivity.this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void showPhotoUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PhotoDetailActivity.this);
        // -1 leaves no choice preselected; camera results come back as request 0 and picked images
        // as request 1.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = null;
                    try {
                        uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(intent, 0);
                } else if (item == 1) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only successful results are handled; a cancelled or failed child activity leaves this
        // one as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 || requestCode == 1) {
                Intent addPhotoIntent = new Intent(this, AddPhotoFormActivity.class);
                Bundle addPhotoPara = new Bundle();
                addPhotoPara.putInt("eventId", event.getID());
                addPhotoPara.putString("to", photo.getAccountID());
                // A camera result uses the fixed capture path the camera wrote to, while a picked
                // image's path is resolved from the returned intent.
                if (requestCode == 0) {
                    addPhotoPara.putString("filePath", FileManager.getInstance().getCameraCapturePath());
                } else if (requestCode == 1) {
                    addPhotoPara.putString("filePath", FileManager.getInstance().getPickPhotoPath(this, intent));
                }
                addPhotoPara.putInt("requestCode", requestCode);
                addPhotoIntent.putExtras(addPhotoPara);
                startActivityForResult(addPhotoIntent, 12);
            } else if (requestCode == 2 || requestCode == 3) {
                finishActivity(requestCode);
            } else if (requestCode == 5) {
                if (intent.getExtras().containsKey("flag") && intent.getExtras().getBoolean("flag")) {
                    Integer index = photoContainer.getCurrentItem();
                    PhotoPage currView = pagerAdapter.getIndexView(index);
                    currView.load();
                }
            } else if (requestCode == 12 || requestCode == 13 || requestCode == 19) {
                finish();
            }
        }
    }

    /**
     * The text states the points to pay or earn; -3 points gives "Pay 3x … and Keep in the event
     * if you like it.", and zero points gives only " Keep in the event if you like it.". Ignore
     * deletes the photo after its own confirmation, and the other choice likes it.
     */
    private void showJustForYouDialog() {
        String alertMsg = "";
        if (photo.getPoints() < 0) {
            alertMsg += "Pay " + Math.abs(photo.getPoints()) + "x CybPoints and";
        } else if (photo.getPoints() > 0) {
            alertMsg += "Earn " + Math.abs(photo.getPoints()) + "x CybPoints and";
        }
        alertMsg += " Keep in the event if you like it.";
        Alert.showSelectAlert(this, ApplicationContext.getResString(R.string.NOTIFICATION), alertMsg, ApplicationContext.getResString(R.string.IGNORE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                deletePhoto();
                dialog.cancel();
            }
        }, ApplicationContext.getResString(R.string.I_LIKE_IT), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                likeIt();
                dialog.cancel();
            }
        });
    }

    /**
     * Handles two messages: a comment flag adds the typed text with a voice file as a comment on
     * the current page; a close message with a duration of at least 1 stores the recording as the
     * photo's voice operation. Any other message, including a close with a shorter duration, is
     * ignored.
     */
    class AudioRecordHandler extends Handler {
        public void handleMessage(Message msg) {
            if (msg.getData().containsKey("commentFlag") && msg.getData().getBoolean("commentFlag")) {
                pagerAdapter.getIndexView(photoContainer.getCurrentItem()).addComment(messageBtn.getTextAndReset(), msg.getData().getString("fileName"));
            } else if (msg.getData().containsKey("close") && msg.getData().getBoolean("close") && msg.getData().getLong("duration") >= 1) {
                Operation op = DatabaseManager.getInstance().getOperation(event.getID(), photo.getID(), Operation.ACTION_PHOTO_VOICE);
                // With no stored voice operation for this event and photo a new one is built;
                // otherwise the old one is reused with its url cleared and its file, path and
                // duration replaced.
                if (op == null) {
                    op = new Operation();
                    op.setParas(msg.getData().getString("fileName"));
                    op.setLocalPath(msg.getData().getString("path"));
                    op.setAction(Operation.ACTION_PHOTO_VOICE);
                    op.setEventId(photo.getFollowingID());
                    op.setTime(System.currentTimeMillis());
                    op.setDuration(msg.getData().getLong("duration"));
                    op.setItemId(photo.getID());
                    photo.setAudioUrl(op.getLocalPath());
                    photo.setDuration(op.getDuration().toString());
                } else {
                    op.setUrl(null);
                    op.setParas(msg.getData().getString("fileName"));
                    op.setLocalPath(msg.getData().getString("path"));
                    op.setDuration(msg.getData().getLong("duration"));
                    photo.setAudioUrl(op.getLocalPath());
                    photo.setDuration(op.getDuration().toString());
                }
                // The operation is saved, CommonDao is asked to process queued operations, the
                // file is registered, and only then is the page's play button enabled.
                DatabaseManager.getInstance(PhotoDetailActivity.this).saveOrUpdateOpera(op);
                CommonDao.getInstance(PhotoDetailActivity.this).dealCache(PhotoDetailActivity.this, "excute_operation");
                DatabaseManager.getInstance(PhotoDetailActivity.this).insertFile(op.getLocalPath(), op.getLocalPath());
                pagerAdapter.getIndexView(photoContainer.getCurrentItem()).setPlayerBtnEnable(true);
            }
        }
    }

    /**
     * A typed message is added as a comment on the current page without audio.
     */
    class MessagePostHandler extends Handler {
        public void handleMessage(Message msg) {
            pagerAdapter.getIndexView(photoContainer.getCurrentItem()).addComment(msg.getData().getString("message"), null);
        }
    }
}
