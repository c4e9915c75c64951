/*
 * A replacement of the app's web service for running and testing the app here: the calls of
 * /prg/webservice, dispatched on the parameter "action", answered from the in-memory Store.
 * Replies carry the keys the app's DAOs read; JSON keys of records are the app's model field names.
 */
package com.garmeren.stub;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.garmeren.stub.Store.Account;
import com.garmeren.stub.Store.Answer;
import com.garmeren.stub.Store.Device;
import com.garmeren.stub.Store.Rec;
import com.garmeren.stub.Store.Relation;
import com.garmeren.stub.Store.ShakeRec;

class WebService {
    /** The file host: uploads and downloads of /photo/<event id>/<name> and /file/<event id>/<name>. */
    static final String FILE_HOST = "http://files.photo-host.example";
    /** Public host named in the short links this service hands out. */
    static final String PUBLIC_HOST = "http://www.service.example";

    private static final String[] KINDS = {Store.PHOTO, Store.CHAT, Store.MAP, Store.LIKE, Store.QUIZ};
    /** The app's names of the item counts and latest times of an event, per kind. */
    private static final String[] TOTALS = {"TotalPhoto", "TotalChat", "TotalMap", "TotalLike", "TotalQuiz"};
    private static final String[] LATEST = {"LatestPhotoTime", "LatestChatTime", "LatestMapTime", "LatestLikeTime",
            "LatestQuizTime"};
    /** The server's item types (LatestItem, NudgeItem, TagItem, comments) per kind. */
    private static final int[] SERVER_TYPES = {2, 6, 5, 3, 4};
    /** The app's Entity types per kind. */
    private static final int[] ENTITY_TYPES = {0, 2, 1, 3, 4};

    /** Request parameter -> model field of an item. */
    private static final Map<String, String> ITEM_FIELDS = new LinkedHashMap<String, String>();
    private static final Set<String> NUMBERS = new LinkedHashSet<String>();

    static {
        String[] pairs = {"title", "Title", "description", "Description", "address", "Address", "pageurl", "PageUrl",
                "points", "Points", "fromid", "FromID", "audiourl", "AudioUrl", "timer", "Timer", "type", "Type",
                "url", "Url", "width", "Width", "height", "Height", "indexnumber", "IndexNumber", "defaultphoto",
                "CoverPhoto", "price", "Price", "discount", "Discount", "message", "Message", "content", "Content",
                "extrainfo", "ExtraInfo", "selection", "Selection", "answerkey", "AnswerKey", "fileurl", "FileUrl",
                "allowpin", "AllowPin"};
        for (int i = 0; i < pairs.length; i += 2) {
            ITEM_FIELDS.put(pairs[i], pairs[i + 1]);
        }
        Collections.addAll(NUMBERS, "Points", "FromID", "Type", "Width", "Height", "IndexNumber", "CoverPhoto",
                "AllowPin", "SubType", "InviteFlag", "PostPhotoFlag", "ShareFlag", "WeekendFlag", "StartUp");
    }

    private final Store store;

    // The call being answered (calls are answered one at a time).
    private Map<String, String> params;
    private Device device;
    private Account me;

    WebService(Store store) {
        this.store = store;
    }

    synchronized Map<String, Object> handle(Map<String, String> query) {
        params = query;
        device = store.device(p("udid"));
        me = device != null ? store.accounts.get(device.accountId) : null;
        String action = p("action");
        if (action == null) {
            return fail("No action.");
        }
        if (action.equals("SignIn")) {
            return signIn();
        } else if (action.equals("SignUp")) {
            return signUp();
        } else if (action.equals("Logout")) {
            return logout();
        }
        if (me == null) {
            return fail("Unknown device.");
        }
        switch (action) {
            case "getAllEventList": return getAllEventList();
            case "getEventList": return getEventList();
            case "addEvent": return addEvent();
            case "deleteEvent": return deleteEvent();
            case "getDiscoverList": return getDiscoverList();
            case "likeChannel": return likeChannel();
            case "addDomainFollow": return addDomainFollow();
            case "getFollower": return getFollower();
            case "addFollower": return addFollower();
            case "deleteFollow": return deleteFollow();
            case "confirmFollow": return confirmFollow();
            case "forwardFollower": return forwardFollower();
            case "getFollowing": return getFollowing();
            case "getExpiredList": return getExpiredList();
            case "Timeline": return timeline();
            case "DomainReport": return domainReport();
            case "UserProfile": return userProfile();
            case "PhotoComment": return photoComment();
            case "getPhotoList": return itemList("getPhotoList", Store.PHOTO);
            case "getChatList": return itemList("getChatList", Store.CHAT);
            case "getMapList": return itemList("getMapList", Store.MAP);
            case "getLikeList": return itemList("getLikeList", Store.LIKE);
            case "getQuizList": return itemList("getQuizList", Store.QUIZ);
            case "addPhoto": return addItem(Store.PHOTO, "pid");
            case "updatePhoto": return addItem(Store.PHOTO, "pid");
            case "addChat": return addItem(Store.CHAT, "cid");
            case "addMap": return addItem(Store.MAP, "mid");
            case "addLike": return addItem(Store.LIKE, "lid");
            case "addQuiz": return addItem(Store.QUIZ, "qid");
            case "deletePhoto": return deleteItems(Store.PHOTO, "pid");
            case "deleteChat": return deleteItems(Store.CHAT, "cid");
            case "deleteMap": return deleteItems(Store.MAP, "gid");
            case "deleteLike": return deleteItems(Store.LIKE, "lid");
            case "deleteQuiz": return deleteItems(Store.QUIZ, "qid");
            case "forwardPhoto": return forward(Store.PHOTO, "pid");
            case "forwardChat": return forward(Store.CHAT, "cid");
            case "forwardMap": return forward(Store.MAP, "mid");
            case "forwardLike": return forward(Store.LIKE, "lid");
            case "forwardQuiz": return forward(Store.QUIZ, "qid");
            case "removeAllChat": return removeAllChat();
            case "getPhotoTotal": return getPhotoTotal();
            case "getCommentList": return getCommentList();
            case "addComment": return addComment();
            case "addPhotoComment": return addPhotoComment();
            case "deleteComment": return deleteComment();
            case "addAnswer": return addAnswer();
            case "getJustForYouList": return getJustForYouList();
            case "TagItem": return tagItem();
            case "NudgeItem": return nudgeItem();
            case "Shake": return shake();
            case "checkIn": return checkIn();
            case "addFile": return addFile();
            case "getShortUrl": return getShortUrl();
            case "shareToFriend": return shareToFriend();
            case "sendShare": return sendShare();
            case "addFeed": return addDomainTo("Feed");
            case "addGraph": return addDomainTo("Graph");
            case "promoteItemToEvent": return promoteItemToEvent();
            case "putData": return putData();
            default: return fail("Unknown action " + action + ".");
        }
    }

    /** The target of a short link, or null. */
    synchronized String shortTarget(String code) {
        return store.shortUrls.get(code);
    }

