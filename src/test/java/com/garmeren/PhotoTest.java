package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.AddPhotoFormActivity;
import com.garmeren.view.ForwardFormActivity;
import com.garmeren.view.TagFormActivity;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.PhotoListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** The photo list of an event and adding a photo to it. */
public class PhotoTest extends PostSteps {
    @Test
    public void photoFromCameraWithVoiceIsQueuedUploadedAndListed() {
        PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        click(list, R.id.addPhotoBtn);
        takePicture(list);
        AddPhotoFormActivity form = follow(list, AddPhotoFormActivity.class);
        type(form, R.id.subjectView, "Sunset");
        type(form, R.id.descriptionView, "Over the bay");
        click(form, R.id.recordBtn);
        recordVoice();
        assertEquals(View.VISIBLE, form.findViewById(R.id.playBtn).getVisibility());
        // the queue is read as the click left it, before the system gives CacheService the click's
        // request to send it
        assertTrue(form.findViewById(R.id.doneBtn).performClick());
        List<Operation> ops = queued(Operation.ACTION_ADD_PHOTO);
        assertEquals(1, ops.size());
        assertEquals("Sunset@@@Over the bay", ops.get(0).getAddress());
        idle();
        returnFrom(form, list);

        waitSent(Operation.ACTION_ADD_PHOTO);
        waitSent(Operation.ACTION_PHOTO_VOICE);
        Photo shown = photo(list, "Sunset");
        assertNotNull("the grid shows the server's photo", shown);
        assertEquals("Over the bay", shown.getDescription());
        assertTrue(shown.getUrl().startsWith("http://files.photo-host.example/photo/10001/"));
        assertEquals(64, HttpClientManager.getHttpBitmap(shown.getUrl()).getWidth());
        // the voice note went up with updatePhoto: the server lists it and serves the file
        Photo stored = PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).get(0);
        assertEquals(shown.getID(), stored.getID());
        assertTrue(stored.getAudioUrl(), stored.getAudioUrl().startsWith("http://files.photo-host.example/file/10001/"));
        assertEquals(12, new File(HttpClientManager.downloadFile(stored.getAudioUrl(), ".aac")).length());
    }

    @Test
    public void photoAddedAtAPickedPlaceShowsItsAddress() {
        PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        Photo pier = postPhoto(list, "Pier", true);
        assertTrue(tile(list, pier).getPhotoView().performClick());
        final PhotoDetailActivity detail = follow(list, PhotoDetailActivity.class);
        waitFor("the place on the photo's page", new Callable<Boolean>() {
            public Boolean call() {
                return texts(detail.getWindow().getDecorView()).contains("Near 40.7128N, 74.0060W");
            }
        });
    }

    @Test
    public void latestPhotoIsAddedAndSelectedPhotoDeleted() {
        final PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        final Photo first = postPhoto(list, "Harbour");

        // visiting a photo makes it the latest photo
        assertTrue(tile(list, first).getPhotoView().performClick());
        PhotoDetailActivity detail = follow(list, PhotoDetailActivity.class);
        waitFor("the photo page", new Callable<Boolean>() {
            public Boolean call() {
                return first.getUrl().equals(CommonDao.getInstance().getLastestVisitPhotoUrl());
            }
        });
        click(detail, R.id.backBtn);
        back(detail, list);

        click(list, R.id.optionBtn);
        menu(app.getString(R.string.USE_LASTEST_PHOTO));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the second photo in the grid", new Callable<Boolean>() {
            public Boolean call() {
                return grid(list).size() == 2 && grid(list).get(0).getID() > 0 && grid(list).get(1).getID() > 0;
            }
        });
        assertEquals("Operation success.", ShadowToast.getTextOfLatestToast());
        Photo latest = grid(list).get(0).getID().equals(first.getID()) ? grid(list).get(1) : grid(list).get(0);
        assertEquals(first.getUrl(), latest.getUrl());

        // a long press selects; the more menu then deletes the selection
        assertTrue(tile(list, first).getPhotoView().performLongClick());
        click(list, R.id.moreBtn);
        menu(app.getString(R.string.DELETE));
        waitFor("the grid without the deleted photo", new Callable<Boolean>() {
            public Boolean call() {
                return grid(list).size() == 1;
            }
        });
        assertEquals(latest.getID(), grid(list).get(0).getID());
    }

    @Test
    public void moreMenuPinsTagsAndDeletesAllPhotos() {
        final PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        postPhoto(list, "Harbour");
        postPhoto(list, "Bridge");
        click(list, R.id.moreBtn);
        assertEquals(app.getString(R.string.DELETE_ALL) + "\n" + app.getString(R.string.PIN_ALL) + "\n"
                + app.getString(R.string.TAG_ALL) + "\n", menuRows());

        // pin all into the account's collection
        menu(app.getString(R.string.PIN_ALL));
        press(AlertDialog.BUTTON_POSITIVE);
        ForwardFormActivity pin = follow(list, ForwardFormActivity.class);
        click(pin, R.id.emailBtn);
        waitFor("the list of events to pin into", new Callable<Boolean>() {
            public Boolean call() {
                return find(dialog().getWindow().getDecorView(), ListView.class, "My Collection") != null;
            }
        });
        ListView events = (ListView) find(dialog().getWindow().getDecorView(), ListView.class, "My Collection");
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            View row = events.getAdapter().getView(i, null, events);
            if (texts(row).contains("My Collection")) {
                events.performItemClick(row, i, i);
            }
        }
        press(AlertDialog.BUTTON_POSITIVE);
        click(pin, R.id.doneBtn);
        back(pin, list);
        assertEquals(2, PhotoDao.getInstance().getPhotoList(true, 10003, 0, 100, null).size());

        click(list, R.id.moreBtn);
        menu(app.getString(R.string.TAG_ALL));
        TagFormActivity tag = follow(list, TagFormActivity.class);
        type(tag, R.id.subjectView, "bay");
        click(tag, R.id.doneBtn);
        back(tag, list);

        click(list, R.id.moreBtn);
        menu(app.getString(R.string.DELETE_ALL));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("the emptied grid", new Callable<Boolean>() {
            public Boolean call() {
                return grid(list).isEmpty();
            }
        });
        assertTrue(PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).isEmpty());
    }

    @Test
    public void calendarPageOpensAPhotoOfTheDay() {
        PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        Photo photo = postPhoto(list, "Harbour");
        ((ViewPager) list.findViewById(R.id.pagerContainer)).setCurrentItem(1);
        idle();
        assertEquals(1, grid(list).size());
        String day = DateUtils.parseDateString(photo.getTakenTime(), "yyyy-MM-dd");
        assertTrue(list.findViewById(R.id.calendarView).findViewWithTag(day).performClick());
        AlertDialog photos = (AlertDialog) dialog();
        assertEquals(1, photos.getListView().getAdapter().getCount());
        photos.getListView().performItemClick(null, 0, 0);
        final PhotoDetailActivity detail = follow(list, PhotoDetailActivity.class);
        waitFor("the photo page", new Callable<Boolean>() {
            public Boolean call() {
                return "1/1".equals(((TextView) detail.findViewById(R.id.indexView)).getText().toString());
            }
        });
        assertTrue(texts(detail.findViewById(R.id.photoContainer)).contains("Harbour"));
    }
}
