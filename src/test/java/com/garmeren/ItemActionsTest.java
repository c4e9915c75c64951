package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.ForwardAndSendActivity;
import com.garmeren.view.ForwardFormActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.NudgeFormActivity;
import com.garmeren.view.SelectStickerActivity;
import com.garmeren.view.TagFormActivity;
import com.garmeren.view.component.StickerTile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The item actions the detail screens share (reached from a like's detail) and stickers. */
public class ItemActionsTest extends ItemTestBase {
    @Test
    public void pinningALikeForwardsItIntoTheEventChosen() {
        final LikeDetailActivity detail = openLike(likesByShake("Cats"), 0);
        final ForwardFormActivity form = share(detail, R.string.FORWARD, ForwardFormActivity.class);
        click(form, R.id.doneBtn);
        assertEquals(app.getString(R.string.TIP_SELECT_ONE), ShadowToast.getTextOfLatestToast());

        click(form, R.id.emailBtn);
        pickInDialog("My Android");
        assertEquals("My Android", text(form, R.id.emailView));
        click(form, R.id.doneBtn);
        waitFor("the form to close", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        List<Like> pinned = LikeDao.getInstance().getLikeList(true, myAndroid().getID(), "0", "100");
        assertEquals(1, pinned.size());
        assertEquals("Cats", pinned.get(0).getTitle());
    }

    @Test
    public void sendingALikeNudgesThePersonNamedWithItsTimer() throws Exception {
        LikeDetailActivity detail = openLike(likesByShake("Cats"), 0);
        final NudgeFormActivity form = share(detail, R.string.SEND, NudgeFormActivity.class);
        click(form, R.id.doneBtn);
        assertEquals(app.getString(R.string.TIP_SELECT_EMAIL), ShadowToast.getTextOfLatestToast());

        type(form, R.id.emailView, "carol@mail.example");
        type(form, R.id.subjectView, "Look at this");
        form.findViewById(R.id.readDeleteView).performClick();
        ((Spinner) form.findViewById(R.id.durationView)).setSelection(3);
        click(form, R.id.doneBtn);
        waitFor("the form to close", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });

        // Carol signs up on her phone: she is invited to Ann's collection, where the like waits for her
        otherSignsUp("carol-phone", "carol@mail.example", "Carol");
        int collection = DataCache.myCollection.getID();
        JSONArray invites = other("carol-phone", "action", "getAllEventList").getJSONArray("invites");
        assertEquals(collection, invites.getJSONObject(0).getInt("ID"));
        JSONObject nudge = other("carol-phone", "action", "getChatList", "id", "" + collection).getJSONArray("follow").getJSONObject(0);
        assertEquals("Look at this", nudge.getString("Title"));
        assertEquals("10", nudge.getString("Timer"));
        assertEquals(3, nudge.getInt("SubType"));
        assertEquals((int) DataCache.likeList.get(0).getID(), nudge.getInt("Points"));
    }

    @Test
    public void taggingALikeLetsItBeFoundByTheTag() {
        LikeDetailActivity detail = openLike(likesByShake("Cats"), 0);
        final TagFormActivity form = share(detail, R.string.TAG, TagFormActivity.class);
        type(form, R.id.subjectView, "#pets");
        click(form, R.id.doneBtn);
        waitFor("the form to close", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        // a message with the tag, posted in another of Ann's events, brings the like along
        int device = myAndroid().getID();
        assertTrue(ChatDao.getInstance().addChat("" + device, "#pets", "1", "" + System.currentTimeMillis(), null, null,
                null, null, null).getRet());
        List<Like> found = LikeDao.getInstance().getAutoList(device);
        assertEquals(1, found.size());
        assertEquals("Cats", found.get(0).getTitle());
    }

    @Test
    public void aStickerFromTheServicesSetIsForwardedIntoTheEvent() {
        EventSummaryActivity summary = myCollection();
        click(summary, R.id.addBtn);
        menu(app.getString(R.string.ADD_STICKER));
        final SelectStickerActivity pick = next(SelectStickerActivity.class);
        // no sticker set followed yet: the add button finds the service's set, which Ann follows
        click(pick, R.id.addBtn);
        waitFor("the sticker set", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        EventSummaryActivity set = next(EventSummaryActivity.class);
        click(set, R.id.followBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        returnResult(pick, set);
        waitFor("the stickers", new Callable<Boolean>() {
            public Boolean call() {
                return tiles(pick.findViewById(R.id.listView), new ArrayList<StickerTile>()).size() == 3;
            }
        });
        assertEquals("Stickers", text(pick, R.id.titleView));

        StickerTile wink = null;
        for (StickerTile t : tiles(pick.findViewById(R.id.listView), new ArrayList<StickerTile>())) {
            if ("Wink".equals(t.getPhoto().getTitle())) {
                wink = t;
            }
        }
        assertTrue(wink.getPhotoView().performClick());
        final ForwardAndSendActivity send = next(ForwardAndSendActivity.class);
        assertEquals("Wink", text(send, R.id.titleView));
        click(send, R.id.doneBtn);
        waitFor("the sticker sent", new Callable<Boolean>() {
            public Boolean call() {
                return send.isFinishing();
            }
        });
        returnResult(pick, send);
        assertTrue(pick.isFinishing());
        List<Photo> photos = PhotoDao.getInstance().getPhotoList(true, DataCache.myCollection.getID(), 0, 100, null);
        assertEquals(1, photos.size());
        assertEquals("Wink", photos.get(0).getTitle());
    }

    // ------------------------------------------------------------------ steps

    private static List<StickerTile> tiles(android.view.View v, List<StickerTile> found) {
        if (v instanceof StickerTile) {
            found.add((StickerTile) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                tiles(((android.view.ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Opens the share menu of the like and picks an action, which opens its form. */
    private <T extends android.app.Activity> T share(LikeDetailActivity detail, int action, Class<T> form) {
        click(detail, R.id.forwardBtn);
        menu(app.getString(action));
        return next(form);
    }

    /** Ticks the row with this text in the list dialog shown next and presses its first button. */
    private void pickInDialog(final String text) {
        waitFor("the list dialog", new Callable<Boolean>() {
            public Boolean call() {
                return dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE) != null
                        && ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE;
            }
        });
        ListView rows = listIn(dialog().getWindow().getDecorView());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (texts(rows.getAdapter().getView(i, null, rows)).contains(text)) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                press(AlertDialog.BUTTON_POSITIVE);
                return;
            }
        }
        fail("no " + text + " in the dialog");
    }

    private static ListView listIn(android.view.View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static DeviceLocationInfo myAndroid() {
        for (DeviceLocationInfo e : DataCache.getEventByUINoTemp(2)) {
            if ("My Android".equals(e.getDeviceName())) {
                return e;
            }
        }
        throw new AssertionError("no device event");
    }
}
