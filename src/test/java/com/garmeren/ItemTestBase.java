package com.garmeren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.view.component.ExMediaRecorder;

import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.LikeListActivity;
import com.garmeren.view.MainActivity;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

/**
 * Steps shared by the quiz, like and item-action tests: reaching screens as a user does, and the
 * other party (a second phone, or the web site of another account) acting through plain calls
 * to the web-service replacement, since only one app runs here.
 */
public abstract class ItemTestBase extends AppTestBase {
    /** The user of the app under test. */
    protected static final String ME = "ann@mail.example";
    /** A few bytes standing for a recorded sound. */
    protected static final byte[] SOUND = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '};
    /** Bob's phone, beside Ann's. */
    protected static final String BOB = "bob-phone";

    /** A web-service call made by another device (udid), as that phone's app would make it. */
    protected JSONObject other(String udid, String... keysAndValues) {
        try {
            StringBuilder q = new StringBuilder(server.baseUrl() + "/prg/webservice?udid=" + udid);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                q.append('&').append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            InputStream in = new URL(q.toString()).openStream();
            String reply = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return new JSONObject(reply);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs another account up on another device. */
    protected void otherSignsUp(String udid, String email, String first) {
        other(udid, "action", "SignUp", "email", email, "password", "pw", "firstname", first, "lastname", "Other");
    }

    /** Picks the row ending with this text in the pop-up menu shown last. */
    protected void menu(String text) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no menu", popup);
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String shown = texts(row).trim();
            seen.append(shown).append("; ");
            if (shown.endsWith(text)) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        fail("no menu row " + text + " in " + seen);
    }

    /** The bytes the file host keeps at this URL's path, or null when it has none. */
    protected byte[] hosted(String url) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(server.baseUrl()
                    + new URL(url).getPath()).openConnection();
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            byte[] data = in.readAllBytes();
            in.close();
            return data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Records a voice note in the recording dialog shown last, pressing finish after a second.
     */
    protected void record(byte[] sound) {
        Dialog recorder = dialog();
        speak(sound);
        assertTrue(recorder.findViewById(R.id.finishBtn).performClick());
        idle();
    }

    /**
     * Records a voice note by holding a record button: the microphone's bytes are written where
     * the app's recorder puts its output, and after a second the finger lifts.
     */
    protected void holdToRecord(View button, byte[] sound) {
        button.performLongClick();
        speak(sound);
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** The microphone hears this for a second: it lands in the output file of the running recorder. */
    private void speak(byte[] sound) {
        try {
            java.lang.reflect.Field latest = ExMediaRecorder.class.getDeclaredField("latest");
            latest.setAccessible(true);
            ExMediaRecorder recorder = (ExMediaRecorder) latest.get(null);
            assertNotNull("no recorder is running", recorder);
            java.nio.file.Files.write(new java.io.File(shadowOf(recorder).getOutputPath()).toPath(), sound);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        settle(1100);
    }

    /** Delivers the result of a screen that finished to the screen that started it for a result. */
    protected void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** Presses the button showing this text in the alert dialog shown last. */
    protected void pressButton(String text) {
        AlertDialog d = (AlertDialog) dialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (d.getButton(which) != null && text.equals(d.getButton(which).getText().toString())) {
                press(which);
                return;
            }
        }
        fail("no button " + text);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the view shows this text. */
    protected void waitShown(final View root, final String text) {
        waitFor(text + " on screen", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return texts(root).contains(text);
            }
        });
    }

    /** Clicks the view showing this text (the nearest clickable view around it). */
    protected void tap(View root, String text) {
        assertTrue("no " + text + " in\n" + texts(root), tapIn(root, text));
        idle();
    }

    private static boolean tapIn(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
            View c = v;
            while (!c.hasOnClickListeners() && c.getParent() instanceof View) {
                c = (View) c.getParent();
            }
            return c.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (tapIn(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs Ann up and opens her collection from the home grid. */
    protected EventSummaryActivity myCollection() {
        MainActivity main = signUp(ME, "Ann", "Lee");
        View home = main.findViewById(R.id.tileListView);
        waitShown(home, "My Collection");
        tap(home, "My Collection");
        return next(EventSummaryActivity.class);
    }

    /**
     * Ann signs up and opens the likes of her collection from the home grid; Bob, beside her,
     * offers his likes with these titles by shaking his phone, and Ann shakes to receive them.
     */
    protected LikeListActivity likesByShake(String... titles) {
        otherSignsUp(BOB, "bob@mail.example", "Bob");
        String bobsEvent = other(BOB, "action", "addEvent", "title", "Bob likes", "startup", "3").optString("id");
        int[] ids = new int[titles.length];
        for (int i = titles.length - 1; i >= 0; i--) {
            ids[i] = other(BOB, "action", "addLike", "id", bobsEvent, "title", titles[i],
                    "url", "http://www.example.com/" + titles[i].toLowerCase()).optJSONObject("item").optInt("ID");
        }
        EventSummaryActivity summary = myCollection();
        click(summary, R.id.title);
        menu(app.getString(R.string.EYE));
        final LikeListActivity list = next(LikeListActivity.class);
        for (int i = ids.length - 1; i >= 0; i--) {
            other(BOB, "action", "Shake", "type", "17", "eventid", bobsEvent, "itemid", "" + ids[i], "lat", "" + LAT,
                    "log", "" + LOG, "timein", "30", "distance", "50");
        }
        click(list, R.id.shakeBtn);
        press(AlertDialog.BUTTON_POSITIVE);
        final int count = titles.length;
        waitFor("the shaken likes in the list", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) list.findViewById(R.id.listView)).getAdapter().getCount() == count;
            }
        });
        return list;
    }

    protected LikeDetailActivity openLike(LikeListActivity list, int position) {
        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        idle();
        return next(LikeDetailActivity.class);
    }
}
