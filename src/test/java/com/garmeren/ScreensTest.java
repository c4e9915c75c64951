package com.garmeren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.FollowerDao;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.view.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Issues 5 and 6: every screen opens from the intent its callers send, with the data it needs
 * made through the app's own DAOs against the web-service replacement, and stays open.
 */
public class ScreensTest extends AppTestBase {
    private final List<Object[]> table = new ArrayList<Object[]>();

    /** The device's address book, with one person. */
    @Before
    public void addressBook() {
        contacts(new String[] {"7", "Bob Stone", "5550100", "bob@mail.example"});
    }

    @Test
    public void accountAndBrowseScreens() throws Exception {
        signUp("ann@mail.example", "Ann", "Lee");
        int id = event("Harbour walk", DeviceLocationInfo.STARTUP_ACTIVITY, "1");
        DiscoverResult found = EventDao.getInstance().getDiscoverList("1", "harbour", false);
        assertEquals(1, found.getEventList().size());

        add(MoreActivity.class);
        add(SettingActivity.class);
        add(LoadedActivity.class);
        add(PhotoSyncListActivity.class);
        add(LoginActivity.class);
        add(HomeActivity.class);
        add(FocusActivity.class); // FocusActivity and UserEmailActivity: nothing starts them
        add(UserEmailActivity.class);
        shows("bob@mail.example");
        add(SelectUserActivity.class);
        add(BrowserActivity.class, "url", "http://www.sampleco.example/", "title", "Sample");
        add(NestedActivity.class, "nestedType", 9, "backText", "More", "id", "0", "titleText", "Tutorial",
                "url", "http://www.youtube.com/sampleco");
        add(EventListActivity.class, "action", 8, "onlyHostCanPost", 0, "title", "Recent");
        add(SearchActivity.class, "action", 9, "keyword", "harbour");
        add(ChannelActivity.class, "keyword", "harbour", "url", found.getResponseResult().getUrl(),
                "response", found.getResponseResult().getResponse(), "time", found.getResponseResult().getTime());
        if (found.getChannelTitle() != null && found.getChannelTitle().length() > 0) {
            ((Intent) table.get(table.size() - 1)[1]).putExtra("channelTitle", found.getChannelTitle() + " (harbour)");
        }
        shows("Harbour walk");
        add(EventCreateActivity.class, "startup", DeviceLocationInfo.STARTUP_ACTIVITY);
        add(AddFriendsActivity.class, "json", shakeFriends());
        openAll();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.garmeren.com/m?action=EventShare&id=" + id));
        Activity dispatcher = open(DispatcherActivity.class, link);
        assertTrue(dispatcher.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("targetEventId", 0));
    }

    @Test
    public void eventScreens() throws Exception {
        signUp("ann@mail.example", "Ann", "Lee");
        int id = event("Harbour walk", DeviceLocationInfo.STARTUP_ACTIVITY, "1");
        int mapId = event("Harbour map", DeviceLocationInfo.STARTUP_MAP, "0");
        assertEquals("None", FollowerDao.getInstance().addFollower("" + id, "bob@mail.example", null).getError());
        String bob = FollowerDao.getInstance().getFollower(true, "" + id).get(1).getAccountID();
        DeviceLocationInfo e = DataCache.eventCache.get(id);
        writePhoto(FileManager.getInstance().getCameraCapturePath());

        add(EventSummaryActivity.class, "id", id);
        shows("Harbour walk");
        add(MapEventActivity.class, "id", mapId);
        add(EventEditActivity.class, "eventId", id);
        add(EventFollowerActivity.class, "id", id);
        add(AddFollowerActivity.class, "id", id);
        add(CheckInMapActivity.class, "eventId", id, "wantto", "check");
        // nothing starts FollowerCheckIn, MultiMap, SimpleMap and Pin: the extras they read
        add(FollowerCheckInActivity.class, "eventId", id, "followerId", Integer.valueOf(bob));
        add(EntitySortListActivity.class, "eventId", id);
        add(EventMapActivity.class, "id", id, "modeFlag", true);
        add(MultiMapActivity.class, "title", e.getDeviceName());
        add(SimpleMapActivity.class, "title", e.getDeviceName(), "address", e.getAddress(), "lat", LAT, "log", LOG);
        add(PinActivity.class, "eventId", id);
        add(MapSearchActivity.class, "pointLat", LAT, "pointLog", LOG, "pointRadius", 100d, "pointAddress", e.getAddress(),
                "centerLat", LAT, "centerLog", LOG, "centerRadius", 500d);
        add(AddChatFormActivity.class, "eventId", id);
        add(AddMapActivity.class, "eventId", id);
        add(AddPhotoFormActivity.class, "eventId", id, "filePath", FileManager.getInstance().getCameraCapturePath(),
                "requestCode", 0);
        add(AddQuizFormActivity.class, "eventId", id);
        add(PhotoSyncActivity.class, "eventId", id, "eventName", e.getDeviceName());
        add(SelectStickerActivity.class, "id", id);
        add(ContactActivity.class, "action", 2, "eventId", "" + id, "itemId", "", "eventType", e.getType().toString(),
                "type", "0", "exp", "1", "message", "", "report", "", "eventName", e.getDeviceName(), "destId", "",
                "followerType", "2");
        shows("5550100");
        add(ShareFormActivity.class, "action", 2, "eventId", "" + id, "itemId", "", "eventType", e.getType().toString(),
                "type", "0", "report", "", "eventName", e.getDeviceName(), "destId", "", "followerType", "2",
                "followers", "bob@mail.example");
        add(ShareSocialNetworkActivity.class, "id", "" + id, "pid", "", "eventtype", e.getType().toString(), "type", "0",
                "exp", "1", "report", "", "destid", "" + id);
        openAll();
    }

