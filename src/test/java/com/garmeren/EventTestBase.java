package com.garmeren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.EventCreateActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/** Steps shared by the event tests (section C): reaching the event screens as a user does. */
public abstract class EventTestBase extends AppTestBase {
    protected static final String ANN = "ann@mail.example";
    protected static final String BOB = "bob@mail.example";

    /**
     * Lets the syncs and sends the test started end before the host stops: a service thread still
     * busy would go on working on the app's statics of the next test.
     */
    @After
    public void letSyncsEnd() {
        quiet();
    }

    /** Sleeps a little in real time (SystemClock.sleep only moves the host's clock). */
    private static void nap() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** On a picker list, ticks the rows showing this text and goes on. */
    protected void pick(Activity picker, String text) {
        ListView list = (ListView) picker.findViewById(R.id.listView);
        waitFor("the list to pick from", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        click(picker, R.id.nextBtn);
    }

    /** Waits for the composer (mail or SMS) the app starts with this action and returns its intent. */
    protected Intent composer(String action) {
        Intent[] started = new Intent[1];
        waitFor("the " + action + " composer", () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && action.equals(i.getAction())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Takes the device off the network; returns the network to give back to online(). */
    protected NetworkInfo offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return network;
    }

    protected void online(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private ListView menuList() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        return (ListView) popup.getContentView().findViewById(R.id.listView);
    }

    /** Picks the row showing this text (a line of it, or its end) in the pop-up menu shown last. */
    protected void menu(String text) {
        ListView list = menuList();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = texts(row);
            seen.append(shown.trim()).append("; ");
            if (("\n" + shown).contains(text + "\n") && !shown.startsWith("+" + text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        fail("no menu row " + text + " in " + seen);
    }

    /** The rows of the pop-up menu shown last; the menu is closed. */
    protected String menuRows() {
        ListView list = menuList();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(texts(list.getAdapter().getView(i, null, list)));
        }
        shadowOf(app).getLatestPopupWindow().dismiss();
        idle();
        return rows.toString();
    }

    /** Picks an option of the event's option menu. */
    protected void option(EventSummaryActivity summary, String name) {
        click(summary, R.id.optionBtn);
        menu(name);
    }

    /** Taps a check box or radio button (they report no click listener). */
    protected void tick(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Hands the result of a finished screen back to the screen that started it for a result. */
    protected void returnResult(Activity caller, Activity callee) {
        waitFor("the screen to finish", callee::isFinishing);
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        close(callee);
    }

    /** Signs Ann up and opens the recent list, the event list a signed-in user reaches from home. */
    protected EventListActivity eventList() {
        MainActivity main = signUp(ANN, "Ann", "Lee");
        quiet();
        click(main, R.id.mainBtn);
        return next(EventListActivity.class);
    }

    /** Signs in with an existing account through the login screen and comes back home. */
    protected MainActivity signIn(String email, String password) {
        MainActivity main = start();
        click(main, R.id.mainBtn);
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.signInBtn);
        type(login, R.id.nameInView, email);
        type(login, R.id.pwdInView, password);
        click(login, R.id.loginBtn);
        waitFor("the signed-in home screen", () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
        });
        MainActivity home = next(MainActivity.class);
        quiet();
        return home;
    }

    /** On the event list, creates an event in a portal through "Add event"; returns its summary. */
    protected EventSummaryActivity createEvent(EventListActivity list, String portal, String title) {
        EventCreateActivity form = openForm(list, portal);
        type(form, R.id.titleView, title);
        return submit(list, form);
    }

    /** Creates an event, waits for its server id and opens its summary again from the list. */
    protected EventSummaryActivity myEvent(EventListActivity list, String portal, String title) {
        close(createEvent(list, portal, title));
        waitForServerId(title);
        resume(list);
        openTile(list, title);
        return next(EventSummaryActivity.class);
    }

    /** On the event list, switches to a portal (unless shown) and opens its "Add event" form. */
    protected EventCreateActivity openForm(EventListActivity list, String portal) {
        quiet();
        if (!((TextView) list.findViewById(R.id.titleView)).getText().toString().endsWith(portal)) {
            click(list, R.id.titleView);
            menu(portal);
        }
        click(list, R.id.optionBtn);
        menu("Add event");
        return next(EventCreateActivity.class);
    }

    /**
     * Sends the filled create form; returns the new event's summary, which the list opens with the
     * event's local id. The service gets the form's "send the queue now" only after that, as a
     * system that starts the new screen first would: else the queue may be sent and the local id
     * gone before the summary reads it.
     */
    protected EventSummaryActivity submit(EventListActivity list, EventCreateActivity form) {
        form.findViewById(R.id.doneBtn).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (!form.isFinishing()) {
            assertTrue("the form did not close", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            nap();
        }
        shadowOf(list).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        int temp = shadowOf(form).getResultIntent().getIntExtra("tempId", 0);
        while (!DataCache.eventCache.containsKey(temp)) {
            assertTrue("the new event is not in the app's cache", System.currentTimeMillis() < end);
            nap();
        }
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        close(form);
        return summary;
    }

    /** Pulls a pull-to-refresh view down and lets it go. */
    protected void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
        for (int y = 25; y <= 1200; y += 25) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1200, 0));
        idle();
    }

    /** Taps the tile of the event of this title on a screen, as a user opens an event. */
    protected void openTile(Activity screen, String title) {
        quiet();
        waitFor("the tile " + title, () -> find(screen.getWindow().getDecorView(), title) != null);
        View tile = find(screen.getWindow().getDecorView(), title);
        tile.performClick();
        idle();
    }

    private static View find(View v, String title) {
        if (v.getTag() instanceof DeviceLocationInfo && title.equals(((DeviceLocationInfo) v.getTag()).getDeviceName())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The event of this title in the app's cache, or null (also while the sync rebuilds the cache). */
    protected static DeviceLocationInfo event(String title) {
        try {
            for (DeviceLocationInfo e : new ArrayList<DeviceLocationInfo>(DataCache.eventCache.values())) {
                if (e != null && title.equals(e.getDeviceName())) {
                    return e;
                }
            }
        } catch (ConcurrentModificationException e) {
            return null;
        }
        return null;
    }

    protected void waitForServerId(String title) {
        waitFor("the server id of " + title, () -> event(title) != null && event(title).getID() > 0);
    }

    /** A call of another device (another phone of a user) to the web service; returns its reply. */
    protected JSONObject device(String udid, String... params) throws Exception {
        StringBuilder url = new StringBuilder(server.baseUrl()).append("/prg/webservice?udid=").append(udid);
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Another phone's account signs up. */
    protected void signUpOn(String phone, String email, String first, String last) throws Exception {
        device(phone, "action", "SignUp", "email", email, "password", "secret", "firstname", first, "lastname", last);
    }

    /** The account's own event of this name, as its phone lists it. */
    protected JSONObject own(String phone, String name) throws Exception {
        JSONArray mine = device(phone, "action", "getAllEventList").getJSONArray("me");
        for (int i = 0; i < mine.length(); i++) {
            if (name.equals(mine.getJSONObject(i).optString("DeviceName"))) {
                return mine.getJSONObject(i);
            }
        }
        return null;
    }

    /** The followers of the event as the phone lists them (with their e-mails and confirm flags). */
    protected String followers(String phone, String id) throws Exception {
        return device(phone, "action", "getFollower", "id", id).getJSONArray("follow").toString();
    }
}
