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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** J26: checking in to a device's event, and sending one's location. */
public class CheckInTest extends EventTestBase {
    private static final String ANN = "ann@mail.example";

    @Test
    public void checksInAtHerTabletAndSendsHerPhonesLocation() throws Exception {
        contacts(new String[] {"1", "Bob Ray", "+15550001", "bob@mail.example"});
        device("tablet", "action", "SignUp", "email", ANN, "password", "secret", "firstname", "Ann", "lastname", "Lee");
        device("tablet", "action", "getAllEventList", "devicename", "Ann's tablet", "phonetype", "65");
        MainActivity home = signIn(ANN, "secret");

        // her tablet is another of her devices: she checks in there for half an hour
        openTile(home, "Ann's tablet");
        EventSummaryActivity tablet = next(EventSummaryActivity.class);
        click(tablet, R.id.optionBtn);
        menu(app.getString(R.string.CHECK_IN));
        CheckInMapActivity checkIn = next(CheckInMapActivity.class);
        type(checkIn, R.id.inputText, "30");
        click(checkIn, R.id.submitBtn);
        assertTrue(checkIn.isFinishing());
        close(checkIn);
        close(tablet);
        // her account's check-in there, as her tablet reads it
        JSONObject entry = null;
        JSONArray mine = device("tablet", "action", "getAllEventList").getJSONArray("me");
        for (int i = 0; i < mine.length(); i++) {
            if ("Ann's tablet".equals(mine.getJSONObject(i).optString("DeviceName"))) {
                entry = mine.getJSONObject(i);
            }
        }
        assertEquals(30 * 60000L, DateUtils.getTimeZoneMillis(entry.getString("m_CheckOutDate"))
                - DateUtils.getTimeZoneMillis(entry.getString("m_CheckInDate")));

        // this phone sends its location by mail
        resume(home);
        openTile(home, "My Android");
        EventSummaryActivity phone = next(EventSummaryActivity.class);
        click(phone, R.id.optionBtn);
        menu(app.getString(R.string.SEND));
        CheckInMapActivity send = next(CheckInMapActivity.class);
        click(send, R.id.nextBtn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ContactActivity contacts = next(ContactActivity.class);
        pick(contacts, "bob@mail.example");
        next(ShareFormActivity.class);
        Intent mail = composer(Intent.ACTION_SEND);
        assertArrayEquals(new String[] {"bob@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // the link in the mail leads to this phone's page
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        String code = text.substring(text.indexOf("/s/") + 3).split("\\s")[0];
        HttpURLConnection link = (HttpURLConnection) new URL(server.baseUrl() + "/s/" + code).openConnection();
        link.setInstanceFollowRedirects(false);
        assertEquals(302, link.getResponseCode());
        assertTrue(link.getHeaderField("Location").endsWith("action=EventShare&id=" + event("My Android").getID()));
    }
}