    @Test
    public void itemScreens() throws Exception {
        signUp("ann@mail.example", "Ann", "Lee");
        int id = event("Harbour study", DeviceLocationInfo.STARTUP_STUDY, "1");
        String time = String.valueOf(System.currentTimeMillis());
        String geo = LAT + "," + LOG;
        String file = FileManager.getInstance().getTmpUploadPath();
        writePhoto(file);
        assertTrue(HttpClientManager.uploadFile(id, "pier.png", file, "photo/"));
        assertTrue(PhotoDao.getInstance().addPhoto("" + id, "pier.png", null, (byte) 4, null, "0", "0", geo, time, "Pier",
                null, null, "The old pier").getRet());
        assertTrue(ChatDao.getInstance().addChat("" + id, "Meet at the pier", Chat.TYPE_CHAT.toString(), time, geo,
                "1 Harbour Road", null, null, null).getRet());
        assertTrue(MapDao.getInstance().addMap("" + id, null, "Lighthouse", "White tower", geo + ",100", "1 Harbour Road",
                "0", time, null, null, null).getRet());
        assertTrue(LikeDao.getInstance().addLike("" + id, null, null, null, "http://www.sampleco.example/", null, null,
                null, null));
        assertTrue(QuizDao.getInstance().createQuiz("" + id, "Colour", "The sky is?", "", "Red;Blue", "2", "0", null, null));
        summary(id);
        Photo photo = DataCache.photoList.get(0);
        Chat chat = DataCache.chatList.get(0);
        GeoInfo pin = DataCache.geoInfoList.get(0);
        Like like = DataCache.likeList.get(0);
        Quiz quiz = DataCache.quizList.get(0);

        add(PhotoListActivity.class, "id", id);
        add(ChatListActivity.class, "id", id, "backBtnText", "Harbour study", "type", Chat.TYPE_CHAT, "titleText", "Chats");
        add(MapListActivity.class, "id", id);
        add(LikeListActivity.class, "eventId", id);
        add(QuizListActivity.class, "eventId", id);
        add(PhotoDetailActivity.class, "photoId", photo.getID(), "id", id);
        shows("Pier");
        add(ChatDetailActivity.class, "chatId", chat.getID(), "eventId", id);
        shows("Meet at the pier");
        add(MapDetailActivity.class, "itemId", pin.getID(), "id", id);
        shows("Lighthouse");
        add(LikeDetailActivity.class, "likeId", like.getID(), "id", id);
        add(QuizDetailActivity.class, "eventId", id, "quizId", quiz.getID());
        shows("The sky is?");
        add(ImageActivity.class, "url", photo.getUrl());
        add(PhotoFormActivity.class, "eventId", id, "originalId", photo.getOriginalID(), "photoId", photo.getID(),
                "title", photo.getName(), "description", photo.getDescription(), "index", photo.getIndexNumber(),
                "pageUrl", photo.getPageUrl(), "price", photo.getPrice(), "discount", photo.getDiscount(),
                "points", photo.getPoints(), "lat", photo.getLat(), "log", photo.getLog(), "radius", photo.getRadius(),
                "address", photo.getAddress());
        add(ChatFormActivity.class, "eventId", id, "chatId", chat.getID(), "message", chat.getMessage(),
                "pageUrl", chat.getPageUrl(), "originalId", chat.getOriginalID(), "audioUrl", chat.getAudioUrl(),
                "points", chat.getPoints(), "subType", chat.getSubType(), "lat", chat.getLat(), "log", chat.getLog(),
                "radius", chat.getRadius(), "address", chat.getAddress());
        add(QuizFormActivity.class, "eventId", id, "quizId", quiz.getID(), "title", quiz.getTitle(), "content",
                quiz.getContent(), "extraInfo", quiz.getExtraInfo(), "fileUrl", quiz.getFileUrl(), "selection",
                quiz.getSelection(), "answerKey", quiz.getAnswerKey());
        add(ForwardFormActivity.class, "itemId", photo.getID(), "itemType", 0, "memo", photo.getPartJson().toString());
        add(NudgeFormActivity.class, "eventId", id, "itemId", photo.getID(), "itemType", 0, "memo",
                photo.getPartJson().toString());
        add(TagFormActivity.class, "eventId", id, "itemId", like.getID(), "itemType", 3);
        JSONObject memo = photo.getPartJson();
        memo.put("itemId", photo.getID());
        memo.put("eventId", "" + id);
        memo.put("itemType", 0);
        add(ForwardAndSendActivity.class, "itemType", 0, "action", 14, "memo", memo.toString());
        openAll();
    }

