package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeren.dao.CommentDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.Comment;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.MainActivity;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.PhotoFormActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.adaptor.PhotoPagerAdapter;
import com.garmeren.view.component.PhotoPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** The photo detail screen. */
public class PhotoDetailTest extends PostSteps {
    /** The queued comment action of photos: comment type 2 plus 10. */
    private static final Integer PHOTO_COMMENT = 12;

    @Test
    public void textAndVoiceCommentsAndVoiceNoteReachTheServer() {
        PhotoDetailActivity detail = openPhoto("Harbour");
        Photo photo = page(detail).getPhoto();

        type(detail, R.id.postText, "Nice light");
        click(detail, R.id.postBtn);
        assertTrue(texts(page(detail)).contains("Nice light"));
        holdToTalk(detail.findViewById(R.id.holdTalkBtn));
        waitSent(PHOTO_COMMENT);
        List<Comment> comments = CommentDao.getInstance().getCommentList(true, photo.getID().toString(), "2");
        assertEquals(2, comments.size());
        assertEquals("Nice light", comments.get(0).getMessage());
        String voice = comments.get(1).getAudioUrl();
        assertTrue(voice, voice.startsWith("http://files.photo-host.example/file/10001/"));
        assertEquals(12, new File(HttpClientManager.downloadFile(voice, ".aac")).length());

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.RECORD_NEW_AUDIO_IN_PHOTO));
        recordVoice();
        assertEquals(View.VISIBLE, page(detail).findViewById(R.id.playerBtn).getVisibility());
        waitSent(Operation.ACTION_PHOTO_VOICE);
        Photo stored = PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).get(0);
        assertTrue(stored.getAudioUrl(), stored.getAudioUrl().startsWith("http://files.photo-host.example/file/10001/"));
    }

    @Test
    public void editedTitleIsShownAndDeleteClosesTheScreen() {
        final PhotoDetailActivity detail = openPhoto("Harbour");
        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.EDIT));
        final PhotoFormActivity form = follow(detail, PhotoFormActivity.class);
        assertEquals("Harbour", texts(form.findViewById(R.id.titleView)).trim());
        type(form, R.id.titleView, "Harbour at dusk");
        // points are checked when pinning is allowed
        android.widget.CheckBox allowPin = (android.widget.CheckBox) form.findViewById(R.id.allowPinView);
        if (!allowPin.isChecked()) {
            allowPin.performClick();
        }
        type(form, R.id.pointsView, "500");
        click(form, R.id.submitBtn);
        assertEquals(app.getString(R.string.TIP_POINT_RANGE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(form.isFinishing());
        type(form, R.id.pointsView, "5");
        click(form, R.id.submitBtn);
        returnFrom(form, detail);
        assertTrue(texts(page(detail)).contains("Harbour at dusk"));
        assertTrue("the page still shows the photo from the file host",
                page(detail).getPhoto().getUrl().startsWith("http://files.photo-host.example/photo/10001/"));
        click(detail, R.id.operaBtn);
        assertFalse("promoting is for premium users", menuRows().contains(app.getString(R.string.PROMOTE)));
        shadowOf(app).getLatestPopupWindow().dismiss();
        Photo stored = PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).get(0);
        assertEquals("Harbour at dusk", stored.getTitle());
        assertEquals(Integer.valueOf(5), stored.getPoints());

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.DELETE));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFinished(detail);
        assertTrue(PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).isEmpty());
    }

    @Test
    public void premiumUserSavesAndPromotesThePhoto() {
        final PhotoDetailActivity detail = openPhoto("Harbour", "2099-12-31 00:00:00");
        assertTrue(CommonDao.getInstance().isPremium());
        final Photo photo = page(detail).getPhoto();
        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.SAVE_PHOTO_TO_LIBRARY));
        final File saved = new File(FileManager.getInstance().getSystemPhotoDir(), "garmeren/" + CodeUtils.getEncodedMD5(photo.getUrl()) + ".jpg");
        waitFor("the photo in the library", new Callable<Boolean>() {
            public Boolean call() {
                return saved.length() > 0;
            }
        });

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.PROMOTE));
        AlertDialog events = (AlertDialog) dialog();
        assertEquals("My Collection", events.getListView().getAdapter().getItem(0));
        events.getListView().performItemClick(null, 0, 0);
        waitFor("the promoted copy in the collection", new Callable<Boolean>() {
            public Boolean call() {
                return PhotoDao.getInstance().getPhotoList(true, 10003, 0, 100, null).size() == 1;
            }
        });
    }

    @Test
    public void autoPlayTurnsPagesAndResumesWhereItEnded() {
        PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        postPhoto(list, "Harbour");
        postPhoto(list, "Bridge");
        click(list, R.id.autoPlayBtn);
        PhotoDetailActivity play = follow(list, PhotoDetailActivity.class);
        waitForPage(play, "1/2");
        // about five seconds later auto play shows the next photo
        waitForPage(play, "2/2");
        String ended = page(play).getPhoto().getTitle();
        click(play, R.id.backBtn);
        returnFrom(play, list);

        click(list, R.id.autoPlayBtn);
        PhotoDetailActivity again = follow(list, PhotoDetailActivity.class);
        waitForPage(again, "2/2");
        assertEquals(ended, page(again).getPhoto().getTitle());
        // a swipe stops auto play and turns the page
        ViewPager pager = (ViewPager) again.findViewById(R.id.photoContainer);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pager.setCurrentItem(0);
        idle();
        assertEquals("1/2", ((TextView) again.findViewById(R.id.indexView)).getText().toString());
        assertNotEquals(ended, page(again).getPhoto().getTitle());
    }

    private void waitForPage(final PhotoDetailActivity detail, final String index) {
        waitFor("page " + index, new Callable<Boolean>() {
            public Boolean call() {
                return index.equals(((TextView) detail.findViewById(R.id.indexView)).getText().toString());
            }
        });
    }

    private PhotoDetailActivity openPhoto(String title) {
        return openPhoto(title, null);
    }

    /**
     * Signs up (with a premium date, when given, which the event refresh after the upload brings
     * to the device), posts a photo to the device event and opens it from the grid, once the page
     * has loaded its comment list (a load ending after a post would redraw it without the post).
     */
    private PhotoDetailActivity openPhoto(String title, String premiumUntil) {
        MainActivity main = signUp("ann@example.com", "Ann", "Lee");
        if (premiumUntil != null) {
            assertTrue(server.setExpireDate("ann@example.com", premiumUntil));
        }
        PhotoListActivity list = openList(openMyEvent(main), "Photos", PhotoListActivity.class);
        Photo photo = postPhoto(list, title);
        assertTrue(tile(list, photo).getPhotoView().performClick());
        PhotoDetailActivity detail = follow(list, PhotoDetailActivity.class);
        waitForPage(detail, "1/1");
        waitTasks();
        return detail;
    }

    private static PhotoPage page(PhotoDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.photoContainer);
        return ((PhotoPagerAdapter) pager.getAdapter()).getIndexView(pager.getCurrentItem());
    }

    /** Holds the talk button for a second while the recorder writes its file, then lets go. */
    private void holdToTalk(View button) {
        button.performLongClick();
        writeRecording();
        settle(1100);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }
}
