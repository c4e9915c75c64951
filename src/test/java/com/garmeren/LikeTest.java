package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.garmeren.dao.DataCache;
import com.garmeren.model.Like;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MainActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Likes and the rules they rest on. */
public class LikeTest extends ItemTestBase {
    @Test
    public void likeListReceivesShakenLikesShowsThemByDateAndDeletes() {
        final LikeListActivity list = likesByShake("Cats", "Dogs");
        assertEquals("Cats\nDogs", rows(list));

        click(list, R.id.calendarBtn);
        View today = list.findViewById(R.id.calendarView).findViewWithTag(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        assertTrue(today.performClick());
        AlertDialog day = (AlertDialog) dialog();
        ListView items = day.getListView();
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("Dogs", items.getAdapter().getItem(1));
        items.performItemClick(null, 1, 1);
        idle();
        LikeDetailActivity detail = next(LikeDetailActivity.class);
        assertEquals("Dogs", text(detail, R.id.titleView));
        close(detail);

        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getAdapter().getView(0, null, rows), 0, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the deleted like gone from the list", new Callable<Boolean>() {
            public Boolean call() {
                return "Dogs".equals(rows(list));
            }
        });
        assertEquals(1, serverLikes().size());
    }

    @Test
    public void likeDetailShowsThePagePagesAndKeepsAVoiceNote() {
        LikeListActivity list = likesByShake("Cats", "Dogs");
        final LikeDetailActivity detail = openLike(list, 0);
        WebView page = (WebView) detail.findViewById(R.id.container);
        assertEquals("http://www.example.com/cats", shadowOf(page).getLastLoadedUrl());
        assertFalse(detail.findViewById(R.id.prevBtn).isEnabled());
        click(detail, R.id.nextBtn);
        assertEquals("Dogs", text(detail, R.id.titleView));
        assertEquals("http://www.example.com/dogs", shadowOf(page).getLastLoadedUrl());
        assertFalse(detail.findViewById(R.id.nextBtn).isEnabled());
        click(detail, R.id.prevBtn);
        assertEquals("Cats", text(detail, R.id.titleView));

        click(detail, R.id.recorderBtn);
        assertEquals(View.GONE, page.getVisibility());
        holdToRecord(detail.findViewById(R.id.recordView).findViewById(R.id.recordBtn), SOUND);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(detail.findViewById(R.id.playerBtn).isEnabled());
        waitFor("the voice note on the server", new Callable<Boolean>() {
            public Boolean call() {
                Like cats = serverLike("Cats");
                String audio = cats == null ? null : cats.getAudioUrl();
                return audio != null && java.util.Arrays.equals(SOUND, hosted(audio));
            }
        });
    }

    @Test
    public void likesSentJustToAnnAreKeptWhenLikedAndGoneWhenIgnored() {
        final LikeListActivity list = likesByShake("Cats");
        String collection = "" + DataCache.myCollection.getID();
        for (String title : new String[] {"Gift", "Card"}) {
            other(BOB, "action", "addLike", "id", collection, "title", title, "url", "http://www.example.com/", "to", ME);
        }
        // shaking again reloads the list
        click(list, R.id.shakeBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the likes sent to Ann", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).split("\n").length == 3;
            }
        });
        LikeDetailActivity detail = openLike(list, java.util.Arrays.asList(rows(list).split("\n")).indexOf("Gift"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.jfyBtn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.recorderBtn).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.operaBtn).getVisibility());
        click(detail, R.id.likeItBtn);
        pressButton(app.getString(R.string.I_LIKE_IT));
        waitFor("the like kept", new Callable<Boolean>() {
            public Boolean call() {
                Like gift = serverLike("Gift");
                return gift != null && gift.getFromID() > 0;
            }
        });
        close(detail);

        detail = openLike(list, java.util.Arrays.asList(rows(list).split("\n")).indexOf("Card"));
        click(detail, R.id.jfyBtn);
        pressButton(app.getString(R.string.IGNORE));
        assertNull(serverLike("Card"));
        assertEquals(2, serverLikes().size());
    }

    // ------------------------------------------------------------------ steps

    private Like serverLike(String title) {
        for (Like l : serverLikes()) {
            if (title.equals(l.getTitle())) {
                return l;
            }
        }
        return null;
    }


    /** The titles the like list shows, one a line. */
    private static String rows(LikeListActivity list) {
        ListView rows = (ListView) list.findViewById(R.id.listView);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            b.append(i > 0 ? "\n" : "").append(texts(rows.getAdapter().getView(i, null, rows)).split("\n")[0]);
        }
        return b.toString();
    }

    /**
     * The likes of Ann's collection as the server lists them, read past the app's cache of the list
     * (the app's own loads keep their sync time and last reply there meanwhile).
     */
    private List<Like> serverLikes() {
        try {
            JSONArray rows = other(BOB, "action", "getLikeList", "id", "" + DataCache.myCollection.getID()).getJSONArray("follow");
            List<Like> likes = new ArrayList<Like>();
            for (int i = 0; i < rows.length(); i++) {
                Like like = ReflectUtils.generateModel(Like.class, rows.getJSONObject(i));
                like.parseUrl();
                likes.add(like);
            }
            return likes;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
