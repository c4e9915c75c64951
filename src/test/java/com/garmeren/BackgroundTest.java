package com.garmeren;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.CacheItem;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.service.LocationService;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.MoreActivity;
import com.garmeren.view.PhotoSyncActivity;
import com.garmeren.view.PhotoSyncListActivity;
import com.garmeren.view.SettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** CacheService and LocationService, from the start. */
public class BackgroundTest extends AppTestBase {
    /** Another device using the web service. */
    private static final String FRIEND = "friend-device";

    /**
     * An event a friend makes elsewhere, with two photos, shows after the periodic sync; the
     * smart cache (turned on in the settings) downloads its older photo, which no screen shows;
     * a message posted to it is queued, sent (the friend reads it) and removed; once the friend has deleted the event a
     * second message fails and stays queued with its retry count.
     */
    @Test
    public void cacheServiceSyncsDownloadsAndSendsTheQueue() throws Exception {
        final MainActivity main = start();
        click(main, R.id.moreBtn);
        MoreActivity more = next(MoreActivity.class);
        assertTrue(clickText(more.getWindow().getDecorView(), app.getString(R.string.SETTING)));
        SettingActivity setting = next(SettingActivity.class);
        setting.findViewById(R.id.cacheRadioOn).performClick();
        idle();
        close(setting);
        close(more);
        resume(main);

        settle(2000); // the start's own event fetches are over
        String eid = call(FRIEND, "action", "addEvent", "title", "Picnic at the lake", "startup", "1",
                "followers", CommonDao.getInstance().getDevice_email()).getString("id");
        byte[] jpeg = jpeg(64, 48);
        upload("/photo/" + eid + "/boat.jpg", jpeg);
        call(FRIEND, "action", "addPhoto", "id", eid, "url", "boat.jpg", "type", "4");
        upload("/photo/" + eid + "/pier.jpg", jpeg);
        call(FRIEND, "action", "addPhoto", "id", eid, "url", "pier.jpg", "type", "4");

        waitLong("the friend's event on the home grid after the periodic sync", new Callable<Boolean>() {
            public Boolean call() {
                return texts(main.findViewById(R.id.tileListView)).contains("Picnic at the lake");
            }
        });

        final String boat = "http://files.photo-host.example/photo/" + eid + "/boat.jpg";
        waitLong("the smart cache's download of the older photo", new Callable<Boolean>() {
            public Boolean call() {
                return !DatabaseManager.getInstance().queryCacheItem(CacheItem.TYPE_PHOTO_ITEM_URL, CacheItem.STATUS_OK,
                        boat, null, null).isEmpty();
            }
        });
        File cached = ImageLoader.getCacheFile(boat);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cached.getPath(), size);
        assertEquals(64, size.outWidth);
        assertEquals(48, size.outHeight);

        assertTrue(clickText(main.findViewById(R.id.tileListView), "Picnic at the lake"));
        final EventSummaryActivity summary = next(EventSummaryActivity.class);
        post(summary, "Bring sandwiches");
        assertEquals(1, textOps().size());
        waitFor("the queued message sent and removed", new Callable<Boolean>() {
            public Boolean call() {
                return textOps().isEmpty();
            }
        });
        JSONArray chats = call(FRIEND, "action", "getChatList", "id", eid).getJSONArray("follow");
        assertEquals(1, chats.length()); // as the friend's app sees the event
        assertEquals("Bring sandwiches", chats.getJSONObject(0).getString("Message"));

