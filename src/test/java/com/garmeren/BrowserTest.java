package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garmeren.dao.EventDao;
import com.garmeren.dao.LikeDao;
import com.garmeren.model.Like;
import com.garmeren.view.BrowserActivity;
import com.garmeren.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J13: the in-app browser. */
public class BrowserTest extends FindBase {

    /** Chooses the row with this text in the list dialog shown last. */
    private void choose(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + java.util.Arrays.toString(items));
    }

    /** The page last asked for has loaded: the web view keeps it in its history. */
    private void loaded(WebView web) {
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void browserOpensTypedPagesGoesBackAndForthPinsAndShares() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        int picnic = newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        sync(picnic);
        main.findViewById(R.id.mainBtn).performLongClick();
        final BrowserActivity browser = next(BrowserActivity.class);
        WebView web = (WebView) browser.findViewById(R.id.webContainer);
        TextView address = (TextView) browser.findViewById(R.id.keyword);
        assertEquals(View.GONE, browser.findViewById(R.id.pinBtn).getVisibility());

        search(browser, R.id.keyword, "news.example/today");
        assertEquals("http://news.example/today", shadowOf(web).getLastLoadedUrl());
        loaded(web);
        search(browser, R.id.keyword, "http://news.example/sport");
        loaded(web);
        click(browser, R.id.prevBtn);
        assertEquals("http://news.example/today", address.getText().toString());
        click(browser, R.id.nextBtn);
        assertEquals("http://news.example/sport", address.getText().toString());
        click(browser, R.id.refreshBtn);
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // a link followed in the page can be pinned to one of my events
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/story");
        loaded(web);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.pinBtn).getVisibility());
        click(browser, R.id.pinBtn);
        choose("Harbour Picnic");
        waitFor("the pin", () -> "Added in favorite.".equals(ShadowToast.getTextOfLatestToast()));
        List<Like> likes = LikeDao.getInstance().getLikeList(true, picnic, null, null);
        assertEquals("http://news.example/story", likes.get(0).getUrl());

        click(browser, R.id.shareBtn);
        choose(app.getString(R.string.OPEN_IN_BROWSER));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news.example/story", view.getDataString());
        click(browser, R.id.shareBtn);
        choose(app.getString(R.string.SEND_EMAIL));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("http://news.example/story", mail.getStringExtra(Intent.EXTRA_TEXT));
        click(browser, R.id.shareBtn);
        choose(app.getString(R.string.ADD_TO_TREND));
        waitFor("the followed domain", () -> EventDao.getInstance().getDiscoverList("1", "news.example", true)
                .getResponseResult().getResponse().contains("\"m_ConfirmFlag\":2"));
    }
}
