package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MeDao;
import com.garmeren.model.Chat;
import com.garmeren.model.User;
import com.garmeren.view.AddChatFormActivity;
import com.garmeren.view.ChannelActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.SelectUserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Picking the people a message is for. */
public class ContactsTest extends FindBase {

    private User savedUser(String name) {
        for (User u : DatabaseManager.getInstance().queryUser()) {
            if (name.equals(u.accountName)) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void aMessageInAStickEventGoesToTheSavedUserPicked() throws Exception {
        onOtherPhone(() -> {
            MeDao.getInstance().signUp("bob@example.com", "secret", "Bob", "Ray");
            int party = newEvent("Boat Party", "On the river", LAT, LOG);
            LikeDao.getInstance().addLike("" + party, null, "Map", null, "http://maps.example/pier", null, null, null, null);
        });
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        // looking at Bob's event keeps Bob among the saved users
        search(main, R.id.keywordView, "boat");
        waitForScreen(ChannelActivity.class);
        ChannelActivity channel = next(ChannelActivity.class);
        clickRow((ListView) channel.findViewById(R.id.itemListView), "Boat Party");
        EventSummaryActivity party = next(EventSummaryActivity.class);
        waitFor("Bob saved", () -> savedUser("Bob Ray") != null);
        close(party);
        close(channel);

        final int notes = MeDao.getInstance().saveOrUpdateEvent(null, "Notes", "", "", "1", "1", null, "0", "", "", "11",
                "0", "6", "0", "", "" + System.currentTimeMillis());
        sync(notes);
        openTile(main, "Notes");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        click(summary, R.id.addBtn);
        pickMenu(app.getString(R.string.ADD_MESSAGE));
        AddChatFormActivity form = next(AddChatFormActivity.class);
        type(form, R.id.subjectView, "See you at the pier");
        click(form, R.id.doneBtn);
        Intent asked = shadowOf(app).peekNextStartedActivity();
        SelectUserActivity select = next(SelectUserActivity.class);

        click(select, R.id.nextBtn);
        assertEquals("Please select users or type email.", ShadowToast.getTextOfLatestToast());
        type(select, R.id.typeView, "carol");
        click(select, R.id.nextBtn);
        assertEquals(app.getString(R.string.TIP_NOT_EMAIL), ShadowToast.getTextOfLatestToast());
        type(select, R.id.typeView, "");
        clickRow((ListView) select.findViewById(R.id.listView), "Bob Ray");
        click(select, R.id.nextBtn);
        assertTrue(select.isFinishing());
        User bob = savedUser("Bob Ray");
        assertEquals(bob.accountId, shadowOf(select).getResultIntent().getStringExtra("users"));

        shadowOf(form).receiveResult(asked, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        idle();
        waitFor("the message for Bob", () -> {
            List<Chat> chats = ChatDao.getInstance().getChatList(true, notes, Chat.TYPE_CHAT.toString(), 100);
            return chats != null && chats.size() == 1 && chats.get(0).getOriginalID() == -Integer.parseInt(bob.accountId);
        });
    }
}
