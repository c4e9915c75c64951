/*
 * Shows the photos of one event, looked up in DataCache.eventCache by the "id" extra, on two
 * swipeable pages: a tiled photo list and a calendar. A single ImageScrollView is moved between
 * the two pages. DataLoadTask fetches the photos through PhotoDao off the UI thread and stores
 * them in DataCache.photoList. It then gives the taken dates to the calendar and rebuilds the
 * tiles only when the photo ids have changed. The option and "more" menus pass integer action
 * codes to PopMenu, and callback() turns those codes into pickers, forms and delete or add tasks.
 * Camera and library results go to AddPhotoFormActivity, and its return marks the event for a
 * photo reload; onResume registers this activity as the photo refresh handler and sensor listener,
 * and onPause removes both.
 */
package com.garmeren.view;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;
import com.garmeren.utils.Alert;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.PhotoListItemAdapter;
import com.garmeren.view.adaptor.ViewPagerAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.CalendarView;
import com.garmeren.view.component.ImageScrollView;
import com.garmeren.view.component.PhotoTile;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.listener.ItemFilterListener;
import com.garmeren.view.task.AddPhotoTask;
import com.garmeren.view.task.DeletePhotoSimpleTask;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoListActivity extends MapActivity implements ItemFilterListener, ViewPager.OnPageChangeListener,
        SensorEventListener, RefreshHandler, View.OnClickListener, CallbackHandler, AddEventHandler {
    /**
     * The event whose photos are listed. refresh() fetches it again from DataCache.eventCache, and
     * the activity finishes if the cache no longer holds it.
     */
    private DeviceLocationInfo event;
    private BackButton backBtn;
    private ImageButton optionBtn;
    private ImageButton moreBtn;
    private ImageButton autoPlayBtn;
    private CalendarView calendarView;

    private ViewPager pagerContainer;
    /**
     * Page roots handed to ViewPagerAdapter. Index 0 is the list column and index 1 is the
     * calendar column, which matches the cases in onPageSelected.
     */
    private List<View> pages = new ArrayList<View>();

    private LinearLayout listColumn;
    private LinearLayout calendarColumn;

    /**
     * Photo id from the "itemId" extra. After the first load, onPostExecute opens it once through
     * goPhoto and then sets it to null so later reloads do not open it again; a value of 0 counts
     * as absent.
     */
    private Integer itemId;
    /**
     * Photo id that PhotoDetailActivity returns under request code 9. The next autoplay sends it
     * back as "photoId"; when it is null, autoplay starts without a photo id.
     */
    private Integer autoItemId;

    private ImageButton addPhotoBtn;
    private PhotoListItemAdapter adapter;
    /**
     * Set to true whenever the "closeFlag" key is present, whatever its value. It makes goPhoto
     * start the detail screen for a result with code 6 and pass the flag along.
     */
    private Boolean closeFlag = false;
    private ImageScrollView listView;

    /**
     * Key that refresh() uses to fetch the event again. setEventId can replace it with a new id
     * while the event still carries its negative local id.
     */
    private Integer eventId;
    /**
     * Action codes placed in actionList for PopMenu and read back as paras[0] in callback(). Each
     * one must be unique and must match a case in that switch.
     */
    private final int CALLBACK_ACTION_LOADFROMLIBARY = 0;
    private final int CALLBACK_ACTION_RECENTPHOTO = 1;
    private final int CALLBACK_ACTION_SHAKE = 2;
    private final int CALLBACK_ACTION_DELETEBATCH = 3;
    private final int CALLBACK_ACTION_PINBATCH = 4;
    private final int CALLBACK_ACTION_DELETEALL = 5;
    private final int CALLBACK_ACTION_PINALL = 6;
    private final int CALLBACK_ACTION_SYNC = 7;
    private final int CALLBACK_ACTION_TAGBATCH = 8;
    private final int CALLBACK_ACTION_TAGALL = 9;

    /**
     * initPara must run before initView because initView reads event. When no cached event matches
     * the id, the activity finishes before any view is set up. The first load passes false as
     * DataLoadTask's remote flag.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_list);
        initPara();
        if (event == null) {
            finish();
        } else {
            initView();
            new DataLoadTask(false).execute();
        }
    }

    /**
     * refresh() only starts a reload when the event's update flag is set. Registering as the photo
     * refresh handler lets other code call refresh() while this screen is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.PHOTOS));
        CommonDao.getInstance().setPhotoRefreshHandler(this);
        listView.toFront();
        refresh();
        CommonDao.getInstance(this).registerSensor(this);
    }

    /**
     * Stops ImageLoader and undoes what onResume registered, so refresh calls and sensor readings
     * stop reaching a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.stop();
        listView.toBack();
        CommonDao.getInstance().setPhotoRefreshHandler(null);
        CommonDao.getInstance(this).unregisterSensor(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonDao.getInstance(this).unregisterSensor(this);
    }

    /**
     * listView is null when onCreate finished early without running initView, hence the check.
     */
    @Override
    public void onDestroy() {
        if (listView != null) {
            listView.removeAllChildren();
        }
        super.onDestroy();
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Reads the extras bundle without a null check, so this activity expects to be started with
     * extras. A true "uploadFlag" opens the camera before any view exists, and the captured photo
     * returns through onActivityResult with request code 0.
     */
    public void initPara() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("id")) {
            eventId = bundle.getInt("id");
            event = DataCache.eventCache.get(bundle.getInt("id"));
        }

        if (bundle.containsKey("itemId")) {
            itemId = bundle.getInt("itemId");
        }

        if (bundle.containsKey("closeFlag")) {
            closeFlag = true;
        }

        if (bundle.containsKey("uploadFlag") && bundle.getBoolean("uploadFlag")) {
            goCamera();
        }
    }

    /**
     * Finds the views, wires every button to onClick and builds the two-page pager. Without post
     * rights (canPostData), the add button turns INVISIBLE and keeps its space, while the option
     * button turns GONE and frees its space.
     */
    public void initView() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);

        optionBtn = (ImageButton) findViewById(R.id.optionBtn);
        optionBtn.setOnClickListener(this);
        addPhotoBtn = (ImageButton) findViewById(R.id.addPhotoBtn);
        addPhotoBtn.setOnClickListener(this);
        moreBtn = (ImageButton) findViewById(R.id.moreBtn);
        moreBtn.setOnClickListener(this);

        autoPlayBtn = (ImageButton) findViewById(R.id.autoPlayBtn);
        autoPlayBtn.setOnClickListener(this);

        listColumn = (LinearLayout) findViewById(R.id.listColumn);
        calendarColumn = (LinearLayout) findViewById(R.id.calendarColumn);
        pagerContainer = (ViewPager) findViewById(R.id.pagerContainer);

        calendarView = (CalendarView) findViewById(R.id.calendarView);
        calendarView.setItemFilterListener(this);
        calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {
            @Override
            public void onClick(String date) {
                showDateDialog(date);
            }
        });
        listView = (ImageScrollView) findViewById(R.id.listView);
        listView.setEvent(event);
        // The width passed is the device width minus 10 pixels; for example, a 720 px screen gives
        // 710.
        listView.setColumn(CommonDao.getInstance().getColumn(this), CommonDao.getInstance().getDeviceWidthPx(this) - 10);
        listView.getView();

        // Clears the pager's child views before ViewPagerAdapter supplies the two columns as its
        // pages.
        pagerContainer.removeAllViews();
        pages.add(listColumn);
        pages.add(calendarColumn);
        pagerContainer.setAdapter(new ViewPagerAdapter(pages));
        pagerContainer.setCurrentItem(0);

        pagerContainer.setOnPageChangeListener(this);

        if (event != null && event.canPostData()) {
            addPhotoBtn.setVisibility(View.VISIBLE);
            optionBtn.setVisibility(View.VISIBLE);
        } else {
            addPhotoBtn.setVisibility(View.INVISIBLE);
            optionBtn.setVisibility(View.GONE);
        }

        moreBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                this.finish();
                break;
            case R.id.moreBtn:
                showMoreDialog();
                break;
            case R.id.optionBtn:
                showOptionDialog();
                break;
            case R.id.addPhotoBtn:
                goCamera();
                break;
            // Autoplay uses request code 9 so that onActivityResult can read back the last shown
            // photo. The "autoPlay" key is stored with an empty value; only its presence is used.
            case R.id.autoPlayBtn:
                Bundle paras = new Bundle();
                Intent intent = new Intent(this, PhotoDetailActivity.class);

                paras.putInt("id", event.getID());
                paras.putString("autoPlay", "");
                if (autoItemId != null) {
                    paras.putInt("photoId", autoItemId);
                }

                intent.putExtras(paras);

                startActivityForResult(intent, 9);
                break;
        }
    }

    /**
     * Fetches the event again because its cache entry may have been replaced or removed. A remote
     * reload runs only when isUpdatePhotoFlag is true. The paras are not used.
     */
    @Override
    public void refresh(Object... paras) {
        event = DataCache.eventCache.get(eventId);
        if (event == null) {
            finish();
        } else {
            if (event.isUpdatePhotoFlag()) {
                new DataLoadTask(true).execute();
            }
        }
    }

    /**
     * Only the event's owner or host can trigger a shake. checkSensor decides whether a reading
     * counts as a shake, and only then is the shake dialog opened.
     */
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (event != null && (CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID()) || CommonDao.getInstance()
                .isHost(event.getDeviceID()))) {
            if (CommonDao.getInstance(this).checkSensor(sensorEvent)) {
                toShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Passes the event id, the current latitude and longitude from CommonDao, and the shake time
     * and distance settings to ShakeDialog. Any message that reaches the handler starts a remote
     * photo reload.
     */
    private void toShake() {
        ShakeDialog.show(this, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new DataLoadTask(true).execute();
            }
        }, "Receive promoted and shook photos", event.getID().toString(), "0", "6", "" + CommonDao.getInstance().getLat(), ""
                + CommonDao.getInstance().getLog(), SettingDao.getShakeTimein(this).toString(), SettingDao.getShakeDistance(this)
                .toString(), null);
    }

    /**
     * Keeps only the Photo elements of itemList, and action is ignored. The rebuild is skipped
     * when the sizes match and every photo id now shown is found in the new list. For example,
     * shown ids [3,5] and filter [5,3] return early, while [5,7] rebuilds because 3 is missing. A
     * null list, or two empty lists, always leads to a rebuild with an empty list.
     */
    @Override
    public void onFilter(int action, List itemList) {
        List<Photo> ps = new ArrayList();
        if (itemList != null) {
            for (Object obj : itemList) {
                if (obj instanceof Photo) {
                    ps.add((Photo) obj);
                }
            }
            if (ps.size() == listView.getPhotoList().size()) {
                // Holds whether the most recent inner search found a match; the first photo
                // without a match ends the outer loop with false.
                boolean compare = false;
                for (Photo p1 : listView.getPhotoList()) {
                    for (Photo p2 : ps) {
                        compare = p1.getID().equals(p2.getID());
                        if (compare)
                            break;
                    }
                    if (!compare)
                        break;
                }
                if (compare)
                    return;
            }
        }

        // The order matters: clear the old tiles, set the new list, then let addMorePhotos render
        // tiles from it.
        listView.removeAllChildren();
        listView.setPhotoList(ps);
        listView.addMorePhotos();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    /**
     * Moves the single listView instance into the page just selected. It must be removed from its
     * current parent first, because an Android view can have only one parent. Page 0 filters again
     * with the full DataCache.photoList, which brings back every photo after a calendar filter.
     */
    @Override
    public void onPageSelected(int i) {
        ViewGroup parent = (ViewGroup) listView.getParent();
        parent.removeView(listView);
        switch (i) {
            case 0:
                listColumn.addView(listView);
                onFilter(0, DataCache.photoList);
                break;
            case 1:
                // Inserts the list at child index 1 of the calendar column, after that column's
                // first child.
                calendarColumn.addView(listView, 1);
                calendarView.trigger();
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Only applies while the event still has a negative local id equal to localId. In that case
     * eventId switches to the new id so the next refresh() fetches the event under that key. The
     * event field itself is not replaced here.
     */
    @Override
    public void setEventId(Integer localId, Integer id) {
        if (event.getID() < 0 && localId.equals(event.getID())) {
            eventId = id;
        }
    }

    /**
     * Loads the event's photos; remoteFlag is passed straight to PhotoDao.getAllPhoto. Exceptions
     * in the background step are printed and leave tmpList null.
     */
    private class DataLoadTask extends AsyncTask {
        private List<Photo> tmpList;
        private Boolean remoteFlag;

        DataLoadTask(Boolean remoteFlag) {
            this.remoteFlag = remoteFlag;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                if (event != null) {
                    tmpList = PhotoDao.getInstance().getAllPhoto(remoteFlag, event.getID());
                    // Shares the loaded list with onPageSelected, which uses it to show every
                    // photo again on the list page.
                    DataCache.photoList = tmpList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. When no list was loaded, the autoplay button is hidden. The date
         * set collapses photos taken on the same day, so two photos from one day give a single
         * calendar entry.
         */
        @Override
        protected void onPostExecute(Object result) {
            try {
                if (tmpList != null) {
                    Set<String> dateSet = new HashSet();
                    for (Photo p : tmpList) {
                        String dateString = DateUtils.parseDateString(p.getTakenTime(), "yyyy-MM-dd");
                        dateSet.add(dateString);
                    }

                    calendarView.setDates(dateSet, tmpList);
                    autoPlayBtn.setVisibility(View.VISIBLE);
                } else {
                    autoPlayBtn.setVisibility(View.GONE);
                }
                // The tiles are rebuilt and brought to the front only when checkItems reports a
                // change, which avoids reloading images that are already shown.
                if (checkItems(listView.getPhotoList(), tmpList)) {
                    listView.removeAllChildren();
                    listView.setPhotoList(tmpList);
                    listView.addMorePhotos();

                    listView.toFront();
                }

                // Opens the photo requested at launch once, after the first list is ready, then
                // clears itemId.
                if (!(itemId == null || itemId == 0)) {
                    goPhoto();
                    itemId = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // true when the two lists differ in size or in the photo ids they contain
        private boolean checkItems(List<Photo> list1, List<Photo> list2) {
            boolean ret = true;

            // Only ids from list1 are looked up in list2. For example, [1,2] against [2,1] counts
            // 2 of 2 and returns false, and lists of different sizes return true at once.
            if (list1.size() == list2.size()) {
                int count = 0;
                for (Photo photo1 : list1) {
                    for (Photo photo2 : list2) {
                        if (photo1.getID().equals(photo2.getID())) {
                            count++;
                            break;
                        }
                    }
                }
                if (count == list1.size()) {
                    ret = false;
                }
            }

            return ret;
        }

    }

    /**
     * Opens the detail screen for itemId, adding the event id when an event is known. With
     * closeFlag set, the screen is started for a result with code 6; otherwise it is started with
     * a plain startActivity.
     */
    private void goPhoto() {
        Bundle paras = new Bundle();
        Intent intent = new Intent(this, PhotoDetailActivity.class);

        if (event != null) {
            paras.putInt("id", event.getID());
        }
        paras.putInt("photoId", itemId);
        if (closeFlag) {
            paras.putBoolean("closeFlag", closeFlag);
            intent.putExtras(paras);
            startActivityForResult(intent, 6);
        } else {
            intent.putExtras(paras);
            startActivity(intent);
        }
    }

    /**
     * The camera writes to the file at getCameraCapturePath, and onActivityResult reads that same
     * path for request code 0. An exception while creating the file is printed and leaves the
     * output URI null.
     */
    private void goCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = null;
        try {
            uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 0);
    }

    /**
     * The third option ("use latest photo") is only offered when a last visited photo URL exists.
     * Index 0 starts the camera with request code 0 and index 1 starts an image picker with
     * request code 1, matching the cases in onActivityResult.
     */
    public void showPhotoUploadDialog() {
        final CharSequence[] items;

        if (CommonDao.getInstance().getLastestVisitPhotoUrl() != null) {
            CharSequence[] charColorCode =
                    {ApplicationContext.getResString(R.string.TAKE_PHOTO_FROM_CAMERA),
                            ApplicationContext.getResString(R.string.PICK_PHOTO_FROM_LIBRARY),
                            ApplicationContext.getResString(R.string.USE_LASTEST_PHOTO)};
            items = charColorCode;
        } else {
            CharSequence[] charColorCode =
                    {ApplicationContext.getResString(R.string.TAKE_PHOTO_FROM_CAMERA),
                            ApplicationContext.getResString(R.string.PICK_PHOTO_FROM_LIBRARY)};
            items = charColorCode;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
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

    /**
     * Only RESULT_OK results are handled. Codes 0 (camera) and 1 (library) both open
     * AddPhotoFormActivity with the file path and the original code, and that form reports back
     * under code 12. Code 12 sets the event's update flag so that refresh() performs a remote
     * reload.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            if (requestCode == 0 || requestCode == 1) {
                Intent addPhotoIntent = new Intent(this, AddPhotoFormActivity.class);
                Bundle addPhotoPara = new Bundle();
                addPhotoPara.putInt("eventId", event.getID());
                if (requestCode == 0) {
                    addPhotoPara.putString("filePath", FileManager.getInstance().getCameraCapturePath());
                } else if (requestCode == 1) {
                    addPhotoPara.putString("filePath", FileManager.getInstance().getPickPhotoPath(this, intent));
                }
                addPhotoPara.putInt("requestCode", requestCode);

                addPhotoIntent.putExtras(addPhotoPara);
                startActivityForResult(addPhotoIntent, 12);
            } else if (requestCode == 9) {
                // The result of autoplay, request code 9. Without "autoItemId" the stored id is
                // reset to null, so the next autoplay starts without a photo id.
                Bundle para = intent.getExtras();
                if (para.containsKey("autoItemId")) {
                    autoItemId = para.getInt("autoItemId");
                } else {
                    autoItemId = null;
                }
            } else if (requestCode == 12) { //return from addPhotoForm
                event.setUpdatePhotoFlag(true);
                refresh();
            }
        }
    }

    /**
     * Lists up to ten photos from the current list view whose taken date, formatted as yyyy-MM-dd,
     * equals the clicked date. A photo whose date fails to parse is skipped. The adapter is kept
     * in a field so that both dialog buttons can reach it and recycle it after a pick or a cancel.
     */
    private void showDateDialog(String date) {
        final List<Photo> ps = new ArrayList();
        if (listView.getPhotoList() != null) {
            for (Photo p : listView.getPhotoList()) {
                try {
                    String dateString = DateUtils.parseDateString(p.getTakenTime(), "yyyy-MM-dd");
                    if (date.equals(dateString)) {
                        ps.add(p);
                    }
                    // The check runs after each addition, so the loop stops as soon as the tenth
                    // match makes the size 10.
                    if (ps.size() > 9) { //just get 10 items for showing in dialog
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        adapter = new PhotoListItemAdapter(this, ps);

        new AlertDialog.Builder(this)
                .setTitle(date)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int position) {
                        dialogInterface.cancel();
                        Photo ph = adapter.getItem(position);

                        Bundle paras = new Bundle();
                        Intent intent = new Intent(PhotoListActivity.this, PhotoDetailActivity.class);

                        // The event id sent to the detail screen is the photo's following id, not
                        // this activity's event id.
                        paras.putInt("id", ph.getFollowingID());
                        paras.putInt("photoId", ph.getID());

                        intent.putExtras(paras);
                        startActivity(intent);

                        adapter.recycle();
                    }
                }).setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                adapter.recycle();
            }
        }).show();
    }

    /**
     * Library pick is offered to the host, an admin (isAdmin with 8), the owner, or anyone when
     * postPhotoFlag is 0 or the startup is a quiz; "recent photo" also needs a non-empty latest
     * URL. Shake is offered to the owner only. Sync needs a positive event id together with
     * postPhotoFlag 0, a quiz startup or ownership. The menu appears only when at least one entry
     * was added.
     */
    public void showOptionDialog() {
        List<String> nameList = new ArrayList();
        List<Integer> actionList = new ArrayList();

        if (event != null && (CommonDao.getInstance(this).isHost(event.getDeviceID())
                || CommonDao.getInstance(this).isAdmin(event.getM_AdminFlag(), 8) || CommonDao.getInstance(this)
                .isOwner(event.getEMail(), event.getAccountID())
                || event.getPostPhotoFlag().byteValue() == 0
                || event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_QUIZ.intValue())) {
            nameList.add(ApplicationContext.getResString(R.string.PICK_PHOTO_FROM_LIBRARY));
            actionList.add(CALLBACK_ACTION_LOADFROMLIBARY);
            if (CommonDao.getInstance().getLastestVisitPhotoUrl() != null && CommonDao.getInstance().getLastestVisitPhotoUrl().length() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.USE_LASTEST_PHOTO));
                actionList.add(CALLBACK_ACTION_RECENTPHOTO);
            }
        }

        if (event != null && CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())) {
            nameList.add(ApplicationContext.getResString(R.string.SHAKE_TO_RECEIVE_PHOTOS));
            actionList.add(CALLBACK_ACTION_SHAKE);
        }

        if ((event.getPostPhotoFlag().byteValue() == 0
                || event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_QUIZ.intValue() || CommonDao.getInstance().isOwner(
                event.getEMail(), event.getAccountID()))
                && event.getID().intValue() > 0) {
            nameList.add(ApplicationContext.getResString(R.string.PHOTO_SYNC));
            actionList.add(CALLBACK_ACTION_SYNC);
        }

        if (nameList.size() != 0) {
            String[] ss = new String[nameList.size()];
            Integer[] integers = new Integer[actionList.size()];

            ss = nameList.toArray(ss);
            integers = actionList.toArray(integers);

            // nameList and actionList run in parallel, and the action codes are the values that
            // callback() switches on.
            PopMenu.show(this, this, Gravity.TOP | Gravity.RIGHT, nameList, null, actionList, optionBtn);
        }
    }

    /**
     * The entries depend on whether any tiles are selected. With none selected, delete-all (owner,
     * or rank of at least 10000 with checkRank) and pin-all need at least one tile, and tag-all
     * also needs ownership. With a selection, pin is always offered, while delete and tag follow
     * the same rights. The menu is shown even when no entry was added.
     */
    public void showMoreDialog() {
        List<String> nameList = new ArrayList();
        List<Integer> actionList = new ArrayList();

        if (listView.getSelected().size() == 0) {
            if (event != null && (CommonDao.getInstance().isOwner(event != null ? event.getEMail() : "", event.getAccountID())
                    || (event.getRank().intValue() >= 10000 && event.checkRank()))
                    && listView.count() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.DELETE_ALL));
                actionList.add(CALLBACK_ACTION_DELETEALL);
            }
            if (listView.count() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.PIN_ALL));
                actionList.add(CALLBACK_ACTION_PINALL);
            }
            if (event != null && CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())
                    && listView.count() > 0) {
                nameList.add(ApplicationContext.getResString(R.string.TAG_ALL));
                actionList.add(CALLBACK_ACTION_TAGALL);
            }

        } else {
            if (event != null && (CommonDao.getInstance().isOwner(event != null ? event.getEMail() : "", event.getAccountID())
                    || (event.getRank().intValue() >= 10000 && event.checkRank()))) {
                nameList.add(ApplicationContext.getResString(R.string.DELETE));
                actionList.add(CALLBACK_ACTION_DELETEBATCH);
            }
            nameList.add(ApplicationContext.getResString(R.string.PIN));
            actionList.add(CALLBACK_ACTION_PINBATCH);
            if (event != null && CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())) {
                nameList.add(ApplicationContext.getResString(R.string.TAG));
                actionList.add(CALLBACK_ACTION_TAGBATCH);
            }

        }
        PopMenu.show(this, this, Gravity.BOTTOM | Gravity.RIGHT, nameList, null, actionList, moreBtn);
    }

    /**
     * Ignores calls whose first parameter is missing or is not an Integer.
     */
    @Override
    public void callback(Object... paras) {
        if (paras != null && paras.length > 0 && paras[0] instanceof Integer) {
            Integer action = (Integer) paras[0];
            switch (action) {
                case CALLBACK_ACTION_LOADFROMLIBARY:
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    startActivityForResult(intent, 1);
                    break;
                case CALLBACK_ACTION_RECENTPHOTO:
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                            ApplicationContext.getResString(R.string.QUESTION_USE_RECENT_PHOTO),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new AddPhotoTask(PhotoListActivity.this, event, CommonDao.getInstance().getLastestVisitPhotoUrl())
                                            .execute();
                                }
                            });

                    break;
                case CALLBACK_ACTION_SHAKE:
                    toShake();
                    break;
                // Collects the ids of every selected tile, including non-positive ones, and passes
                // them to DeletePhotoSimpleTask with null in the slot where delete-all passes 0.
                case CALLBACK_ACTION_DELETEBATCH:
                    List<Integer> itemIds = new ArrayList();
                    for (PhotoTile tile : listView.getSelected()) {
                        itemIds.add(tile.getPhoto().getID());
                    }
                    new DeletePhotoSimpleTask(this, this, event, null, itemIds).execute();
                    break;
                // Only positive photo ids are comma-joined, for example "12,15". The forward form
                // opens only when at least one id qualifies, and the selection is cleared in
                // either case.
                case CALLBACK_ACTION_PINBATCH:
                    String selection = "";
                    for (PhotoTile tile : listView.getSelected()) {
                        if (tile.getPhoto().getID() > 0) {
                            if (selection.length() > 0) {
                                selection += ",";
                            }
                            selection += tile.getPhoto().getID().toString();
                        }
                    }

                    if (selection.length() > 0) {
                        Intent forwardIntent = new Intent(this, ForwardFormActivity.class);
                        Bundle para = new Bundle();
                        para.putString("selection", selection);
                        para.putInt("itemType", 0);
                        forwardIntent.putExtras(para);
                        startActivity(forwardIntent);
                    }
                    listView.clearSelected();
                    break;
                case CALLBACK_ACTION_DELETEALL:
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                            ApplicationContext.getResString(R.string.QUESTION_DELETE_ALL),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new DeletePhotoSimpleTask(PhotoListActivity.this, PhotoListActivity.this, event, 0, null).execute();
                                }
                            });
                    break;
                // After confirmation, opens the forward form with "!" followed by the event id as
                // the selection, for example "!42", and the same itemType 0 as a batch pin.
                case CALLBACK_ACTION_PINALL:
                    Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
                            ApplicationContext.getResString(R.string.QUESTION_PIN_ALL), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent forwardIntent = new Intent(PhotoListActivity.this, ForwardFormActivity.class);
                                    Bundle para = new Bundle();
                                    para.putString("selection", "!" + event.getID());
                                    para.putInt("itemType", 0);
                                    forwardIntent.putExtras(para);
                                    startActivity(forwardIntent);
                                }
                            });
                    break;
                case CALLBACK_ACTION_SYNC:
                    // Opens the sync screen with the event id and the device name.
                    Intent syncIn = new Intent(this, PhotoSyncActivity.class);
                    Bundle syncPara = new Bundle();
                    syncPara.putInt("eventId", event.getID());
                    syncPara.putString("eventName", event.getDeviceName());
                    syncIn.putExtras(syncPara);
                    startActivity(syncIn);
                    break;
                // Joins the positive ids in the same way as a batch pin, but calls goTagForm even
                // when the string is empty.
                case CALLBACK_ACTION_TAGBATCH:
                    String sele = "";
                    for (PhotoTile tile : listView.getSelected()) {
                        if (tile.getPhoto().getID() > 0) {
                            if (sele.length() > 0) {
                                sele += ",";
                            }
                            sele += tile.getPhoto().getID().toString();
                        }
                    }
                    goTagForm(sele);
                    break;
                case CALLBACK_ACTION_TAGALL:
                    // Builds the tag-all selection from the eventId field rather than from
                    // event.getID().
                    goTagForm("!" + eventId);
                    break;
            }
        }
    }

    /**
     * Opens TagFormActivity with itemType 2, where the forward form uses 0. The event id always
     * comes from the event field.
     */
    private void goTagForm(String selection) {
        Intent sendNudgeIntent = new Intent(this, TagFormActivity.class);
        Bundle para = new Bundle();
        para.putInt("eventId", event.getID());
        para.putString("selection", selection);
        para.putInt("itemType", 2);
        sendNudgeIntent.putExtras(para);
        startActivity(sendNudgeIntent);
    }
}
