/*
 * Shows the likes (favorites) of one cached event as a list page and a calendar page inside a
 * ViewPager. onCreate runs init, which reads the intent extras and looks up the event in
 * DataCache.eventCache. If no event is found, the activity finishes at once. Otherwise GetListTask
 * loads up to 100 likes in the background into DataCache.likeList, and generateListView then fills
 * the adapter and the calendar dates. Shaking the device opens a ShakeDialog, but only for the
 * event's owner or host, and when that dialog is done the list is fetched again. List taps,
 * calendar dates and an optional itemId extra all open a like through goLike.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Like;
import com.garmeren.utils.Alert;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.adaptor.LikeListItemAdapter;
import com.garmeren.view.adaptor.ViewPagerAdapter;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.CalendarView;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LikeListActivity extends Activity implements SensorEventListener, View.OnClickListener, RefreshHandler, CallbackHandler{

    private BackButton backBtn;
    private ImageButton shakeBtn;
    private ImageButton calendarBtn;
    private TextView titleView;

    private ListView listView;

    private CalendarView calendarView;

    private LikeListItemAdapter listAdapter;

    /**
     * The event whose likes are shown; it stays null when the "eventId" extra is absent or not in
     * the cache.
     */
    private DeviceLocationInfo event;

    /**
     * A like to open by itself once the first load finishes; it is cleared after use so later
     * reloads do not reopen it.
     */
    private Integer itemId;

    private ViewPager pagerContainer;

    private List<View> pages = new ArrayList<>();

    /**
     * Set when the "closeFlag" extra is present, whatever its value; it makes goLike wait for a
     * result so this screen can close together with the detail screen.
     */
    private Boolean closeFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.like_list);
        init();
        if (event == null) {
            finish();
        } else {
            // The first load passes remoteFlag false, starting at index 0 with at most 100 items.
            new GetListTask(false, event != null ? event.getID() : null, 0, 100).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later screens read this label for their back button.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.FAVORITE));
        // Reloads with remoteFlag true, but only when the event's like-update flag is set.
        refresh();
        CommonDao.getInstance(this).registerSensor(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and again in onStop; onResume registers it again.
        CommonDao.getInstance(this).unregisterSensor(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommonDao.getInstance(this).unregisterSensor(this);
    }

    private void init()
    {
        backBtn = (BackButton)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        // Runs in onCreate, before onResume sets FAVORITE, so the button shows the label left by
        // the previous screen.
        backBtn.setText(CommonDao.getInstance().getNavigate());

        shakeBtn = (ImageButton)findViewById(R.id.shakeBtn);
        shakeBtn.setOnClickListener(this);

        calendarBtn = (ImageButton)findViewById(R.id.calendarBtn);
        calendarBtn.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.titleView);

        listView = (ListView)findViewById(R.id.listView);

        listAdapter = new LikeListItemAdapter(this);

        listView.setAdapter(listAdapter);

        Intent in = getIntent();
        Bundle paras = in.getExtras();
        if (paras.containsKey("eventId"))
        {
            event = DataCache.eventCache.get(paras.getInt("eventId"));
        }

        if (paras.containsKey("title"))
        {
            titleView.setText(paras.getString("title"));
        }

        if (paras.containsKey("itemId")) {
            itemId = paras.getInt("itemId");
        }

        if (paras.containsKey("closeFlag")) {
            closeFlag = true;
        }

        // The shake button shows only when the user owns the event (email and account) or is host
        // of its device; onSensorChanged uses the same test.
        if (event == null ||
                (!CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID()) &&
                        !CommonDao.getInstance().isHost(event.getDeviceID()))) {
            shakeBtn.setVisibility(View.GONE);
        }

        pagerContainer = (ViewPager)findViewById(R.id.pagerContainer);
        calendarView = (CalendarView)findViewById(R.id.calendarView);

        calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {
            @Override
            public void onClick(String date) {
                showDateDialog(date);
            }
        });

        // Existing child views are cleared before the adapter is set, so the list is page 0 and
        // the calendar is page 1, the page calendarBtn switches to.
        pagerContainer.removeAllViews();
        pages.add(listView);
        pages.add(calendarView);

        pagerContainer.setAdapter(new ViewPagerAdapter(pages));
    }

    /**
     * Left empty; it only fulfils CallbackHandler.
     */
    @Override
    public void callback(Object... paras) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.backBtn:
                finish();
                break;
            case R.id.shakeBtn:
                if (event != null) {
                    toShake();
                }
                break;
            case R.id.calendarBtn:
                pagerContainer.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void refresh(Object... paras) {
        if (event.isUpdateLikeFlag()) {
            new GetListTask(true, event != null ? event.getID() : null, 0, 100).execute();
        }
    }

    /**
     * Stores the list in DataCache.likeList, which goLike reads through DataCache.getLikeById,
     * then rebuilds the adapter, the calendar and both click listeners. The listeners are set
     * again on every call.
     */
    private void generateListView(List<Like> list) {
        DataCache.likeList = list;
        Set<String> dateSet = new HashSet<>();
        if (list != null) {
            listAdapter.setList(list);
            // fill in the calendarView
            for (Like like : list) {
                // Turns each full timestamp into a day string. Two likes created on the same day
                // give one entry in the set, and the calendar button shows only when the set is
                // not empty. showDateDialog uses the same conversion, so its strings match the
                // calendar's.
                String date = DateUtils.getTimeZoneString(like.getCreateDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                dateSet.add(date);
            }
            if (dateSet.size() > 0) {
                calendarBtn.setVisibility(View.VISIBLE);
            } else {
                calendarBtn.setVisibility(View.GONE);
            }
            calendarView.setDates(dateSet, list);
            listAdapter.notifyDataSetChanged();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapter, final View itemView, final int position, long arg3)
                {
                    Like like = listAdapter.getItem(position);
                    goLike(like.getID());
                }

            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapter, final View view, final int i, final long l)
                {
                    // The index is saved in the adapter so the confirm callback can read the same
                    // item later.
                    listAdapter.setLongClickIndex(i);
                    String message;
                    Like delItem = listAdapter.getLongClickObject();
                    // The plain question is used when OriginalID is 0 or -2, or when points are at
                    // most 0. Otherwise the cost is shown, so 5 points gives "This Like cost 5
                    // pts".
                    if(delItem.getOriginalID() == 0 || delItem.getOriginalID() == -2 || delItem.getPoints() <= 0){
                        message = ApplicationContext.getResString(R.string.QUESTION_DELETE);
                    }else{
                        message = "This Like cost " + delItem.getPoints() + " pts\nDo you want to delete it?";
                    }
                    Alert.showConfirmAlert(LikeListActivity.this, "Delete", message,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    // If the delete succeeds, refresh reloads the list only when
                                    // the event's update flag is set.
                                    if (LikeDao.getInstance(LikeListActivity.this).deleteLike(listAdapter.getLongClickObject().getID().toString()))
                                    {
                                        refresh();
                                    }
                                }
                            });
                    // Returning true consumes the long press, so the item click listener does not
                    // fire as well.
                    return true;
                }
            });

        } else {
            // A null list empties the adapter, but the calendar dates and listeners from the last
            // load stay as they were.
            listAdapter.setList(new ArrayList<Like>());
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // A shake counts only when an event exists, the user is owner or host, and
        // CommonDao.checkSensor accepts the reading.
        if (event != null &&
                (CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID()) ||
                        CommonDao.getInstance().isHost(event.getDeviceID())) &&
                CommonDao.getInstance(this).checkSensor(sensorEvent)) {
            toShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void toShake()
    {
        // Any message from the dialog reloads the list with remoteFlag true. The dialog gets the
        // event id, the current lat/lng, and the shake time and distance settings.
        ShakeDialog.show(this, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                new GetListTask(true, event != null ? event.getID() : null, 0, 100).execute();
            }
        },"Receive promoted and shook favorites", event.getID().toString(), "0", "7", "" + CommonDao.getInstance().getLat(),
                "" + CommonDao.getInstance().getLog(), SettingDao.getShakeTimein(this).toString(),
                SettingDao.getShakeDistance(this).toString(), null);
    }

    /**
     * A cached like with OriginalID >= 0 and FromID below -2 opens a link target instead of the
     * detail screen, so FromID -15 goes to target 15. A like that is missing from the cache, or
     * any other like, opens LikeDetailActivity.
     */
    public void goLike(Integer likeId) {

        Like like = DataCache.getLikeById(likeId);
        if (like != null && like.getOriginalID() >= 0 && like.getFromID() < -2) {
            Entity.goLinkTo(this, Math.abs(like.getFromID()), like.getTitle(), null);
        } else {
            Intent it = new Intent(LikeListActivity.this, LikeDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("likeId", likeId);
            if (closeFlag) {
                bundle.putBoolean("closeFlag", closeFlag);
                it.putExtras(bundle);
                // onActivityResult matches this request code 6.
                startActivityForResult(it, 6);
            } else {
                it.putExtras(bundle);
                startActivity(it);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When the detail screen returns RESULT_OK for request 6, this activity also finishes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 6) {
                finish();
            }
        }
    }

    /**
     * The dialog's click listener reads these fields. A position in names lines up with the same
     * position in ids because both are appended together.
     */
    List<String> names = new ArrayList<>();
    List<Integer> ids = new ArrayList<>();
    /**
     * Gathers likes whose creation day equals the clicked date. The loop breaks once the tenth
     * match is added (size 10 > 9), so the dialog lists at most ten. A like whose date fails to
     * convert is logged and skipped.
     */
    private void showDateDialog(String date) {
        names.clear();
        ids.clear();
        if(listAdapter.getList() != null){
            for(Like l: listAdapter.getList()){
                try {
                    String dateString = DateUtils.getTimeZoneString(l.getCreateDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    if(date.equals(dateString)){
                        ids.add(l.getID());
                        names.add(l.getTitle());
                    }
                    if(ids.size() > 9){
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        new AlertDialog.Builder(this).
                setTitle(date).
                setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.cancel();
                        Integer id = ids.get(i);
                        goLike(id);
                    }

                }).
                setNegativeButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    /**
     * Raw AsyncTask: doInBackground fetches on a worker thread, and onPostExecute renders on the
     * UI thread.
     */
    class GetListTask extends AsyncTask {
        private Integer id;
        private Integer index;
        private Integer maxcount;
        private Boolean remoteFlag;

        public GetListTask(Boolean remoteFlag, Integer id, Integer index, Integer maxcount) {
            this.id = id;
            this.index = index;
            this.maxcount = maxcount;
            this.remoteFlag = remoteFlag;
        }
        @Override
        protected Object doInBackground(Object... objects) {
            try {
                if (event != null) {
                    // index and maxcount are passed to LikeDao as strings.
                    DataCache.likeList = LikeDao.getInstance(LikeListActivity.this).getLikeList(remoteFlag, id, index.toString(), maxcount.toString());
                }
            } catch (Exception e) {
                // On failure DataCache.likeList keeps its earlier contents, and onPostExecute
                // renders those.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            generateListView(DataCache.likeList);
            // Runs after the list is cached, so DataCache.getLikeById in goLike can find the
            // requested item.
            if (itemId != null) {
                goLike(itemId);
                itemId = null;
            }
        }
    }
}