    synchronized boolean setExpireDate(String email, String date) {
        Account a = store.accountByEmail(email);
        if (a == null) {
            return false;
        }
        a.expireDate = date;
        a.modified = Store.now();
        return true;
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> signIn() {
        String email = p("email");
        if (empty(email)) {
            return intFail(1, "Please enter your e-mail.");
        }
        boolean ownGuest = device != null && email.trim().equalsIgnoreCase(device.udid + Store.GUEST_DOMAIN);
        Account a = store.accountByEmail(email);
        if (a == null && ownGuest) {
            a = store.guestAccount(device.udid);
        }
        if (a == null || a.type == Store.TYPE_SYSTEM) {
            return intFail(2, "No account with this e-mail.");
        }
        if (a.type == Store.TYPE_GUEST ? !ownGuest : a.password == null || !a.password.equals(p("password"))) {
            return intFail(3, "Wrong e-mail or password.");
        }
        String username = p("username");
        if (a.type == Store.TYPE_GUEST && !empty(username)) {
            a.firstName = username.trim();
            a.lastName = "";
            a.modified = Store.now();
        }
        if (device != null) {
            store.bind(device, a);
        }
        return profile(a);
    }

    private Map<String, Object> signUp() {
        String email = p("email");
        String password = p("password");
        if (empty(email) || empty(password)) {
            return intFail(1, "Please enter your e-mail and password.");
        }
        Account a = store.accountByEmail(email);
        if (a != null && (a.password != null || a.type != Store.TYPE_NORMAL)) {
            return intFail(2, "This e-mail is already registered.");
        }
        if (a == null) {
            a = store.newAccount(email.trim(), password, p("firstname"), p("lastname"), Store.TYPE_NORMAL);
        } else {
            // an account made when someone invited this address: its owner now claims it
            a.password = password;
            a.firstName = p("firstname");
            a.lastName = p("lastname");
            a.modified = Store.now();
        }
        if (device != null) {
            store.bind(device, a);
        }
        return profile(a);
    }

    private Map<String, Object> logout() {
        if (device == null) {
            return intFail(1, "Unknown device.");
        }
        store.bind(device, store.guestAccount(device.udid));
        return obj("ret", 0, "error", "None");
    }

    private Map<String, Object> profile(Account a) {
        Map<String, Object> profile = obj("ID", String.valueOf(a.id), "UserID", a.email,
                "Password", a.password != null ? a.password : "", "FirstName", str(a.firstName),
                "LastName", str(a.lastName), "Type", String.valueOf(a.type),
                "ExpiredDate", str(a.expireDate), "CreateDate", store.format(a.created));
        return obj("ret", 0, "error", "None", "profile", profile);
    }

    // ---------------------------------------------------------------- events

    private Map<String, Object> getAllEventList() {
        Rec entry = store.events.get(device.eventId);
        String name = p("devicename");
        if (!empty(name) && !name.equals(entry.fields.get("DeviceName"))) {
            entry.fields.put("DeviceName", name);
            store.touch(entry);
        }
        Integer phoneType = number(p("phonetype"));
        if (phoneType != null && !phoneType.equals(entry.fields.get("WeekendFlag"))) {
            entry.fields.put("WeekendFlag", phoneType);
            entry.fields.put("Rank", phoneType);
            store.touch(entry);
        }
        long since = store.parse(p("lastdatetime"));
        if (since < device.bound) {
            since = -1;
        }
        List<Object> mine = new ArrayList<Object>();
        List<Object> invites = new ArrayList<Object>();
        List<Object> follow = new ArrayList<Object>();
        List<Object> portals = new ArrayList<Object>();
        for (Rec e : store.events.values()) {
            if (Store.PORTAL.equals(e.kind)) {
                portals.add(entry(e, since));
            } else if (e.accountId == me.id) {
                mine.add(entry(e, since));
            }
        }
        for (Relation r : store.relations.values()) {
            Rec e = store.events.get(r.eventId);
            if (r.accountId == me.id && e != null && e.accountId != me.id) {
                if (r.confirm == 1) {
                    invites.add(entry(e, since));
                } else if (r.confirm == 2) {
                    follow.add(entry(e, since));
                }
            }
        }
        List<Object> channels = new ArrayList<Object>();
        for (int i = 0; i < me.channels.size(); i++) {
            String c = me.channels.get(i);
            channels.add(obj("ID", i + 1, "AccountID", me.id, "Title", c, "ShortName", c, "m_ChannelTitle", c,
                    "Type", 0, "CreateDate", store.format(me.created)));
        }
        return obj("discover1", portals, "me", mine, "invites", invites, "follow", follow, "channel", channels,
                "action", "getAllEventList-" + store.format(Store.now()));
    }

    /** An event of a list reply: only {ID} when unchanged since the client's last sync. */
    private Map<String, Object> entry(Rec e, long since) {
        long modified = e.modified;
        Account owner = store.accounts.get(e.accountId);
        if (owner != null) {
            modified = Math.max(modified, owner.modified);
        }
        Relation r = store.relation(me.id, e.id);
        if (r != null) {
            modified = Math.max(modified, r.modified);
        }
        if (since >= 0 && modified < since) {
            return obj("ID", e.id);
        }
        return eventJson(e);
    }

    private Map<String, Object> eventJson(Rec e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", e.id);
        m.putAll(e.fields);
        if (m.get("DeviceName") == null) {
            m.put("DeviceName", "");
        }
        if (m.get("InviteFlag") == null) {
            m.put("InviteFlag", 0);
        }
        Account owner = store.accounts.get(e.accountId);
        if (owner != null) {
            m.put("EMail", owner.email);
            m.put("FirstName", owner.firstName);
            m.put("LastName", owner.lastName);
            m.put("AccountID", String.valueOf(owner.id));
        }
        m.put("CreateDate", store.format(e.created));
        m.put("m_CreateDate", e.created);
        m.put("ModifyDate", store.format(e.modified));
        if (Store.DEVICE.equals(e.kind)) {
            Device d = store.devices.get(e.fields.get("DeviceID"));
            if (d != null && d.lat != null) {
                m.put("Lat", d.lat);
                m.put("Log", d.log);
                m.put("Address", d.address);
            }
            // the device's own entry carries its account's premium date and points
            if (owner != null && owner.expireDate != null && owner.expireDate.length() > 0) {
                m.put("ExpireDate", owner.expireDate);
            }
            m.put("m_OtherInfo", String.valueOf(owner != null ? owner.points : 0));
        }
        Rec latest = null;
        for (int k = 0; k < KINDS.length; k++) {
            List<Rec> list = store.itemsOf(e.id, KINDS[k]);
            long time = -1;
            for (Rec r : list) {
                time = Math.max(time, r.modified);
                if (latest == null || r.created >= latest.created) {
                    latest = r;
                }
            }
            m.put(TOTALS[k], list.size());
            m.put(LATEST[k], time);
        }
        if (latest != null) {
            int k = kindIndex(latest.kind);
            Object sub = Store.CHAT.equals(latest.kind) ? latest.fields.get("SubType") : latest.fields.get("Type");
            String item = latest.created + "," + latest.id + "," + SERVER_TYPES[k] + "," + (sub != null ? sub : 0)
                    + "," + str((String) latest.fields.get("Title")).replace(',', ' ');
            if (Store.PHOTO.equals(latest.kind) && latest.fields.get("Url") != null) {
                item += "," + latest.fields.get("Url");
            }
            m.put("LatestItem", item);
        }
        Rec lastPin = newest(store.itemsOf(e.id, Store.MAP));
        if (lastPin != null && lastPin.fields.get("Lat") != null) {
            Object radius = lastPin.fields.get("Radius");
            m.put("LatestLatLog", lastPin.fields.get("Lat") + "," + lastPin.fields.get("Log") + ","
                    + (radius != null ? radius : 0));
        }
        Rec lastPhoto = newest(store.itemsOf(e.id, Store.PHOTO));
        if (lastPhoto != null) {
            m.put("m_FirstPhotoUrl", lastPhoto.fields.get("Url"));
        }
        int followers = 0;
        int checkedIn = 0;
        long now = Store.now();
        for (Relation r : store.relations.values()) {
            if (r.eventId == e.id && r.confirm == 2) {
                followers++;
                if (r.checkIn != null && r.checkIn <= now && r.checkOut != null && r.checkOut >= now) {
                    checkedIn++;
                }
            }
        }
        m.put("TotalFollower", followers);
        m.put("TotalCheckinFollower", checkedIn);
        Relation r = store.relation(me.id, e.id);
        m.put("m_ShareToFriend", r != null ? r.share : 0);
        int[] today = store.daily.get(e.id + ":" + me.id + ":" + store.format(Store.now()).substring(0, 10));
        m.put("m_NtCount", today != null ? today[0] : 0);
        m.put("m_RcCount", today != null ? today[1] : 0);
        if (r != null) {
            m.put("m_RelationID", r.id);
            m.put("m_ConfirmFlag", r.confirm);
            if (r.checkIn != null) {
                m.put("m_CheckInDate", store.format(r.checkIn));
            }
            if (r.checkOut != null) {
                m.put("m_CheckOutDate", store.format(r.checkOut));
            }
        }
        return m;
    }

    private Map<String, Object> getEventList() {
        List<Object> list = new ArrayList<Object>();
        for (Rec e : store.events.values()) {
            if (Store.DEVICE.equals(e.kind) && e.accountId == me.id) {
                list.add(eventJson(e));
            }
        }
        return obj("location", list);
    }

    private Map<String, Object> addEvent() {
        Rec e;
        boolean create = empty(p("id"));
        if (create) {
            e = store.newEvent(Store.EVENT, me.id);
            e.fields.put("Type", 3);
            e.fields.put("Rank", 0);
            e.fields.put("WeekendFlag", 11);
            Long created = longNumber(p("createdate"));
            if (created != null && created > 0) {
                e.created = created;
            }
        } else {
            e = store.events.get(number(p("id")));
            if (e == null || !Store.EVENT.equals(e.kind)) {
                return obj("error", "Event not found.");
            }
            if (e.accountId != me.id) {
                return obj("error", "Only the host can change this event.");
            }
        }
        String[][] names = {{"title", "DeviceName"}, {"address", "Address"}, {"description", "Description"},
                {"inviteflag", "InviteFlag"}, {"postphotoflag", "PostPhotoFlag"}, {"weekendflag", "WeekendFlag"},
                {"shareflag", "ShareFlag"}, {"startup", "StartUp"}, {"points", "Points"}};
        for (String[] n : names) {
            set(e, n[0], n[1]);
        }
        setLocation(e, p("geocode"));
        Long checkIn = longNumber(p("checkintime2"));
        if (checkIn != null) {
            e.fields.put("CheckInTime", checkIn);
        }
        Long checkOut = longNumber(p("checkouttime2"));
        if (checkOut != null) {
            e.fields.put("CheckOutTime", checkOut);
        }
        Integer days = number(p("expireday"));
        if (days != null) {
            if (days > 0) {
                e.fields.put("ExpireDate", store.format(Store.now() + days * 86400000L));
            } else {
                e.fields.remove("ExpireDate");
            }
        }
        invite(e, p("followers"));
        store.touch(e);
        return obj("error", "None", "id", String.valueOf(e.id));
    }

    private Map<String, Object> deleteEvent() {
        Rec e = store.events.get(number(p("id")));
        if (e == null || !Store.EVENT.equals(e.kind)) {
            return fail("Event not found.");
        }
        if (e.accountId != me.id) {
            return fail("Only the host can delete this event.");
        }
        store.deleteEvent(e);
        return ok();
    }

    private Map<String, Object> getDiscoverList() {
        String keyword = str(p("keywords")).trim();
        Double[] origin = location(p("geocode"));
        if (origin == null && device.lat != null) {
            origin = new Double[] {device.lat, device.log};
        }
        List<Rec> found = new ArrayList<Rec>();
        String title = keyword;
        final Map<Rec, Double> distances = new HashMap<Rec, Double>();
        if ("2".equals(p("discoverflag"))) {
            // nearby: "distance:<miles>"
            Double miles = decimal(keyword.substring(keyword.indexOf(':') + 1));
            if (miles != null && origin != null) {
                for (Rec e : store.events.values()) {
                    Double lat = (Double) e.fields.get("Lat");
                    Double log = (Double) e.fields.get("Log");
                    if (visible(e) && lat != null && log != null && (lat != 0 || log != 0)) {
                        double d = Store.distance(origin[0], origin[1], lat, log);
                        if (d <= miles * 1609.344) {
                            found.add(e);
                            distances.put(e, d);
                        }
                    }
                }
                Collections.sort(found, new Comparator<Rec>() {
                    public int compare(Rec a, Rec b) {
                        return Double.compare(distances.get(a), distances.get(b));
                    }
                });
            }
        } else if (keyword.matches("\\d+(\\.\\d+)?")) {
            // an event id, or "id.originalId": the event and the events branched from it
            for (String part : keyword.split("\\.")) {
                Integer id = number(part);
                for (Rec e : store.events.values()) {
                    if (visible(e) && (e.id == id || id.equals(e.fields.get("OriginalID"))) && !found.contains(e)) {
                        found.add(e);
                    }
                }
            }
            if (found.size() > 0) {
                title = str((String) found.get(0).fields.get("DeviceName"));
            }
        } else if (keyword.contains("@")) {
            // a person's channel: the events of that account
            Account a = store.accountByEmail(keyword);
            if (a != null) {
                title = (str(a.firstName) + " " + str(a.lastName)).trim();
                for (Rec e : store.events.values()) {
                    if (e.accountId == a.id && Store.EVENT.equals(e.kind) && visible(e)) {
                        found.add(e);
                    }
                }
            }
        } else {
            String k = keyword.toLowerCase();
            for (Rec e : store.events.values()) {
                if (visible(e) && (k.length() == 0 || contains(e.fields, k, "DeviceName", "Description", "Address",
                        "Info"))) {
                    found.add(e);
                }
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (Rec e : found) {
            Map<String, Object> m = eventJson(e);
            if (origin != null && e.fields.get("Lat") != null) {
                Double d = distances.get(e);
                m.put("m_Distance", d != null ? d : Store.distance(origin[0], origin[1], (Double) e.fields.get("Lat"),
                        (Double) e.fields.get("Log")));
            }
            list.add(m);
        }
        Map<String, Object> reply = obj("location", list);
        if (!title.equals(keyword)) {
            // a channel of an event or a person is titled by its name; a plain keyword has no title
            reply.put("channeltitle", title);
        }
        return reply;
    }

    /** Events anyone may find: not private, or the caller's own or related ones. */
    private boolean visible(Rec e) {
        if (!Store.EVENT.equals(e.kind) && !Store.DOMAIN.equals(e.kind)) {
            return false;
        }
        return !Integer.valueOf(0).equals(e.fields.get("WeekendFlag")) || e.accountId == me.id
                || store.relation(me.id, e.id) != null;
    }

    private Map<String, Object> likeChannel() {
        String keyword = str(p("keyword")).trim().toLowerCase();
        if (keyword.length() == 0) {
            return fail("No channel.");
        }
        boolean has = me.channels.contains(keyword);
        if ("1".equals(p("flag")) && !has) {
            me.channels.add(keyword);
        } else if ("0".equals(p("flag")) && has) {
            me.channels.remove(keyword);
        }
        Rec collection = store.events.get(me.collectionId);
        StringBuilder info = new StringBuilder();
        for (String c : me.channels) {
            info.append(info.length() > 0 ? "," : "").append(c);
        }
        collection.fields.put("Info", info.toString());
        store.touch(collection);
        return ok();
    }

    private Map<String, Object> addDomainFollow() {
        String domain = str(p("domain")).trim().toLowerCase().replaceFirst("^[a-z]+://", "");
        if (domain.indexOf('/') >= 0) {
            domain = domain.substring(0, domain.indexOf('/'));
        }
        if (domain.length() == 0) {
            return obj("error", "No domain.");
        }
        Rec e = null;
        for (Rec d : store.events.values()) {
            if (Store.DOMAIN.equals(d.kind) && domain.equals(d.fields.get("DeviceName"))) {
                e = d;
            }
        }
        if (e == null) {
            e = store.newEvent(Store.DOMAIN, store.system.id);
            e.fields.put("DeviceName", domain);
            e.fields.put("Description", "http://" + domain);
            e.fields.put("Type", 4);
            e.fields.put("StartUp", 0);
            e.fields.put("WeekendFlag", 12);
        }
        store.relate(me.id, e.id, 2);
        return obj("error", "None", "id", String.valueOf(e.id));
    }

    // ---------------------------------------------------------------- followers

    private Map<String, Object> getFollower() {
        Rec e = store.events.get(number(p("id")));
        List<Object> list = new ArrayList<Object>();
        if (e != null) {
            Account owner = store.accounts.get(e.accountId);
            if (owner != null && owner.type != Store.TYPE_SYSTEM) {
                list.add(person(e, owner, null));
            }
            for (Relation r : store.relations.values()) {
                if (r.eventId == e.id && r.confirm > 0) {
                    list.add(person(e, store.accounts.get(r.accountId), r));
                }
            }
        }
        return obj("follow", list);
    }

    /** A follower of an event, as the follower list shows it. */
    private Map<String, Object> person(Rec e, Account a, Relation r) {
        Map<String, Object> m = obj("ID", e.id, "AccountID", String.valueOf(a.id), "EMail", a.email,
                "FirstName", a.firstName, "LastName", a.lastName, "Type", e.fields.get("Type"),
                "WeekendFlag", e.fields.get("WeekendFlag"));
        if (r != null) {
            m.put("m_RelationID", r.id);
            m.put("m_ConfirmFlag", r.confirm);
            if (r.checkIn != null) {
                m.put("m_CheckInDate", store.format(r.checkIn));
            }
            if (r.checkOut != null) {
                m.put("m_CheckOutDate", store.format(r.checkOut));
            }
        } else {
            m.put("m_ConfirmFlag", 2);
        }
        for (Device d : store.devices.values()) {
            if (d.accountId == a.id && d.lat != null) {
                m.put("Lat", d.lat);
                m.put("Log", d.log);
            }
        }
        return m;
    }

    private Map<String, Object> addFollower() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return obj("error", "Event not found.");
        }
        String email = str(p("email")).trim();
        if (!email.contains("@")) {
            return obj("error", "Please enter an e-mail address.");
        }
        Account a = account(email);
        if (a.id == e.accountId) {
            return obj("error", "This is the host of the event.");
        }
        if (store.relation(a.id, e.id) == null) {
            store.relate(a.id, e.id, 1);
        }
        return obj("error", "None");
    }

    private Map<String, Object> deleteFollow() {
        Relation r = store.relations.get(number(p("rid")));
        if (r == null) {
            return fail("No such follower.");
        }
        Rec e = store.events.get(r.eventId);
        if (r.accountId != me.id && (e == null || e.accountId != me.id)) {
            return fail("Only the host can remove a follower.");
        }
        store.removeRelation(r);
        return ok();
    }

    private Map<String, Object> confirmFollow() {
        Integer confirm = number(p("confirm"));
        if (confirm == null) {
            return fail("No confirm flag.");
        }
        List<Integer> ids = ids(p("id"), p("selection"));
        int done = 0;
        for (Integer id : ids) {
            Rec e = store.events.get(id);
            if (e == null || e.accountId == me.id) {
                continue;
            }
            Relation r = store.relation(me.id, id);
            if (confirm == 0) {
                if (r != null) {
                    store.removeRelation(r);
                }
            } else {
                store.relate(me.id, id, confirm);
            }
            done++;
        }
        return done > 0 ? ok() : fail("Event not found.");
    }

    private Map<String, Object> forwardFollower() {
        Rec from = store.events.get(number(p("id")));
        Rec to = store.events.get(number(p("targetid")));
        if (from == null || to == null || to.accountId != me.id) {
            return fail("Event not found.");
        }
        List<Relation> source = new ArrayList<Relation>();
        for (Relation r : store.relations.values()) {
            if (r.eventId == from.id && r.confirm > 0) {
                source.add(r);
            }
        }
        for (Relation r : source) {
            if (r.accountId != to.accountId && store.relation(r.accountId, to.id) == null) {
                store.relate(r.accountId, to.id, 1);
            }
        }
        return ok();
    }

    private Map<String, Object> getFollowing() {
        Integer confirm = number(p("confirm"));
        Integer source = number(p("sourceid"));
        int accountId = source != null && source > 0 ? source : me.id;
        List<Object> list = new ArrayList<Object>();
        for (Relation r : store.relations.values()) {
            Rec e = store.events.get(r.eventId);
            if (r.accountId == accountId && e != null && r.confirm > 0
                    && (confirm == null || confirm == 0 || confirm == r.confirm)) {
                list.add(eventJson(e));
            }
        }
        return obj("follow", list);
    }

    private Map<String, Object> getExpiredList() {
        List<Object> list = new ArrayList<Object>();
        long now = Store.now();
        for (Rec e : store.events.values()) {
            long expire = store.parse((String) e.fields.get("ExpireDate"));
            Relation r = store.relation(me.id, e.id);
            if (Store.EVENT.equals(e.kind) && expire >= 0 && expire < now
                    && (e.accountId == me.id || r != null && r.confirm == 2)) {
                list.add(eventJson(e));
            }
        }
        return obj("event", list);
    }

    private Map<String, Object> timeline() {
        Integer eventId = number(p("id"));
        Integer accountId = number(p("fid"));
        StringBuilder html = new StringBuilder("<ul>");
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : store.items.values()) {
            if (eventId != null && r.eventId == eventId && !Store.COMMENT.equals(r.kind)
                    && (accountId == null || r.accountId == Math.abs(accountId))) {
                list.add(r);
            }
        }
        sortByTime(list);
        for (Rec r : list) {
            html.append("<li>").append(store.format(r.takenTime)).append(' ').append(r.kind).append(": ")
                    .append(html(text(r))).append("</li>");
        }
        return obj("content", html.append("</ul>").toString());
    }

