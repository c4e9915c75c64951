package com.garmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garmeren.dao.FileManager;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.AddMapActivity;
import com.garmeren.view.EventCreateActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.component.EventTile;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;


import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/** The steps a user takes on the way to the map screens, shared by the map tests. */
public abstract class MapSteps extends AppTestBase {
    /** The bytes a test "records": the recorder under Robolectric writes nothing itself. */
    static final byte[] VOICE = {0x4d, 0x34, 0x41, 0x20};

    /** The first view of this class (and showing this text, when given) in the tree. */
    static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && (text == null || texts(v).contains(text))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** Taps the row of the popup menu shown last ("Maps" also matches "(2) Maps"). */
    void menu(String text) {
        ListView list = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class, null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String row = String.valueOf(list.getAdapter().getItem(i));
            if (row.equals(text) || row.endsWith(") " + text)) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("no menu row " + text);
    }

    /** Drags a finger across the view's middle by (dx, dy) pixels and lifts it. */
    void drag(View v, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /**
     * Taps the middle of a pin's marker where the map draws it (drawn first, as on a screen): an
     * item's own marker lies where its bounds put it, the overlay's marker stands on the point.
     */
    void tapPin(MapView map, OverlayItem pin) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = map.getProjection().toPixels(pin.getPoint(), null);
        Rect marker = pin.getMarker(0) != null ? pin.getMarker(0).getBounds() : new Rect(0, -10, 0, 0);
        float x = at.x + marker.centerX(), y = at.y + marker.centerY();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Hands the result of a screen that finished to the screen that started it. */
    void result(Activity caller, Activity done) {
        waitFinished(done);
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        close(done);
    }

    void waitUntil(String what, Activity a, String text) {
        waitFor(what, () -> screen(a).contains(text));
    }

    void waitFinished(Activity a) {
        waitFor(a.getClass().getSimpleName() + " to close", () -> a.isFinishing());
    }

    /** Opens the event's map list from the catalogue under the summary's title, once it lists this. */
    MapListActivity mapList(EventSummaryActivity summary, String shows) {
        click(summary, R.id.title);
        menu(app.getString(R.string.MAPS));
        MapListActivity list = next(MapListActivity.class);
        waitUntil("the map list", list, shows);
        return list;
    }

    /** Opens the event of this tile from the home grid, once it is on the server. */
    EventSummaryActivity openEvent(MainActivity main, String title) {
        waitFor("the tile " + title, () -> {
            EventTile t = (EventTile) find(main.findViewById(R.id.tileListView), EventTile.class, title);
            return t != null && t.getEvent().getID() > 0;
        });
        find(main.findViewById(R.id.tileListView), EventTile.class, title).performClick();
        idle();
        return next(EventSummaryActivity.class);
    }

    /** Signs up and opens the account's own collection from the home grid. */
    EventSummaryActivity myCollection() {
        return openEvent(signUp("ann@example.com", "Ann", "Lee"), "My Collection");
    }

    /** Creates a map event through the event list's "Add event" and opens it from the home grid. */
    EventSummaryActivity createMapEvent(MainActivity main, String title) {
        click(main, R.id.mainBtn);
        EventListActivity list = next(EventListActivity.class);
        click(list, R.id.titleView);
        menu(app.getString(R.string.MAPS));
        click(list, R.id.optionBtn);
        menu("Add event");
        EventCreateActivity create = next(EventCreateActivity.class);
        type(create, R.id.titleView, title);
        click(create, R.id.doneBtn);
        waitFinished(create);
        result(list, create);
        // the list opens the event under its temporary id; the user goes home instead
        assertEquals(EventSummaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        close(list);
        return openEvent(main, title);
    }

    /** In the picker: drags the map, sets the radius box and pins the map centre. */
    void pick(Activity caller, int dx, int dy, boolean radius) {
        EventMapActivity map = next(EventMapActivity.class);
        drag(map.findViewById(R.id.mapView), dx, dy);
        if (radius) {
            map.findViewById(R.id.radiusBox).performClick();
        }
        click(map, R.id.pinBtn);
        result(caller, map);
    }

    /** Opens "Add pin" from the summary's add menu; the form opens the picker at once. */
    AddMapActivity addPinForm(Activity summary) {
        click(summary, R.id.addBtn);
        menu(app.getString(R.string.ADD_MAP));
        return next(AddMapActivity.class);
    }

    /** Adds a titled pin at the map centre moved by (dx, dy) pixels and waits for it on the summary. */
    void addPin(EventSummaryActivity summary, int dx, int dy, String title) {
        AddMapActivity add = addPinForm(summary);
        pick(add, dx, dy, false);
        type(add, R.id.titleView, title);
        click(add, R.id.submitBtn);
        waitFinished(add);
        close(add);
        waitUntil("the pin " + title + " on the summary", summary, title);
        waitFor("the pin sent", () -> DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_PIN, true, null, "asc").isEmpty());
        // the send starts an event sync, which rebuilds the event cache the next screens read
        quiet();
    }

    /**
     * Records with the recorder dialog shown last: start, a second of "speech" written where the
     * recorder writes, finish.
     */
    void record() {
        Dialog d = dialog();
        d.findViewById(R.id.startBtn).performClick();
        idle();
        try {
            Files.write(new File(FileManager.getInstance().getLocalCachePath("audiotmp.aac")).toPath(), VOICE);
            Thread.sleep(1100);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        d.findViewById(R.id.finishBtn).performClick();
        idle();
    }

    /** The event's pins as the service now has them, read through the app's MapDao. */
    static List<GeoInfo> pins(int eventId) {
        return MapDao.getInstance().getMapList(true, eventId, null, 100);
    }

    static GeoInfo pin(int eventId, String title) {
        for (GeoInfo g : pins(eventId)) {
            if (title.equals(g.getTitle())) {
                return g;
            }
        }
        return null;
    }

    static int eventId(Activity a) {
        return a.getIntent().getExtras().getInt("id");
    }

    /** Metres from the map's centre to its left edge along the centre's latitude. */
    static double edgeRadius(MapView map) {
        GeoPoint c = map.getMapCenter();
        float[] d = new float[1];
        Location.distanceBetween(c.getLatitudeE6() / 1e6, c.getLongitudeE6() / 1e6, c.getLatitudeE6() / 1e6,
                map.getProjection().fromPixels(0, 0).getLongitudeE6() / 1e6, d);
        return d[0];
    }

    /** The address the reverse geocoder gives for a point, as the service formats it. */
    static String address(double lat, double log) {
        return String.format(Locale.US, "%.4f%s, %.4f%s", Math.abs(lat), lat >= 0 ? "N" : "S", Math.abs(log), log >= 0 ? "E" : "W");
    }

    /** The bytes of a file the app uploaded, fetched from the service's file host. */
    byte[] download(String url) throws Exception {
        assertNotNull(url);
        String path = url.substring(url.indexOf('/', url.indexOf("//") + 2));
        return new java.net.URL(server.baseUrl() + path).openStream().readAllBytes();
    }
}
