package com.garmeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.AddChatFormActivity;
import com.garmeren.view.AddFollowerActivity;
import com.garmeren.view.AddMapActivity;
import com.garmeren.view.EventEditActivity;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.MapEventActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.MapSearchActivity;
import com.garmeren.view.MultiMapActivity;
import com.garmeren.view.PinActivity;
import com.garmeren.view.SimpleMapActivity;
import com.garmeren.view.component.EntityTile;
import com.garmeren.view.component.EventTile;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map screens, each reached from the start the way a user reaches it. */
public class MapScreensTest extends MapSteps {

    /** The event map as a location picker returns the centre, its radius and its address. */
    @Test
    public void eventMapPicksCentreRadiusAndAddress() {
        AddMapActivity add = addPinForm(myCollection());
        EventMapActivity map = next(EventMapActivity.class);
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        drag(mapView, -100, 50);
        GeoPoint c = mapView.getMapCenter();
        double lat = c.getLatitudeE6() / 1e6, log = c.getLongitudeE6() / 1e6;
        assertTrue("a finger moving left and down shows a place north-east", lat > LAT && log > LOG);
        map.findViewById(R.id.radiusBox).performClick();
        click(map, R.id.pinBtn);
        waitFinished(map);

        Bundle picked = shadowOf(map).getResultIntent().getExtras();
        String[] geocode = picked.getString("geocode").split(",");
        assertEquals(lat, Double.parseDouble(geocode[0]), 1e-9);
        assertEquals(log, Double.parseDouble(geocode[1]), 1e-9);
        // the radius reaches from the centre to the map's left edge, along the centre's latitude
        assertEquals(edgeRadius(mapView), Double.parseDouble(geocode[2]), 0.1);
        assertEquals(address(lat, log), picked.getString("address"));

        result(add, map);
        Button location = (Button) add.findViewById(R.id.locationBtn);
        assertEquals(address(lat, log), location.getText().toString());
        assertEquals(picked.getString("geocode"), location.getTag());
    }

