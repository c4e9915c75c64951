package com.garmeren;

import static org.junit.Assert.*;

import com.garmeren.dao.FollowerDao;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.MeDao;
import android.view.View;
import android.widget.ListView;

import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.SearchActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The search screen. */
public class SearchTest extends FindBase {

    /** The id of the signed-in account's collection, as the event sync lists it. */
    private int myCollection() throws Exception {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("action", "getAllEventList"));
        JSONArray mine = new JSONObject(HttpClientManager.get("http://www.service.example/prg/webservice", p)
                .getResponse()).getJSONArray("me");
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).optInt("Rank") == 2) {
                return mine.getJSONObject(i).getInt("ID");
            }
        }
        throw new AssertionError("no collection");
    }

    private String shown(SearchActivity search) {
        return texts(search.findViewById(R.id.tileListView));
    }

    @Test
    public void searchScreenFindsByKeywordAndDistanceAndOpensAResult() throws Exception {
        onOtherPhone(() -> {
            MeDao.getInstance().signUp("bob@example.com", "secret", "Bob", "Ray");
            newEvent("Boat Party", "On the river", LAT, LOG);
            newEvent("Mountain Hike", "Up the hill", LAT + 0.1, LOG);
            assertTrue(FollowerDao.getInstance().addFollower("" + myCollection(), "ann@example.com", null).getRet());
        });
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        waitFor("Bob's collection at home", () -> tile(main.findViewById(R.id.tileListView), "By Bob Ray") != null);
        tile(main.findViewById(R.id.tileListView), "By Bob Ray").performLongClick();
        idle();
        pickMenu(app.getString(R.string.FAVORITE));
        final SearchActivity search = next(SearchActivity.class);
        waitFor("Bob's events", () -> shown(search).contains("Mountain Hike"));

        search(search, R.id.keyword, "boat");
        waitFor("the keyword results", () -> !shown(search).contains("Mountain Hike"));
        assertTrue(shown(search).contains("Boat Party"));

        // nearby opens at 20 miles; within 5 miles only the party is left, within 10 the hike is back
        tap(search, R.id.toggle_n);
        assertEquals(View.VISIBLE, search.findViewById(R.id.distanceBar).getVisibility());
        waitFor("both within 20 miles", () -> shown(search).contains("Mountain Hike"));
        tap(search, R.id.distance2);
        waitFor("only the party within 5 miles", () -> !shown(search).contains("Mountain Hike"));
        assertTrue(shown(search).contains("Boat Party"));
        tap(search, R.id.distance3);
        waitFor("the hike within 10 miles", () -> shown(search).contains("Mountain Hike"));

        clickRow((ListView) search.findViewById(R.id.itemListView), "Mountain Hike");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Mountain Hike"));
    }
}