    private Map<String, Object> domainReport() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return obj("content", "");
        }
        Map<String, Object> m = eventJson(e);
        StringBuilder s = new StringBuilder(html(str((String) e.fields.get("DeviceName"))));
        for (String total : TOTALS) {
            s.append("<br/>").append(total.substring(5)).append(": ").append(m.get(total));
        }
        s.append("<br/>Followers: ").append(m.get("TotalFollower"));
        for (String key : new String[] {"Feed", "Graph"}) {
            if (e.fields.get(key) != null) {
                s.append("<br/>").append(key).append(": ").append(html(e.fields.get(key).toString()));
            }
        }
        return obj("content", s.toString());
    }

    private Map<String, Object> userProfile() {
        Account a = store.accounts.get(number(p("aid")));
        if (a == null) {
            a = store.accountByEmail(p("email"));
        }
        if (a == null) {
            return obj("content", "");
        }
        int events = 0;
        for (Rec e : store.events.values()) {
            if (Store.EVENT.equals(e.kind) && e.accountId == a.id) {
                events++;
            }
        }
        return obj("content", html((str(a.firstName) + " " + str(a.lastName)).trim()) + "<br/>" + html(a.email)
                + "<br/>Since " + store.format(a.created) + "<br/>Events: " + events);
    }

    private Map<String, Object> photoComment() {
        Integer pid = number(p("pid"));
        StringBuilder html = new StringBuilder("<ul>");
        for (Rec c : store.comments(pid != null ? pid : 0, 2)) {
            Account a = store.accounts.get(c.accountId);
            html.append("<li>").append(html((str(a.firstName) + " " + str(a.lastName)).trim())).append(": ")
                    .append(html(str((String) c.fields.get("Message")))).append("</li>");
        }
        return obj("content", html.append("</ul>").toString());
    }

    // ---------------------------------------------------------------- items

    private Map<String, Object> itemList(String verb, String kind) {
        Integer eventId = number(p("id"));
        List<Rec> list = eventId != null ? store.itemsOf(eventId, kind) : new ArrayList<Rec>();
        Integer type = number(p("type"));
        if (type != null && type != 0 && (Store.CHAT.equals(kind) || Store.MAP.equals(kind))) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!type.equals(list.get(i).fields.get("Type"))) {
                    list.remove(i);
                }
            }
        }
        sortByTime(list);
        Integer index = number(p("index"));
        Integer max = number(p("maxcount"));
        int from = Math.min(index != null && index > 0 ? index : 0, list.size());
        int to = max != null && max > 0 ? Math.min(list.size(), from + max) : list.size();
        long since = store.parse(p("lastdatetime"));
        List<Object> out = new ArrayList<Object>();
        for (Rec r : list.subList(from, to)) {
            out.add(since >= 0 && r.modified < since ? obj("ID", r.id) : itemJson(r));
        }
        return obj("follow", out, "action", verb + "-" + store.format(Store.now()));
    }

    private Map<String, Object> itemJson(Rec r) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", r.id);
        m.putAll(r.fields);
        m.remove("AllowPin");
        // the app unboxes both ids of every item (Entity.checkNudge, the tiles): 0 when not set
        if (m.get("OriginalID") == null) {
            m.put("OriginalID", 0);
        }
        if (m.get("FromID") == null) {
            m.put("FromID", 0);
        }
        m.put("FollowingID", r.eventId);
        m.put("AccountID", String.valueOf(r.accountId));
        Account a = store.accounts.get(r.accountId);
        if (a != null) {
            m.put("m_FirstName", a.firstName);
            m.put("m_LastName", a.lastName);
        }
        m.put("TakenTime", r.takenTime);
        m.put("CreateDate", store.format(r.created));
        m.put("ModifyDate", store.format(r.modified));
        if ((Store.PHOTO.equals(r.kind) || Store.CHAT.equals(r.kind)) && !m.containsKey("Radius")) {
            // photos and chats always carry their area's radius, 0 when they have none
            m.put("Radius", 0d);
        }
        int k = kindIndex(r.kind);
        m.put("CommentCount", store.comments(r.id, SERVER_TYPES[k]).size());
        Rec e = store.events.get(r.eventId);
        if (e != null && (Store.CHAT.equals(r.kind) || Store.LIKE.equals(r.kind))) {
            m.put("m_EventTitle", e.fields.get("DeviceName"));
        }
        if (Store.QUIZ.equals(r.kind)) {
            Answer answer = store.answers.get(r.id + ":" + me.id);
            if (answer != null) {
                m.put("Answer", answer.answer);
                m.put("m_YourAnswer", answer.answer);
                m.put("CorrectAnswer", answer.correct);
                m.put("AnswerFlag", 1);
            }
        }
        return m;
    }

    private Map<String, Object> addItem(String kind, String idName) {
        Rec r;
        boolean create = empty(p(idName));
        if (create) {
            Rec e = store.events.get(number(p("id")));
            if (e == null) {
                return fail("Event not found.");
            }
            r = store.newItem(kind, e.id, me.id);
        } else {
            r = item(number(p(idName)), kind);
            if (r == null) {
                return fail("Item not found.");
            }
        }
        for (Map.Entry<String, String> f : ITEM_FIELDS.entrySet()) {
            set(r, f.getKey(), f.getValue());
        }
        setLocation(r, p("geocode"));
        Double[] at = location(p("geocode"));
        if (Store.PHOTO.equals(kind) && empty(p("address")) && at != null) {
            // a photo sent without an address gets the one the reverse geocoder gives its place
            r.fields.put("Address", StubServer.address(at[0], at[1]));
        }
        Long taken = longNumber(p("takentime"));
        if (taken != null && taken > 0) {
            r.takenTime = taken;
        }
        if (create && Store.PHOTO.equals(kind) && r.fields.get("Type") == null) {
            r.fields.put("Type", 4);
        }
        if (create && Store.CHAT.equals(kind) && r.fields.get("Type") == null) {
            r.fields.put("Type", 1);
        }
        Account to = empty(p("to")) ? null : knownAccount(p("to").split(",")[0].trim());
        if (to != null) {
            // an item for one person: the others see it as a private item
            r.to = p("to");
            r.fields.put("OriginalID", -to.id);
            r.fields.put("FromID", -2);
        }
        store.touch(r);
        Map<String, Object> reply = ok();
        Map<String, Object> item = itemJson(r);
        // the app takes the item of this reply as it is (lists it parses), so its files are
        // whole addresses on the file host
        for (String[] f : new String[][] {{"Url", "photo"}, {"AudioUrl", "file"}}) {
            Object name = item.get(f[0]);
            if (name instanceof String && !((String) name).startsWith("http") && (Store.PHOTO.equals(kind) || f[1].equals("file"))) {
                item.put(f[0], FILE_HOST + "/" + f[1] + "/" + r.eventId + "/" + name);
            }
        }
        reply.put("item", item);
        if (create && Store.CHAT.equals(kind) && empty(p("audiourl")) && !empty(p("message"))) {
            Map<String, Object> auto = auto(r, p("message").trim().toLowerCase(), location(p("geocode")));
            if (auto != null) {
                reply.put("auto", auto);
            }
        }
        return reply;
    }

    /**
     * Items elsewhere that a posted message names: their text or tags contain it, and when the
     * message came with an area ("lat,log,radius", not 0,0) they lie in that area. Items of the
     * poster's own events count too, whether anyone else may find those events or not. A leading
     * "#" (a tag) or "&" (a place timeline's search) is not part of the keyword.
     */
    private Map<String, Object> auto(Rec chat, String keyword, Double[] area) {
        if (keyword.startsWith("#") || keyword.startsWith("&")) {
            keyword = keyword.substring(1);
        }
        boolean inArea = area != null && (area[0] != 0 || area[1] != 0);
        Map<String, Object> auto = new LinkedHashMap<String, Object>();
        int total = 0;
        for (String kind : KINDS) {
            List<Object> found = new ArrayList<Object>();
            for (Rec r : store.items.values()) {
                Rec e = store.events.get(r.eventId);
                if (!r.kind.equals(kind) || r.eventId == chat.eventId || e == null || !visible(e) && e.accountId != me.id
                        || found.size() >= 20) {
                    continue;
                }
                boolean match = keyword.length() > 0 && (contains(r.fields, keyword, "Title", "Message",
                        "Description", "Content", "Address") || r.tags.contains(keyword));
                if (match && inArea) {
                    Double lat = (Double) r.fields.get("Lat");
                    Double log = (Double) r.fields.get("Log");
                    match = lat != null && log != null && (lat != 0 || log != 0)
                            && Store.distance(area[0], area[1], lat, log) <= (area[2] != null ? area[2] : 15000);
                }
                if (match) {
                    found.add(itemJson(r));
                }
            }
            auto.put(kind, found);
            total += found.size();
        }
        return total > 0 ? auto : null;
    }

    private Map<String, Object> deleteItems(String kind, String idName) {
        int done = 0;
        // id "0" with no selection deletes all items of the kind in the event
        String selection = "0".equals(p(idName)) && empty(p("selection")) ? "!" + p("id") : p("selection");
        for (Integer id : ids(kind, p(idName), selection)) {
            Rec r = item(id, kind);
            Rec e = r != null ? store.events.get(r.eventId) : null;
            if (r != null && (r.accountId == me.id || e != null && e.accountId == me.id)) {
                store.deleteItem(r, SERVER_TYPES[kindIndex(kind)]);
                done++;
            }
        }
        return done > 0 ? ok() : fail("Item not found.");
    }

    private Map<String, Object> forward(String kind, String idName) {
        Rec target = store.events.get(number(p("id")));
        if (target == null) {
            return fail("Event not found.");
        }
        int done = 0;
        for (Integer id : ids(kind, p(idName), p("selection"))) {
            Rec src = item(id, kind);
            if (src != null) {
                Rec copy = copy(src, target.id);
                for (String name : new String[] {"title", "message", "description", "audiourl", "timer"}) {
                    set(copy, name, ITEM_FIELDS.get(name));
                }
                store.touch(copy);
                done++;
            }
        }
        return done > 0 ? ok() : fail("Item not found.");
    }

    /** Pins a copy of an item into another event, counting the pin on the original. */
    private Rec copy(Rec src, int eventId) {
        Rec copy = store.newItem(src.kind, eventId, me.id);
        copy.fields.putAll(src.fields);
        copy.fields.put("OriginalID", src.id);
        copy.fields.put("FromID", 0);
        copy.fields.put("m_OrgEventID", src.eventId);
        copy.fields.remove("m_PinTotal");
        copy.takenTime = Store.now();
        Object pins = src.fields.get("m_PinTotal");
        src.fields.put("m_PinTotal", (pins != null ? (Integer) pins : 0) + 1);
        store.touch(src);
        Rec from = store.events.get(src.eventId);
        if (from != null && Store.LIKE.equals(src.kind)) {
            copy.fields.put("m_FromEventID", from.id);
            copy.fields.put("m_FromEventTitle", from.fields.get("DeviceName"));
        }
        return copy;
    }

    private Map<String, Object> removeAllChat() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return obj("error", "Event not found.");
        }
        Integer type = number(p("type"));
        for (Rec r : store.itemsOf(e.id, Store.CHAT)) {
            if ((type == null || type == 0 || type.equals(r.fields.get("Type")))
                    && (e.accountId == me.id || r.accountId == me.id)) {
                store.deleteItem(r, 6);
            }
        }
        return obj("error", "None");
    }

    private Map<String, Object> getPhotoTotal() {
        Integer id = number(p("id"));
        return obj("error", "None", "total", id != null ? store.itemsOf(id, Store.PHOTO).size() : 0);
    }

    private Map<String, Object> addFile() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return fail("Event not found.");
        }
        Rec r = store.newItem(Store.CHAT, e.id, me.id);
        Integer type = number(p("type"));
        r.fields.put("Type", 1);
        r.fields.put("SubType", type != null ? type : 0);
        r.fields.put("Title", p("title"));
        r.fields.put("Message", str(p("title")));
        r.fields.put("PageUrl", p("url"));
        if (type != null && type == 3) {
            r.fields.put("AudioUrl", p("url"));
        }
        r.fields.put("ExtraInfo", str(p("size")) + "," + str(p("duration")));
        Long taken = longNumber(p("takentime"));
        if (taken != null && taken > 0) {
            r.takenTime = taken;
        }
        store.touch(r);
        return ok();
    }

    // ---------------------------------------------------------------- comments and answers

    private Map<String, Object> getCommentList() {
        if (!empty(p("pid"))) {
            // the comments of a photo, as chats
            List<Object> list = new ArrayList<Object>();
            for (Rec c : store.comments(number(p("pid")), 2)) {
                Map<String, Object> m = commentJson(c);
                m.put("Type", 1);
                list.add(m);
            }
            return obj("chat", list);
        }
        Integer tid = number(p("tid"));
        Integer type = number(p("type"));
        List<Object> list = new ArrayList<Object>();
        if (tid != null && type != null) {
            for (Rec c : store.comments(tid, type)) {
                list.add(commentJson(c));
            }
        }
        return obj("follow", list);
    }

    private Map<String, Object> commentJson(Rec c) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", c.id);
        m.putAll(c.fields);
        m.put("AccountID", String.valueOf(c.accountId));
        m.put("FollowingID", c.eventId);
        m.put("CreateDate", store.format(c.created));
        m.put("TakenTime", c.created);
        Account a = store.accounts.get(c.accountId);
        if (a != null) {
            m.put("m_FirstName", a.firstName);
            m.put("m_LastName", a.lastName);
        }
        return m;
    }

    private Map<String, Object> addComment() {
        return comment(number(p("id")), number(p("tid")), number(p("type")), p("message"), p("audiourl"));
    }

    private Map<String, Object> addPhotoComment() {
        return comment(number(p("id")), number(p("pid")), 2, p("comment"), null);
    }

    private Map<String, Object> comment(Integer eventId, Integer tid, Integer type, String message, String audio) {
        Rec e = eventId != null ? store.events.get(eventId) : null;
        if (e == null || tid == null || type == null) {
            return fail("Event not found.");
        }
        if (empty(message) && empty(audio)) {
            return fail("Empty comment.");
        }
        Rec c = store.newItem(Store.COMMENT, e.id, me.id);
        c.fields.put("Type", type);
        c.fields.put("TargetID", tid);
        c.fields.put("Message", message);
        c.fields.put("AudioUrl", empty(audio) ? null : audio);
        store.touch(c);
        store.touch(type == 1 ? e : store.items.get(tid));
        Map<String, Object> reply = ok();
        reply.put("item", commentJson(c));
        return reply;
    }

    private Map<String, Object> deleteComment() {
        Rec c = item(number(p("cid")), Store.COMMENT);
        Rec e = c != null ? store.events.get(c.eventId) : null;
        if (c == null || c.accountId != me.id && (e == null || e.accountId != me.id)) {
            return fail("Comment not found.");
        }
        store.deleteItem(c, 0);
        store.touch(Integer.valueOf(1).equals(c.fields.get("Type")) ? e : store.items.get((Integer) c.fields.get("TargetID")));
        return ok();
    }

    /**
     * Answers of this account: tid, answer and correctanswer are lists (comma separated) of the
     * same length; with no tid, type 4 clears all the account's answers in the event, 5 the wrong ones.
     */
    private Map<String, Object> addAnswer() {
        Integer eventId = number(p("id"));
        if (eventId == null || store.events.get(eventId) == null) {
            return fail("Event not found.");
        }
        if (empty(p("tid"))) {
            String command = p("type");
            for (Rec q : store.itemsOf(eventId, Store.QUIZ)) {
                Answer a = store.answers.get(q.id + ":" + me.id);
                if (a != null && ("4".equals(command) || "5".equals(command) && a.correct == 0)) {
                    store.answers.remove(q.id + ":" + me.id);
                    store.touch(q);
                }
            }
            return ok();
        }
        String[] tids = p("tid").split(",");
        String[] answers = str(p("answer")).split(",", -1);
        String[] corrects = str(p("correctanswer")).split(",", -1);
        for (int i = 0; i < tids.length; i++) {
            Rec q = item(number(tids[i].trim()), Store.QUIZ);
            if (q == null) {
                continue;
            }
            String key = q.id + ":" + me.id;
            Answer old = store.answers.get(key);
            Answer a = new Answer();
            a.answer = i < answers.length ? answers[i] : "";
            a.correct = i < corrects.length && "1".equals(corrects[i].trim()) ? 1 : 0;
            store.answers.put(key, a);
            if (a.correct == 1 && (old == null || old.correct == 0)) {
                Object points = q.fields.get("Points");
                me.points += points != null ? (Integer) points : 0;
                me.modified = Store.now();
            }
            store.touch(q);
        }
        return ok();
    }

    private Map<String, Object> getJustForYouList() {
        String what = str(p("what"));
        String field = what.equals("now") || what.equals("follow") || what.equals("event_list")
                || what.equals("browser") ? what : "event";
        Integer eventId = number(what);
        List<Rec> list = new ArrayList<Rec>();
        for (Rec r : store.items.values()) {
            Rec e = store.events.get(r.eventId);
            if (Store.COMMENT.equals(r.kind) || e == null) {
                continue;
            }
            Relation rel = store.relation(me.id, e.id);
            boolean own = e.accountId == me.id;
            boolean followed = rel != null && rel.confirm == 2;
            boolean take;
            if (field.equals("now")) {
                take = own || followed;
            } else if (field.equals("follow")) {
                take = followed;
            } else if (field.equals("event_list")) {
                take = own;
            } else if (field.equals("browser")) {
                take = Store.LIKE.equals(r.kind) && (own || followed);
            } else {
                take = eventId != null ? r.eventId == eventId
                        : visible(e) && contains(r.fields, what.toLowerCase(), "Title", "Message", "Description");
            }
            if (take) {
                list.add(r);
            }
        }
        sortByTime(list);
        List<Object> out = new ArrayList<Object>();
        for (Rec r : list.subList(0, Math.min(50, list.size()))) {
            Map<String, Object> item = itemJson(r);
            int k = kindIndex(r.kind);
            Map<String, Object> m = obj("ID", r.id, "FollowingID", r.eventId, "AccountID", item.get("AccountID"),
                    "Type", ENTITY_TYPES[k], "Title", item.get("Title"), "CreateDate", item.get("CreateDate"),
                    "ModifyDate", item.get("ModifyDate"), "AudioUrl", item.get("AudioUrl"), "Url", item.get("Url"),
                    "m_FirstName", item.get("m_FirstName"), "m_LastName", item.get("m_LastName"),
                    "Points", item.get("Points"), "description", text(r), "time", r.takenTime,
                    "lat", item.get("Lat"), "log", item.get("Log"), "address", item.get("Address"));
            Rec e = store.events.get(r.eventId);
            m.put("m_FromEventID", e.id);
            m.put("m_FromEventTitle", e.fields.get("DeviceName"));
            if (Store.PHOTO.equals(r.kind)) {
                m.put("photoUrl", item.get("Url"));
            }
            out.add(m);
        }
        return obj(field, out);
    }

    // ---------------------------------------------------------------- tags, nudges, shakes

    private Map<String, Object> tagItem() {
        String tag = str(p("tag")).trim().toLowerCase();
        String kind = kindOfServerType(number(p("itemtype")));
        if (tag.length() == 0 || kind == null) {
            return fail("No tag.");
        }
        int done = 0;
        for (Integer id : ids(kind, p("itemid"), p("selection"))) {
            Rec r = item(id, kind);
            if (r != null) {
                r.tags.add(tag.startsWith("#") ? tag.substring(1) : tag);
                store.touch(r);
                done++;
            }
        }
        return done > 0 ? ok() : fail("Item not found.");
    }

    /** Sends an item to people: a private chat in the event for each of them. */
    private Map<String, Object> nudgeItem() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return fail("Event not found.");
        }
        if (empty(p("to"))) {
            return fail("Please enter an e-mail address.");
        }
        for (String to : p("to").split("[,;\\s]+")) {
            if (to.length() == 0) {
                continue;
            }
            Account a = knownAccount(to);
            if (a == null) {
                return fail("No user " + to + ".");
            }
            Rec r = store.newItem(Store.CHAT, e.id, me.id);
            r.to = to;
            r.fields.put("Type", 1);
            r.fields.put("Title", p("title"));
            r.fields.put("Message", str(p("description")));
            r.fields.put("SubType", number(p("itemtype")) != null ? number(p("itemtype")) : 0);
            r.fields.put("Points", number(p("itemid")) != null ? number(p("itemid")) : 0);
            r.fields.put("OriginalID", -a.id);
            r.fields.put("FromID", -2);
            if (!empty(p("audioUrl"))) {
                r.fields.put("AudioUrl", p("audioUrl"));
            }
            if (!empty(p("timer"))) {
                r.fields.put("Timer", p("timer"));
            }
            if (a.id != e.accountId && store.relation(a.id, e.id) == null) {
                store.relate(a.id, e.id, 1);
            }
            store.touch(r);
        }
        return ok();
    }

    /**
     * Shakes meet when they come from other devices within the time window (timein, seconds) and
     * either the distance (metres) or the same pass code. Type 0 finds friends; types 2 and 16..20
     * offer an event or an item; types 1 and 6..10 receive what was offered (an event is
     * followed, an item is pinned into the receiver's event).
     */
    private Map<String, Object> shake() {
        Integer type = number(p("type"));
        if (type == null) {
            return fail("No shake type.");
        }
        Double lat = decimal(p("lat"));
        Double log = decimal(p("log"));
        Integer timein = number(p("timein"));
        Integer distance = number(p("distance"));
        String passcode = empty(p("passcode")) ? null : p("passcode");
        boolean codeOnly = "1".equals(p("passcodeonly"));
        ShakeRec s = store.newShake();
        s.udid = device.udid;
        s.accountId = me.id;
        s.type = type;
        s.eventId = number(p("eventid")) != null ? number(p("eventid")) : 0;
        s.itemId = number(p("itemid")) != null ? number(p("itemid")) : 0;
        s.lat = lat != null ? lat : 0;
        s.log = log != null ? log : 0;
        s.passcode = passcode;
        if (type == 2 || type >= 16) {
            return obj("ret", true, "total", 0);
        }
        int wanted = type == 0 ? 0 : type == 1 ? 2 : type + 10;
        long window = (timein != null && timein > 0 ? timein : 30) * 1000L;
        List<Object> found = new ArrayList<Object>();
        Set<Integer> seen = new LinkedHashSet<Integer>();
        for (ShakeRec o : store.shakes) {
            if (o == s || o.type != wanted || o.udid.equals(s.udid) || s.time - o.time > window) {
                continue;
            }
            boolean near = !codeOnly && distance != null && (s.lat != 0 || s.log != 0) && (o.lat != 0 || o.log != 0)
                    && Store.distance(s.lat, s.log, o.lat, o.log) <= distance;
            boolean code = passcode != null && passcode.equals(o.passcode);
            if (!near && !code) {
                continue;
            }
            if (type == 0) {
                Device d = store.devices.get(o.udid);
                if (d != null && seen.add(d.eventId)) {
                    found.add(eventJson(store.events.get(d.eventId)));
                }
            } else if (store.delivered.add(o.id + ":" + me.id)) {
                if (type == 1) {
                    Rec e = store.events.get(o.eventId);
                    if (e != null && e.accountId != me.id) {
                        Relation r = store.relation(me.id, e.id);
                        if (r == null || r.confirm != 2) {
                            store.relate(me.id, e.id, 2);
                        }
                        found.add(eventJson(e));
                    }
                } else {
                    Rec src = item(o.itemId, kindOfServerType(wanted == 16 ? 2 : wanted == 17 ? 3 : wanted == 18 ? 4
                            : wanted == 19 ? 5 : 6));
                    Rec target = store.events.get(s.eventId);
                    if (src != null && target != null) {
                        Rec copy = copy(src, target.id);
                        store.touch(copy);
                        found.add(itemJson(copy));
                    }
                }
            }
        }
        return obj("ret", true, "total", found.size(), "friend", found);
    }

    private Map<String, Object> checkIn() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return obj("error", "Event not found.");
        }
        Relation r;
        if (!empty(p("followerid"))) {
            Integer follower = number(p("followerid"));
            r = follower != null ? store.relation(Math.abs(follower), e.id) : null;
            if (r == null && follower != null) {
                r = store.relations.get(follower);
            }
            if (r == null || r.eventId != e.id) {
                return obj("error", "No such follower.");
            }
        } else {
            r = store.relation(me.id, e.id);
            if (r == null) {
                r = store.relate(me.id, e.id, e.accountId == me.id ? 0 : 2);
            }
        }
        long now = Store.now();
        Long in = longNumber(p("checkintime"));
        Long out = longNumber(p("checkouttime"));
        Integer hours = number(p("hour"));
        Integer minutes = number(p("minute"));
        r.checkIn = in != null ? in : now;
        r.checkOut = out != null ? out
                : r.checkIn + (hours != null ? hours : 0) * 3600000L + (minutes != null ? minutes : 0) * 60000L;
        r.modified = now;
        store.touch(e);
        return obj("error", "None");
    }

    // ---------------------------------------------------------------- sharing

    private Map<String, Object> getShortUrl() {
        String url = p("longurl");
        if (empty(url)) {
            return fail("No URL.");
        }
        return obj("ret", true, "shorturl", shorten(url));
    }

    private String shorten(String target) {
        String code = Integer.toString(1000 + store.nextShare++, 36);
        store.shortUrls.put(code, target);
        return PUBLIC_HOST + "/s/" + code;
    }

    private Map<String, Object> sendShare() {
        Integer eventId = number(p("id"));
        Rec e = eventId != null ? store.events.get(eventId) : null;
        if (e == null) {
            return obj("ret", false, "error", "Event not found.", "shorturl", "", "cid", "", "md5", "");
        }
        String pid = p("pid");
        boolean item = !empty(pid) && !"0".equals(pid);
        String shortUrl = shorten(PUBLIC_HOST + "/Mobile?action=" + (item ? "ItemShare" : "EventShare") + "&id=" + e.id
                + (item ? "&pid=" + pid : ""));
        String code = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
        if (!empty(p("followers"))) {
            for (String to : p("followers").split("[,;\\s]+")) {
                if (to.contains("@")) {
                    Account a = account(to);
                    if (a.id != e.accountId && store.relation(a.id, e.id) == null) {
                        store.relate(a.id, e.id, 1);
                    }
                }
            }
        }
        Rec dest = number(p("destid")) != null ? store.events.get(number(p("destid"))) : null;
        if (dest != null && dest.accountId == me.id) {
            // a share to one of my social-network events posts the message with the link there
            Rec r = store.newItem(Store.CHAT, dest.id, me.id);
            r.fields.put("Type", 1);
            r.fields.put("Message", str(p("message")) + " " + shortUrl);
            r.fields.put("PageUrl", shortUrl);
            store.touch(r);
        }
        return obj("ret", true, "error", "None", "shorturl", shortUrl, "cid", String.valueOf(store.nextShare - 1),
                "md5", md5(code));
    }

    /** Heart (0/1), push (2) or recommend to the accounts in "to" (3). */
    private Map<String, Object> shareToFriend() {
        Rec e = store.events.get(number(p("id")));
        if (e == null) {
            return fail("Event not found.");
        }
        Integer flag = number(p("shareflag"));
        if (flag != null && (flag == 0 || flag == 1)) {
            Relation r = store.relation(me.id, e.id);
            if (r == null) {
                r = store.relate(me.id, e.id, 0);
            }
            r.share = flag;
            r.modified = Store.now();
        } else if (flag != null && flag == 2) {
            daily(e)[0]++;
        } else if (flag != null && flag == 3 && !empty(p("to"))) {
            for (String to : p("to").split(",")) {
                Account a = knownAccount(to.trim());
                if (a != null && a.id != e.accountId && store.relation(a.id, e.id) == null) {
                    store.relate(a.id, e.id, 1);
                }
                daily(e)[1]++;
            }
        }
        store.touch(e);
        return ok();
    }

    /** The caller's pushes and recommendations of the event today. */
    private int[] daily(Rec e) {
        String key = e.id + ":" + me.id + ":" + store.format(Store.now()).substring(0, 10);
        int[] counts = store.daily.get(key);
        if (counts == null) {
            counts = new int[2];
            store.daily.put(key, counts);
        }
        return counts;
    }

    private Map<String, Object> addDomainTo(String key) {
        Rec e = store.events.get(number(p("id")));
        if (e == null || empty(p("domain"))) {
            return fail("Event not found.");
        }
        e.fields.put(key, p("domain"));
        store.touch(e);
        return ok();
    }

    private Map<String, Object> promoteItemToEvent() {
        Rec src = item(number(p("fromid")), kindOfServerType(number(p("fromtype"))));
        Rec target = store.events.get(number(p("toid")));
        if (src == null || target == null) {
            return fail("Item not found.");
        }
        store.touch(copy(src, target.id));
        return ok();
    }

    private Map<String, Object> putData() {
        Double lat = decimal(p("lat"));
        Double log = decimal(p("log"));
        if (lat == null || log == null) {
            return fail("No location.");
        }
        device.lat = lat;
        device.log = log;
        device.address = p("address");
        store.touch(store.events.get(device.eventId));
        return ok();
    }

    // ---------------------------------------------------------------- helpers

    private String p(String name) {
        return params.get(name);
    }

    /** Copies a parameter, when sent, into a model field; an empty value clears the field. */
    private void set(Rec r, String param, String field) {
        String v = p(param);
        if (v == null) {
            return;
        }
        if (v.length() == 0) {
            r.fields.remove(field);
        } else if (NUMBERS.contains(field)) {
            if (number(v) != null) {
                r.fields.put(field, number(v));
            }
        } else {
            r.fields.put(field, v);
        }
    }

    /** "lat,log[,radius]" into Lat, Log and Radius. */
    private void setLocation(Rec r, String geocode) {
        Double[] l = location(geocode);
        if (l != null) {
            r.fields.put("Lat", l[0]);
            r.fields.put("Log", l[1]);
            if (l[2] != null) {
                r.fields.put("Radius", l[2]);
            }
        }
    }

    private Double[] location(String geocode) {
        if (empty(geocode)) {
            return null;
        }
        String[] parts = geocode.split(",");
        Double lat = decimal(parts[0]);
        Double log = parts.length > 1 ? decimal(parts[1]) : null;
        if (lat == null || log == null) {
            return null;
        }
        return new Double[] {lat, log, parts.length > 2 ? decimal(parts[2]) : null};
    }

    /** Invites the accounts of the e-mail addresses in text to the event. */
    private void invite(Rec e, String text) {
        if (empty(text)) {
            return;
        }
        for (String to : text.split("[,;\\s]+")) {
            if (to.contains("@")) {
                Account a = account(to);
                if (a.id != e.accountId && store.relation(a.id, e.id) == null) {
                    store.relate(a.id, e.id, 1);
                }
            }
        }
    }

    /** The account of an id or an e-mail; an unknown address gets an account its owner can sign up to. */
    private Account account(String idOrEmail) {
        Integer id = number(idOrEmail);
        if (id != null && store.accounts.get(id) != null) {
            return store.accounts.get(id);
        }
        Account a = store.accountByEmail(idOrEmail);
        if (a == null) {
            a = store.newAccount(idOrEmail.trim(), null, null, null, Store.TYPE_NORMAL);
        }
        return a;
    }

    /** The account of an id or an e-mail (made for an unknown address), or null for anything else. */
    private Account knownAccount(String idOrEmail) {
        Integer id = number(idOrEmail);
        if (id != null) {
            return store.accounts.get(id);
        }
        return idOrEmail.contains("@") ? account(idOrEmail) : null;
    }

    private Rec item(Integer id, String kind) {
        Rec r = id != null ? store.items.get(id) : null;
        return r != null && r.kind.equals(kind) ? r : null;
    }

    private Rec newest(List<Rec> list) {
        Rec n = null;
        for (Rec r : list) {
            if (n == null || r.created >= n.created) {
                n = r;
            }
        }
        return n;
    }

    private static void sortByTime(List<Rec> list) {
        Collections.sort(list, new Comparator<Rec>() {
            public int compare(Rec a, Rec b) {
                return a.takenTime != b.takenTime ? Long.compare(b.takenTime, a.takenTime) : b.id - a.id;
            }
        });
    }

    private static int kindIndex(String kind) {
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i].equals(kind)) {
                return i;
            }
        }
        return 0;
    }

    private static String kindOfServerType(Integer type) {
        for (int i = 0; type != null && i < SERVER_TYPES.length; i++) {
            if (SERVER_TYPES[i] == type) {
                return KINDS[i];
            }
        }
        return null;
    }

    private static String text(Rec r) {
        for (String key : new String[] {"Title", "Message", "Content", "Description"}) {
            Object v = r.fields.get(key);
            if (v != null && v.toString().length() > 0) {
                return v.toString();
            }
        }
        return "";
    }

    private static boolean contains(Map<String, Object> fields, String lower, String... keys) {
        for (String key : keys) {
            Object v = fields.get(key);
            if (v != null && v.toString().toLowerCase().contains(lower)) {
                return true;
            }
        }
        return false;
    }

    /** As ids(one, more), where "!<event id>" stands for all items of the kind in that event. */
    private List<Integer> ids(String kind, String one, String more) {
        StringBuilder all = new StringBuilder(str(more));
        for (String s : str(more).split(",")) {
            Integer eventId = s.trim().startsWith("!") ? number(s.trim().substring(1)) : null;
            for (Rec r : eventId != null ? store.itemsOf(eventId, kind) : new ArrayList<Rec>()) {
                all.append(",").append(r.id);
            }
        }
        return ids(one, all.toString());
    }

    private static List<Integer> ids(String one, String more) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String s : (str(one) + "," + str(more)).split(",")) {
            Integer id = number(s.trim());
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static Integer number(String s) {
        try {
            return s != null ? Integer.valueOf(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long longNumber(String s) {
        try {
            return s != null ? Long.valueOf(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double decimal(String s) {
        try {
            return s != null ? Double.valueOf(s.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String str(String s) {
        return s != null ? s : "";
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> ok() {
        return obj("ret", true, "error", "None");
    }

    private static Map<String, Object> fail(String error) {
        return obj("ret", false, "error", error);
    }

    private static Map<String, Object> intFail(int code, String error) {
        return obj("ret", code, "error", error);
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
