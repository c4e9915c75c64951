package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.model.SyncItem;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MoreActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.PhotoSyncListActivity;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** Photo sync rules (garmeren_sync) and the upload of the photos they match. */
public class PhotoSyncTest extends PostSteps {
    @Test
    public void ruleIsSavedAndNewPhotosOfTheFolderAreUploaded() {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        deviceTile(main);
        File camera = FileManager.getInstance().getSystemPhotoDir();
        camera.mkdirs();
        click(main, R.id.moreBtn);
        MoreActivity more = follow(main, MoreActivity.class);
        assertTrue(more.getWindow().getDecorView().findViewWithTag(5).performClick());
        final PhotoSyncListActivity list = follow(more, PhotoSyncListActivity.class);
        click(list, R.id.addBtn);
        PhotoSyncActivity rule = follow(list, PhotoSyncActivity.class);
        Spinner destination = (Spinner) rule.findViewById(R.id.destinationView);
        for (int i = 0; i < destination.getCount(); i++) {
            if ("My Android".equals(destination.getItemAtPosition(i))) {
                destination.setSelection(i, false);
            }
        }
        idle();
        assertEquals(camera.getPath(), texts(rule.findViewById(R.id.sourceView)).trim());
        click(rule, R.id.submitBtn);
        back(rule, list);
        waitFor("the rule in the list", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list.findViewById(R.id.listView)).contains("My Android");
            }
        });
        List<SyncItem> rules = DatabaseManager.getInstance().querySyncItemList();
        assertEquals(1, rules.size());
        assertEquals(Integer.valueOf(10001), rules.get(0).eventId);

        // the camera takes two photos; the sync looks for them when the app starts again
        writeJpeg(new File(camera, "IMG_0001.jpg").getPath(), 0xff00aa00);
        writeJpeg(new File(camera, "IMG_0002.jpg").getPath(), 0xffaa0000);
        writeJpeg(new File(camera, "notes.txt").getPath(), 0xffaa0000);
        long newest = Math.max(new File(camera, "IMG_0001.jpg").lastModified(), new File(camera, "IMG_0002.jpg").lastModified());
        click(list, R.id.backBtn);
        back(list, more);
        click(more, R.id.backBtn);
        back(more, main);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_POSITIVE);
        MainActivity again = launch();
        // the start's event sync empties and refills the event cache the tile opens its event from
        quiet();
        final PhotoListActivity photos = openList(openMyEvent(again), "Photos", PhotoListActivity.class);
        waitFor("the two photos queued by the sync", new Callable<Boolean>() {
            public Boolean call() {
                return grid(photos).size() == 2;
            }
        });
        assertEquals(Long.valueOf(newest), DatabaseManager.getInstance().querySyncItemList().get(0).begin);

        // the queue sends them on its next pass, about half a minute later
        long end = System.currentTimeMillis() + 45000;
        while (!(grid(photos).size() == 2 && grid(photos).get(0).getID() > 0 && grid(photos).get(1).getID() > 0)) {
            assertTrue("the synced photos were not uploaded", System.currentTimeMillis() < end);
            settle(500);
        }
        assertTrue(grid(photos).get(0).getUrl().startsWith("http://files.photo-host.example/photo/10001/"));
    }
}
