package com.garmeren;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.model.Operation;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.EventEditActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** J18 and J19: editing and deleting an event. */
public class EventEditTest extends EventTestBase {
    private static final String ANN = "ann@mail.example";

    private EventSummaryActivity summary;

    /** Creates an event, waits for its server id and opens its edit form from its summary. */
    private EventEditActivity edit(EventListActivity list, String portal, String title) {
        close(createEvent(list, portal, title));
        waitForServerId(title);
        resume(list);
        openTile(list, title);
        summary = next(EventSummaryActivity.class);
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.EDIT));
        return next(EventEditActivity.class);
    }

    @Test
    public void editsTitlePlaceAndPhotoSyncFolder() {
        EventListActivity list = eventList(ANN);
        final EventEditActivity form = edit(list, "Photos", "Beach day");
        type(form, R.id.titleView, "Beach party");
        type(form, R.id.descriptionView, "Bring towels");
        click(form, R.id.addressBtn);
        EventMapActivity map = next(EventMapActivity.class);
        click(map, R.id.pinBtn);
        returnResult(form, map);
        tick(form, R.id.photoSyncBox);
        File folder = new File(app.getFilesDir(), "DCIM");
        folder.mkdirs();
        type(form, R.id.sourceView, folder.getPath());
        click(form, R.id.doneBtn);
        waitFor("the edit to be saved", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        waitFor("the edited event from the server", new Callable<Boolean>() {
            public Boolean call() {
                DeviceLocationInfo e = event("Beach party");
                return e != null && e.getLat() != null && e.getLat() != 0;
            }
        });
        DeviceLocationInfo e = event("Beach party");
        assertEquals("Bring towels", e.getDescription());
        assertEquals(LAT, e.getLat(), 1e-3);
        assertEquals(LOG, e.getLog(), 1e-3);
        assertEquals(folder.getPath(), DatabaseManager.getInstance().getSyncItem(e.getID()).source);
    }

    @Test
    public void editOfAnEventNotYetSentChangesTheQueuedRow() {
        EventListActivity list = eventList(ANN);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        summary = createEvent(list, "Chats", "Draft");
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.EDIT));
        final EventEditActivity form = next(EventEditActivity.class);
        type(form, R.id.titleView, "Final");
        click(form, R.id.doneBtn);
        waitFor("the edit to be saved", new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        List<Operation> queued = DatabaseManager.getInstance().queryTempEvent(Operation.ACTION_ADD_EVENT);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getParas().contains("Final"));
        // the temporary event still shows, under its new title
        close(form);
        resume(summary);
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Final"));

        shadowOf(cm).setActiveNetworkInfo(online);
        waitForServerId("Final");
        assertNull(event("Draft"));
    }

    @Test
    public void trashDeletesTheEvent() {
        EventListActivity list = eventList(ANN);
        EventEditActivity form = edit(list, "Chats", "Old talk");
        final long synced = EventDao.getInstance().getRefreshTime();
        click(form, R.id.trashBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        waitFor("the next event sync", new Callable<Boolean>() {
            public Boolean call() {
                return EventDao.getInstance().getRefreshTime() > synced;
            }
        });
        assertNull(event("Old talk"));
        // back on the summary, which closes, and on the list, which no longer shows the event
        close(form);
        resume(summary);
        assertTrue(summary.isFinishing());
        close(summary);
        resume(list);
        assertFalse(texts(list.getWindow().getDecorView()).contains("Old talk"));
    }

    @Test
    public void failedDeleteShowsTheServersError() throws Exception {
        EventListActivity list = eventList(ANN);
        EventEditActivity form = edit(list, "Chats", "Shared talk");
        // meanwhile Ann deletes it on her tablet
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        device("tablet", "action", "deleteEvent", "id", event("Shared talk").getID().toString());
        click(form, R.id.trashBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Event not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
