package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Channel;
import com.garmeren.view.ChannelActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.component.DragDownRefreshView;

import org.junit.Test;

/** Channel search from home and the channel screen. */
public class ChannelTest extends FindBase {

    /** Looks a keyword up from the home screen's channel field and follows to the channel. */
    private ChannelActivity searchFromHome(MainActivity main, String keyword) {
        search(main, R.id.keywordView, keyword);
        waitForScreen(ChannelActivity.class);
        return next(ChannelActivity.class);
    }

    private String shown(ChannelActivity channel) {
        return texts(channel.findViewById(R.id.tileListView));
    }

    @Test
    public void homeChannelSearchOpensTheChannelAndKeepsItAsRecent() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        ChannelActivity channel = searchFromHome(main, "harbour");
        assertTrue(shown(channel), shown(channel).contains("Harbour Picnic"));
        assertEquals("harbour", ((TextView) channel.findViewById(R.id.titleView)).getText().toString());
        assertEquals(java.util.Arrays.asList("harbour"), SettingDao.getRecentChannels(app));

        // a second search: both keywords are tiles at home, and a tap opens that keyword's channel
        close(channel);
        newEvent("Boat Race", "Sailing", LAT, LOG);
        close(searchFromHome(main, "boat"));
        resume(main);
        View harbour = channelTile(main.findViewById(R.id.tileListView), "harbour", false);
        assertNotNull(channelTile(main.findViewById(R.id.tileListView), "boat", false));
        assertTrue(harbour.performClick());
        next(MainActivity.class);
        waitForScreen(ChannelActivity.class);
        channel = next(ChannelActivity.class);
        assertEquals("harbour", channel.getIntent().getStringExtra("keyword"));
    }

    /** Whether home shows the server's tile (it has an id) of this channel, beside its recent one. */
    private boolean favouriteAtHome(MainActivity main, String keyword) {
        resume(main);
        return channelTile(main.findViewById(R.id.tileListView), keyword, true) != null;
    }

    /** The home grid's channel tile of this keyword (one from the server, when asked), or null. */
    private static View channelTile(View v, String keyword, boolean fromServer) {
        if (v.getTag() instanceof Channel && keyword.equals(((Channel) v.getTag()).getShortName())
                && (!fromServer || ((Channel) v.getTag()).getID() != null)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View tile = channelTile(((ViewGroup) v).getChildAt(i), keyword, fromServer);
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    @Test
    public void channelRefreshesKeepsAFavouriteAndSwitchesPortal() throws Exception {
        final MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        final ChannelActivity channel = searchFromHome(main, "harbour");
        newEvent("Harbour Boats", "Sailing", LAT, LOG);
        pull((DragDownRefreshView) channel.findViewById(R.id.refreshView2));
        waitFor("the refreshed channel", () -> shown(channel).contains("Harbour Boats"));

        click(channel, R.id.optionBtn);
        pickMenu("Add to Favorite");
        // the favourite comes back from the server as a channel tile of the home grid
        waitFor("the channel tile at home", () -> favouriteAtHome(main, "harbour"));
        click(channel, R.id.optionBtn);
        pickMenu("Remove from Favorite");
        waitFor("the channel tile gone", () -> !favouriteAtHome(main, "harbour"));

        click(channel, R.id.titleView);
        pickMenu(app.getString(R.string.ME));
        EventListActivity mine = next(EventListActivity.class);
        assertTrue(channel.isFinishing());
        assertEquals(app.getString(R.string.ME), ((TextView) mine.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void openedEventsChannelHoldToGetFollowsWhatAPhoneNearbyOffers() throws Exception {
        onOtherPhone(() -> {
            MeDao.getInstance().signUp("bob@example.com", "secret", "Bob", "Ray");
            int party = newEvent("Boat Party", "On the river", LAT, LOG);
            EventDao.getInstance().shake("" + party, "0", "2", "" + LAT, "" + LOG, "30", "50", null, "", null);
        });
        SettingDao.setShakeTimein(app, 600); // Ann lets a get look back ten minutes for offers
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        int picnic = newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        ChannelActivity channel = searchFromHome(main, "harbour");
        clickRow((ListView) channel.findViewById(R.id.itemListView), "Harbour Picnic");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        // the More screen offers the hold button for an event of Ann's that the app has cached
        sync(picnic);
        click(summary, R.id.title);
        pickMenu(app.getString(R.string.MORE));
        waitForScreen(ChannelActivity.class);
        final ChannelActivity more = next(ChannelActivity.class);
        ViewGroup hold = (ViewGroup) more.findViewById(R.id.holdBtn);
        assertEquals(View.VISIBLE, hold.getVisibility());
        hold.getChildAt(1).performLongClick();
        // a successful get vibrates the phone
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        waitFor("the shake", () -> shadowOf(vibrator).getMilliseconds() == 500);

        quiet();
        click(more, R.id.titleView);
        pickMenu(app.getString(R.string.ALL));
        final EventListActivity all = next(EventListActivity.class);
        pull((DragDownRefreshView) all.findViewById(R.id.refreshView1));
        waitFor("the followed event", () -> texts(all.findViewById(R.id.tileListView)).contains("Boat Party"));
    }

    @Test
    public void discoverRepliesAreKeptFifteenMinutesAndServeWhenOffline() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        close(searchFromHome(main, "harbour"));
        newEvent("Harbour Boats", "Sailing", LAT, LOG);
        ChannelActivity cached = searchFromHome(main, "harbour");
        assertFalse(shown(cached), shown(cached).contains("Harbour Boats"));
        close(cached);

        DatabaseManager.getInstance().getWritableDatabase().execSQL("update garmeren_history set time = time - 16 * 60000");
        ChannelActivity fresh = searchFromHome(main, "harbour");
        assertTrue(shown(fresh), shown(fresh).contains("Harbour Boats"));
        close(fresh);

        // offline, an old reply is still shown; with none kept nothing opens
        DatabaseManager.getInstance().getWritableDatabase().execSQL("update garmeren_history set time = time - 16 * 60000");
        offline();
        assertTrue(shown(searchFromHome(main, "harbour")).contains("Harbour Boats"));
        search(main, R.id.keywordView, "boats");
        settle(1000);
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recentChannelsKeepTheLastFiveDistinctNames() {
        MainActivity main = start();
        for (String k : new String[] {"one", "two", "three", "two", "four", "five", "six"}) {
            search(main, R.id.keywordView, k);
        }
        settle(500);
        assertEquals(java.util.Arrays.asList("two", "three", "four", "five", "six"), SettingDao.getRecentChannels(app));
    }
}
