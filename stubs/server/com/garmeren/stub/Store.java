/*
 * A replacement of the app's web service for running and testing the app here: the data it keeps,
 * in memory only (accounts, devices, events, items, comments, follow relations, shakes, shares).
 */
package com.garmeren.stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

class Store {
    /** Owner of the service's portal categories and of the domain events. */
    static final String SYSTEM_EMAIL = "portal@service.example";
    /** A device's guest account is "<device id>" + GUEST_DOMAIN. */
    static final String GUEST_DOMAIN = "@service.example";

    /** Id of the service's sticker set. */
    static final int STICKER_EVENT = 129084;

    static final int TYPE_NORMAL = 0;
    static final int TYPE_GUEST = 1;
    static final int TYPE_SYSTEM = 2;

    /** Event kinds: a user's event, a device entry, a portal category, a domain, a collection. */
    static final String EVENT = "event";
    static final String DEVICE = "device";
    static final String PORTAL = "portal";
    static final String DOMAIN = "domain";
    static final String COLLECTION = "collection";

    /** Item kinds. */
    static final String PHOTO = "photo";
    static final String CHAT = "chat";
    static final String MAP = "map";
    static final String LIKE = "like";
    static final String QUIZ = "quiz";
    static final String COMMENT = "comment";

    static class Account {
        int id;
        String email, password, firstName, lastName;
        int type;
        long created, modified;
        String expireDate;
        int points;
        List<String> channels = new ArrayList<String>();
        int collectionId;
    }

    static class Device {
        String udid;
        int accountId;
        int eventId;
        /** When the device last changed account: a sync time from before that is another account's. */
        long bound;
        Double lat, log;
        String address;
    }

    /** An event or an item: fields holds the values under the app's model field names. */
    static class Rec {
        int id;
        String kind;
        int eventId;
        int accountId;
        long created, modified, takenTime;
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        Set<String> tags = new LinkedHashSet<String>();
        String to;
    }

    /** An account's tie to an event: confirm 1 = invited, 2 = following. */
    static class Relation {
        int id;
        int accountId;
        int eventId;
        int confirm;
        int share;
        Long checkIn, checkOut;
        long modified;
    }

    static class Answer {
        String answer;
        int correct;
    }

    static class ShakeRec {
        String udid;
        int accountId;
        int type;
        int eventId;
        int itemId;
        double lat, log;
        long time;
        String passcode;
        int id;
    }

    private int nextAccount = 1001;
    private int nextEvent = 10001;
    private int nextItem = 1;
    private int nextRelation = 1;
    private int nextShake = 1;
    int nextShare = 1;

    final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    final Map<String, Device> devices = new HashMap<String, Device>();
    final Map<Integer, Rec> events = new LinkedHashMap<Integer, Rec>();
    final Map<Integer, Rec> items = new LinkedHashMap<Integer, Rec>();
    final Map<Integer, Relation> relations = new LinkedHashMap<Integer, Relation>();
    /** Quiz answers keyed "quizId:accountId". */
    final Map<String, Answer> answers = new HashMap<String, Answer>();
    final List<ShakeRec> shakes = new ArrayList<ShakeRec>();
    /** "shakeId:accountId" of shakes already delivered to a receiver. */
    final Set<String> delivered = new LinkedHashSet<String>();
    /** Pushes and recommendations of an event by an account on a day: "eventId:accountId:yyyy-MM-dd". */
    final Map<String, int[]> daily = new HashMap<String, int[]>();
    /** Short link code -> target URL. */
    final Map<String, String> shortUrls = new HashMap<String, String>();

