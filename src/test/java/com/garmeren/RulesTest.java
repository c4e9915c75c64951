package com.garmeren;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.LikeDao;
import com.garmeren.model.Chat;
import com.garmeren.model.Entity;
import com.garmeren.model.Like;
import com.garmeren.view.component.PhotoView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/** The rules the jobs rest on, through the app's own code: DAOs, models and their caches. */
public class RulesTest extends AppTestBase {
    private static final String VOICE = "7c9e6679-7425-40de-944b-e07fc1f90ae7-12.aac";

    /**
     * A voice message posted to My Android (this device's event) comes back from the server's
     * JSON as a typed Chat (ReflectUtils) with its duration read from the audio name and its audio
     * on the file host; sorting it (EventDao through the Constants tables) changes its time, which
     * the incremental list merges into the cached one. A like list read from the network is found
     * again in the cache by the local read (one key with and without lastdatetime), and when the
     * server is gone the failed call (InternetException) falls back to it.
     */
    @Test
    public void daosReadServerJsonAndTheirCache() {
        start();
        // the event syncs record this device's event (My Android) for the list sync times, at
        // the latest on the periodic one
        long end = System.currentTimeMillis() + 45000;
        while (DataCache.hostEvent == null || DatabaseManager.getInstance().getUpdate(DataCache.hostEvent.getID()) == null) {
            assertTrue("My Android never recorded", System.currentTimeMillis() < end);
            settle(100);
        }
        Integer mine = DataCache.hostEvent.getID();
        long taken = System.currentTimeMillis() - 3600000L;
        String voiceId = ChatDao.getInstance().addVoice(mine.toString(), Chat.TYPE_CHAT.toString(), "Voice Message (12sec)",
                VOICE, String.valueOf(taken), null, null, null, null).getParams().get("id");
        assertTrue(LikeDao.getInstance().addLike(mine.toString(), null, "Ferry times", null, "http://ferry.example/times",
                null, null, null, null));

        List<Chat> chats = ChatDao.getInstance().getChatList(true, mine, Chat.TYPE_CHAT.toString(), 100);
        assertEquals(1, chats.size());
        Chat voice = chats.get(0);
        assertEquals(Integer.valueOf(voiceId), voice.getID());
        assertEquals(Chat.TYPE_CHAT, voice.getType());
        assertEquals(Long.valueOf(taken), voice.getTakenTime());
        assertEquals("12", voice.getDuration());
        assertEquals("http://files.photo-host.example/file/" + mine + "/" + VOICE, voice.getAudioUrl());

        long sorted = taken - 60000L;
        assertTrue(EventDao.getInstance().updateItemSortTime(Entity.TYPE_CHAT, mine.toString(), voiceId, sorted));
        chats = ChatDao.getInstance().getChatList(true, mine, Chat.TYPE_CHAT.toString(), 100);
        assertEquals(1, chats.size());
        assertEquals(Long.valueOf(sorted), chats.get(0).getTakenTime());
        assertEquals("12", chats.get(0).getDuration());

        assertEquals("Ferry times", LikeDao.getInstance().getLikeList(true, mine, "0", "100").get(0).getTitle());
        List<Like> cached = LikeDao.getInstance().getLikeList(false, mine, "0", "100");
        assertNotNull("the local read misses the cached like list", cached);
        assertEquals("Ferry times", cached.get(0).getTitle());
        server.stop();
        List<Like> offline = LikeDao.getInstance().getLikeList(true, mine, "0", "100");
        assertNotNull("no fall back to the cache", offline);
        assertEquals("Ferry times", offline.get(0).getTitle());
    }

    /**
     * The premium date the server writes (UTC) is read in the server's time zone, on a device in
     * another one: two hours to come is premium, two hours past is not.
     */
    @Test
    public void premiumDateIsReadInTheServersTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            start();
            String me = CommonDao.getInstance().getDevice_email();
            assertTrue(server.setExpireDate(me, utc(System.currentTimeMillis() + 7200000L)));
            syncUntilPremium(true);
            assertTrue(server.setExpireDate(me, utc(System.currentTimeMillis() - 7200000L)));
            syncUntilPremium(false);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** An event's admin flag is a sum of Constants.ADMINCODES, read largest first. */
    @Test
    public void adminFlagIsASumOfCodes() {
        CommonDao dao = CommonDao.getInstance(app);
        assertTrue(dao.isAdmin(12, 8));
        assertTrue(dao.isAdmin(12, 4));
        assertFalse(dao.isAdmin(12, 2));
        assertFalse(dao.isAdmin(4, 8));
        assertTrue(dao.isAdmin(15, 1));
    }

    /** Asks the running cache service for an event sync, as the app does, until premium is as expected. */
    private void syncUntilPremium(final boolean premium) {
        CommonDao.getInstance().dealCache(app, "get_all_event", true);
        waitFor("premium " + premium + " after an event sync", new Callable<Boolean>() {
            public Boolean call() {
                return CommonDao.getInstance().isPremium() == premium;
            }
        });
    }

    /** A photo view recycled while its image loads hears nothing more of that load. */
    @Test
    public void recycledPhotoViewIsNotCalledBack() {
        start();
        PhotoView view = new PhotoView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        final int[] calls = {0};
        view.setOnPhotoLoadedListener(v -> calls[0]++);
        view.setOnPhotoFailedListener(v -> calls[0]++);
        view.setPhotoUrl("http://files.photo-host.example/photo/0/missing.jpg");
        view.load();
        view.recycle();
        waitTasks();
        assertEquals(0, calls[0]);
    }

    private static String utc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(millis);
    }
}
