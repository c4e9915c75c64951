package com.garmeren;

import static org.junit.Assert.*;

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
import static org.robolectric.Shadows.shadowOf;

import com.garmeren.view.ChatListActivity;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.EntitySortListActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.QuizListActivity;
import com.garmeren.view.EventSummaryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import org.json.JSONArray;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/** J20 to J23: the event summary, its timeline, posting, following and options. */
public class SummaryTest extends EventTestBase {
    private static final String ANN = "ann@mail.example";

    /** Creates an event of Ann on the event list and opens its summary once it has its server id. */
    private EventSummaryActivity myEvent(EventListActivity list, String portal, String title) {
        close(createEvent(list, portal, title));
        waitForServerId(title);
        resume(list);
        openTile(list, title);
        return next(EventSummaryActivity.class);
    }

    @Test
    public void timelineShowsEveryKindOfItemAndRefreshes() throws Exception {
        EventListActivity list = eventList(ANN);
        close(createEvent(list, "Chats", "Club"));
        waitForServerId("Club");
        String id = event("Club").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        device("tablet", "action", "addPhoto", "id", id, "url", "http://files.photo-host.example/photo/" + id + "/a.jpg", "type", "1", "title", "Sunset");
        device("tablet", "action", "addChat", "id", id, "message", "Hello from the tablet", "type", "1");
        device("tablet", "action", "addMap", "id", id, "title", "Meeting point", "geocode", "40.71,-74.0", "type", "1");
        device("tablet", "action", "addLike", "id", id, "title", "Good read", "url", "http://news.example/a", "type", "1");
        device("tablet", "action", "addQuiz", "id", id, "title", "Capital of France?", "content", "Paris", "type", "1");
        resume(list);
        openTile(list, "Club");
        final EventSummaryActivity summary = next(EventSummaryActivity.class);
        final String[] items = {"Sunset", "Hello from the tablet", "Meeting point", "Good read", "Capital of France?"};
        waitFor("the timeline of all kinds of items", new Callable<Boolean>() {
            public Boolean call() {
                String shown = texts(summary.findViewById(R.id.listView));
                for (String item : items) {
                    if (!shown.contains(item)) {
                        return false;
                    }
                }
                return true;
            }
        });
        device("tablet", "action", "addChat", "id", id, "message", "Second hello", "type", "1");
        pull(summary.findViewById(R.id.refreshView));
        waitFor("the pulled new message", new Callable<Boolean>() {
            public Boolean call() {
                return texts(summary.findViewById(R.id.listView)).contains("Second hello");
            }
        });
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

    /** The messages the server keeps for an event, as another device of Ann reads them. */
    private String serverChats(String id) throws Exception {
        return device("tablet", "action", "getChatList", "id", id).getJSONArray("follow").toString();
    }

    @Test
    public void postsTextAndVoiceMessages() throws Exception {
        EventListActivity list = eventList(ANN);
        final EventSummaryActivity summary = myEvent(list, "Chats", "Club");
        final String id = event("Club").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");

        EditText text = (EditText) summary.findViewById(R.id.postText);
        text.setText("See you at eight");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor("the message on the timeline", new Callable<Boolean>() {
            public Boolean call() {
                return texts(summary.findViewById(R.id.listView)).contains("See you at eight");
            }
        });
        waitFor("the message on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_TEXT, true, null, "asc").isEmpty()
                        && serverChats(id).contains("See you at eight");
            }
        });

