package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.SettingDao;
import com.garmeren.view.DispatcherActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Links to the app open it through DispatcherActivity. */
public class LinkTest extends AccountSteps {

    @Test
    public void sharedLinkOpensItsEventWhenRunningAndWhenItStartsTheApp() {
        start();
        quiet();
        String guest = SettingDao.getProfile(app).get("email");
        int id = DataCache.myCollection.getID();
        DispatcherActivity link = tap("https://www.garmeren.com/Mobile?action=EventShare&id=" + id);
        assertTrue(link.isFinishing());
        openedFromHome(id);
        assertEquals(guest, SettingDao.getProfile(app).get("email"));

        // the app closed: the link starts it
        shadowOf(app).getNextStartedActivity();
        close(list);
        close(main);
        tap("https://www.garmeren.com/Mobile?action=EventShare&id=" + id);
        openedFromHome(id);
    }

    private MainActivity main;
    private EventListActivity list;

    /** Home takes the link and opens the incoming list, which opens the event's summary. */
    private void openedFromHome(int id) {
        main = next(MainActivity.class);
        list = next(EventListActivity.class);
        assertEquals(app.getString(R.string.INCOMINGS), ((TextView) list.findViewById(R.id.titleView)).getText().toString());
        // the list opens the event once a sync that may be rebuilding the cache has put it back
        waitFor("the event's summary", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent summary = shadowOf(app).peekNextStartedActivity();
        assertEquals(EventSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(id, summary.getIntExtra("id", -1));
    }

    @Test
    public void otherLinkStoresProfileAndRefreshesEvents() {
        start();
        quiet(); // an event sync stores the profile too
        final List<String> stored = new ArrayList<String>();
        SharedPreferences config = app.getSharedPreferences("config", 0);
        SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if ("email".equals(key)) {
                    stored.add(prefs.getString(key, null));
                }
            }
        };
        config.registerOnSharedPreferenceChangeListener(listener);
        DispatcherActivity link = tap("https://www.garmeren.com/Mobile?action=FBSignIn&token=abc");
        assertTrue(link.isFinishing());
        next(MainActivity.class);
        assertTrue(stored.contains("facebook@mail.example"));
        // the refresh asks the server who the device is and stores that again
        final String guest = CommonDao.getInstance().getDevice_id() + "@service.example";
        waitFor("the refreshed profile", new Callable<Boolean>() {
            public Boolean call() {
                return guest.equals(SettingDao.getProfile(app).get("email"));
            }
        });
        config.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /** Opens a link as the browser does. */
    private DispatcherActivity tap(String uri) {
        return open(DispatcherActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