    // ------------------------------------------------------------------ helpers

    private void add(Class<? extends Activity> cls, Object... extras) {
        Intent intent = new Intent(app, cls);
        if (extras.length > 0) {
            Bundle b = new Bundle();
            for (int i = 0; i < extras.length; i += 2) {
                String k = (String) extras[i];
                Object v = extras[i + 1];
                if (v instanceof Integer) {
                    b.putInt(k, (Integer) v);
                } else if (v instanceof Byte) {
                    b.putByte(k, (Byte) v);
                } else if (v instanceof Long) {
                    b.putLong(k, (Long) v);
                } else if (v instanceof Double) {
                    b.putDouble(k, (Double) v);
                } else if (v instanceof Boolean) {
                    b.putBoolean(k, (Boolean) v);
                } else {
                    b.putString(k, (String) v);
                }
            }
            intent.putExtras(b);
        }
        table.add(new Object[] {cls, intent, null});
    }

    /** The screen added last must show this text once its data has loaded. */
    private void shows(String text) {
        table.get(table.size() - 1)[2] = text;
    }

    /** Opens every screen of the table; each must show its layout and stay open. */
    @SuppressWarnings("unchecked")
    private void openAll() {
        StringBuilder failed = new StringBuilder();
        final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        for (Object[] row : table) {
            Class<? extends Activity> cls = (Class<? extends Activity>) row[0];
            try {
                crashes.clear();
                Activity a = open(cls, (Intent) row[1]);
                settle(300);
                if (!crashes.isEmpty()) {
                    throw crashes.get(0);
                }
                final ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
                assertTrue("no layout", content.getChildCount() > 0);
                final String text = (String) row[2];
                if (text != null) {
                    waitFor(text, new Callable<Boolean>() {
                        public Boolean call() {
                            return texts(content).contains(text);
                        }
                    });
                }
                assertFalse("finished", a.isFinishing());
                close(a);
            } catch (Throwable t) {
                StringWriter w = new StringWriter();
                t.printStackTrace(new PrintWriter(w));
                String[] lines = w.toString().split("\n");
                failed.append(cls.getSimpleName()).append(": ");
                for (int i = 0; i < Math.min(lines.length, 12); i++) {
                    failed.append(lines[i]).append('\n');
                }
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(host);
        table.clear();
        assertEquals("", failed.toString());
    }

    /** Creates an event the way the queued create does, and syncs until the cache holds it. */
    private int event(String title, Byte startup, String inviteFlag) throws Exception {
        final Integer id = MeDao.getInstance().saveOrUpdateEvent(null, title, "1 Harbour Road", "A " + title,
                inviteFlag, "0", LAT + "," + LOG, "0", null, null, "12", "1", startup.toString(), "0", null,
                String.valueOf(System.currentTimeMillis()));
        assertNotNull(id);
        CommonDao.getInstance().dealCache(app, "get_all_event", true);
        waitFor("the event in the cache", new Callable<Boolean>() {
            public Boolean call() {
                return DataCache.eventCache.containsKey(id);
            }
        });
        return id;
    }

    /** Opens the event's summary, which loads its items into DataCache as the list screens read them. */
    private void summary(int id) {
        Activity a = open(EventSummaryActivity.class, new Intent(app, EventSummaryActivity.class).putExtra("id", id));
        waitFor("the summary's items", new Callable<Boolean>() {
            public Boolean call() {
                return has(DataCache.photoList) && has(DataCache.chatList) && has(DataCache.geoInfoList)
                        && has(DataCache.likeList) && has(DataCache.quizList);
            }
        });
        close(a);
    }

    private static boolean has(List<?> list) {
        return list != null && list.size() > 0;
    }

    /** A small PNG where the camera or the upload queue leaves its file. */
    private static void writePhoto(String path) throws Exception {
        File f = new File(path);
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
    }

    /** Another device shakes nearby first; this device's shake then finds it, as ShakeFriendsTask does. */
    private String shakeFriends() throws Exception {
        new URL(server.baseUrl() + "/prg/webservice?action=Shake&type=0&eventid=0&itemid=0&lat=" + LAT + "&log=" + LOG
                + "&timein=30&distance=500&udid=other-device").openStream().close();
        String json = EventDao.getInstance().shake("0", "0", "0", "" + LAT, "" + LOG, "30", "500", null, null, null).json;
        assertNotNull(json);
        return json;
    }
}
