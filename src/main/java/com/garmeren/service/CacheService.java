/*
 * Runs a started Android service that keeps four background threads working on the app's offline
 * queue and local caches. One thread drains operations waiting in the local database, such as new
 * events, chats, pins, photos, quizzes, voice clips, comments and audio answers. It passes each
 * one to its DAO and deletes it once the server accepts it. A second thread refreshes the event
 * list, a third prefetches photo lists and images when smart caching is on, and a fourth turns new
 * JPEG files in watched folders into queued photo uploads. The first three share a tick pattern: a
 * counter rises once per one-second sleep and work runs when it wraps to zero, so setting it to
 * its maximum runs work on the next tick. Results reach listeners as messages on commonDao's
 * trigger handler, keyed by a "target" string.
 */
package com.garmeren.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommentDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.MeDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.QuizDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.CacheItem;
import com.garmeren.model.Chat;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.BitmapUtils;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.imageload.ImageLoadOptions;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.task.PhotoCacheTask;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service can only be started: onBind returns null, so bind requests get no binder. onCreate
 * creates and starts all threads, onDestroy stops them, and onStartCommand only nudges threads
 * that already exist, because the system always calls onCreate before the first onStartCommand.
 */
public class CacheService extends Service {
    private CommonDao commonDao;
    private EventDao eventDao;
    private OperationThread operationThread;
    private DownloadQueueThread queueThread;
    private AllEventThread allEventThread;
    private PhotoSyncThread syncThread;
    /**
     * Last connectivity reading taken by the operation thread. It is null until the first check,
     * so the first reading never counts as a reconnect. A change from false to true makes that
     * thread run a pass at once instead of waiting for its next turn.
     */
    private Boolean connectStatus;

    /**
     * Created in onCreate, which runs on the main thread, so the handler is bound to the main
     * looper and its handleMessage runs there. The download thread posts to it so each photo cache
     * task is started on the main thread rather than on the download thread.
     */
    private CachPhotoHandler cachPhotoHandler;

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both DAOs are singletons fetched with this service as context. The threads below use
        // them from their first iteration, so they must be assigned before any thread is started.
        commonDao = CommonDao.getInstance(this);
        eventDao = EventDao.getInstance(this);

        cachPhotoHandler = new CachPhotoHandler();

        // The event thread starts first. Its run method loads the event list twice before entering
        // its loop, so event messages can arrive soon after the service is created.
        allEventThread = new AllEventThread();
        allEventThread.start();

        operationThread = new OperationThread();
        operationThread.start();

        queueThread = new DownloadQueueThread();
        // Reads the smart-cache setting before the thread runs, because the download thread's
        // first iteration already does a turn.
        queueThread.setMode();
        queueThread.start();

        syncThread = new PhotoSyncThread();
        syncThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // The intent can be null when the system restarts the service after killing it, because
        // super.onStartCommand returns Service's default start mode. Extras can also be absent, so
        // both are checked before any command is read.
        if (intent != null) {
            Bundle paras = intent.getExtras();
            if (paras != null && paras.containsKey("command")) {
                if (paras.getString("command").equals("get_all_event")) {
                    // An explicit create=false reloads the event list synchronously on this
                    // calling thread, which is the main thread, and posts an event message. A
                    // missing create key or create=true only asks the event thread to refresh on
                    // its next tick.
                    if (paras.containsKey("create") && !paras.getBoolean("create")) {
                        allEventThread.setCreatePhoneEvent();
                    }else {
                        allEventThread.excuteRightNow();
                    }
                }
                // Asks the operation thread to drain the queue within about one second instead of
                // waiting for the rest of its 31-tick cycle.
                if (paras.getString("command").equals("excute_operation")) {
                    operationThread.excuteRightNow();
                }
                // setMode reads the smart-cache value from saved settings, so the mode extra only
                // has to be present to trigger a reread.
                if (paras.getString("command").equals("set_mode") && paras.containsKey("mode")) {
                    queueThread.setMode();
                }
            }
        }
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy() {
        // Each thread is stopped the same way. The field is cleared first so the thread's loop
        // condition fails, then the interrupt wakes it from sleep. In the other order, a thread
        // woken before its field was cleared would see itself still current and sleep a full
        // interval more; for the photo sync thread that is three minutes.
        Thread moribund = allEventThread;
        allEventThread = null;
        finishThread(moribund);

        moribund = operationThread;
        operationThread = null;
        finishThread(moribund);
        ((OperationThread) moribund).forceStop();

        moribund = queueThread;
        queueThread = null;
        finishThread(moribund);

        moribund = syncThread;
        syncThread = null;
        finishThread(moribund);
    }

    /**
     * Only interrupts the thread. The thread actually ends when its loop notices that the service
     * field no longer points to it, or, for threads not sleeping, after the current pass finishes.
     */
    private void finishThread(Thread thread) {
        Thread moribund = thread;
        moribund.interrupt();
    }