        // hold to talk: the recorder writes its file while the button is held
        View talk = summary.findViewById(R.id.talkBtn);
        assertTrue(talk.isShown());
        talk.performLongClick();
        FileOutputStream out = new FileOutputStream(FileManager.getInstance().getLocalCachePath("audiotmp.aac"));
        out.write("voice bytes".getBytes("UTF-8"));
        out.close();
        Thread.sleep(1100);
        long t = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        waitFor("the voice message on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_VOICE, true, null, "asc").isEmpty()
                        && serverChats(id).contains("Voice Message");
            }
        });
        JSONArray chats = device("tablet", "action", "getChatList", "id", id).getJSONArray("follow");
        String audio = null;
        for (int i = 0; i < chats.length(); i++) {
            audio = chats.getJSONObject(i).optString("AudioUrl", audio);
        }
        InputStream in = new URL(server.baseUrl() + "/file/" + id + "/" + audio).openStream();
        assertEquals("voice bytes", new String(in.readAllBytes(), "UTF-8"));
        in.close();
    }

    /** The people the host's phone lists as followers of the event, with their confirm flags. */
    private String followers(String host, String id) throws Exception {
        return device(host, "action", "getFollower", "id", id).getJSONArray("follow").toString();
    }

    @Test
    public void heartFollowLeaveAndIgnore() throws Exception {
        device("bob", "action", "SignUp", "email", "bob@mail.example", "password", "pw", "firstname", "Bob", "lastname", "Ray");
        String party = device("bob", "action", "addEvent", "title", "Bob's party", "startup", "1", "weekendflag", "11",
                "followers", ANN).getString("id");
        String quiz = device("bob", "action", "addEvent", "title", "Quiz night", "startup", "1", "weekendflag", "11",
                "followers", ANN).getString("id");
        MainActivity home = signUp(ANN, "Ann", "Lee");
        quiet();

        // follow the event she was invited to
        openTile(home, "Bob's party");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        click(summary, R.id.followBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(followers("bob", party).contains("\"EMail\":\"" + ANN + "\",\"FirstName\":\"Ann\""));
        assertTrue(followers("bob", party).contains("\"m_ConfirmFlag\":2"));
        close(summary);

        // heart it: it becomes one of her favourite events
        waitFor("the followed event", new Callable<Boolean>() {
            public Boolean call() {
                return event("Bob's party") != null && event("Bob's party").getm_ConfirmFlag() == 2;
            }
        });
        resume(home);
        openTile(home, "Bob's party");
        summary = next(EventSummaryActivity.class);
        final DeviceLocationInfo before = event("Bob's party");
        click(summary, R.id.shareBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the heart from the server", new Callable<Boolean>() {
            public Boolean call() {
                DeviceLocationInfo now = event("Bob's party");
                return now != null && now != before && now.getm_ShareToFriend() == 1;
            }
        });

        // leave it
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.LEAVE));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(summary.isFinishing());
        assertFalse(followers("bob", party).contains(ANN));
        close(summary);

        // ignore the other invitation
        resume(home);
        openTile(home, "Quiz night");
        summary = next(EventSummaryActivity.class);
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.IGNORE));
        assertTrue(summary.isFinishing());
        assertFalse(followers("bob", quiz).contains(ANN));
    }

    /** Posts a message on the summary as a user types it and sends it. */
    private void post(EventSummaryActivity summary, String message) {
        EditText text = (EditText) summary.findViewById(R.id.postText);
        text.setText(message);
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    /** Picks an option of the event's option menu. */
    private void option(EventSummaryActivity summary, int name) {
        option(summary, app.getString(name));
    }

    private void option(EventSummaryActivity summary, String name) {
        click(summary, R.id.optionBtn);
        menu(name);
    }

    @Test
    public void optionsInviteSyncSortRecommendPushClearAndFavourite() throws Exception {
        // Ann follows Bob's party, so Bob is a friend she can recommend her events to
        device("bob", "action", "SignUp", "email", "bob@mail.example", "password", "pw", "firstname", "Bob", "lastname", "Ray");
        String party = device("bob", "action", "addEvent", "title", "Bob's party", "startup", "1", "weekendflag", "11",
                "followers", ANN).getString("id");
        device("bob", "action", "addChat", "id", party, "message", "pizza for everyone", "type", "1");
        MainActivity home = signUp(ANN, "Ann", "Lee");
        quiet();
        openTile(home, "Bob's party");
        EventSummaryActivity bobs = next(EventSummaryActivity.class);
        click(bobs, R.id.followBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        close(bobs);
        click(home, R.id.mainBtn);
        EventListActivity list = next(EventListActivity.class);
        final EventSummaryActivity summary = myEvent(list, "Chats", "Picnic");
        String picnic = event("Picnic").getID().toString();

        option(summary, R.string.INVITE);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        close(next(ContactActivity.class));
        option(summary, R.string.PHOTO_SYNC);
        close(next(PhotoSyncActivity.class));
        option(summary, R.string.SORT);
        close(next(EntitySortListActivity.class));

        option(summary, app.getString(R.string.DAILY_RECOMMEND) + "(0)");
        AlertDialog friends = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bob Ray", friends.getListView().getAdapter().getItem(0).toString());
        shadowOf(friends).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(device("bob", "action", "getAllEventList").getJSONArray("invites").toString().contains("Picnic"));

        option(summary, app.getString(R.string.DAILY_PUSH) + "(0)");
        waitFor("the push to be counted", new Callable<Boolean>() {
            public Boolean call() {
                return event("Picnic").getM_NtCount() == 1;
            }
        });

        // a message that names items elsewhere brings them as automatic answers, which Clear removes
        post(summary, "pizza");
        waitFor("the automatic answers", new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().hasAutoItems(event("Picnic").getID());
            }
        });
        option(summary, R.string.CLEAN_UP);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(DatabaseManager.getInstance().hasAutoItems(Integer.valueOf(picnic)));
        close(summary);

        // My Collection lists her favourite events
        resume(home);
        openTile(home, "My Collection");
        EventSummaryActivity collection = next(EventSummaryActivity.class);
        option(collection, R.string.FAVORITE);
        next(EventListActivity.class);
    }
}
