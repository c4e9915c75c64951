package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garmeren.dao.CommentDao;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.Comment;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.PhotoFormActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.component.PhotoPage;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** J37: the photo detail screen. */
public class PhotoDetailTest extends ItemTestBase {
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
        click(form, R.id.submitBtn);
        returnFrom(form, detail);
        assertTrue(texts(page(detail)).contains("Harbour at dusk"));
        assertEquals("Harbour at dusk", PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).get(0).getTitle());

        click(detail, R.id.operaBtn);
        menu(app.getString(R.string.DELETE));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFinished(detail);
        assertTrue(PhotoDao.getInstance().getPhotoList(true, 10001, 0, 100, null).isEmpty());
    }

    /** Posts a photo to the device event and opens it from the grid. */
    private PhotoDetailActivity openPhoto(String title) {
        PhotoListActivity list = openList(openMyEvent(), "Photos", PhotoListActivity.class);
        Photo photo = postPhoto(list, title);
        assertTrue(tile(list, photo).getPhotoView().performClick());
        final PhotoDetailActivity detail = follow(list, PhotoDetailActivity.class);
        waitFor("the photo page", new Callable<Boolean>() {
            public Boolean call() {
                return "1/1".equals(((TextView) detail.findViewById(R.id.indexView)).getText().toString());
            }
        });
        return detail;
    }

    private static PhotoPage page(PhotoDetailActivity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.photoContainer);
        return (PhotoPage) pager.getChildAt(pager.getCurrentItem());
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