    /**
     * Drains the pending-operation queue in a fixed order on each pass: event creations, chats,
     * pins, photos, quizzes, voice messages, voice attachments, comments and audio answers. Most
     * groups follow one failure rule: a rejected call bumps the row's retry counter and leaves the
     * row queued, while an exception deletes the row outright.
     */
    private class OperationThread extends Thread {
        private static final long INTERVAL = 1000;
        /**
         * Starting nTicket at maxTicket makes the first iteration wrap it to 0 and run a pass at
         * once. After that a pass runs every 31 iterations, about 31 seconds plus the time the
         * passes themselves take.
         */
        private int nTicket = 30;
        private int maxTicket = 30;
        private boolean stopFlag = false;
        public void run() {
            Thread thisThread = Thread.currentThread();
            // An exception that escapes the per-operation catches lands in the outer catch at the
            // end of run and ends this thread for the rest of the service's life.
            try {
                while (thisThread == operationThread) {
                    boolean tmpConnect = commonDao.hasConnectInternet();
                    // Runs a pass right after connectivity returns. For example, a reading of true
                    // after a stored false sets nTicket to 30 through excuteRightNow, and the
                    // counter step below then wraps it to 0 on this same iteration.
                    if (connectStatus != null && tmpConnect == true && connectStatus == false) {
                        excuteRightNow();
                    }
                    connectStatus = tmpConnect;

                    // The counter goes 1, 2, ... 30 and then 0, and work happens only on the 0
                    // tick. An external trigger simply jumps it to 30.
                    if (nTicket < maxTicket) {
                        nTicket++;
                    } else {
                        nTicket = 0;
                    }

                    // Connectivity is checked again at this point, so even a triggered pass only
                    // starts when a connection is reported.
                    if (nTicket == 0 && commonDao.hasConnectInternet()) {
                        List<Operation> eventOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_EVENT, false, null, "asc");
                        if (null != eventOperas && eventOperas.size() > 0) {
                            for (Operation opera : eventOperas) {
                                try {
                                    // An event operation with no parameters cannot be rebuilt into
                                    // a request, so it is dropped without a server call.
                                    if (opera.getParas() == null || opera.getParas().length() == 0) {
                                        DatabaseManager.getInstance().deleteOpera(opera.getId());
                                        continue;
                                    }
                                    JSONObject json = new JSONObject(opera.getParas());
                                    // The event fields come from the JSON stored on the operation,
                                    // with the operation's time as the last argument. If the
                                    // server returns no id, the row stays queued unchanged and is
                                    // sent again on the next pass, with no retry count kept.
                                    Integer id = MeDao.getInstance().saveOrUpdateEvent(null,
                                            CodeUtils.getFromJson(json, "title"), CodeUtils.getFromJson(json, "address"), CodeUtils.getFromJson(json, "description"), CodeUtils.getFromJson(json, "inviteFlag"), CodeUtils.getFromJson(json, "postPhotoFlag"),
                                            CodeUtils.getFromJson(json, "latlng"), CodeUtils.getFromJson(json, "expireDay"), CodeUtils.getFromJson(json, "checkInTime"), CodeUtils.getFromJson(json, "checkOutTime"),
                                            CodeUtils.getFromJson(json, "weekendFlag"), CodeUtils.getFromJson(json, "shareFlag"), CodeUtils.getFromJson(json, "startup"), CodeUtils.getFromJson(json, "points"), CodeUtils.getFromJson(json, "followers"), opera.getTime().toString());
                                    if (null != id) {
                                        // The local operation id and the new server id go to
                                        // updateOperaEventId and updateSyncList before the event
                                        // row is deleted. The trigger message carries the same
                                        // pair as localId and eventId. The groups below skip any
                                        // operation whose event id is not positive.
                                        DatabaseManager.getInstance().updateOperaEventId(opera.getId(), id);
                                        DatabaseManager.getInstance().deleteOpera(opera.getId());
                                        DatabaseManager.getInstance().updateSyncList(opera.getId(), id);

                                        Message msg = new Message();
                                        msg.setData(new Bundle());
                                        msg.getData().putString("target", "addEvent");
                                        msg.getData().putInt("localId", opera.getId());
                                        msg.getData().putInt("eventId", id);
                                        commonDao.getTriggerHandler().sendMessage(msg);
                                    }

                                } catch (Exception e) {
                                    // Bad JSON or any exception from the call discards the event
                                    // operation for good. Unlike the later groups, there is no
                                    // retry path here.
                                    DatabaseManager.getInstance().deleteOpera(opera.getId());
                                }
                            }
                        }

                        // Only chats with a positive event id are sent. Others stay queued
                        // untouched until their event id is set.
                        List<Operation> chatOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_TEXT, false, null, "asc");
                        if (null != chatOperas && chatOperas.size() > 0) {
                            Iterator i = chatOperas.iterator();
                            // Collects each event that had at least one chat accepted, so the loop
                            // after the chats posts one "file" message per event rather than one
                            // per chat.
                            Set<Integer> opEventIds = new HashSet<Integer>();
                            while (i.hasNext()) {
                                Operation chat = (Operation) i.next();
                                if (chat.getEventId() != null && chat.getEventId() > 0) {
                                    try {
                                        JSONObject json = new JSONObject(chat.getParas());
                                        // The item id is passed only when it is positive;
                                        // otherwise null is sent. The title comes from the stored
                                        // JSON like the message and type.
                                        OperationResult ret = ChatDao.getInstance().addChat(chat.getEventId().toString(), CodeUtils.getFromJson(json, "message"),
                                                CodeUtils.getFromJson(json, "type"), chat.getTime().toString(), chat.getGeocode(), chat.getAddress(), chat.getTo(),
                                                chat.getItemId() != null && chat.getItemId() > 0 ? chat.getItemId().toString() : null,
                                               CodeUtils.getFromJson(json, "title"));
                                        if (ret.getRet()) {
                                            // When the server returns an id, it is written onto
                                            // the operation row just before that row is deleted.
                                            if (ret.getParams().containsKey("id"))
                                                DatabaseManager.getInstance(CacheService.this).updateOperaItemId(chat.getId(), Integer.parseInt(ret.getParams().get("id")));
                                            DatabaseManager.getInstance().deleteOpera(chat.getId());
                                            if (null != chat.getEventId()) {
                                                opEventIds.add(chat.getEventId());
                                                // Marks the cached event, if it is in the in-memory
                                                // cache, so its chat list is seen as changed.
                                                DeviceLocationInfo event = DataCache.eventCache.get(chat.getEventId());
                                                if (event != null)
                                                    event.setUpdateChatFlag(true);
                                            }
                                        } else {
                                            // The retry counter runs 0, 1, 2, 3 and then back to
                                            // 0. A failing operation is therefore never dropped
                                            // because of its count; it is tried again on every
                                            // pass. The same rule repeats in each group below.
                                            if (chat.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(chat.getId(), chat.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(chat.getId(), 0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        DatabaseManager.getInstance().deleteOpera(chat.getId());
                                    }
                                }
                            }

                            // Posts one "file" message per distinct event id collected above, each
                            // carrying that event id.
                            i = opEventIds.iterator();
                            while(i.hasNext()){
                                Integer eid = (Integer) i.next();
                                Message msg = new Message();
                                msg.setData(new Bundle());
                                msg.getData().putString("target", "file");
                                msg.getData().putInt("eventId", eid);
                                commonDao.getTriggerHandler().sendMessage(msg);
                            }
                        }

                        // Pins follow the chat pattern, but any non-null item id is passed, not
                        // only positive ones, and a success marks the cached event's chat flag.
                        List<Operation> pinOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_PIN, false, null, "asc");
                        for (Operation pin : pinOperas) {
                            if (pin.getEventId() != null && pin.getEventId() > 0) {
                                try {
                                    JSONObject json = new JSONObject(pin.getParas());
                                    OperationResult ret = MapDao.getInstance().addMap(pin.getEventId().toString(), null, CodeUtils.getFromJson(json, "title"), CodeUtils.getFromJson(json, "description"),
                                            CodeUtils.getFromJson(json, "geocode"), CodeUtils.getFromJson(json, "address"), CodeUtils.getFromJson(json, "type"),
                                            CodeUtils.getFromJson(json, "takentime"), null, pin.getItemId() != null ? pin.getItemId().toString() : null, pin.getTo());
                                    if (ret.getRet()) {
                                        DatabaseManager.getInstance().deleteOpera(pin.getId());
                                        DatabaseManager.getInstance(CacheService.this).updateOperaItemId(pin.getId(), Integer.parseInt(ret.getParams().get("id")));
                                        DeviceLocationInfo event = DataCache.eventCache.get(pin.getEventId());
                                        if (event != null)
                                            event.setUpdateChatFlag(true);
                                    } else {
                                        if (pin.getRetry() < 3) {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(pin.getId(), pin.getRetry() + 1);
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(pin.getId(), 0);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance().deleteOpera(pin.getId());
                                }
                            }
                        }

                        // The continue also skips the sleep at the bottom of the loop, so the next
                        // iteration follows at once. It only moves the counter to 1, so this is
                        // not a busy loop. The quiz, voice, comment and answer groups and the
                        // event refresh all wait for a pass that passes this check.
                        if (SettingDao.getWifiUpload(CacheService.this) && !commonDao.isWifi()) {
                            // Wi-Fi-only uploads: skip the remaining operations this round
                            continue;
                        } else {
                            // Photo rows carry the remote file name in paras and the local file in
                            // localPath, as queued by the photo sync thread.
                            List<Operation> picOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_PHOTO, false, null, "asc");
                            for (Operation op : picOperas) {
                                if (op.getEventId() != null && op.getEventId() > 0) {
                                    try {
                                        // The cache file name is the MD5 identity of the photo's
                                        // remote URL, built from the event id and the stored name.
                                        // A local file not yet at that cache path is renamed into
                                        // it, and the new path is saved on the row.
                                        String simpleFileName = ImageLoadOptions.generateMD5Identity("http://files.photo-host.example/photo/" + op.getEventId() + "/" + op.getParas());
                                        File validFile = new File(FileManager.getInstance().getLocalCachePath(simpleFileName));
                                        if (!validFile.exists()) {
                                            File oldFile = new File(op.getLocalPath());
                                            // With neither the cache file nor the original file
                                            // present there is nothing to upload, so the operation
                                            // is dropped.
                                            if (!oldFile.exists()) {
                                                DatabaseManager.getInstance().deleteOpera(op.getId());
                                                continue;
                                            }
                                            oldFile.renameTo(validFile);
                                            op.setLocalPath(FileManager.getInstance().getLocalCachePath(simpleFileName));
                                            DatabaseManager.getInstance().updateOperaPath(op.getId(), op.getLocalPath());
                                        }

                                        // The path is cleared after a successful upload. A later
                                        // pass that retries only the addPhoto call below finds the
                                        // file already at its cache path and an empty localPath,
                                        // so it does not upload again.
                                        if (op.getLocalPath() != null && op.getLocalPath().length() > 0) {
                                            if (!HttpClientManager.uploadFile(op.getEventId(), op.getParas(), op.getLocalPath(), "photo/")) {
                                                if (op.getRetry() < 3) {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                                } else {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                                }
                                                continue;
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                                DatabaseManager.getInstance(CacheService.this).updateOperaPath(op.getId(), "");
                                                op.setLocalPath("");
                                            }
                                        }
                                        String title = null;
                                        String description = null;
                                        if (op.getAddress() != null && op.getAddress().length() > 0) {
                                            // The address field holds "title@@@description", so
                                            // "A@@@B" gives title "A" and description "B".
                                            String[] args = op.getAddress().split("@@@");
                                            if (args != null && args.length >= 1) {
                                                title = args[0];
                                            }
                                            if (args != null && args.length == 2) {
                                                description = args[1];
                                            }
                                        }

                                        // Title and description come from the address split above;
                                        // with no address both stay null. The item id is passed
                                        // whenever it is non-null.
                                        OperationResult ret = PhotoDao.getInstance().addPhoto(op.getEventId().toString(), op.getParas(), null, (byte) 4, null, "0", "0", op.getGeocode(), op.getTime().toString(), title, op.getTo(), op.getItemId() != null ? op.getItemId().toString() : null, description);
                                        if (ret.getRet()) {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaItemId(op.getId(), Integer.parseInt(ret.getParams().get("id")));
                                            DatabaseManager.getInstance(CacheService.this).deleteOpera(op.getId());
                                            DatabaseManager.getInstance().deleteOpera(op.getId());
                                            if (op.getEventId() != null) {
                                                DeviceLocationInfo event = DataCache.eventCache.get(op.getEventId());
                                                if (event != null)
                                                    event.setUpdatePhotoFlag(true);
                                            }
                                            // Posted once per accepted photo, with no event id in
                                            // the bundle, unlike the chat and event messages.
                                            Message msg = new Message();
                                            msg.setData(new Bundle());
                                            msg.getData().putString("target", "photo");
                                            commonDao.getTriggerHandler().sendMessage(msg);
                                        } else {
                                            if (op.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        DatabaseManager.getInstance(CacheService.this).deleteOpera(op.getId());
                                    }
                                }
                            }
                        }

                        // A quiz is handled in up to two steps that can span passes: creating it
                        // from the stored JSON, then uploading its file if it has one.
                        List<Operation> quizOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_QUIZ, false, null, "asc");
                        for (Operation op : quizOperas) {
                            if (op.getEventId() != null && op.getEventId() > 0) {
                                try {
                                    // Non-null paras means the quiz has not been created yet.
                                    // Creation clears paras, and that null value then marks the
                                    // row as created.
                                    if (op.getParas() != null) {
                                        JSONObject json = new JSONObject(op.getParas());
                                        Boolean ret = false;
                                        ret = QuizDao.getInstance().createQuiz(op.getEventId().toString(), CodeUtils.getFromJson(json, "title"),
                                                CodeUtils.getFromJson(json, "content"), CodeUtils.getFromJson(json, "extraInfo"),
                                                CodeUtils.getFromJson(json, "selection"), CodeUtils.getFromJson(json, "answerKey"),
                                                CodeUtils.getFromJson(json, "point"), CodeUtils.getFromJson(json, "fileUrl"),
                                                CodeUtils.getFromJson(json, "audioUrl"));
                                        if (ret) {
                                            // The operation row is kept until the file upload
                                            // below has finished, so a failed upload is retried
                                            // on a later pass.
                                            DatabaseManager.getInstance().updateOperaParas(op.getId(), null);
                                            op.setParas(null);
                                            if (op.getEventId() != null) {
                                                DeviceLocationInfo event = DataCache.eventCache.get(op.getEventId());
                                                if (event != null)
                                                    event.setUpdateChatFlag(true);
                                            }
                                        } else {
                                            if (op.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                            }
                                        }
                                    }

                                    // A created quiz with both url and localPath uploads its file
                                    // and is deleted on success; otherwise it stays queued with
                                    // paras null, so the next pass retries only the upload. A
                                    // created quiz without a file is deleted at once. A quiz whose
                                    // creation failed keeps its paras and goes through neither
                                    // branch.
                                    if (op.getParas() == null && op.getUrl() != null && op.getLocalPath() != null) {
                                        if (!HttpClientManager.uploadFile(op.getEventId(), op.getUrl(), op.getLocalPath(), "file/")) {
                                            if (op.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                            }
                                        } else {
                                            DatabaseManager.getInstance().deleteOpera(op.getId());
                                        }
                                    } else if (op.getParas() == null) {
                                        DatabaseManager.getInstance().deleteOpera(op.getId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance().deleteOpera(op.getId());
                                }
                            }
                        }

                        // Voice messages are handled in two steps: the clip is uploaded first,
                        // then the chat entry pointing to it is posted.
                        List<Operation> voiceOperas = DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ADD_VOICE, true, null, "asc");
                        for (Operation op : voiceOperas) {
                            if (op.getEventId() != null && op.getEventId() > 0) {
                                try {
                                    // A non-null url marks the clip as uploaded, so a retry after
                                    // a failed addVoice skips the upload. After an upload, the
                                    // in-memory url takes the file name from paras, and the remote
                                    // URL below is built from it.
                                    if (op.getUrl() == null) {
                                        if (!HttpClientManager.uploadFile(op.getEventId(), op.getParas(), op.getLocalPath(), "file/")) {
                                            if (op.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                            }
                                            continue;
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaUrl(op.getId(), op.getLocalPath());
                                            op.setUrl(op.getParas());
                                        }
                                    }
                                    // The chat text is the address, or "Voice Message " when the
                                    // address is empty, followed by the duration. An empty address
                                    // and a duration of 12 give "Voice Message (12sec)", while an
                                    // address "Hi" gives "Hi(12sec)".
                                    OperationResult result = ChatDao.getInstance().addVoice(op.getEventId().toString(), Chat.TYPE_CHAT.toString(),
                                            (op.getAddress() != null && op.getAddress().length() > 0 ? op.getAddress() : "Voice Message ") + "(" + op.getDuration() + "sec" + ")",
                                            op.getParas(), op.getTime().toString(), op.getGeocode(), "",
                                            op.getItemId() != null && op.getItemId() > 0 ? op.getItemId().toString() : null, op.getTo());
                                    if (result.getRet()) {
                                        DatabaseManager.getInstance(CacheService.this).updateOperaItemId(op.getId(), Integer.parseInt(result.getParams().get("id")));
                                        // Maps the local clip path to its remote URL, built from
                                        // the event id and the uploaded file name, before the row
                                        // is deleted.
                                        DatabaseManager.getInstance(CacheService.this).updateFileUrl(op.getLocalPath(), "http://files.photo-host.example/file/" + op.getEventId() + "/" + op.getUrl());
                                        DatabaseManager.getInstance().deleteOpera(op.getId());
                                        if (op.getEventId() != null) {
                                            DeviceLocationInfo event = DataCache.eventCache.get(op.getEventId());
                                            if (event != null)
                                                event.setUpdateChatFlag(true);
                                        }

                                        Message msg = new Message();
                                        msg.setData(new Bundle());
                                        msg.getData().putString("target", "file");
                                        commonDao.getTriggerHandler().sendMessage(msg);
                                    } else {
                                        if (op.getRetry() < 3) {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance().deleteOpera(op.getId());
                                }
                            }
                        }
                        // Asks the event thread to refresh after each full pass, so new server
                        // data follows the uploads. A Wi-Fi-only skip above bypasses this request.
                        allEventThread.excuteRightNow();

                        // Voice attachments to existing items. The query takes two action codes,
                        // and each row's own action decides which DAO call records the uploaded
                        // clip.
                        List<Operation> vlqOperas = new ArrayList<Operation>();
                        vlqOperas.addAll(DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_LIKE_VOICE, Operation.ACTION_CHAT_VOICE, true, null, "asc"));
                        for (Operation op : vlqOperas) {
                            if (op.getEventId() != null && op.getEventId() > 0 && op.getItemId() >= 0) {
                                try {
                                    if (op.getUrl() == null) {
                                        if (!HttpClientManager.uploadFile(op.getEventId(), op.getParas(), op.getLocalPath(), "file/")) {
                                            if (op.getRetry() < 3) {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                            }
                                            continue;
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaUrl(op.getId(), op.getLocalPath());
                                            op.setUrl(op.getParas());
                                        }
                                    }
                                    // Only the branch matching the row's action sets updateFlag.
                                    // An action that matches none leaves it false, which is
                                    // treated as a failure and bumps the retry counter.
                                    Boolean updateFlag = false;
                                    if (Operation.ACTION_PHOTO_VOICE.equals(op.getAction())) {
                                        // updatePhoto counts as success whenever it returns a
                                        // non-null result.
                                        updateFlag = (null != PhotoDao.getInstance().updatePhoto(op.getEventId().toString(), op.getItemId().toString(), null, null, null, null, null, null, op.getParas(), null, null, null, null, null, null, null));
                                    }
                                    if (Operation.ACTION_LIKE_VOICE.equals(op.getAction())) {
                                        updateFlag = LikeDao.getInstance().addLike(op.getEventId().toString(), op.getItemId().toString(), null, null, null, null, null, op.getParas(), null);
                                    }
                                    if (Operation.ACTION_QUIZ_VOICE.equals(op.getAction())) {
                                        updateFlag = QuizDao.getInstance().addQuiz(op.getEventId().toString(), op.getItemId().toString(), null, null, null, null, op.getParas(), null);
                                    }
                                    if (Operation.ACTION_GEO_VOICE.equals(op.getAction())) {
                                        updateFlag = MapDao.getInstance().addMap(op.getEventId().toString(), op.getItemId().toString(), null, null, null, null, null, null, op.getParas(), null, null).getRet();
                                    }
                                    if (Operation.ACTION_CHAT_VOICE.equals(op.getAction())) {
                                        updateFlag = ChatDao.getInstance().updateChatAudio(op.getEventId().toString(), op.getItemId().toString(), op.getParas());
                                    }
                                    if (updateFlag) {
                                        DatabaseManager.getInstance(CacheService.this).updateFileUrl(op.getLocalPath(), "http://files.photo-host.example/file/" + op.getEventId() + "/" + op.getUrl());
                                        DatabaseManager.getInstance(CacheService.this).deleteOpera(op.getId());
                                    } else {
                                        if (op.getRetry() < 3) {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance(CacheService.this).deleteOpera(op.getId());
                                }
                            }
                        }

                        // Comments on events and chats, each with text in paras, an optional audio
                        // file in localPath, or both.
                        List<Operation> cmtOperas = new ArrayList<Operation>();
                        cmtOperas.addAll(DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_COMMENT_EVENT, Operation.ACTION_COMMENT_CHAT, true, null, "asc"));

                        for (Operation op : cmtOperas) {
                            // Rows with neither text nor a local file are skipped and stay queued.
                            if (op.getEventId() != null && op.getEventId() > 0 && (op.getParas() != null || op.getLocalPath() != null)) {
                                try {
                                    if (op.getUrl() == null || op.getUrl().length() == 0) {
                                        if (op.getLocalPath() != null && op.getLocalPath().length() > 0) {
                                            // The three-argument upload is used here. Once it
                                            // succeeds a url is stored on the row, so a retry
                                            // after a failed addComment skips the upload.
                                            if (!HttpClientManager.uploadFile(op.getEventId(), op.getLocalPath(), "file/")) {
                                                if (op.getRetry() < 3) {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                                } else {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                                }
                                                continue;
                                            } else {
                                                DatabaseManager.getInstance(CacheService.this).updateOperaUrl(op.getId(), op.getLocalPath());
                                                op.setUrl(op.getLocalPath());
                                            }
                                        }
                                    }

                                    // The comment type sent is the action code minus 10, so an
                                    // action code of 12 would send "2". The item id is passed as
                                    // text; the text and url are passed as stored on the row.
                                    Comment comment = CommentDao.getInstance(CacheService.this).addComment(op.getEventId().toString(), op.getItemId().toString(), "" + (op.getAction() - 10), op.getParas(), op.getUrl());

                                    if (comment != null) {
                                        if (op.getLocalPath() != null && op.getLocalPath().length() > 0) {
                                            DatabaseManager.getInstance(CacheService.this).updateFileUrl(op.getLocalPath(), "http://files.photo-host.example/file/" + op.getEventId() + "/" + op.getUrl());
                                        }

                                        // tempComments holds temporary comments keyed by operation
                                        // id. On success the matching entry gets the server id
                                        // and, when there was an audio file, its remote URL.
                                        if (DataCache.tempComments.containsKey(op.getId())) {
                                            Comment tempComment = DataCache.tempComments.get(op.getId());
                                            tempComment.setID(comment.getID());
                                            if (op.getLocalPath() != null && op.getLocalPath().length() > 0)
                                                tempComment.setAudioUrl("http://files.photo-host.example/file/" + op.getEventId() + "/" + op.getUrl());
                                            DataCache.tempComments.remove(comment.getID());
                                        }

                                        DatabaseManager.getInstance().deleteOpera(op.getId());
                                    } else {
                                        if (op.getRetry() < 3) {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                        } else {
                                            DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance().deleteOpera(op.getId());
                                }
                            }
                        }

                        // Audio answers: the same action code is passed as both query arguments.
                        // Only the file upload is done for these rows, and a successful upload
                        // deletes the row.
                        List<Operation> anaOperas = new ArrayList<Operation>();
                        anaOperas.addAll(DatabaseManager.getInstance(CacheService.this).queryOpera(Operation.ACTION_ANSWER_AUDIO, Operation.ACTION_ANSWER_AUDIO, true, null, "asc"));

                        for (Operation op : anaOperas) {
                            if (op.getEventId() != null && op.getEventId() > 0 && (op.getParas() != null || op.getLocalPath() != null)) {
                                try {
                                    if (op.getUrl() == null || op.getUrl().length() == 0) {
                                        if (op.getLocalPath() != null && op.getLocalPath().length() > 0) {
                                            if (!HttpClientManager.uploadFile(op.getEventId(), op.getLocalPath(), "file/")) {
                                                if (op.getRetry() < 3) {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), op.getRetry() + 1);
                                                } else {
                                                    DatabaseManager.getInstance(CacheService.this).updateOperaRetry(op.getId(), 0);
                                                }
                                                continue;
                                            } else {
                                                DatabaseManager.getInstance().deleteOpera(op.getId());
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DatabaseManager.getInstance().deleteOpera(op.getId());
                                }
                            }
                        }
                    }

                // The sleep sits outside the pass, so the time a pass takes adds to the interval.
                // An interrupt is only printed, and the loop condition then decides whether the
                // thread continues.
                try {
                    sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            }catch (Exception e) {
                 e.printStackTrace();
                }
        }

        /**
         * Setting the counter to its maximum makes the next iteration wrap it to 0 and run a pass
         * within about one interval. It is called from other threads as well as from this one.
         */
        public void excuteRightNow() {
            nTicket = maxTicket;
            Log.w("CacheService", "++++++++++++++++++++   trigger operation   ++++++++++++++++++++++++++");
        }

        public void forceStop() {
            stopFlag = true;
        }
    }

    /**
     * Loads the event list once at start, then refreshes it every 31 ticks while the app is in the
     * foreground, the screen is on and the device is online. Each result is posted as an "event"
     * message, and its flag reports whether the refresh succeeded.
     */
    private class AllEventThread extends Thread {
        private static final long INTERVAL = 1000;
        /**
         * Starting at 0 means the first periodic refresh comes about 31 ticks after the two
         * start-up loads.
         */
        private int nTicket = 0;
        private int maxTicket = 30;
        private Boolean createPhoneEvent = true;

        public void run() {
            // The first call passes false and no time, and its message is sent before the second
            // call, which passes true and the saved sync time. An exception in the first call is
            // not caught, so it would end this thread before the loop starts.
            eventDao.getAllEventList(false, null);
            Message msg = new Message();
            msg.setData(new Bundle());
            msg.getData().putString("target", "event");
            msg.getData().putBoolean("flag", true);
            commonDao.getTriggerHandler().sendMessage(msg);
            try {
                eventDao.getAllEventList(true, SettingDao.getSyncDataTime(CacheService.this));
                // obtainMessage takes a Message from the handler's pool and sets that handler as
                // its target.
                msg = commonDao.getTriggerHandler().obtainMessage();
                msg.setData(new Bundle());
                msg.getData().putString("target", "event");
                msg.getData().putBoolean("flag", true);
                commonDao.getTriggerHandler().sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }


            Thread thisThread = Thread.currentThread();
            while (thisThread == allEventThread) {
                if (nTicket < maxTicket) {
                    nTicket++;
                } else {
                    nTicket = 0;
                }

                if (nTicket == 0) {
                    // If any of the three conditions fails, this turn is skipped without a
                    // message, and the next chance comes a full cycle later.
                    if ((!commonDao.isAppOnForeground()) || (!commonDao.isScreenOpen()) || (!commonDao.hasConnectInternet())) {

                    } else {
                        try {
                            msg = commonDao.getTriggerHandler().obtainMessage();
                            msg.setData(new Bundle());
                            msg.getData().putString("target", "event");
                            // The flag is true only when getAllEventList reports success for the
                            // incremental load from the saved sync time.
                            if (eventDao.getAllEventList(true, SettingDao.getSyncDataTime(CacheService.this))) {
                                msg.getData().putBoolean("flag", true);
                            } else {
                                msg.getData().putBoolean("flag", false);
                            }
                            commonDao.getTriggerHandler().sendMessage(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                try {
                    sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs a refresh on the next tick, but the foreground, screen and network checks still
         * apply.
         */
        public void excuteRightNow() {
            nTicket = maxTicket;
            Log.w("CacheService", "++++++++++++++++++++++++++   trigger getAll   ++++++++++++++++++++++++++");
        }

        /**
         * Runs on the caller's thread, which from onStartCommand is the main thread. Unlike the
         * other event messages, it posts one without a flag.
         */
        public void setCreatePhoneEvent() {
            eventDao.getAllEventList(false, null);
            Message msg = new Message();
            msg.setData(new Bundle());
            msg.getData().putString("target", "event");
            commonDao.getTriggerHandler().sendMessage(msg);
        }
    }

    /**
     * Prefetches data for smart caching. On each turn it fetches one pending photo-list URL and
     * queues up to ten photo URLs from it, then hands a few pending photo URLs to the main-thread
     * handler for download.
     */
    private class DownloadQueueThread extends Thread {
        private static final long INTERVAL = 1000;
        /**
         * nTicket equal to maxTicket makes the first iteration run a turn. After that a turn comes
         * every 4 iterations, about 4 seconds.
         */
        private int nTicket = 3;
        private int maxTicket = 3;
        /**
         * Number of photos handed off per turn: 3 on Wi-Fi and 1 otherwise.
         */
        private final Integer CACHE_COUNT_WIFI = 3;
        private final Integer CACHE_COUNT_3G = 1;
        /**
         * Smart-cache setting refreshed by setMode. While it is false, the thread keeps ticking
         * but does no work.
         */
        private Boolean mode = false;

        public void run() {
            Thread thisThread = Thread.currentThread();

            while (thisThread == queueThread) {
                if (nTicket < maxTicket) {
                    nTicket++;
                } else {
                    nTicket = 0;
                }

                if (nTicket == 0) {
                    if (mode && commonDao.hasConnectInternet()) {
                        // Takes at most one list item per turn, in the order given by the query
                        // with "asc".
                        List<CacheItem> listItems = DatabaseManager.getInstance(CacheService.this).queryCacheItem(CacheItem.TYPE_PHOTO_LIST_URL, CacheItem.STATUS_NO, null, "asc", 1);
                        if (listItems != null) {
                            for (CacheItem item : listItems) {
                                String response = null;
                                try {
                                    // A failed request leaves response null, so the item keeps
                                    // status STATUS_NO and is tried again on a later turn.
                                    response = HttpClientManager.get(item.getUrl()).getResponse();
                                } catch (Exception e) {
                                }
                                if (response != null && response.length() > 0) {
                                    // The raw response is stored under its URL and the item marked
                                    // OK before parsing, so the list stays cached even if its JSON
                                    // cannot be parsed.
                                    DatabaseManager.getInstance(CacheService.this).insert(item.getUrl(), response);
                                    DatabaseManager.getInstance(CacheService.this).updateCacheItemStatus(item.getId(), CacheItem.STATUS_OK);

                                    try {
                                        JSONObject json = new JSONObject(response);
                                        if (json.has("follow")) {
                                            JSONArray array = json.getJSONArray("follow");
                                            // Caps follow-up photos at the first ten entries: 25
                                            // entries queue 10 photos, and 4 entries queue 4.
                                            int max = 0;
                                            if (array.length() > 10) {
                                                max = 10;
                                            } else {
                                                max = array.length();
                                            }
                                            for (int i = 0; i < max; i++) {
                                                JSONObject obj = array.getJSONObject(i);
                                                // Each entry's Url and FollowingID are combined into
                                                // the photo URL. Photos already cached on disk are
                                                // not queued.
                                                String photoUrl = CodeUtils.parseUrl(obj.getString("Url"), "photo", obj.getString("FollowingID"));
                                                if (ImageLoader.isImageCachedOnDisc(photoUrl))
                                                    continue;

                                                // New photo items inherit the priority of the list
                                                // item they came from.
                                                CacheItem photoItem = new CacheItem(CacheItem.TYPE_PHOTO_ITEM_URL, photoUrl, null, item.getPriority());
                                                DatabaseManager.getInstance(CacheService.this).insertCacheItem(photoItem);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        Integer count;
                        if (commonDao.isWifi()) {
                            count = CACHE_COUNT_WIFI;
                        } else {
                            count = CACHE_COUNT_3G;
                        }
                        List<CacheItem> photoItems = DatabaseManager.getInstance(CacheService.this).queryCacheItem(CacheItem.TYPE_PHOTO_ITEM_URL, CacheItem.STATUS_NO, null, "asc", count);
                        if (photoItems != null) {
                            for (CacheItem photoItem : photoItems) {
                                // A photo already on disk is not handed off. Its status is changed
                                // to STATUS_BUSSING, so later queries for STATUS_NO items no
                                // longer return it.
                                if (ImageLoader.isImageCachedOnDisc(photoItem.getUrl())) {
                                    DatabaseManager.getInstance(CacheService.this).updateCacheItemStatus(photoItem.getId(), CacheItem.STATUS_BUSSING);
                                    continue;
                                }

                                // Each pending photo goes to the handler with its id and URL. This
                                // thread does not change the item's status itself.
                                Message msg = new Message();
                                msg.setData(new Bundle());
                                msg.getData().putInt("id", photoItem.getId());
                                msg.getData().putString("url", photoItem.getUrl());
                                cachPhotoHandler.sendMessage(msg);
                            }
                        }
                    }
                }

                try {
                    sleep(INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Runs a turn on the next tick, like the other threads' triggers.
         */
        public void excuteRightNow() {
            nTicket = maxTicket;
        }

        /**
         * Reads the setting on each call. It is called once from onCreate and again for each
         * set_mode command.
         */
        public void setMode() {
            mode = SettingDao.getSmartCache(CacheService.this);
        }
    }

    /**
     * Runs on the main thread because it was created there, and starts one PhotoCacheTask per
     * message.
     */
    private class CachPhotoHandler extends Handler {
        public void handleMessage(Message msg) {
            // getInt returns 0 when the id key is missing.
            Integer itemId = msg.getData().getInt("id");
            String url = msg.getData().getString("url");
            PhotoCacheTask pct = new PhotoCacheTask(CacheService.this, itemId, url);
            pct.execute();
        }
    }

    /**
     * Every three minutes, takes the sync item due now and turns up to twenty new JPEG files from
     * its source folder into queued photo-upload operations. It then moves the item's start time
     * past the newest file it saw.
     */
    private class PhotoSyncThread extends Thread {
        /**
         * 1000 * 60 * 3 = 180000 ms, so passes are three minutes apart.
         */
        private static final long SLEEP_FREE = 1000 * 60 * 3;

        public void run() {
            Thread thisThread = Thread.currentThread();

            while (thisThread == syncThread) {
                Log.w("PhotoSync", "+++++++++++++++++  Start photo sync  ++++++++++++++++");

                // The sync time is recorded both before and after each pass.
                CommonDao.getInstance().setSyncTime(System.currentTimeMillis());
                try {
                    // The query decides which item is due at the current time; null means there is
                    // nothing to do this pass.
                    SyncItem item = DatabaseManager.getInstance(CacheService.this).querySyncItemList(System.currentTimeMillis());
                    if (item != null) {
                        // listFiles returns null when the source is not a readable directory, and
                        // the check below treats that as no files.
                        File[] files = (new File(item.source)).listFiles(new PhotoFilter(item.begin, item.end));
                        long latestPhotoCreateTime = 0;
                        if (files != null && files.length > 0) {
                            // Sorts oldest first, so the 20-file cap takes the earliest photos and
                            // the next pass resumes after them. Files with equal timestamps
                            // compare as equal.
                            Arrays.sort(files, new Comparator<File>() {
                                public int compare(final File file1, final File file2) {
                                    return file1.lastModified() > file2.lastModified() ? 1 : (file1.lastModified() < file2.lastModified() ? -1 : 0);
                                }
                            });

                            // For example, 35 matching files give 20 on this pass and the rest on
                            // later passes, while 7 files give 7.
                            int count = 0;
                            if (files.length < 20) {
                                count = files.length;
                            } else {
                                count = 20;
                            }
                            for (int j = 0; j < count; j++) {
                                File file = files[j];
                                // Each upload gets a fresh name: the MD5 of the device id plus a
                                // random UUID. Names therefore differ between photos and between
                                // passes, even for the same file.
                                String fileName = CodeUtils.getEncodedMD5(CommonDao.getInstance().getDevice_id() + UUID.randomUUID().toString());
                                String url = "http://files.photo-host.example/photo/" + item.eventId + "/" + fileName;
                                ImageLoader.getCacheName(url);
                                // The compressed copy's path goes into the operation. A null
                                // result means no operation is queued for that file.
                                String realPath = BitmapUtils.compressPicRecycle(file.getAbsolutePath(), url);

                                if (realPath != null) {
                                    // The row is built the way the operation thread reads photo
                                    // rows: remote name in paras, compressed file in localPath,
                                    // and the sync item's event id.
                                    Operation op = new Operation();
                                    op.setUrl(url);
                                    op.setParas(fileName);
                                    op.setLocalPath(realPath);
                                    op.setAction(Operation.ACTION_ADD_PHOTO);
                                    op.setEventId(item.eventId);
                                    // Location is attached only when the sync item's location
                                    // value is 1, the user is premium, photo location is enabled
                                    // and the last location fix is under 15 minutes old (1000 * 60
                                    // * 15 = 900000 ms). The address and "lat,lng" geocode are the
                                    // device's current values, not values read from the photo.
                                    if (1 == item.location.intValue() && CommonDao.getInstance().isPremium() && SettingDao.getPhotoLocation(CacheService.this)) {
                                        long lastUpdateTime = SettingDao.getLocationGeoTime(CacheService.this);
                                        if (System.currentTimeMillis() - lastUpdateTime < 1000 * 60 * 15) {
                                            op.setAddress(CommonDao.getInstance().getAddress());
                                            op.setGeocode(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
                                        }
                                    }
                                    // The file's modification time becomes the operation time,
                                    // which the operation thread later sends as the photo's time.
                                    op.setTime(file.lastModified());
                                    DatabaseManager.getInstance(CacheService.this).saveOrUpdateOpera(op);
                                }
                                if (latestPhotoCreateTime < file.lastModified()) {
                                    latestPhotoCreateTime = file.lastModified();
                                }
                            }
                        }

                        // The next pass starts after the newest file seen here, and the filter's
                        // strict greater-than excludes that file next time. With no files, the
                        // start jumps to the current time.
                        if (latestPhotoCreateTime > 0) {
                            item.begin = latestPhotoCreateTime;
                        } else {
                            item.begin = System.currentTimeMillis();
                        }

                        DatabaseManager.getInstance(CacheService.this).saveOrUpdateSyncItem(item);

                        // An item whose end time has passed is removed after this final pass; a
                        // null end keeps the item.
                        if (item.end != null && item.end < System.currentTimeMillis()) {
                            DatabaseManager.getInstance().deleteSyncItem(item.eventId);
                        }
                    }
                    CommonDao.getInstance().setSyncTime(System.currentTimeMillis());
                    sleep(SLEEP_FREE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Accepts a file when its name contains jpg or JPG and its modification time lies strictly
     * after begin and, when end is positive, strictly before end.
     */
    private class PhotoFilter implements FileFilter {
        private Long begin;
        private Long end;

        PhotoFilter(Long begin, Long end) {
            this.begin = begin;
            this.end = end;
        }

        public boolean accept(File file) {
            // Matching is a substring test in two fixed cases: photo.jpg and IMG.JPG pass,
            // photo.Jpg does not, and any name containing jpg anywhere also passes.
            if ((file.getName().indexOf("jpg") >= 0 || file.getName().indexOf("JPG") >= 0)) {
                if (file.lastModified() > begin) {
                    // A null or non-positive end means there is no upper time bound.
                    if (end != null && end > 0) {
                        if (file.lastModified() < end)
                            return true;
                        else
                            return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