    /** A pin with a voice note is queued, sent by the cache service and kept by the service. */
    @Test
    public void addPinSendsPinAndVoiceNote() throws Exception {
        EventSummaryActivity summary = myCollection();
        AddMapActivity add = addPinForm(summary);
        pick(add, 0, 0, true);
        String picked = texts(add.findViewById(R.id.locationBtn));
        type(add, R.id.titleView, "Coffee stop");
        assertEquals(picked, texts(add.findViewById(R.id.locationBtn)));
        type(add, R.id.descriptionView, "Good beans");
        click(add, R.id.recordBtn);
        record();
        assertEquals(View.VISIBLE, add.findViewById(R.id.playBtn).getVisibility());
        click(add, R.id.submitBtn);
        waitFinished(add);
        close(add);

        waitUntil("the pin on the summary", summary, "Coffee stop");
        final int id = eventId(summary);
        waitFor("the voice note on the service", () -> pin(id, "Coffee stop") != null && pin(id, "Coffee stop").getAudioUrl() != null);
        GeoInfo pin = pin(id, "Coffee stop");
        assertEquals("Good beans", pin.getDescription());
        assertEquals(address(LAT, LOG), pin.getAddress());
        assertEquals(LAT, pin.getLat(), 1e-5);
        assertEquals(LOG, pin.getLog(), 1e-5);
        assertTrue(pin.getRadius() > 100);
        assertTrue(pin.getAudioUrl().endsWith("-1.aac"));
        assertArrayEquals(VOICE, download(pin.getAudioUrl()));
        // both queued operations are gone once sent
        assertTrue(DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_PIN, true, null, "asc").isEmpty());
        assertTrue(DatabaseManager.getInstance().queryOpera(Operation.ACTION_GEO_VOICE, true, null, "asc").isEmpty());
    }

    /** "add pin here" on a pin's map adds a pin at the dragged point, without the picker. */
    @Test
    public void addPinHereStoresThePinAtTheDraggedPoint() {
        EventSummaryActivity summary = myCollection();
        final int id = eventId(summary);
        addPin(summary, 0, 0, "Pier");
        MapListActivity list = mapList(summary, "Pier");
        find(list.findViewById(R.id.listView), EntityTile.class, "Pier").performClick();
        idle();
        MapDetailActivity detail = next(MapDetailActivity.class);
        waitUntil("the page", detail, "1/1");
        click(detail, R.id.photoView);
        EventMapActivity map = next(EventMapActivity.class);
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        drag(mapView, -100, 50);
        GeoPoint c = mapView.getMapCenter();
        click(map, R.id.pinBtn);
        AddMapActivity add = next(AddMapActivity.class);
        assertNull("no picker", shadowOf(app).peekNextStartedActivity());
        type(add, R.id.titleView, "Lighthouse");
        click(add, R.id.submitBtn);
        waitFinished(add);
        waitFor("the pin on the service", () -> pin(id, "Lighthouse") != null);
        assertEquals(c.getLatitudeE6() / 1e6, pin(id, "Lighthouse").getLat(), 1e-6);
        assertEquals(c.getLongitudeE6() / 1e6, pin(id, "Lighthouse").getLog(), 1e-6);
    }

    /** The map list shows located pins and messages, and lists those in the map's view. */
    @Test
    public void mapListShowsLocatedItemsAndListsThoseInView() {
        EventSummaryActivity summary = myCollection();
        addPin(summary, -100, 50, "North pin");
        addPin(summary, 150, -150, "South pin");
        click(summary, R.id.addBtn);
        menu(app.getString(R.string.ADD_MESSAGE));
        AddChatFormActivity chat = next(AddChatFormActivity.class);
        click(chat, R.id.locationBtn);
        pick(chat, 0, 0, false);
        type(chat, R.id.subjectView, "Meet here");
        click(chat, R.id.doneBtn);
        result(summary, chat);
        // sent, the message comes back from the service with its place
        waitUntil("the located message on the summary", summary, address(LAT, LOG));

        MapListActivity list = mapList(summary, "Meet here");
        String shown = texts(list.findViewById(R.id.listView));
        assertTrue(shown, shown.contains("North pin") && shown.contains("South pin") && shown.contains("Meet here"));

        // dragging the map right by over a third of its width puts the north-east pin out of view
        drag(find(list.getWindow().getDecorView(), MapView.class, null), 120, 0);
        shown = texts(list.findViewById(R.id.listView));
        assertTrue(shown, shown.contains("South pin") && shown.contains("Meet here"));
        assertFalse(shown, shown.contains("North pin"));
    }

    /** The pin detail pages through pins, records and deletes a pin's audio, deletes a pin. */
    @Test
    public void pinDetailPagesRecordsAudioAndDeletes() throws Exception {
        EventSummaryActivity summary = myCollection();
        final int id = eventId(summary);
        addPin(summary, -100, 50, "North pin");
        addPin(summary, 150, -150, "South pin");
        MapListActivity list = mapList(summary, "North pin");
        find(list.findViewById(R.id.listView), EntityTile.class, "North pin").performClick();
        idle();
        final MapDetailActivity detail = next(MapDetailActivity.class);
        waitUntil("the pages", detail, "/2");
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageContainer);
        int north = pager.getCurrentItem();
        assertEquals((north + 1) + "/2", texts(detail.findViewById(R.id.indexView)).trim());
        pager.setCurrentItem(1 - north);
        idle();
        assertEquals((2 - north) + "/2", texts(detail.findViewById(R.id.indexView)).trim());

        // the south pin gets a voice note, then loses it
        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.RECORD_NEW_AUDIO));
        record();
        waitFor("the voice note on the service", () -> pin(id, "South pin").getAudioUrl() != null);
        assertArrayEquals(VOICE, download(pin(id, "South pin").getAudioUrl()));
        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.DELETE_AUDIO));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the voice note gone", () -> pin(id, "South pin").getAudioUrl() == null);

        click(detail, R.id.trashBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("one page left", detail, "1/1");
        assertTrue(screen(detail).contains("North pin"));
        assertEquals(1, pins(id).size());
        assertEquals("North pin", pins(id).get(0).getTitle());
    }

    /** A map event without auto check-in opens as a place timeline that searches its area. */
    @Test
    public void placeTimelineSearchesItsAreaByKeyword() {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        EventSummaryActivity market = createMapEvent(main, "Market");
        addPin(market, 60, 0, "Coffee cart");
        addPin(market, -200, 0, "Coffee roaster");
        close(market);
        EventSummaryActivity walk = createMapEvent(main, "Harbour walk");
        addPin(walk, -30, -30, "Bench");
        click(walk, R.id.optionBtn);
        menu(app.getString(R.string.EDIT));
        EventEditActivity edit = next(EventEditActivity.class);
        ((CheckBox) edit.findViewById(R.id.autoCheckInBox)).setChecked(false);
        click(edit, R.id.doneBtn);
        waitFinished(edit);
        close(edit);
        close(walk);

        waitFor("the event without auto check-in", () -> {
            EventTile t = (EventTile) find(main.findViewById(R.id.tileListView), EventTile.class, "Harbour walk");
            return t != null && t.getEvent().getInviteFlag() == 0;
        });
        find(main.findViewById(R.id.tileListView), EventTile.class, "Harbour walk").performClick();
        idle();
        // the summary hands the event over to the place timeline and closes in onCreate
        ActivityController<EventSummaryActivity> handover = Robolectric.buildActivity(EventSummaryActivity.class,
                shadowOf(app).getNextStartedActivity()).create();
        assertTrue(handover.get().isFinishing());
        handover.destroy();
        MapEventActivity timeline = next(MapEventActivity.class);
        assertEquals("Harbour walk", texts(timeline.findViewById(R.id.title)).trim());
        waitUntil("the event's own pin, from the stored list", timeline, "Bench");

        timeline.findViewById(R.id.actionView).performClick();
        idle();
        MapSearchActivity search = next(MapSearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.keywordView);
        keyword.setText("coffee");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        Bundle area = shadowOf(search).getResultIntent().getExtras();
        assertEquals("coffee", area.getString("keyword"));
        // the area is the search map's view: its centre and the distance to its left edge
        MapView searchMap = (MapView) find(search.getWindow().getDecorView(), MapView.class, null);
        assertEquals(searchMap.getMapCenter().getLatitudeE6() / 1e6, area.getDouble("lat"), 1e-9);
        assertEquals(edgeRadius(searchMap), area.getDouble("radius"), 0.1);
        result(timeline, search);

        waitUntil("the item found in the area", timeline, "Coffee cart");
        assertFalse("the roaster lies outside the searched area", texts(timeline.findViewById(R.id.listView)).contains("Coffee roaster"));

        // posting: the add panel's pin button (its third) adds a pin to the place
        ((ViewGroup) timeline.findViewById(R.id.addItemPanel)).getChildAt(2).performClick();
        idle();
        AddMapActivity add = next(AddMapActivity.class);
        pick(add, 0, 30, false);
        type(add, R.id.titleView, "Ferry stop");
        click(add, R.id.submitBtn);
        waitFinished(add);
        result(timeline, add);
        waitUntil("the new pin in the timeline", timeline, "Ferry stop");
    }

    /**
     * The pin form with a recipient, the multi-event map and the single-pin map. Nothing in
     * the app starts these three screens, so each is opened with the extras its code reads.
     */
    @Test
    public void pinMultiMapAndSimpleMapScreens() {
        EventSummaryActivity summary = myCollection();
        final int id = eventId(summary);
        click(summary, R.id.title);
        menu(app.getString(R.string.FOLLOWERS));
        EventFollowerActivity followers = next(EventFollowerActivity.class);
        click(followers, R.id.addBtn);
        AddFollowerActivity addFollower = next(AddFollowerActivity.class);
        type(addFollower, R.id.inputText, "bob@example.com");
        click(addFollower, R.id.addBtn);
        close(addFollower);
        resume(followers);
        waitUntil("the follower", followers, "bob@example.com");
        close(followers);

        // PinActivity: a pin for one follower
        PinActivity pinForm = open(PinActivity.class, new Intent(app, PinActivity.class).putExtra("eventId", id));
        pick(pinForm, 0, 0, false);
        assertEquals(address(LAT, LOG), texts(pinForm.findViewById(R.id.titleView)).trim());
        click(pinForm, R.id.toBtn);
        waitFor("the followers to choose from", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        click(pinForm, R.id.submitBtn);
        waitFinished(pinForm);
        waitFor("the pin on the service", () -> pin(id, address(LAT, LOG)) != null);
        GeoInfo pin = pin(id, address(LAT, LOG));
        assertTrue("a pin for one person", pin.getFromID() == -2 && pin.getOriginalID() < 0);
        assertTrue(pin.getDescription().startsWith("Hi, "));

        // MultiMapActivity: "pin here" asks for the event, then opens its pin form
        MultiMapActivity multi = open(MultiMapActivity.class, new Intent(app, MultiMapActivity.class).putExtra("title", "Pins"));
        click(multi, R.id.pinBtn);
        AlertDialog events = ShadowAlertDialog.getLatestAlertDialog();
        int row = -1;
        for (int i = 0; i < events.getListView().getAdapter().getCount(); i++) {
            if ("My Collection".equals(events.getListView().getAdapter().getItem(i))) {
                row = i;
            }
        }
        shadowOf(events).clickOnItem(row);
        idle();
        Intent pinHere = shadowOf(app).getNextStartedActivity();
        assertEquals(AddMapActivity.class.getName(), pinHere.getComponent().getClassName());
        assertEquals(id, pinHere.getIntExtra("eventId", 0));

        // SimpleMapActivity: one pin, whose tap shows its title and address
        SimpleMapActivity simple = open(SimpleMapActivity.class, new Intent(app, SimpleMapActivity.class)
                .putExtra("title", "Ferry").putExtra("address", "Pier 11").putExtra("lat", 40.7030).putExtra("log", -74.0070));
        MapView mapView = (MapView) simple.findViewById(R.id.mapView);
        assertEquals(new GeoPoint(40703000, -74007000), mapView.getMapCenter());
        tapPin(mapView, ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).getItem(0));
        assertTrue(texts(mapView), texts(mapView).contains("Ferry") && texts(mapView).contains("Pier 11"));
    }
}
