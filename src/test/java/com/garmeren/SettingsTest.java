package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.CacheItem;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.SettingActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The settings screen. */
public class SettingsTest extends AccountSteps {

    @Test
    public void settingsShowAccountAndApplyEachChoice() {
        MainActivity main = signUp(EMAIL, "Ann", "Lee");
        moreRow(main, 2);
        SettingActivity settings = next(SettingActivity.class);
        assertEquals(EMAIL, text(settings, R.id.emailView));
        assertEquals("N/A", text(settings, R.id.expireDateView));
        assertEquals("N/A", text(settings, R.id.pointView));

        select(settings, R.id.shakeTimeinView, 3);
        assertEquals(60, (int) SettingDao.getShakeTimein(app));
        select(settings, R.id.shakeDistanceView, 2);
        assertEquals(100, (int) SettingDao.getShakeDistance(app));

        // location off: the photo-location row goes and fixes no longer reach the app
        choose(settings, R.id.photoLocationRadioOn);
        assertTrue(SettingDao.getPhotoLocation(app));
        choose(settings, R.id.locationRadioOff);
        assertFalse(SettingDao.getKeyPower(app));
        assertFalse(SettingDao.getPhotoLocation(app));
        assertEquals(View.GONE, settings.findViewById(R.id.photoLocationRow).getVisibility());
        deliverFix(LAT + 1, LOG);
        assertEquals(LAT, CommonDao.getInstance().getLat(), 1e-6);
        choose(settings, R.id.locationRadioOn);
        deliverFix(LAT + 1, LOG);
        assertEquals(LAT + 1, CommonDao.getInstance().getLat(), 1e-6);

        // smart cache on: the cache service starts fetching the events' photo lists
        assertTrue(cachedPhotoLists().isEmpty());
        choose(settings, R.id.cacheRadioOn);
        assertTrue(SettingDao.getSmartCache(app));
        waitFor("a photo list fetched by the smart cache", new Callable<Boolean>() {
            public Boolean call() {
                return !cachedPhotoLists().isEmpty();
            }
        });

        choose(settings, R.id.wifiUploadRadioOn);
        assertTrue(SettingDao.getWifiUpload(app));
        choose(settings, R.id.bootupRadioOn);
        assertTrue(SettingDao.getRootUp(app));

        click(settings, R.id.logBtn);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("garmeren log", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a new language drops the data fetched in the old one and starts again from home
        select(settings, R.id.languageView, 3);
        assertEquals(3, SettingDao.getLanguageIndex(app));
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
        next(MainActivity.class);
    }

    @Test
    public void qualitySettingsOpenOnlyForPremiumAccount() {
        MainActivity main = signUp(EMAIL, "Ann", "Lee");
        moreRow(main, 2);
        SettingActivity settings = next(SettingActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.photoQualityRow).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.audioQualityRow).getVisibility());
        assertEquals(4, count(settings, R.id.shakeTimeinView));
        assertEquals(3, count(settings, R.id.shakeDistanceView));

        // the account is paid for; signing in again brings the date
        assertTrue(server.setExpireDate(EMAIL, "2099-12-31 10:00:00"));
        click(settings, R.id.switchBtn);
        signInForm(next(LoginActivity.class), EMAIL, "secret");
        main = backHome();
        waitFor("the premium date", new Callable<Boolean>() {
            public Boolean call() {
                return CommonDao.getInstance().isPremium();
            }
        });
        moreRow(main, 2);
        settings = next(SettingActivity.class);
        assertTrue(text(settings, R.id.expireDateView).contains("2099"));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.photoQualityRow).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.audioQualityRow).getVisibility());
        assertEquals(12, count(settings, R.id.shakeTimeinView));
        assertEquals(8, count(settings, R.id.shakeDistanceView));
        select(settings, R.id.shakeTimeinView, 4);
        assertEquals(300, (int) SettingDao.getShakeTimein(app));
        select(settings, R.id.photoQualityView, 0);
        assertEquals(900, (int) SettingDao.getPhotoQuality(app));
        select(settings, R.id.audioQualityView, 1);
        assertEquals(11025, (int) SettingDao.getAudioQuality(app));
    }

    /** A boot starts the cache and location services only with "start at boot" on. */
    @Test
    public void bootStartsTheServicesOnlyWithBootUpOn() {
        moreRow(start(), 2);
        SettingActivity settings = next(SettingActivity.class);
        choose(settings, R.id.bootupRadioOff);
        assertEquals("[]", booted());
        choose(settings, R.id.bootupRadioOn);
        assertEquals("[CacheService set_mode, LocationService]", booted());
    }

    /** The services (with their command) that the device's boot starts. */
    private String booted() {
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<String>();
        Intent it;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            if (it.hasExtra("mode")) {
                started.add((it.getComponent().getShortClassName().substring(9) + " " + it.getStringExtra("command")).replace(" null", ""));
            }
        }
        return started.toString();
    }

    private int count(SettingActivity settings, int id) {
        return ((Spinner) settings.findViewById(id)).getAdapter().getCount();
    }

    private List<CacheItem> cachedPhotoLists() {
        return DatabaseManager.getInstance(app).queryCacheItem(CacheItem.TYPE_PHOTO_LIST_URL, CacheItem.STATUS_OK, null, null, null);
    }

    /** Taps a radio button (its group tells the screen). */
    private void choose(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        idle();
    }

    private void select(SettingActivity settings, int id, int position) {
        Spinner spinner = (Spinner) settings.findViewById(id);
        spinner.setSelection(position);
        idle();
    }

    private String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
