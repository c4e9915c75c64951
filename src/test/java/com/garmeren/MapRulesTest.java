package com.garmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garmeren.view.AddMapActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.component.EntityTile;
import com.garmeren.view.component.MapPage;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the map jobs rest on: the pin form's checks, the event map's viewer modes. */
public class MapRulesTest extends MapSteps {

    /**
     * A pin needs a title (a tip says so). A place once picked can be removed from its button's
     * menu; without one, the button opens the picker at once.
     */
    @Test
    public void pinFormNeedsTitleAndLetsThePlaceGo() {
        AddMapActivity add = addPinForm(myCollection());
        pick(add, 0, 0, false);
        click(add, R.id.submitBtn);
        assertEquals(app.getString(R.string.TIP_ENTER_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(add.isFinishing());

        click(add, R.id.locationBtn);
        menu("Remove location");
        assertEquals("Location", texts(add.findViewById(R.id.locationBtn)).trim());
        click(add, R.id.locationBtn);
        pick(add, 40, 0, false);
        String place = texts(add.findViewById(R.id.locationBtn)).trim();
        assertFalse(place, place.equals("Location") || place.equals(address(LAT, LOG)));
    }

    /**
     * The map of a pin's page opens the event map on that pin with the user's place; "all" shows
     * the event's pins instead, each inside the view; a tap on a pin shows its title.
     */
    @Test
    public void eventMapShowsOnePinThenAllPins() {
        EventSummaryActivity summary = myCollection();
        addPin(summary, -100, 50, "North pin");
        addPin(summary, 150, -150, "South pin");
        MapListActivity list = mapList(summary, "South pin");
        find(list.findViewById(R.id.listView), EntityTile.class, "South pin").performClick();
        idle();
        MapDetailActivity detail = next(MapDetailActivity.class);
        waitUntil("the pages", detail, "/2");
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pageContainer);
        MapPage page = (MapPage) find(pager, MapPage.class, "South pin");
        page.findViewById(R.id.photoView).performClick();
        idle();

        EventMapActivity map = next(EventMapActivity.class);
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        assertEquals(View.GONE, map.findViewById(R.id.pinBtn).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.allBtn).getVisibility());
        assertEquals(page.getGeoInfo().getLat(), mapView.getMapCenter().getLatitudeE6() / 1e6, 1e-5);
        ItemizedOverlay<?> pins = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
        assertEquals(Set.of("South pin", app.getString(R.string.I_AM_HERE)), new HashSet<String>(titles(pins)));

        tapPin(mapView, pins.getItem(titles(pins).indexOf("South pin")));
        assertTrue(texts(mapView).contains("South pin"));

        click(map, R.id.allBtn);
        assertEquals(Set.of("South pin", "North pin"), new HashSet<String>(titles(pins)));
        for (int i = 0; i < pins.size(); i++) {
            Point at = mapView.getProjection().toPixels(pins.getItem(i).getPoint(), null);
            assertTrue(at.x > 0 && at.x < mapView.getWidth() && at.y > 0 && at.y < mapView.getHeight());
        }
        click(map, R.id.viewerBtn);
        assertEquals(Set.of("South pin", app.getString(R.string.I_AM_HERE)), new HashSet<String>(titles(pins)));
    }

    private static List<String> titles(ItemizedOverlay<?> overlay) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < overlay.size(); i++) {
            titles.add(overlay.getItem(i).getTitle());
        }
        return titles;
    }
}
