package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.EventEditActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** Editing and deleting an event. */
public class EventEditTest extends EventTestBase {
    private EventSummaryActivity summary;

    /** Opens the edit form of the event from its summary. */
    private EventEditActivity edit() {
        option(summary, app.getString(R.string.EDIT));
        return next(EventEditActivity.class);
    }

    private void save(EventEditActivity form) {
        click(form, R.id.doneBtn);
        waitFor("the edit to be saved", form::isFinishing);
    }

    @Test
    public void editsTitlePlaceAndPhotoSyncFolder() {
        summary = myEvent(eventList(), "Photos", "Beach day");
        EventEditActivity form = edit();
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
        save(form);
        waitFor("the edited event from the server", () -> event("Beach party") != null && event("Beach party").getLat() != null
                && event("Beach party").getLat() != 0);
        DeviceLocationInfo e = event("Beach party");
        assertEquals("Bring towels", e.getDescription());
        assertEquals(LAT, e.getLat(), 1e-3);
        assertEquals(LOG, e.getLog(), 1e-3);
        assertEquals(folder.getPath(), DatabaseManager.getInstance().getSyncItem(e.getID()).source);

        // photo sync turned off again
        close(form);
        form = edit();
        tick(form, R.id.photoSyncBox);
        save(form);
        assertNull(DatabaseManager.getInstance().getSyncItem(e.getID()));
    }

    @Test
    public void addressTypedWithoutAPinIsSaved() {
        summary = myEvent(eventList(), "Chats", "Picnic");
        EventEditActivity form = edit();
        type(form, R.id.addressView, "12 Harbour Road");
        save(form);
        // the location button shows it, and sends it, in capitals
        waitFor("the address from the server", () -> "12 Harbour Road".equalsIgnoreCase(event("Picnic").getAddress()));
    }

    @Test
    public void photoEventMadeWithoutSyncSavesAtOnceEachTime() {
        summary = myEvent(eventList(), "Photos", "Beach day");
        for (int i = 0; i < 2; i++) {
            EventEditActivity form = edit();
            assertFalse(((CheckBox) form.findViewById(R.id.photoSyncBox)).isChecked());
            save(form);
            close(form);
        }
        assertNull(DatabaseManager.getInstance().getSyncItem(event("Beach day").getID()));
    }

    @Test
    public void editOfAnEventNotYetSentChangesTheQueuedRow() {
        EventListActivity list = eventList();
        NetworkInfo network = offline();
        summary = createEvent(list, "Chats", "Draft");
        EventEditActivity form = edit();
        type(form, R.id.titleView, "Final");
        save(form);
        List<Operation> queued = DatabaseManager.getInstance().queryTempEvent(Operation.ACTION_ADD_EVENT);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getParas().contains("Final"));
        // the temporary event still shows, under its new title
        close(form);
        resume(summary);
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Final"));

        online(network);
        waitForServerId("Final");
        assertNull(event("Draft"));
    }

    @Test
    public void trashDeletesTheEvent() {
        EventListActivity list = eventList();
        summary = myEvent(list, "Chats", "Old talk");
        EventEditActivity form = edit();
        long synced = EventDao.getInstance().getRefreshTime();
        click(form, R.id.trashBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the delete", form::isFinishing);
        waitFor("the next event sync", () -> EventDao.getInstance().getRefreshTime() > synced);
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
        summary = myEvent(eventList(), "Chats", "Shared talk");
        EventEditActivity form = edit();
        // meanwhile Ann deletes it on her tablet
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        device("tablet", "action", "deleteEvent", "id", event("Shared talk").getID().toString());
        click(form, R.id.trashBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the server's answer", form::isFinishing);
        assertEquals("Event not found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
