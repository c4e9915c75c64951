package com.garmeren;

import static org.junit.Assert.*;

import android.app.Activity;

import com.garmeren.view.ChatListActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.QuizListActivity;
import com.garmeren.view.EventSummaryActivity;

import org.junit.Test;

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
}
