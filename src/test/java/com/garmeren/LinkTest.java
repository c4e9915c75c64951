package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.view.DispatcherActivity;
import com.garmeren.view.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J7: links to the app open it through DispatcherActivity. */
public class LinkTest extends AccountSteps {

    @Test
    public void sharedLinkOpensHome() {
        start();
        String guest = SettingDao.getProfile(app).get("email");
        DispatcherActivity link = tap("https://www.garmeren.com/Mobile?action=EventShare&id=12");
        assertTrue(link.isFinishing());
        Intent home = shadowOf(app).peekNextStartedActivity();
        assertEquals(12, home.getIntExtra("targetEventId", -1));
        next(MainActivity.class);
        assertEquals(guest, SettingDao.getProfile(app).get("email"));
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
