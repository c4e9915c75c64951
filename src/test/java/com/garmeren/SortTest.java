package com.garmeren;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garmeren.view.EntitySortListActivity;
import com.garmeren.view.EventSummaryActivity;

import org.json.JSONArray;
import org.junit.Test;

/** Sorting an event's items by dragging them. */
public class SortTest extends EventTestBase {

    /** The messages of the event in the server's order (newest first), as Ann's tablet reads them. */
    private String order(String id) throws Exception {
        JSONArray chats = device("tablet", "action", "getChatList", "id", id).getJSONArray("follow");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < chats.length(); i++) {
            b.append(chats.getJSONObject(i).getString("Message")).append(',');
        }
        return b.toString();
    }

    /** Drags a row of the list by its handle onto the row at the other position. */
    private void drag(ListView list, int from, int to) {
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        View handle = row.findViewById(R.id.drag_list_item_image);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float[] ys = {row.getTop() + row.getHeight() / 2f, row.getTop() + row.getHeight() / 2f,
                target.getTop() + target.getHeight() / 2f, target.getTop() + target.getHeight() / 2f + 1};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], x, ys[i], 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, ys[3], 0));
        idle();
    }

    /**
     * Ann's tablet posts the notes to her chat event Diary a minute apart; the summary is pulled
     * to refresh, and its sort screen opens with all of them.
     */
    private EntitySortListActivity sortNotes(EventSummaryActivity summary, int notes) throws Exception {
        waitForServerId("Diary");
        String id = event("Diary").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 1; i <= notes; i++) {
            device("tablet", "action", "addChat", "id", id, "message", "Note " + i, "type", "1", "takentime",
                    "" + (start + i * 60000));
        }
        pull(summary.findViewById(R.id.refreshView));
        waitTasks();
        option(summary, app.getString(R.string.SORT));
        EntitySortListActivity sort = next(EntitySortListActivity.class);
        ListView rows = (ListView) sort.findViewById(R.id.listView);
        waitFor("the items to sort", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == notes);
        return sort;
    }

    @Test
    public void dragGivesTheItemATimeBetweenItsNewNeighbours() throws Exception {
        EventSummaryActivity summary = createEvent(eventList(), "Chats", "Diary");
        EntitySortListActivity sort = sortNotes(summary, 12);
        String id = event("Diary").getID().toString();
        ListView rows = (ListView) sort.findViewById(R.id.listView);
        // newest first, Note 12 .. Note 1; the list is scrolled down a little
        rows.setSelection(4);
        idle();
        assertEquals(4, rows.getFirstVisiblePosition());
        // Note 6 is dragged above Note 7
        drag(rows, 6, 5);
        waitFor("the new order on the server", () -> order(id).contains("Note 8,Note 6,Note 7,"));
        // back on the summary, which reloads the messages
        click(sort, R.id.backBtn);
        returnResult(summary, sort);
    }

    @Test
    public void draggingTheOnlyItemLeavesItsTime() throws Exception {
        EntitySortListActivity sort = sortNotes(createEvent(eventList(), "Chats", "Diary"), 1);
        drag((ListView) sort.findViewById(R.id.listView), 0, 0);
        waitTasks();
        assertFalse(sort.isFinishing());
        assertEquals("Note 1,", order(event("Diary").getID().toString()));
    }
}
