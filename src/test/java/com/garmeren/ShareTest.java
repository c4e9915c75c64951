package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garmeren.dao.CommonDao;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.ShareFormActivity;
import com.garmeren.view.ShareSocialNetworkActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Inviting people to an event by e-mail or SMS, or posting it to one's social network. */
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

    @Test
    public void postsTheEventToMySocialNetwork() throws Exception {
        EventListActivity list = eventList();
        // Ann's account also signed in from its Facebook page: an entry of phone type 100
        device("ann-fb", "action", "SignIn", "email", ANN, "password", "secret");
        device("ann-fb", "action", "getAllEventList", "devicename", "Ann on Facebook", "phonetype", "100");
        CommonDao.getInstance().dealCache(app, "get_all_event", true);
        waitFor("the social network entry", () -> event("Ann on Facebook") != null);
        EventSummaryActivity summary = myEvent(list, "Chats", "Picnic");

        option(summary, app.getString(R.string.INVITE));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShareSocialNetworkActivity post = next(ShareSocialNetworkActivity.class);
        type(post, R.id.inputText, "Join our picnic");
        click(post, R.id.submitBtn);
        assertTrue(post.isFinishing());
        int facebook = event("Ann on Facebook").getID();
        waitFor("the post on the social network entry", () -> device("ann-fb", "action", "getChatList", "id", "" + facebook,
                "type", "1", "maxcount", "10").toString().replace("\\/", "/")
                .contains("Join our picnic http://www.service.example/s/"));
    }
}
