package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.service.CacheService;
import com.garmeren.service.LocationService;
import com.garmeren.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The start. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsHomeGridAsksLocationOnceAndBackExits() {
        final MainActivity main = launch();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.QUESTION_WANT_USE_CURRENT_LOCATION), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SettingDao.getKeyPower(app));
        assertFalse(SettingDao.getFirstFlag(app));
        assertNotNull(service(CacheService.class));
        assertNotNull(service(LocationService.class));
        // the location service now listens, and a fix reaches the app
        deliverFix(LAT, LOG);
        assertEquals(LAT, CommonDao.getInstance().getLat(), 1e-6);

        waitFor("the channel and event tiles from getAllEventList", new Callable<Boolean>() {
            public Boolean call() {
                String shown = texts(main.findViewById(R.id.tileListView));
                return shown.contains("My Collection") && shown.contains("My Android");
            }
        });

        ShadowAlertDialog.reset();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.QUESTION_EXIT_GARMEREN), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertNull(service(CacheService.class));
        assertNull(service(LocationService.class));
    }

    @Test
    public void startOverAVersionOneDatabaseUpgradesIt() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("garmeren"), null);
        old.execSQL("create table garmeren_opera (id integer primary key autoincrement, local integer, event integer,"
                + " action integer, paras text, path text, url text, retry integer default 0, time integer, size integer,"
                + " duration integer, item integer, geocode text, address text)");
        old.execSQL("create table garmeren_history (id integer primary key autoincrement, url text, response text, time integer)");
        old.execSQL("create table garmeren_file (id integer primary key autoincrement, url text, path text, time integer)");
        old.execSQL("create table garmeren_cache (id integer primary key autoincrement, type integer, url text, longurl text,"
                + " status integer, time integer, priority integer, photocount integer)");
        old.setVersion(1);
        old.close();
        launch();
        assertEquals(10, DatabaseManager.getInstance(app).getWritableDatabase().getVersion());
    }

    @Test
    public void secondStartDoesNotAskAgain() {
        SettingDao.setFirstFlag(org.robolectric.RuntimeEnvironment.getApplication(), false);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
