package com.garmeren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.MeDao;
import com.garmeren.view.component.DragDownRefreshView;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Steps shared by the tests of finding and browsing. */
public abstract class FindBase extends AppTestBase {

    /**
     * Creates a public event of the signed-in account on the server, as the app's queue does
     * (MeDao.saveOrUpdateEvent without an id), at the given place.
     */
    protected int newEvent(String title, String description, double lat, double log) throws Exception {
        return MeDao.getInstance().saveOrUpdateEvent(null, title, "Pier 5", description, "1", "1", lat + "," + log, "0",
                "", "", "11", "0", "1", "0", "", String.valueOf(System.currentTimeMillis()));
    }

    /** Asks the app's cache service for an event sync (as screens do) and waits for the event. */
    protected void sync(final int eventId) {
        CommonDao.getInstance().dealCache(app, "get_all_event");
        waitFor("event " + eventId + " synced", () -> DataCache.eventCache.containsKey(eventId));
    }

    interface Work {
        void run() throws Exception;
    }

    /**
     * Does some work as the app on another phone (another device id) would, through the app's
     * own DAOs; this phone's id is restored afterwards. Run it before this phone starts.
     */
    protected void onOtherPhone(Work work) throws Exception {
        CommonDao dao = CommonDao.getInstance(app);
        EventDao.getInstance(app);
        String mine = dao.getDevice_id();
        dao.setDevice_id("other-phone");
        try {
            work.run();
        } finally {
            dao.setDevice_id(mine);
        }
    }

    /** Taps a radio button (it has no click listener of its own, only its group's). */
    protected void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Gives the phone an accelerometer; call before the screens that listen to it open. */
    protected void accelerometer() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Shakes the phone: a strong jolt reaches whoever listens to the accelerometer. */
    protected void shake() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
                .setValues(new float[] {0, 0, 25}).setTimestamp(System.nanoTime()).build());
        idle();
    }

    /** Takes the phone off the network. */
    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Types into a search field and presses the keyboard's search key. */
    protected void search(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** Waits until the app asks for a screen of this class. */
    protected void waitForScreen(final Class<? extends Activity> cls) {
        waitFor(cls.getSimpleName(), () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName());
        });
    }

    /** Pulls the content of a pull-to-refresh view down and lets go, as a finger does. */
    protected void pull(DragDownRefreshView view) {
        long t = android.os.SystemClock.uptimeMillis();
        float[] ys = {10, 60, 200, 500, 800};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
        idle();
    }

    /** Chooses the row with this text in the list dialog shown last. */
    protected void choose(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + java.util.Arrays.toString(items));
    }

    /** Clicks the row of the menu shown last (PopMenu) whose text is this. */
    protected void pickMenu(String text) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
        clickRow(list, text);
    }

    /** The innermost view under this one that is clickable and shows this text. */
    protected View tile(View root, String text) {
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = tile(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return (root.isClickable() || root.isLongClickable()) && texts(root).contains(text) ? root : null;
    }

    /** Back on the home grid, waits for the tile showing this text and taps it. */
    protected void openTile(final Activity home, final String text) {
        waitFor("the tile " + text, () -> {
            resume(home);
            return tile(home.findViewById(R.id.tileListView), text) != null;
        });
        tile(home.findViewById(R.id.tileListView), text).performClick();
        idle();
    }

    /** Clicks the row of a list whose texts contain this text. */
    protected void clickRow(ListView list, String text) {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = texts(row);
            if (shown.contains(text)) {
                assertTrue(list.performItemClick(row, i, list.getAdapter().getItemId(i)));
                idle();
                return;
            }
            seen.append(shown.replace('\n', ' ')).append("| ");
        }
        throw new AssertionError("no row '" + text + "' in: " + seen);
    }
}
