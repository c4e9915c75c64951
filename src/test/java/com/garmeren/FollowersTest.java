package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garmeren.view.AddFollowerActivity;
import com.garmeren.view.AddFriendsActivity;
import com.garmeren.view.EventEditActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** J24 and J28: an event's followers, and friends found by a shake. */
public class FollowersTest extends EventTestBase {
    private static final String ANN = "ann@mail.example";
    private static final String BOB = "bob@mail.example";

    /** The row of the list showing this text, or -1. */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listsShowsPostsForwardsAndRemovesFollowers() throws Exception {
        device("bob", "action", "SignUp", "email", BOB, "password", "pw", "firstname", "Bob", "lastname", "Ray");
        device("tablet", "action", "SignUp", "email", ANN, "password", "secret", "firstname", "Ann", "lastname", "Lee");
        server.setExpireDate(ANN, "2099-01-01 00:00:00");
        MainActivity home = signIn(ANN, "secret");
        click(home, R.id.mainBtn);
        EventListActivity list = next(EventListActivity.class);
        close(createEvent(list, "Chats", "Party"));
        EventSummaryActivity summary = createEvent(list, "Chats", "Family");
        waitForServerId("Family");
        String family = event("Family").getID().toString();
        // a family event is private: only the people Ann adds follow it
        settle(500);
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.EDIT));
        final EventEditActivity edit = next(EventEditActivity.class);
        tick(edit, R.id.privateRadio);
        click(edit, R.id.doneBtn);
        waitFor("the private event", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing() && event("Family") != null && event("Family").getWeekendFlag() == 0;
            }
        });
        close(edit);
        resume(summary);

        click(summary, R.id.title);
        menu(app.getString(R.string.FOLLOWERS));
        EventFollowerActivity followers = next(EventFollowerActivity.class);
        click(followers, R.id.addBtn);
        AddFollowerActivity add = next(AddFollowerActivity.class);
        type(add, R.id.inputText, BOB);
        click(add, R.id.addBtn);
        assertTrue(add.isFinishing());
        close(add);
        close(followers);
        // Bob accepts on his phone and posts; Ann refreshes her event
        device("bob", "action", "confirmFollow", "id", family, "confirm", "2");
        device("bob", "action", "addChat", "id", family, "message", "Hi from Bob", "type", "1");
        resume(summary);
        pull(summary.findViewById(R.id.refreshView));
        final EventSummaryActivity shown = summary;
        waitFor("Bob's message", new Callable<Boolean>() {
            public Boolean call() {
                return texts(shown.findViewById(R.id.listView)).contains("Hi from Bob");
            }
        });

        click(summary, R.id.title);
        menu(app.getString(R.string.FOLLOWERS));
        followers = next(EventFollowerActivity.class);
        final ListView rows = (ListView) followers.findViewById(R.id.flist);
        waitFor("Bob among the followers", new Callable<Boolean>() {
            public Boolean call() {
                return row(rows, "Bob Ray") >= 0;
            }
        });
        int bob = row(rows, "Bob Ray");
        rows.performItemClick(rows.getAdapter().getView(bob, null, rows), bob, bob);
        final View posts = followers.findViewById(R.id.followerSummaryView);
        waitFor("Bob's posts", new Callable<Boolean>() {
            public Boolean call() {
                return texts(posts).contains("Hi from Bob");
            }
        });
        click(followers, R.id.contentView);

        // Ann invites the family to her party too
        click(followers, R.id.forwardBtn);
        AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
        int party = -1;
        for (int i = 0; i < events.getListView().getAdapter().getCount(); i++) {
            if ("Party".equals(events.getListView().getAdapter().getItem(i).toString())) {
                party = i;
            }
        }
        shadowOf(events).clickOnItem(party);
        waitFor("Bob's invitation to the party", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return device("bob", "action", "getAllEventList").getJSONArray("invites").toString().contains("Party");
            }
        });

        // and removes Bob from the family event
        bob = row(rows, "Bob Ray");
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(bob, null, rows), bob, bob);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the list without Bob", new Callable<Boolean>() {
            public Boolean call() {
                return row(rows, "Bob Ray") < 0 && row(rows, "Ann Lee") >= 0;
            }
        });
        assertFalse(device("bob", "action", "getAllEventList").getJSONArray("follow").toString().contains("Family"));
    }

    /** The id of the event of this name among the account's own events, as its phone reads them. */
    private String own(String phone, String name) throws Exception {
        JSONArray mine = device(phone, "action", "getAllEventList").getJSONArray("me");
        for (int i = 0; i < mine.length(); i++) {
            if (name.equals(mine.getJSONObject(i).optString("DeviceName"))) {
                return mine.getJSONObject(i).getString("ID");
            }
        }
        return null;
    }

    @Test
    public void confirmsTheFriendsFoundByAShake() throws Exception {
        device("bob", "action", "SignUp", "email", BOB, "password", "pw", "firstname", "Bob", "lastname", "Ray");
        device("bob", "action", "getAllEventList", "devicename", "Bob's phone");
        device("cid", "action", "SignUp", "email", "cid@mail.example", "password", "pw", "firstname", "Cid", "lastname", "Moe");
        device("cid", "action", "getAllEventList", "devicename", "Cid's phone");
        // Bob has asked Ann to follow his collection: she has a list of friends
        device("bob", "action", "addFollower", "id", own("bob", "My Collection"), "email", ANN);
        EventListActivity list = eventList(ANN);
        click(list, R.id.titleView);
        menu("Friends");

        // Bob and Cid shake their phones next to Ann's, and so does she
        for (String phone : new String[] {"bob", "cid"}) {
            device(phone, "action", "Shake", "eventid", "0", "itemid", "0", "type", "0", "lat", "" + LAT, "log", "" + LOG,
                    "timein", "30", "distance", "50");
        }
        click(list, R.id.shakeBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the people found", new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && AddFriendsActivity.class.getName().equals(i.getComponent().getClassName());
            }
        });
        final AddFriendsActivity found = next(AddFriendsActivity.class);
        ListView people = (ListView) found.findViewById(R.id.listView);
        assertEquals(2, people.getAdapter().getCount());
        // everybody found starts ticked: with nobody ticked she is asked to pick someone
        for (int i = 0; i < 2; i++) {
            people.performItemClick(people.getAdapter().getView(i, null, people), i, i);
        }
        click(found, R.id.nextBtn);
        assertEquals(app.getString(R.string.TIP_SELECT_ONE), ShadowToast.getTextOfLatestToast());
        int bob = row(people, "Bob's phone");
        people.performItemClick(people.getAdapter().getView(bob, null, people), bob, bob);
        click(found, R.id.nextBtn);
        waitFor("the friend confirmed", new Callable<Boolean>() {
            public Boolean call() {
                return found.isFinishing();
            }
        });
        assertTrue(followers("bob", own("bob", "Bob's phone")).contains(ANN));
        assertFalse(followers("cid", own("cid", "Cid's phone")).contains(ANN));
    }

    private String followers(String phone, String id) throws Exception {
        return device(phone, "action", "getFollower", "id", id).getJSONArray("follow").toString();
    }
}
