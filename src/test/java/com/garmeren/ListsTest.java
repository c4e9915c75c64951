package com.garmeren;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MeDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.ChannelActivity;
import com.garmeren.view.EventCreateActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;

import com.garmeren.view.component.DragDownRefreshView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The recent list and the event lists of the portals. */
public class ListsTest extends FindBase {

    private String title(EventListActivity list) {
        return ((TextView) list.findViewById(R.id.titleView)).getText().toString();
    }

    private String shown(EventListActivity list) {
        return texts(list.findViewById(R.id.tileListView));
    }

    @Test
    public void homeButtonAndShakeOpenTheRecentEventsAndSendAGuestToLogin() throws Exception {
        accelerometer();
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        int picnic = newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        final int boats = newEvent("Harbour Boats", "Sailing", LAT, LOG);
        sync(picnic);
        sync(boats);
        // the sync keeps a row per event where the time it was last opened goes
        waitFor("the event's row", () -> DatabaseManager.getInstance().getUpdate(boats) != null);
        openTile(main, "Harbour Boats");
        close(next(EventSummaryActivity.class));

        click(main, R.id.mainBtn);
        EventListActivity recent = next(EventListActivity.class);
        assertEquals(app.getString(R.string.RECENT), title(recent));
        assertTrue(shown(recent), shown(recent).contains("Harbour Boats"));
        assertFalse(shown(recent).contains("Harbour Picnic"));
        close(recent);

        shake();
        recent = next(EventListActivity.class);
        assertEquals(app.getString(R.string.RECENT), title(recent));
        assertTrue(shown(recent).contains("Harbour Boats"));
    }

    @Test
    public void aGuestIsSentToLoginForTheRecentListAndThePortalMenu() throws Exception {
        accelerometer();
        MainActivity main = start();
        click(main, R.id.mainBtn);
        close(next(LoginActivity.class));
        shake();
        close(next(LoginActivity.class));

        newEvent("My Picnic", "Food", LAT, LOG);
        search(main, R.id.keywordView, "picnic");
        waitForScreen(ChannelActivity.class);
        ChannelActivity channel = next(ChannelActivity.class);
        click(channel, R.id.titleView);
        next(LoginActivity.class);
    }

    @Test
    public void portalListRefreshesSwitchesAddsADomainAndAnEvent() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        assertTrue(MeDao.getInstance().addDomainFollow("news.example") > 0);
        click(main, R.id.mainBtn);
        final EventListActivity list = next(EventListActivity.class);
        pull((DragDownRefreshView) list.findViewById(R.id.refreshView2));
        waitFor("the followed domain in the portals", () -> DataCache.domainEventCount > 0);

        click(list, R.id.titleView);
        pickMenu("Domains");
        assertTrue(title(list), title(list).contains("Domains"));
        waitFor("the domain list", () -> shown(list).contains("news.example"));

        click(list, R.id.optionBtn);
        pickMenu("Add to Briefcases");
        assertEquals("There is no briefcase to add it to.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(list, R.id.optionBtn);
        pickMenu("Add event");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("sport.example");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the new domain in the list", () -> shown(list).contains("sport.example"));

        click(list, R.id.titleView);
        pickMenu(app.getString(R.string.CHATS));
        waitFor("the chat events", () -> shown(list).contains("Harbour Picnic"));
        click(list, R.id.optionBtn);
        pickMenu("Add event");
        Intent create = shadowOf(app).getNextStartedActivity();
        assertEquals(EventCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(DeviceLocationInfo.STARTUP_ACTIVITY.byteValue(), create.getByteExtra("startup", (byte) -1));
    }
}
