package com.garmeren;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garmeren.view.EntitySortListActivity;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

/** J25: sorting an event's items by dragging them. */
public class SortTest extends EventTestBase {
    private static final String ANN = "ann@mail.example";

    /** The messages of the event in the server's order (newest first), as another device reads them. */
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
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, row.getTop() + row.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f, 0));
        idle();
    }

    @Test
    public void dragGivesTheItemATimeBetweenItsNewNeighbours() throws Exception {
        EventListActivity list = eventList(ANN);
        EventSummaryActivity summary = createEvent(list, "Chats", "Diary");
        waitForServerId("Diary");
        final String id = event("Diary").getID().toString();
        device("tablet", "action", "SignIn", "email", ANN, "password", "secret");
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 1; i <= 12; i++) {
            device("tablet", "action", "addChat", "id", id, "message", "Note " + i, "type", "1", "takentime", "" + (start + i * 60000));
        }
        pull(summary.findViewById(R.id.refreshView));
        settle(1000);
        click(summary, R.id.optionBtn);
        menu(app.getString(R.string.SORT));
        EntitySortListActivity sort = next(EntitySortListActivity.class);
        final ListView rows = (ListView) sort.findViewById(R.id.listView);
        waitFor("the items to sort", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 12;
            }
        });
        // newest first: Note 12 .. Note 1; the list is scrolled down a little
        rows.setSelection(4);
        idle();
        assertEquals(4, rows.getFirstVisiblePosition());
        // Note 6 is dragged above Note 7
        drag(rows, 6, 5);
        waitFor("the new order on the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return order(id).contains("Note 8,Note 6,Note 7,");
            }
        });
        // back on the summary, which reloads the messages
        click(sort, R.id.backBtn);
        returnResult(summary, sort);
    }
}
