package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommentDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.AutoResponse;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.model.Chat;
import com.garmeren.model.Operation;
import com.garmeren.view.AddChatFormActivity;
import com.garmeren.view.ChatDetailActivity;
import com.garmeren.view.ChatFormActivity;
import com.garmeren.view.ChatListActivity;
import com.garmeren.view.EventCreateActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.TagFormActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.adaptor.ChatPagerAdapter;
import com.garmeren.view.component.ChatTile;
import com.garmeren.view.component.EventTile;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** An event's chats. */
public class ChatTest extends PostSteps {
    /** The queued comment action of chats: comment type 6 plus 10. */
    private static final Integer CHAT_COMMENT = 16;

    @Test
    public void textAndVoiceMessagesArePosted() throws Exception {
        EventSummaryActivity summary = openMyEvent();
        AddChatFormActivity form = openAddChat(summary);
        type(form, R.id.titleView, "Plan");
        type(form, R.id.subjectView, "Meet at noon");
        // the queue is read as the click left it, before the system gives CacheService the click's
        // request to send it
        assertTrue(form.findViewById(R.id.doneBtn).performClick());
        JSONObject queuedText = new JSONObject(queued(Operation.ACTION_ADD_TEXT).get(0).getParas());
        assertEquals("Meet at noon", queuedText.getString("message"));
        assertEquals("Plan", queuedText.getString("title"));
        idle();
        returnFrom(form, summary);
        waitSent(Operation.ACTION_ADD_TEXT);

        form = openAddChat(summary);
        type(form, R.id.subjectView, "Directions");
        click(form, R.id.recordBtn);
        // the dialog records at once: the recorder writes its file, finish after a second
        Dialog recording = dialog();
        writeRecording();
        settle(1100);
        assertTrue(recording.findViewById(R.id.finishBtn).performClick());
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.playBtn).getVisibility());
        assertTrue(form.findViewById(R.id.doneBtn).performClick());
        assertEquals(1, queued(Operation.ACTION_ADD_VOICE).size());
        idle();
        returnFrom(form, summary);
        waitSent(Operation.ACTION_ADD_VOICE);

        List<Chat> chats = ChatDao.getInstance().getChatList(true, 10001, "1", 100);
        assertEquals(2, chats.size());
        Chat text = chats.get(0).getAudioUrl() == null ? chats.get(0) : chats.get(1);
        Chat voice = chats.get(0) == text ? chats.get(1) : chats.get(0);
        assertEquals("Meet at noon", text.getMessage());
        assertEquals("Plan", text.getTitle());
        assertEquals("Directions(1sec)", voice.getMessage());
        assertEquals(12, new File(HttpClientManager.downloadFile(voice.getAudioUrl(), ".aac")).length());
    }

    @Test
    public void chatListShowsTheEventsChatsAndOpensOne() {
        ChatDetailActivity detail = openChat("Meet at noon");
        waitForPage(detail, "1/1");
        assertTrue(texts(detail.findViewById(R.id.chatContainer)).contains("Meet at noon"));
    }

    @Test
    public void chatDetailCommentsEditsRecordsAndDeletes() {
        final ChatDetailActivity detail = openChat("Meet at noon");
        type(detail, R.id.postText, "See you");
        click(detail, R.id.postBtn);
        waitSent(CHAT_COMMENT);
        Integer id = ChatDao.getInstance().getChatList(true, 10001, "1", 100).get(0).getID();
        assertEquals("See you", CommentDao.getInstance().getCommentList(true, id.toString(), "6").get(0).getMessage());

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.EDIT));
        final ChatFormActivity form = follow(detail, ChatFormActivity.class);
        type(form, R.id.titleView, "Meet at one");
        click(form, R.id.submitBtn);
        returnFrom(form, detail);
        assertTrue(texts(detail.findViewById(R.id.chatContainer)).contains("Meet at one"));

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.RECORD_NEW_AUDIO));
        recordVoice();
        waitSent(Operation.ACTION_CHAT_VOICE);
        Chat stored = ChatDao.getInstance().getChatList(true, 10001, "1", 100).get(0);
        assertEquals("Meet at one", stored.getMessage());
        assertTrue(stored.getAudioUrl(), stored.getAudioUrl().startsWith("http://files.photo-host.example/file/10001/"));

        // the send menu tags the chat
        click(detail, R.id.sendBtn);
        menu(app.getString(R.string.TAG));
        TagFormActivity tag = follow(detail, TagFormActivity.class);
        type(tag, R.id.subjectView, "plans");
        click(tag, R.id.doneBtn);
        back(tag, detail);

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.DELETE));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertTrue(ChatDao.getInstance().getChatList(true, 10001, "1", 100).isEmpty());
    }

    @Test
    public void messageNamingItemsElsewhereGetsThemAsAutoReplies() {
        final MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        deviceTile(main);
        // a chat event "Trip" with a message and a photo about the harbour
        click(main, R.id.mainBtn);
        EventListActivity events = follow(main, EventListActivity.class);
        click(events, R.id.titleView);
        menu(app.getString(R.string.CHATS));
        click(events, R.id.optionBtn);
        menu("Add event");
        EventCreateActivity create = follow(events, EventCreateActivity.class);
        type(create, R.id.titleView, "Trip");
        click(create, R.id.doneBtn);
        returnFrom(create, events);
        // the list opens the new event; it closes once the event has its server id
        waitSent(Operation.ACTION_ADD_EVENT);
        EventSummaryActivity created = follow(events, EventSummaryActivity.class);
        back(created, events);
        click(events, R.id.backBtn);
        back(events, main);
        waitFor("the new event on the home grid", new Callable<Boolean>() {
            public Boolean call() {
                return find(main.findViewById(R.id.tileListView), EventTile.class, "Trip") != null;
            }
        });
        find(main.findViewById(R.id.tileListView), EventTile.class, "Trip").performClick();
        EventSummaryActivity trip = follow(main, EventSummaryActivity.class);
        postMessage(trip, "Harbour walk at six");
        PhotoListActivity tripPhotos = openList(trip, "Photos", PhotoListActivity.class);
        postPhoto(tripPhotos, "Harbour at night");
        click(tripPhotos, R.id.backBtn);
        back(tripPhotos, trip);
        click(trip, R.id.backBtn);
        back(trip, main);

        // a message naming it in the device event brings it back as an auto reply
        EventSummaryActivity summary = openMyEvent(main);
        postMessage(summary, "harbour");
        List<AutoResponse> autos = DatabaseManager.getInstance().queryAutoItems(10001, AutoResponse.TYPE_CHAT);
        assertEquals(1, autos.size());
        assertEquals("harbour", autos.get(0).keyword);
        assertEquals(1, DatabaseManager.getInstance().queryAutoItems(10001, AutoResponse.TYPE_PHOTO).size());
        final ChatListActivity list = openList(summary, app.getString(R.string.CHATS), ChatListActivity.class);
        waitFor("the auto reply in the chat list", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list.findViewById(R.id.listView)).contains("Harbour walk at six");
            }
        });
        click(list, R.id.backBtn);
        back(list, summary);
        final PhotoListActivity photos = openList(summary, "Photos", PhotoListActivity.class);
        waitFor("the auto reply in the photo grid", new Callable<Boolean>() {
            public Boolean call() {
                return photo(photos, "Harbour at night") != null;
            }
        });
    }

    @Test
    public void premiumUserSwipesToAChatAndPromotesIt() {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        assertTrue(server.setExpireDate("ann@example.com", "2099-12-31 00:00:00"));
        EventSummaryActivity summary = openMyEvent(main);
        postMessage(summary, "Meet at noon");
        final ChatDetailActivity detail = openChat(summary, "Bring a map");
        // the chats page in time order: the newer one is the second page
        waitForPage(detail, "2/2");
        ViewPager pager = (ViewPager) detail.findViewById(R.id.chatContainer);
        pager.setCurrentItem(0);
        idle();
        assertEquals("1/2", ((TextView) detail.findViewById(R.id.indexView)).getText().toString());
        assertTrue(texts(((ChatPagerAdapter) pager.getAdapter()).getIndexView(0)).contains("Meet at noon"));

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.PROMOTE));
        AlertDialog events = (AlertDialog) dialog();
        assertEquals("My Collection", events.getListView().getAdapter().getItem(0));
        events.getListView().performItemClick(null, 0, 0);
        waitFor("the promoted chat in the collection", new Callable<Boolean>() {
            public Boolean call() {
                List<Chat> copies = ChatDao.getInstance().getChatList(true, 10003, "1", 100);
                return copies.size() == 1;
            }
        });
        assertEquals("Meet at noon", ChatDao.getInstance().getChatList(true, 10003, "1", 100).get(0).getMessage());
    }

    private void waitForPage(final ChatDetailActivity detail, final String index) {
        waitFor("page " + index, new Callable<Boolean>() {
            public Boolean call() {
                return index.equals(((TextView) detail.findViewById(R.id.indexView)).getText().toString());
            }
        });
    }

    /** Signs up, posts a message to the device event and opens it from the event's chat list. */
    private ChatDetailActivity openChat(String text) {
        return openChat(openMyEvent(), text);
    }

    /**
     * Posts a message to the event and opens it from the event's chat list, once the screen has
     * loaded its pages and their comment lists.
     */
    private ChatDetailActivity openChat(EventSummaryActivity summary, final String text) {
        postMessage(summary, text);
        final ChatListActivity list = openList(summary, app.getString(R.string.CHATS), ChatListActivity.class);
        waitFor("the chat in the list", new Callable<Boolean>() {
            public Boolean call() {
                return find(list.findViewById(R.id.listView), ChatTile.class, text) != null;
            }
        });
        ChatTile tile = (ChatTile) find(list.findViewById(R.id.listView), ChatTile.class, text);
        assertTrue("the list shows the server's chat", tile.getChat().getID() > 0);
        assertTrue(tile.performClick());
        ChatDetailActivity detail = follow(list, ChatDetailActivity.class);
        waitTasks();
        return detail;
    }

    private AddChatFormActivity openAddChat(EventSummaryActivity summary) {
        click(summary, R.id.addBtn);
        menu(app.getString(R.string.ADD_MESSAGE));
        return follow(summary, AddChatFormActivity.class);
    }

    /** Posts a text message to the event as a user does and waits until it has been sent. */
    private void postMessage(EventSummaryActivity summary, String text) {
        AddChatFormActivity form = openAddChat(summary);
        type(form, R.id.subjectView, text);
        click(form, R.id.doneBtn);
        returnFrom(form, summary);
        waitSent(Operation.ACTION_ADD_TEXT);
    }
}
