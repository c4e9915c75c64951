package com.garmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.EventDao;
import com.garmeren.stub.StubServer;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.component.ShakeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, shared by the start command (AppHost) and the job tests: it
 * starts the web-service replacement and points the app at it, launches the launcher activity,
 * creates and starts the services the app asks for, delivers location fixes, follows the screens
 * the app starts and runs the main looper while background work finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** A point in the middle of a city, used as the device's location fix. */
    public static final double LAT = 40.7128, LOG = -74.0060;

    protected StubServer server;
    protected Application app;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private int startId;

    @Before
    public void startHost() throws Exception {
        resetAppStatics();
        server = StubServer.start();
        System.setProperty("garmeren.server", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopHost() {
        for (ServiceController<?> s : services.values()) {
            try {
                s.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        services.clear();
        for (ActivityController<?> a : activities) {
            try {
                if (!a.get().isDestroyed()) {
                    a.pause().stop().destroy();
                }
            } catch (RuntimeException ignored) {
            }
        }
        activities.clear();
        // The next test resets the app's statics: work still running on the app's threads ends
        // first (bounded), as a process would end with its threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && appThreadBusy()) {
            settle(50);
        }
        // The property keeps pointing at the stopped server, so threads that outlive the test
        // find nobody there.
        server.stop();
    }

    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread() || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement f : e.getValue()) {
                if (f.getClassName().startsWith("com.garmeren.") && !f.getClassName().startsWith("com.garmeren.stub.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The app keeps its DAOs, caches and database helper in static fields. Robolectric gives every
     * test a new application, so they are cleared and the cache lists made anew, the way a new
     * process would start.
     */
    private static void resetAppStatics() throws Exception {
        String[] owners = {"dao.CommonDao", "dao.EventDao", "dao.MeDao", "dao.PhotoDao", "dao.ChatDao", "dao.MapDao",
                "dao.LikeDao", "dao.QuizDao", "dao.CommentDao", "dao.FollowerDao", "dao.FollowingDao", "dao.FileDao",
                "dao.FileManager", "dao.DatabaseManager", "utils.imageload.ImageDiscCache"};
        for (String owner : owners) {
            Class<?> c = Class.forName("com.garmeren." + owner);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                        && (f.getType() == c || f.getType() == android.content.Context.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        DataCache.clearAllCache();
        Field shaking = ShakeDialog.class.getDeclaredField("showFlag");
        shaking.setAccessible(true);
        shaking.set(null, false);
        for (Field f : DataCache.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == List.class) {
                f.set(null, new ArrayList<Object>());
            }
        }
    }

    /** Starts the app as the launcher does and lets its first round of background work finish. */
    protected MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app, MainActivity.class.getName());
        MainActivity main = open(MainActivity.class, intent);
        deliverFix(LAT, LOG);
        return main;
    }

    /**
     * Starts the app as a user does on a first run: answers the location question with OK, gets a
     * fix and waits until the first event sync has told the device who it is.
     */
    protected MainActivity start() {
        MainActivity main = launch();
        press(AlertDialog.BUTTON_POSITIVE);
        deliverFix(LAT, LOG);
        waitFor("the first event sync", new Callable<Boolean>() {
            public Boolean call() {
                return CommonDao.getInstance().getDevice_email() != null;
            }
        });
        return main;
    }

    /**
     * Builds and shows the activity for this intent, as the system does for startActivity; one
     * that finishes in onCreate is destroyed without being shown.
     */
    protected <T extends Activity> T open(Class<T> cls, Intent intent) {
        eventSyncEnded();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        activities.add(c);
        c.create();
        if (c.get().isFinishing()) {
            c.destroy();
        } else {
            c.start().postCreate(null).resume().visible();
        }
        idle();
        return c.get();
    }

    /**
     * Opens the screen the app asked for last; it must be of the given class. A singleTask screen
     * that is already open gets the intent through onNewIntent and the screens above it close.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        int mode;
        try {
            mode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (int i = 0; i < activities.size(); i++) {
            ActivityController<?> c = activities.get(i);
            if (mode == ActivityInfo.LAUNCH_SINGLE_TASK && c.get().getClass() == cls && !c.get().isDestroyed()) {
                eventSyncEnded();
                for (int j = activities.size() - 1; j > i; j--) {
                    if (!activities.get(j).get().isDestroyed()) {
                        activities.get(j).pause().stop().destroy();
                    }
                }
                c.newIntent(intent);
                c.resume();
                idle();
                return (T) c.get();
            }
        }
        return open(cls, intent);
    }

    /**
     * Lets an event sync that is running end first (bounded), without running anything else: a
     * screen reads the app's event cache as it opens, and a sync empties it before filling it again.
     */
    private static void eventSyncEnded() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && inEventSync()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean inEventSync() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                if (e.getKey() != Thread.currentThread() && f.getClassName().equals(EventDao.class.getName())
                        && f.getMethodName().equals("getAllEventList")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Finishes a screen the way Back does after it called finish(), resuming the one below. */
    protected void close(Activity activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity && !activity.isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        idle();
    }

    /** Moves a screen through pause and resume, as when a screen above it closes. */
    protected void resume(Activity activity) {
        for (ActivityController<?> c : activities) {
            if (c.get() == activity) {
                c.pause().resume();
            }
        }
        idle();
    }

    /** The system's part for services: creates, starts and stops the services the app asked for. */
    protected void runServices() {
        Intent it;
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            String name = it.getComponent().getClassName();
            ServiceController<?> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService(serviceClass(name), it).create();
                services.put(name, c);
            } else {
                c.withIntent(it);
            }
            c.startCommand(0, ++startId);
        }
        while ((it = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<?> c = services.remove(it.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service of this class, or null. */
    protected Service service(Class<? extends Service> cls) {
        ServiceController<?> c = services.get(cls.getName());
        return c == null ? null : c.get();
    }

    /** Sends a location fix to whoever listens to the GPS provider. */
    protected void deliverFix(double lat, double log) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(log);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Runs what is due on the main looper, and the services the app asked for. */
    protected void idle() {
        for (int i = 0; i < 3; i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets background work (AsyncTasks, service threads, the server) run until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(25);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Waits until the app's AsyncTasks have ended and their onPostExecute has run: the serial
     * executor that execute() uses has no task running or waiting (it clears its active task only
     * after the task has posted its result), and nothing is due on the main looper.
     */
    protected void waitTasks() {
        waitFor("the app's background tasks", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
                active.setAccessible(true);
                synchronized (AsyncTask.SERIAL_EXECUTOR) {
                    if (active.get(AsyncTask.SERIAL_EXECUTOR) != null) {
                        return false;
                    }
                }
                return shadowOf(Looper.getMainLooper()).isIdle();
            }
        });
    }

    /**
     * Lets the event syncs that a sign-up, sign-in or post starts run out: a sync rebuilds the
     * app's event cache on its own thread, and a screen opened meanwhile may miss its events.
     */
    protected void quiet() {
        long last = -1;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1500) {
            Long t = EventDao.getInstance().getRefreshTime();
            if (t == null || t != last) {
                last = t == null ? -1 : t;
                stableSince = System.currentTimeMillis();
            }
            settle(25);
        }
    }

    /** Lets background work run for a while when there is nothing to wait for. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Clicks the view with this id on the screen. */
    protected View click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        idle();
        return v;
    }

    /** Types text into the text field with this id. */
    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The dialog shown last, or null. */
    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the alert dialog shown last. */
    protected void press(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        d.getButton(which).performClick();
        idle();
    }

    /** The texts a user sees on this view tree, one a line. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                b.append(t.toString().trim()).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), b);
            }
        }
    }

    /**
     * Signs up a new account through the login screen, the way a user reaches it from the start,
     * and comes back to the home screen.
     */
    protected MainActivity signUp(String email, String first, String last) {
        MainActivity main = start();
        click(main, R.id.mainBtn);
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.signUpBtn);
        type(login, R.id.nameUpView, email);
        type(login, R.id.pwdUpView, "secret");
        type(login, R.id.firstView, first);
        type(login, R.id.lastView, last);
        click(login, R.id.regBtn);
        waitFor("the signed-up home screen", new Callable<Boolean>() {
            public Boolean call() {
                Intent i = shadowOf(app).peekNextStartedActivity();
                return i != null && MainActivity.class.getName().equals(i.getComponent().getClassName());
            }
        });
        return next(MainActivity.class);
    }

    /** The device's address book as the contacts provider serves it: id, name, phone, e-mail. */
    public static class AddressBook extends ContentProvider {
        static String[][] people = {};

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean list = uri.getPath().endsWith("/contacts");
            MatrixCursor c = new MatrixCursor(list ? new String[] {"_id", "display_name"} : new String[] {"data1"});
            for (String[] p : people) {
                if (list) {
                    c.addRow(new Object[] {p[0], p[1]});
                } else if (selection.replace(" ", "").endsWith("=" + p[0])) {
                    c.addRow(new Object[] {uri.getPath().endsWith("/phones") ? p[2] : p[3]});
                }
            }
            return c;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts these people (id, name, phone, e-mail) in the device's address book. */
    protected void contacts(String[]... people) {
        AddressBook.people = people;
        Robolectric.buildContentProvider(AddressBook.class).create("com.android.contacts");
    }
}
