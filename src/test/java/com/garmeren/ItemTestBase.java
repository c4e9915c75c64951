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

import com.garmeren.dao.FileManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Steps shared by the quiz, like and item-action tests: reaching screens as a user does, and the
 * other party (a second phone, or the web site of another account) acting through plain calls
 * to the web-service replacement, since only one app runs here.
 */
public abstract class ItemTestBase extends AppTestBase {
    /** The user of the app under test. */
    protected static final String ME = "ann@mail.example";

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
     * Records a voice note in the recording dialog shown last: the microphone's bytes are written
     * where the app's recorder leaves them, and after a second the user presses finish.
     */
    protected void record(byte[] sound) {
        Dialog recorder = dialog();
        try {
            java.nio.file.Files.write(new java.io.File(FileManager.getInstance().getLocalCachePath("audiotmp.aac")).toPath(), sound);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        settle(1100);
        assertTrue(recorder.findViewById(R.id.finishBtn).performClick());
        idle();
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
}