        call(FRIEND, "action", "deleteEvent", "id", eid);
        post(summary, "Anyone there?");
        waitFor("the failed message's first retry", new Callable<Boolean>() {
            public Boolean call() {
                List<Operation> ops = textOps();
                return ops.size() == 1 && ops.get(0).getRetry() == 1;
            }
        });
        assertTrue(textOps().get(0).getParas().contains("Anyone there?"));
    }

    /**
     * The start's location fix is kept fresh in CommonDao and SettingDao, turned into an
     * address by the geocoder, and reported to the server, whose entry for this device the home
     * grid shows after an event sync.
     */
    @Test
    public void locationFixReachesDaosAndServer() throws Exception {
        final MainActivity main = start();
        final String address = "40.7128N, 74.0060W"; // the geocoder's text for LAT, LOG
        CommonDao dao = CommonDao.getInstance();
        assertEquals(LAT, dao.getHisLat(), 1e-6);
        assertEquals(LOG, dao.getHisLog(), 1e-6);
        assertEquals(LAT, Double.parseDouble(SettingDao.getLocationLat(app)), 1e-6);
        assertEquals(LOG, Double.parseDouble(SettingDao.getLocationLog(app)), 1e-6);
        waitFor("the fix's address", new Callable<Boolean>() {
            public Boolean call() {
                return address.equals(CommonDao.getInstance().getAddress()) && address.equals(SettingDao.getAddress(app));
            }
        });
        waitLong("the reported address on this device's tile after an event sync", new Callable<Boolean>() {
            public Boolean call() {
                return texts(main.findViewById(R.id.tileListView)).contains(address);
            }
        });

        // the system kills the service and restarts it, as sticky, with no intent: it listens again
        service(LocationService.class).onDestroy();
        Robolectric.buildService(LocationService.class).create().get().onStartCommand(null, 0, 2);
        deliverFix(LAT + 1, LOG);
        assertEquals(LAT + 1, Double.parseDouble(SettingDao.getLocationLat(app)), 1e-6);
    }

    /**
     * Photo sync: a rule made on the photo sync screen (the photo folder into My Android)
     * makes the next start's sync pass queue a new photo of the folder, compressed to the photo
     * quality where the image loader finds it, and the queue uploads it and adds it to the event.
     */
    @Test
    public void photoSyncUploadsNewPhotosOfTheFolder() throws Exception {
        MainActivity main = start();
        quiet(); // the start's event sync empties and refills the events the rule's screen lists
        click(main, R.id.moreBtn);
        MoreActivity more = next(MoreActivity.class);
        assertTrue(clickText(more.getWindow().getDecorView(), app.getString(R.string.PHOTO_SYNC)));
        PhotoSyncListActivity list = next(PhotoSyncListActivity.class);
        click(list, R.id.addBtn);
        PhotoSyncActivity rule = next(PhotoSyncActivity.class);
        assertEquals("My Android", ((Spinner) rule.findViewById(R.id.destinationView)).getSelectedItem());
        File folder = new File(((TextView) rule.findViewById(R.id.sourceView)).getText().toString());
        folder.mkdirs();
        click(rule, R.id.submitBtn);
        Thread.sleep(1000); // the camera takes a photo after the rule's begin time
        Files.write(new File(folder, "IMG_0001.jpg").toPath(), jpeg(2000, 1500));

        close(rule);
        close(list);
        close(more);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(AlertDialog.BUTTON_POSITIVE);
        launch();
        waitFor("the sync pass to queue the photo", new Callable<Boolean>() {
            public Boolean call() {
                return photoOps().size() == 1;
            }
        });
        waitLong("the queued photo uploaded and added", new Callable<Boolean>() {
            public Boolean call() {
                return photoOps().isEmpty();
            }
        });

        List<Photo> photos = PhotoDao.getInstance().getPhotoList(true, DataCache.hostEvent.getID(), 0, 100, null);
        assertEquals(1, photos.size());
        String url = photos.get(0).getUrl();
        assertTrue(ImageLoader.isImageCachedOnDisc(url));
        BufferedImage sent = ImageIO.read(new URL(server.baseUrl() + new URL(url).getPath()));
        int edge = SettingDao.getPhotoQuality(app);
        assertEquals(edge, sent.getWidth());
        assertEquals(edge * 3 / 4, sent.getHeight());
    }

    private static List<Operation> photoOps() {
        return DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_PHOTO, true, null, "asc");
    }

    /** Types a message in the event's text box and sends it with the keyboard's action. */
    private void post(EventSummaryActivity summary, String text) {
        TextView box = (TextView) summary.findViewById(R.id.postText);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    private static List<Operation> textOps() {
        return DatabaseManager.getInstance().queryOpera(Operation.ACTION_ADD_TEXT, true, null, "asc");
    }

    /** Clicks the clickable view that holds a text view showing exactly this text. */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p.performClick();
                }
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A call of the web service made by another client, as the app makes it (GET with its udid). */
    private JSONObject call(String udid, String... params) throws Exception {
        StringBuilder q = new StringBuilder("udid=" + URLEncoder.encode(udid, "UTF-8"));
        for (int i = 0; i < params.length; i += 2) {
            q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/prg/webservice?" + q).openConnection();
        InputStream in = c.getInputStream();
        try {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            in.close();
        }
    }

    /** Another client's upload to the file host. */
    private void upload(String path, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(data);
        assertEquals(200, c.getResponseCode());
    }

    private static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** waitFor with room for the service's periodic passes (about every 31 s). */
    private void waitLong(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            settle(100);
        }
    }
}
