package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.ChatListActivity;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.EntitySortListActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.QuizListActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The event summary, its timeline, posting, following and options. */
public class SummaryTest extends EventTestBase {

    private String timeline(EventSummaryActivity summary) {
        return texts(summary.findViewById(R.id.listView));
    }

    /** The messages the server keeps for an event, as Ann's tablet reads them. */
    private String serverChats(String id) throws Exception {
        return device("tablet", "action", "getChatList", "id", id).getJSONArray("follow").toString();
    }

    /** Posts a message on the summary as a user types it and sends it. */
    private void post(EventSummaryActivity summary, String message) {
        EditText text = (EditText) summary.findViewById(R.id.postText);
        text.setText(message);
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    /** Bob invites Ann to his event; returns its id. */
    private String bobsEvent(String title) throws Exception {
        return device("bob", "action", "addEvent", "title", title, "startup", "1", "weekendflag", "11", "followers", ANN)
                .getString("id");
    }

    /** On the home grid, opens the invitation and follows it. */
    private void follow(MainActivity home, String title) {
        openTile(home, title);
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        click(summary, R.id.followBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        close(summary);
    }

    @Test
    public void timelineShowsEveryKindOfItemAndRefreshes() throws Exception {
        EventListActivity list = eventList();
        close(createEvent(list, "Chats", "Club"));
        waitForServerId("Club");
        String id = event("Club").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        device("tablet", "action", "addPhoto", "id", id, "url", "http://files.photo-host.example/photo/" + id + "/a.jpg",
                "type", "1", "title", "Sunset");
        device("tablet", "action", "addChat", "id", id, "message", "Hello from the tablet", "type", "1");
        device("tablet", "action", "addMap", "id", id, "title", "Meeting point", "geocode", "40.71,-74.0", "type", "1");
        device("tablet", "action", "addLike", "id", id, "title", "Good read", "url", "http://news.example/a", "type", "1");
        device("tablet", "action", "addQuiz", "id", id, "title", "Capital of France?", "content", "Paris", "type", "1");
        resume(list);
        openTile(list, "Club");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        waitFor("the timeline of all kinds of items", () -> timeline(summary).contains("Sunset")
                && timeline(summary).contains("Hello from the tablet") && timeline(summary).contains("Meeting point")
                && timeline(summary).contains("Good read") && timeline(summary).contains("Capital of France?"));
        device("tablet", "action", "addChat", "id", id, "message", "Second hello", "type", "1");
        pull(summary.findViewById(R.id.refreshView));
        waitFor("the pulled new message", () -> timeline(summary).contains("Second hello"));

        // the catalogue opens each list of the event
        Object[][] lists = {{R.string.PHOTOS, PhotoListActivity.class}, {R.string.MAPS, MapListActivity.class},
                {R.string.CHATS, ChatListActivity.class}, {R.string.FOLLOWERS, EventFollowerActivity.class},
                {R.string.QUIZ, QuizListActivity.class}, {R.string.EYE, LikeListActivity.class}};
        for (Object[] l : lists) {
            click(summary, R.id.title);
            menu(app.getString((Integer) l[0]));
            @SuppressWarnings("unchecked")
            Activity opened = next((Class<? extends Activity>) l[1]);
            close(opened);
        }
    }

    @Test
    public void postsTextAndVoiceMessages() throws Exception {
        EventSummaryActivity summary = myEvent(eventList(), "Chats", "Club");
        String id = event("Club").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");

        post(summary, "See you at eight");
        waitFor("the message on the timeline", () -> timeline(summary).contains("See you at eight"));
        waitFor("the message on the server", () -> DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_TEXT, true,
                null, "asc").isEmpty() && serverChats(id).contains("See you at eight"));

        // hold to talk: the recorder leaves its file while the button is held
        View talk = summary.findViewById(R.id.talkBtn);
        assertTrue(talk.isShown());
        talk.performLongClick();
        try (FileOutputStream out = new FileOutputStream(FileManager.getInstance().getLocalCachePath("audiotmp.aac"))) {
            out.write("voice bytes".getBytes("UTF-8"));
        }
        Thread.sleep(1100);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        waitFor("the voice message on the server", () -> DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_VOICE,
                true, null, "asc").isEmpty() && serverChats(id).contains("Voice Message"));
        JSONArray chats = device("tablet", "action", "getChatList", "id", id).getJSONArray("follow");
        String audio = null;
        for (int i = 0; i < chats.length(); i++) {
            audio = chats.getJSONObject(i).optString("AudioUrl", audio);
        }
        try (InputStream in = new URL(server.baseUrl() + "/file/" + id + "/" + audio).openStream()) {
            assertEquals("voice bytes", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void heartFollowLeaveAndIgnore() throws Exception {
        signUpOn("bob", BOB, "Bob", "Ray");
        String party = bobsEvent("Bob's party");
        String quiz = bobsEvent("Quiz night");
        MainActivity home = signUp(ANN, "Ann", "Lee");
        quiet();

        follow(home, "Bob's party");
        assertTrue(followers("bob", party).contains("\"EMail\":\"" + ANN + "\""));
        assertTrue(followers("bob", party).contains("\"m_ConfirmFlag\":2"));

        // heart it: it becomes one of her favourite events
        waitFor("the followed event", () -> event("Bob's party") != null && event("Bob's party").getm_ConfirmFlag() == 2);
        resume(home);
        openTile(home, "Bob's party");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        DeviceLocationInfo before = event("Bob's party");
        click(summary, R.id.shareBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the heart from the server", () -> event("Bob's party") != null && event("Bob's party") != before
                && event("Bob's party").getm_ShareToFriend() == 1);

        // leave it
        option(summary, app.getString(R.string.LEAVE));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(summary.isFinishing());
        assertFalse(followers("bob", party).contains(ANN));
        close(summary);

        // ignore the other invitation
        resume(home);
        openTile(home, "Quiz night");
        summary = next(EventSummaryActivity.class);
        option(summary, app.getString(R.string.IGNORE));
        assertTrue(summary.isFinishing());
        assertFalse(followers("bob", quiz).contains(ANN));
    }

    @Test
    public void optionsInviteSyncSortRecommendPushClearAndFavourite() throws Exception {
        // Ann follows Bob's party, so Bob is a friend she can recommend her events to
        signUpOn("bob", BOB, "Bob", "Ray");
        device("bob", "action", "addChat", "id", bobsEvent("Bob's party"), "message", "pizza for everyone", "type", "1");
        MainActivity home = signUp(ANN, "Ann", "Lee");
        quiet();
        follow(home, "Bob's party");
        click(home, R.id.mainBtn);
        EventSummaryActivity summary = myEvent(next(EventListActivity.class), "Chats", "Picnic");
        Integer picnic = event("Picnic").getID();

        option(summary, app.getString(R.string.INVITE));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        close(next(ContactActivity.class));
        option(summary, app.getString(R.string.PHOTO_SYNC));
        close(next(PhotoSyncActivity.class));
        option(summary, app.getString(R.string.SORT));
        close(next(EntitySortListActivity.class));

        option(summary, app.getString(R.string.DAILY_RECOMMEND) + "(0)");
        AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob Ray", friends.getListView().getAdapter().getItem(0).toString());
        shadowOf(friends).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("Bob's invitation", () -> device("bob", "action", "getAllEventList").getJSONArray("invites").toString()
                .contains("Picnic"));

        DeviceLocationInfo before = event("Picnic");
        option(summary, app.getString(R.string.DAILY_PUSH) + "(0)");

        // a message that names items elsewhere brings them as automatic answers, which Clean up removes
        post(summary, "pizza");
        waitFor("the automatic answers", () -> DatabaseManager.getInstance().hasAutoItems(picnic));
        // the sync after the message brings today's push and recommendation counts
        waitFor("today's counts from the server", () -> event("Picnic") != null && event("Picnic") != before
                && event("Picnic").getM_NtCount() == 1 && event("Picnic").getM_RcCount() == 1);
        option(summary, app.getString(R.string.CLEAN_UP));
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DatabaseManager.getInstance().hasAutoItems(picnic));
        close(summary);

        // her collection's favourite option lists her favourite events
        resume(home);
        openTile(home, "My Collection");
        option(next(EventSummaryActivity.class), app.getString(R.string.FAVORITE));
        next(EventListActivity.class);
    }
}
