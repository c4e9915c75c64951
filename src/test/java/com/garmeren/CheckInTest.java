package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garmeren.utils.DateUtils;
import com.garmeren.view.CheckInMapActivity;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.ShareFormActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** Checking in at one of her devices, and sending her phone's location. */
public class CheckInTest extends EventTestBase {

    @Test
    public void checksInAtHerTabletAndSendsHerPhonesLocation() throws Exception {
        contacts(new String[] {"1", "Bob Ray", "+15550001", BOB});
        signUpOn("tablet", ANN, "Ann", "Lee");
        device("tablet", "action", "getAllEventList", "devicename", "Ann's tablet", "phonetype", "65");
        MainActivity home = signIn(ANN, "secret");
        // a sync that falls back to the whole list leaves the grid as it was until home shows again
        waitFor("her tablet in the app's cache", () -> event("Ann's tablet") != null);
        resume(home);

        // her tablet is another of her devices: she checks in there for half an hour
        openTile(home, "Ann's tablet");
        EventSummaryActivity tablet = next(EventSummaryActivity.class);
        option(tablet, app.getString(R.string.CHECK_IN));
        CheckInMapActivity checkIn = next(CheckInMapActivity.class);
        type(checkIn, R.id.inputText, "30");
        click(checkIn, R.id.submitBtn);
        assertTrue(checkIn.isFinishing());
        close(checkIn);
        close(tablet);
        waitFor("the check-in on the server", () -> own("tablet", "Ann's tablet").has("m_CheckOutDate"));
        JSONObject entry = own("tablet", "Ann's tablet");
        assertEquals(30 * 60000L, DateUtils.getTimeZoneMillis(entry.getString("m_CheckOutDate"))
                - DateUtils.getTimeZoneMillis(entry.getString("m_CheckInDate")));

        // this phone sends its location by mail
        resume(home);
        openTile(home, "My Android");
        option(next(EventSummaryActivity.class), app.getString(R.string.SEND));
        click(next(CheckInMapActivity.class), R.id.nextBtn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick(next(ContactActivity.class), BOB);
        next(ShareFormActivity.class);
        Intent mail = composer(Intent.ACTION_SEND);
        assertArrayEquals(new String[] {BOB}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // the link in the mail leads to this phone's page
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        String code = text.substring(text.indexOf("/s/") + 3).split("\\s")[0];
        HttpURLConnection link = (HttpURLConnection) new URL(server.baseUrl() + "/s/" + code).openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertTrue(link.getHeaderField("Location").endsWith("action=EventShare&id=" + event("My Android").getID()));
    }
}
