package com.garmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.view.AddPhotoFormActivity;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.component.EventTile;
import com.garmeren.view.component.ImageScrollView;
import com.garmeren.view.component.PhotoTile;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Steps the photo and chat tests share: a signed-up user opens the event of the device ("My
 * Android", which the sign-up binds to the account) from the home grid, drives the app's popup
 * menus, and plays the system's part for the camera and for results of finished screens.
 */
public abstract class PostSteps extends AppTestBase {
    /** Signs up and opens the summary of the account's device event from the home grid. */
    protected EventSummaryActivity openMyEvent() {
        return openMyEvent(signUp("ann@example.com", "Ann", "Lee"));
    }

    /** Opens the summary of the account's device event from the home grid. */
    protected EventSummaryActivity openMyEvent(MainActivity main) {
        deviceTile(main).performClick();
        idle();
        return follow(main, EventSummaryActivity.class);
    }

    /** The tile of the account's device event once the home grid shows it. */
    protected View deviceTile(final MainActivity main) {
        waitFor("the device event on the home grid", new Callable<Boolean>() {
            public Boolean call() {
                return find(main.findViewById(R.id.tileListView), EventTile.class, "My Android") != null;
            }
        });
        return find(main.findViewById(R.id.tileListView), EventTile.class, "My Android");
    }

    /** Opens a list of the event through the catalogue under its title, e.g. "Photos" or "Chats". */
    protected <T extends Activity> T openList(EventSummaryActivity summary, String row, Class<T> cls) {
        click(summary, R.id.title);
        menu(row);
        return follow(summary, cls);
    }

    /** The first view of this class, in the tree under v, that shows the text. */
    protected static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && texts(v).contains(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), cls, text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the row showing this text (one of its lines) in the popup menu shown last. */
    protected void menu(String text) {
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no popup menu", window);
        ListView list = (ListView) window.getContentView().findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.append(texts(row).trim()).append("; ");
            if (Arrays.asList(texts(row).split("\n")).contains(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the menu: " + rows);
    }

    /** The texts of the rows of the popup menu shown last. */
    protected String menuRows() {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    /**
     * The camera's part: the app asked for a picture (ACTION_IMAGE_CAPTURE); the camera writes a
     * JPEG where the app said and answers RESULT_OK.
     */
    protected void takePicture(Activity caller) {
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertNotNull("the camera was not asked", capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(out.getPath(), 0xff3366cc);
        shadowOf(caller).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
    }

    /**
     * Records a voice note in the app's recording dialog shown last: start, the recorder's file
     * (written here, where the app's recorder leaves it) and finish after a second.
     */
    protected void recordVoice() {
        Dialog d = dialog();
        assertNotNull("no recording dialog", d);
        assertTrue(d.findViewById(R.id.startBtn).performClick());
        writeRecording();
        settle(1100);
        assertTrue(d.findViewById(R.id.finishBtn).performClick());
        idle();
    }

    /** The recorder's output: a few bytes of audio where the app's recorders write. */
    protected static void writeRecording() {
        try {
            FileOutputStream out = new FileOutputStream(FileManager.getInstance().getLocalCachePath("audiotmp.aac"));
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
            out.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a small real JPEG picture. */
    protected static void writeJpeg(String path, int color) {
        try {
            File f = new File(path);
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            FileOutputStream out = new FileOutputStream(f);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the screen the app started last, as next() does, with the screen it came from paused
     * below it, as the system does.
     */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(from);
        return next(cls);
    }

    /**
     * The system's part when a screen started for a result finishes: it closes, the screen below
     * gets onActivityResult with what it set and comes back to the front.
     */
    protected void returnFrom(Activity finished, Activity caller) {
        waitFinished(finished);
        ShadowActivity s = shadowOf(finished);
        Intent request = finished.getIntent();
        close(finished);
        shadowOf(caller).receiveResult(request, s.getResultCode(), s.getResultIntent());
        resume(caller);
    }

    /** Waits until the screen has finished (its work may end in a background task). */
    protected void waitFinished(final Activity screen) {
        waitFor(screen.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** A screen that finished closes and the one below comes back to the front. */
    protected void back(Activity finished, Activity below) {
        waitFinished(finished);
        close(finished);
        resume(below);
    }

    /**
     * Posts a photo to the event of this photo list as a user does (camera, form, done) and waits
     * until the queue has sent it and the grid shows the server's photo.
     */
    protected Photo postPhoto(final PhotoListActivity list, final String title) {
        return postPhoto(list, title, false);
    }

    /** Posts a photo as above, at the place the form's map picker gives (its centre) when asked. */
    protected Photo postPhoto(final PhotoListActivity list, final String title, boolean atPickedPlace) {
        click(list, R.id.addPhotoBtn);
        takePicture(list);
        AddPhotoFormActivity form = follow(list, AddPhotoFormActivity.class);
        type(form, R.id.subjectView, title);
        if (atPickedPlace) {
            click(form, R.id.locationBtn);
            EventMapActivity map = follow(form, EventMapActivity.class);
            click(map, R.id.pinBtn);
            returnFrom(map, form);
        }
        click(form, R.id.doneBtn);
        returnFrom(form, list);
        waitSent(Operation.ACTION_ADD_PHOTO);
        waitFor("the photo " + title + " in the grid", new Callable<Boolean>() {
            public Boolean call() {
                return photo(list, title) != null;
            }
        });
        return photo(list, title);
    }

    /** The photos the grid of the photo list shows. */
    protected static List<Photo> grid(PhotoListActivity list) {
        return ((ImageScrollView) list.findViewById(R.id.listView)).getPhotoList();
    }

    /** The photo of this title, with its server id, in the grid of the photo list. */
    protected static Photo photo(PhotoListActivity list, String title) {
        for (Photo p : grid(list)) {
            if (p.getID() > 0 && title.equals(p.getTitle())) {
                return p;
            }
        }
        return null;
    }

    /** The tile of this photo in the grid of the photo list. */
    protected static PhotoTile tile(PhotoListActivity list, Photo photo) {
        return tile(list.findViewById(R.id.listView), photo.getID());
    }

    private static PhotoTile tile(View v, Integer id) {
        if (v instanceof PhotoTile && ((PhotoTile) v).getPhoto().getID().equals(id)) {
            return (PhotoTile) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PhotoTile t = tile(((ViewGroup) v).getChildAt(i), id);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Queued operations of this action in garmeren_opera. */
    protected List<Operation> queued(Integer action) {
        return DatabaseManager.getInstance().queryOpera(action, false, null, "asc");
    }

    /**
     * Waits until CacheService has sent the queued operations of this action, and for the event
     * refresh that follows a pass of the queue (it rebuilds the event cache the screens read).
     */
    protected void waitSent(final Integer action) {
        waitFor("the queue to be sent", new Callable<Boolean>() {
            public Boolean call() {
                return queued(action).isEmpty();
            }
        });
        quiet();
    }
}
