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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An event's followers, and friends found by a shake. */
public class FollowersTest extends EventTestBase {

    /** The row of the list showing this text, or -1. */
    private static int row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private EventFollowerActivity followersOf(EventSummaryActivity summary) {
        click(summary, R.id.title);
        menu(app.getString(R.string.FOLLOWERS));
        return next(EventFollowerActivity.class);
    }

    @Test
    public void addsShowsPostsForwardsAndRemovesFollowers() throws Exception {
        signUpOn("bob", BOB, "Bob", "Ray");
        signUpOn("tablet", ANN, "Ann", "Lee");
        server.setExpireDate(ANN, "2099-01-01 00:00:00");
        MainActivity home = signIn(ANN, "secret");
        click(home, R.id.mainBtn);
        EventListActivity list = next(EventListActivity.class);
        close(createEvent(list, "Chats", "Party"));
        EventSummaryActivity summary = myEvent(list, "Chats", "Family");
        String family = event("Family").getID().toString();
        // a family event is private: only the people Ann adds follow it
        option(summary, app.getString(R.string.EDIT));
        EventEditActivity edit = next(EventEditActivity.class);
        tick(edit, R.id.privateRadio);
        click(edit, R.id.doneBtn);
        waitFor("the private event", () -> edit.isFinishing() && event("Family") != null
                && event("Family").getWeekendFlag() == 0);
        close(edit);
        resume(summary);

        EventFollowerActivity followers = followersOf(summary);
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
        waitFor("Bob's message", () -> texts(summary.findViewById(R.id.listView)).contains("Hi from Bob"));

        followers = followersOf(summary);
        ListView rows = (ListView) followers.findViewById(R.id.flist);
        waitFor("Bob among the followers", () -> row(rows, "Bob Ray") >= 0);
        tap(rows, row(rows, "Bob Ray"));
        View posts = followers.findViewById(R.id.followerSummaryView);
        waitFor("Bob's posts", () -> texts(posts).contains("Hi from Bob"));
        click(followers, R.id.contentView);

        // Ann invites the family to her party too
        click(followers, R.id.forwardBtn);
        AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < events.getListView().getAdapter().getCount(); i++) {
            if ("Party".equals(events.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(events).clickOnItem(i);
            }
        }
        waitFor("Bob's invitation to the party", () -> device("bob", "action", "getAllEventList").getJSONArray("invites")
                .toString().contains("Party"));

        // and removes Bob from the family event
        int bob = row(rows, "Bob Ray");
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(bob, null, rows), bob, bob);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the list without Bob", () -> row(rows, "Bob Ray") < 0 && row(rows, "Ann Lee") >= 0);
        assertFalse(followers("bob", family).contains(BOB));
    }

    @Test
    public void confirmsTheFriendsFoundByAShake() throws Exception {
        signUpOn("bob", BOB, "Bob", "Ray");
        device("bob", "action", "getAllEventList", "devicename", "Bob's phone");
        signUpOn("cid", "cid@mail.example", "Cid", "Moe");
        device("cid", "action", "getAllEventList", "devicename", "Cid's phone");
        // Bob has asked Ann to follow his collection: she has a list of friends
        device("bob", "action", "addFollower", "id", own("bob", "My Collection").getString("ID"), "email", ANN);
        EventListActivity list = eventList();
        click(list, R.id.titleView);
        menu("Friends");

        // Bob and Cid shake their phones next to Ann's, and so does she
        for (String phone : new String[] {"bob", "cid"}) {
            device(phone, "action", "Shake", "eventid", "0", "itemid", "0", "type", "0", "lat", "" + LAT, "log", "" + LOG,
                    "timein", "30", "distance", "50");
        }
        click(list, R.id.shakeBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the people found", () -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && AddFriendsActivity.class.getName().equals(i.getComponent().getClassName());
        });
        AddFriendsActivity found = next(AddFriendsActivity.class);
        ListView people = (ListView) found.findViewById(R.id.listView);
        assertEquals(2, people.getAdapter().getCount());
        // everybody found starts ticked: with nobody ticked she is asked to pick someone
        tap(people, 0);
        tap(people, 1);
        click(found, R.id.nextBtn);
        assertEquals(app.getString(R.string.TIP_SELECT_ONE), ShadowToast.getTextOfLatestToast());
        tap(people, row(people, "Bob's phone"));
        click(found, R.id.nextBtn);
        waitFor("the friend confirmed", found::isFinishing);
        assertTrue(followers("bob", own("bob", "Bob's phone").getString("ID")).contains(ANN));
        assertFalse(followers("cid", own("cid", "Cid's phone").getString("ID")).contains(ANN));
    }
}