    final Account system;

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    Store() {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        system = newAccount(SYSTEM_EMAIL, null, "Portals", "", TYPE_SYSTEM);
        // The service's portal categories, by rank: the app shows ranks 10..24 as portals.
        String[] names = {"Friends", "Photos", "Chats", "Maps", "Favorites", "Quizzes", "Devices", null,
                "Domains", "Calendar", "Hearts", "Invites", "Tests", "Studies", "Briefcase"};
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            Rec portal = new Rec();
            portal.id = 10 + i;
            portal.kind = PORTAL;
            portal.accountId = system.id;
            portal.created = portal.modified = now();
            portal.fields.put("DeviceName", names[i]);
            portal.fields.put("StartUp", 9);
            portal.fields.put("Rank", 10 + i);
            portal.fields.put("Type", 0);
            events.put(portal.id, portal);
        }
        // The service's sticker set, which the app opens by this id (SelectStickerActivity), with
        // its stickers as photos.
        Rec stickers = new Rec();
        stickers.id = STICKER_EVENT;
        stickers.kind = EVENT;
        stickers.accountId = system.id;
        stickers.created = stickers.modified = stickers.takenTime = now();
        stickers.fields.put("DeviceName", "Stickers");
        stickers.fields.put("StartUp", 1);
        stickers.fields.put("Type", 3);
        stickers.fields.put("WeekendFlag", 11);
        events.put(stickers.id, stickers);
        for (String name : new String[] {"Smile", "Wink", "Heart"}) {
            Rec sticker = newItem(PHOTO, stickers.id, system.id);
            sticker.fields.put("Title", name);
            sticker.fields.put("Type", 4);
            sticker.fields.put("Url", "http://files.photo-host.example/photo/" + stickers.id + "/" + name.toLowerCase() + ".png");
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    String format(long millis) {
        return format.format(new java.util.Date(millis));
    }

    /** Millis of a "yyyy-MM-dd HH:mm:ss" time, or -1 when absent or not such a time. */
    long parse(String time) {
        if (time == null || time.length() == 0) {
            return -1;
        }
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    Account newAccount(String email, String password, String first, String last, int type) {
        Account a = new Account();
        a.id = nextAccount++;
        a.email = email;
        a.password = password;
        a.firstName = first;
        a.lastName = last;
        a.type = type;
        a.created = a.modified = now();
        accounts.put(a.id, a);
        if (type != TYPE_SYSTEM) {
            Rec c = newEvent(COLLECTION, a.id);
            c.fields.put("DeviceName", "My Collection");
            c.fields.put("Type", 3);
            c.fields.put("Rank", 2);
            c.fields.put("StartUp", 0);
            c.fields.put("WeekendFlag", 0);
            c.fields.put("Info", "");
            a.collectionId = c.id;
        }
        return a;
    }

    Account accountByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** The device of this id, known from its first call on; a new device signs in as its guest. */
    Device device(String udid) {
        if (udid == null || udid.length() == 0) {
            return null;
        }
        Device d = devices.get(udid);
        if (d == null) {
            d = new Device();
            d.udid = udid;
            Rec entry = newEvent(DEVICE, 0);
            entry.fields.put("DeviceID", udid);
            entry.fields.put("DeviceName", "My Android");
            entry.fields.put("Type", 1);
            entry.fields.put("StartUp", 0);
            entry.fields.put("WeekendFlag", 65);
            // the app reads a device's phone type (64 iPhone, 65 Android, 66 Windows) from its rank
            entry.fields.put("Rank", 65);
            d.eventId = entry.id;
            devices.put(udid, d);
            bind(d, guestAccount(udid));
        }
        return d;
    }

    Account guestAccount(String udid) {
        String email = udid + GUEST_DOMAIN;
        Account a = accountByEmail(email);
        if (a == null) {
            a = newAccount(email, null, "Guest", "", TYPE_GUEST);
        }
        return a;
    }

    void bind(Device d, Account a) {
        d.accountId = a.id;
        d.bound = now();
        Rec entry = events.get(d.eventId);
        entry.accountId = a.id;
        touch(entry);
    }

    Rec newEvent(String kind, int accountId) {
        Rec e = new Rec();
        e.id = nextEvent++;
        e.kind = kind;
        e.accountId = accountId;
        e.created = e.modified = e.takenTime = now();
        events.put(e.id, e);
        return e;
    }

    Rec newItem(String kind, int eventId, int accountId) {
        Rec r = new Rec();
        r.id = nextItem++;
        r.kind = kind;
        r.eventId = eventId;
        r.accountId = accountId;
        r.created = r.modified = r.takenTime = now();
        items.put(r.id, r);
        return r;
    }

    Relation relation(int accountId, int eventId) {
        for (Relation r : relations.values()) {
            if (r.accountId == accountId && r.eventId == eventId) {
                return r;
            }
        }
        return null;
    }

    /** Sets the account's relation to the event to confirm, creating it when absent. */
    Relation relate(int accountId, int eventId, int confirm) {
        Relation r = relation(accountId, eventId);
        if (r == null) {
            r = new Relation();
            r.id = nextRelation++;
            r.accountId = accountId;
            r.eventId = eventId;
            relations.put(r.id, r);
        }
        r.confirm = confirm;
        r.modified = now();
        touch(events.get(eventId));
        return r;
    }

    void removeRelation(Relation r) {
        relations.remove(r.id);
        touch(events.get(r.eventId));
    }

    ShakeRec newShake() {
        ShakeRec s = new ShakeRec();
        s.id = nextShake++;
        s.time = now();
        shakes.add(s);
        return s;
    }

    /** Marks a record changed now; an item change also changes its event (counts, latest item). */
    void touch(Rec r) {
        if (r == null) {
            return;
        }
        r.modified = now();
        if (items.get(r.id) == r && events.get(r.eventId) != null) {
            events.get(r.eventId).modified = r.modified;
        }
    }

    List<Rec> itemsOf(int eventId, String kind) {
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : items.values()) {
            if (r.eventId == eventId && r.kind.equals(kind)) {
                list.add(r);
            }
        }
        return list;
    }

    List<Rec> comments(int targetId, int type) {
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : items.values()) {
            if (COMMENT.equals(r.kind) && Integer.valueOf(targetId).equals(r.fields.get("TargetID"))
                    && Integer.valueOf(type).equals(r.fields.get("Type"))) {
                list.add(r);
            }
        }
        return list;
    }

    /** Deletes an event with its items and relations. */
    void deleteEvent(Rec e) {
        events.remove(e.id);
        for (Iterator<Rec> it = items.values().iterator(); it.hasNext();) {
            if (it.next().eventId == e.id) {
                it.remove();
            }
        }
        for (Iterator<Relation> it = relations.values().iterator(); it.hasNext();) {
            if (it.next().eventId == e.id) {
                it.remove();
            }
        }
    }

    /** Deletes an item with the comments on it (comments of that target type). */
    void deleteItem(Rec r, int commentType) {
        items.remove(r.id);
        for (Iterator<Rec> it = items.values().iterator(); it.hasNext();) {
            Rec c = it.next();
            if (COMMENT.equals(c.kind) && Integer.valueOf(r.id).equals(c.fields.get("TargetID"))
                    && Integer.valueOf(commentType).equals(c.fields.get("Type"))) {
                it.remove();
            }
        }
        Rec e = events.get(r.eventId);
        if (e != null) {
            e.modified = now();
        }
    }

    /** Distance in metres between two points. */
    static double distance(double lat1, double log1, double lat2, double log2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLog = Math.toRadians(log2 - log1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLog / 2) * Math.sin(dLog / 2);
        return 6371000d * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
