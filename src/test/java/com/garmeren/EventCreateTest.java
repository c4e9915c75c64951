package com.garmeren;

import static org.junit.Assert.*;

import android.net.NetworkInfo;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.EventCreateActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Creating events of each type, and the create form's rules and queue. */
public class EventCreateTest extends EventTestBase {

    @Test
    public void createsEventOfEachType() throws Exception {
        // Ann, a premium member, has a favourite, a quiz, a test and a study event from her tablet,
        // so those portals show on her phone too
        signUpOn("tablet", ANN, "Ann", "Lee");
        String[][] elsewhere = {{"4", "Old links"}, {"5", "Old quiz"}, {"11", "Old test"}, {"12", "Old study"}};
        for (String[] e : elsewhere) {
            device("tablet", "action", "addEvent", "title", e[1], "startup", e[0], "weekendflag", "11");
        }
        server.setExpireDate(ANN, "2099-01-01 00:00:00");
        MainActivity main = signIn(ANN, "secret");
        click(main, R.id.mainBtn);
        EventListActivity list = next(EventListActivity.class);

        String[][] types = {{"Photos", "Beach day", "2"}, {"Chats", "Team talk", "1"}, {"Maps", "City walk", "3"},
                {"Favorites", "Good links", "4"}, {"Quizzes", "Pub quiz", "5"}, {"Tests", "Math test", "11"},
                {"Studies", "French study", "12"}};
        for (String[] t : types) {
            EventSummaryActivity summary = createEvent(list, t[0], t[1]);
            assertTrue(t[1], texts(summary.getWindow().getDecorView()).contains(t[1]));
            close(summary);
        }
        waitForServerId("French study");
        for (String[] t : types) {
            DeviceLocationInfo e = event(t[1]);
            assertTrue(t[1], e.getID() > 0);
            assertEquals(t[1], Byte.valueOf(t[2]), e.getStartUp());
        }
    }

    @Test
    public void formAsksForTitleTimesAndAnExistingSyncFolder() {
        EventListActivity list = eventList();
        EventCreateActivity form = openForm(list, "Photos");
        click(form, R.id.doneBtn);
        assertEquals(app.getString(R.string.TIP_ENTER_TITLE), ShadowToast.getTextOfLatestToast());
        type(form, R.id.titleView, "Holiday");
        tick(form, R.id.photoSyncBox);
        type(form, R.id.sourceView, "/nowhere/DCIM");
        click(form, R.id.doneBtn);
        assertEquals(app.getString(R.string.TIP_SOURCE_FOLDER_NOT_EXIST), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        File folder = new File(app.getFilesDir(), "DCIM");
        folder.mkdirs();
        type(form, R.id.sourceView, folder.getPath());
        close(submit(list, form));
        waitForServerId("Holiday");
        // the sync rule made for the queued event now belongs to the server's event
        assertEquals(folder.getPath(), DatabaseManager.getInstance().getSyncItem(event("Holiday").getID()).source);

        form = openForm(list, "Maps");
        type(form, R.id.titleView, "Walk");
        type(form, R.id.beginView, "");
        click(form, R.id.doneBtn);
        assertEquals(app.getString(R.string.TIP_ENTER_TIME), ShadowToast.getTextOfLatestToast());
        close(form);

        // a chat event needs no title: the form is sent and the new event opens
        close(submit(list, openForm(list, "Chats")));
    }

    @Test
    public void eventMadeOfflineIsQueuedThenSentAndGetsItsServerId() {
        EventListActivity list = eventList();
        NetworkInfo network = offline();
        EventSummaryActivity summary = createEvent(list, "Chats", "Offline talk");
        settle(2500);
        List<Operation> queued = DatabaseManager.getInstance().queryTempEvent(Operation.ACTION_ADD_EVENT);
        assertEquals(1, queued.size());
        assertTrue(queued.get(0).getParas().contains("Offline talk"));
        assertTrue(texts(summary.getWindow().getDecorView()).contains("Offline talk"));
        click(summary, R.id.optionBtn);
        assertFalse(menuRows().contains(app.getString(R.string.SORT)));

        online(network);
        waitFor("the queued event to be sent", () -> DatabaseManager.getInstance().queryTempEvent(Operation.ACTION_ADD_EVENT)
                .isEmpty() && event("Offline talk") != null && event("Offline talk").getID() > 0);
        // the open summary now shows the server's event: its owner may sort it
        settle(500);
        click(summary, R.id.optionBtn);
        assertTrue(menuRows().contains(app.getString(R.string.SORT)));
    }
}
