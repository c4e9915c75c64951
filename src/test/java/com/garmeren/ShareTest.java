package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garmeren.view.ContactActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.ShareFormActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J27: inviting people to an event by e-mail or SMS. */
public class ShareTest extends EventTestBase {

    /** Opens the event's invitation by e-mail (0) or SMS (1) and picks the contact showing this text. */
    private ContactActivity invite(EventSummaryActivity summary, int way, String contact) {
        option(summary, app.getString(R.string.INVITE));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        ContactActivity contacts = next(ContactActivity.class);
        pick(contacts, contact);
        return contacts;
    }

    @Test
    public void invitesByMailAndBySms() throws Exception {
        contacts(new String[] {"1", "Bob Ray", "+15550001", BOB}, new String[] {"2", "Cid Moe", "+15550002", "cid@mail.example"});
        EventSummaryActivity summary = myEvent(eventList(), "Chats", "Picnic");

        ContactActivity contacts = invite(summary, 0, BOB);
        ShareFormActivity form = next(ShareFormActivity.class);
        Intent mail = composer(Intent.ACTION_SEND);
        assertArrayEquals(new String[] {BOB}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Picnic"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.service.example/s/"));
        // the invitation reached the server: Bob finds it when he signs up
        signUpOn("bob", BOB, "Bob", "Ray");
        assertTrue(device("bob", "action", "getAllEventList").getJSONArray("invites").toString().contains("Picnic"));
        returnResult(contacts, form);
        assertTrue(contacts.isFinishing());
        close(contacts);

        contacts = invite(summary, 1, "Cid Moe");
        form = next(ShareFormActivity.class);
        click(form, R.id.submitBtn);
        Intent sms = composer(Intent.ACTION_VIEW);
        assertEquals("+15550002", sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("http://www.service.example/s/"));
    }
}
