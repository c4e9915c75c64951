package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MeDao;
import com.garmeren.model.Like;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.BrowserActivity;
import com.garmeren.view.ContactActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.NestedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The in-app browser. */
public class BrowserTest extends FindBase {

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

        // a page closes the browser by going to a link with the close marker
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news.example/done?retcybeye=1");
        assertTrue(browser.isFinishing());
    }

    /** Opens the page of the domain event's catalogue row with this label. */
    private NestedActivity page(EventSummaryActivity summary, int label) {
        click(summary, R.id.title);
        pickMenu(app.getString(label));
        return next(NestedActivity.class);
    }

    private String serverRecord(int eventId) throws Exception {
        return EventDao.getInstance().getDiscoverList("1", "" + eventId, true).getResponseResult().getResponse();
    }

    @Test
    public void servicePagesLoadSignedAndFeedOrGraphADomainIntoMyEvent() throws Exception {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        final int picnic = newEvent("Harbour Picnic", "Food by the sea", LAT, LOG);
        int domain = MeDao.getInstance().addDomainFollow("news.example");
        sync(domain);
        openTile(main, "news.example");
        EventSummaryActivity summary = next(EventSummaryActivity.class);

        NestedActivity report = page(summary, R.string.REPORT);
        String query = "action=DomainReport&udid=" + CommonDao.getInstance().getDevice_id() + "&id=" + domain + "&report=1";
        assertEquals("http://www.service.example/Mobile?" + query + "&sig=" + CodeUtils.getEncodedMD5(query),
                shadowOf((WebView) report.findViewById(R.id.container)).getLastLoadedUrl());
        click(report, R.id.sendBtn);
        choose(app.getString(R.string.SHARE_EMAIL));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("" + domain, share.getStringExtra("eventId"));
        Button feed = (Button) report.findViewById(R.id.feedBtn);
        assertEquals("Add Graph", feed.getText().toString());
        click(report, R.id.feedBtn);
        choose("Harbour Picnic");
        waitFor("the graph", () -> serverRecord(picnic).contains("\"Graph\":\"news.example\""));
        close(report);

        NestedActivity vote = page(summary, R.string.EYE);
        assertTrue(shadowOf((WebView) vote.findViewById(R.id.container)).getLastLoadedUrl()
                .startsWith("http://www.service.example/Mobile?action=vote&udid="));
        assertEquals("Feed", ((Button) vote.findViewById(R.id.feedBtn)).getText().toString());
        click(vote, R.id.feedBtn);
        choose("Harbour Picnic");
        waitFor("the feed", () -> serverRecord(picnic).contains("\"Feed\":\"news.example\""));
    }
}
