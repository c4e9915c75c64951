package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.service.CacheService;
import com.garmeren.service.LocationService;
import com.garmeren.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** J1: the start. */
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
    public void secondStartDoesNotAskAgain() {
        SettingDao.setFirstFlag(org.robolectric.RuntimeEnvironment.getApplication(), false);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
