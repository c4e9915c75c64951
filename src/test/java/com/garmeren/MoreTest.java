package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MeDao;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.BrowserActivity;
import com.garmeren.view.ChannelActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LoadedActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MoreActivity;
import com.garmeren.view.NestedActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.PhotoSyncListActivity;
import com.garmeren.view.SettingActivity;

import org.junit.Test;

/** The More menu. */
public class MoreTest extends FindBase {

    private View row(MoreActivity more, int title) {
        return tile(more.findViewById(R.id.container), app.getString(title));
    }

    private void open(MoreActivity more, int title) {
        row(more, title).performClick();
        idle();
    }

    @Test
    public void moreMenuRowsOpenTheirScreensAndLogOutLeavesAGuestMenu() {
        final MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        click(main, R.id.moreBtn);
        MoreActivity more = next(MoreActivity.class);

        open(more, R.string.TELL_FRIENDS);
        choose(app.getString(R.string.SHARE_EMAIL));
        close(next(com.garmeren.view.ContactActivity.class));

        open(more, R.string.TUTORIAL);
        NestedActivity tutorial = next(NestedActivity.class);
        assertEquals("http://www.youtube.com/sampleco", shadowOf((WebView) tutorial.findViewById(R.id.container)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.TUTORIAL), ((TextView) tutorial.findViewById(R.id.title)).getText().toString());
        close(tutorial);

        open(more, R.string.SETTING);
        close(next(SettingActivity.class));

        open(more, R.string.ACCOUNT_MANAGE);
        BrowserActivity account = next(BrowserActivity.class);
        String query = "action=AccountManager&udid=" + CommonDao.getInstance().getDevice_id();
        assertEquals("http://www.sampleco.example/Mobile?" + query + "&sig=" + CodeUtils.getEncodedMD5(query),
                shadowOf((WebView) account.findViewById(R.id.webContainer)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.ACCOUNT_MANAGE), ((TextView) account.findViewById(R.id.titleView)).getText().toString());
        close(account);

        open(more, R.string.PHOTO_SYNC);
        PhotoSyncListActivity sync = next(PhotoSyncListActivity.class);
        click(sync, R.id.addBtn);
        close(next(PhotoSyncActivity.class));
        close(sync);

        open(more, R.string.LOG_OUT);
        press(AlertDialog.BUTTON_POSITIVE);
        waitForScreen(MainActivity.class);
        next(MainActivity.class);
        assertTrue(more.isFinishing());
        waitFor("the guest again", () -> CommonDao.getInstance().isGuest());
        click(main, R.id.moreBtn);
        more = next(MoreActivity.class);
        assertNull(row(more, R.string.LOG_OUT));
        assertNull(row(more, R.string.ACCOUNT_MANAGE));
        assertNotNull(row(more, R.string.SETTING));
    }

    /** The count shown on a tile of the loaded-data grid, "" when none. */
    /** The domain button of a web page opens the channel of the page's domain from home. */
    @Test
    public void aPagesDomainButtonOpensThatDomainsChannel() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        sync(MeDao.getInstance().addDomainFollow("www.youtube.com"));
        click(main, R.id.moreBtn);
        open(next(MoreActivity.class), R.string.TUTORIAL);
        NestedActivity tutorial = next(NestedActivity.class);
        assertEquals("www.youtube.com", ((TextView) tutorial.findViewById(R.id.feedBtn)).getText().toString());
        click(tutorial, R.id.feedBtn);
        next(MainActivity.class);
        waitForScreen(ChannelActivity.class);
        assertEquals("www.youtube.com", shadowOf(app).getNextStartedActivity().getStringExtra("keyword"));
    }

    private String badge(GridView grid, int tile) {
        TextView count = (TextView) grid.getAdapter().getView(tile, null, grid).findViewById(R.id.uptext);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    @Test
    public void loadedDataCountsWhatWasLoadedPerType() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        int picnic = newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        LikeDao.getInstance().addLike("" + picnic, null, "Recipe", null, "http://food.example/recipe", null, null, null, null);
        LikeDao.getInstance().addLike("" + picnic, null, "Wine", null, "http://food.example/wine", null, null, null, null);
        sync(picnic);
        openTile(main, "Harbour Picnic");
        EventSummaryActivity summary = next(EventSummaryActivity.class);
        waitFor("the likes loaded", () -> DataCache.likeList != null && DataCache.likeList.size() == 2);
        close(summary);

        click(main, R.id.moreBtn);
        MoreActivity more = next(MoreActivity.class);
        open(more, R.string.VIEW_LOADED_DATA);
        LoadedActivity loaded = next(LoadedActivity.class);
        // the two likes the event summary loaded are counted; nothing else was loaded
        final GridView grid = (GridView) loaded.findViewById(R.id.updatesGrid);
        waitFor("the count of loaded likes", () -> badge(grid, 4).equals("2"));
        for (int i = 0; i < 4; i++) {
            assertEquals("", badge(grid, i));
        }
    }
}
