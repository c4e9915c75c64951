/*
 * Holds process-wide static state: a map of events keyed by ID plus lists of quizzes, likes,
 * photos, chats, geo data and followers. Each event carries a collection of UI flags naming which
 * views use it. insertEvent merges flags into the cached object, while clearCache,
 * clearCacheFriendly and clearDiscoverEvent strip flags or evict events. The query methods scan
 * every cached event and return new lists that hold the cached objects themselves, so changes a
 * caller makes to a result show up in the cache. Item lookups are linear searches by ID, and the
 * counters are plain static ints reset together by clearCount.
 */
package com.garmeren.dao;

import com.garmeren.model.Channel;
import com.garmeren.model.Chat;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataCache {

    public static Map<Integer, Comment> tempComments;

    public static Set<Integer> reoIds;
    /**
     * The only concurrent collection here; the other lists and sets are plain collections.
     */
    public static final Map<Integer, DeviceLocationInfo> eventCache;
    public static DeviceLocationInfo hostEvent;
    public static List<DeviceLocationInfo> catagorys;

    public static List<Channel> channelList;
    public static List<Chat> chatList;
    public static List<Quiz> quizList;
    public static List<Like> likeList;
    public static List<Photo> photoList;
    public static List<GeoInfo> geoInfoList;
    public static DeviceLocationInfo myCollection;

    public static List<DeviceLocationInfo> followerList;

    static {
        // Creates every collection once. Within this class they are emptied by the clear methods,
        // never replaced. hostEvent and myCollection start null.
        tempComments = new HashMap<>();
        reoIds = new HashSet<>();
        eventCache = new ConcurrentHashMap<>();
        channelList = new ArrayList<>();
        chatList = new ArrayList<>();
        quizList = new ArrayList<>();
        likeList = new ArrayList<>();
        photoList = new ArrayList<>();
        geoInfoList = new ArrayList<>();
        followerList = new ArrayList<>();
        catagorys = new ArrayList<>();
        myCollection = null;
    }

    /**
     * Per-kind counters that start at zero; clearCount resets all of them together.
     */
    public static int calendarEventCount = 0;
    public static int shareEventCount = 0;
    public static int inviteEventCount = 0;
    public static int domainEventCount = 0;
    public static int linkEventCount = 0;
    public static int deviceEventCount = 0;
    public static int photoEventCount = 0;
    public static int chatEventCount = 0;
    public static int mapEventCount = 0;
    public static int likeEventCount = 0;
    public static int quizEventCount = 0;
    public static int friendEventCount = 0;
    public static int testEventCount = 0;
    public static int studyEventCount = 0;
    public static int briefEventCount = 0;

    public static void clearCount() {
        calendarEventCount = 0;
        shareEventCount = 0;
        inviteEventCount = 0;
        domainEventCount = 0;
        linkEventCount = 0;
        deviceEventCount = 0;
        photoEventCount = 0;
        chatEventCount = 0;
        mapEventCount = 0;
        likeEventCount = 0;
        quizEventCount = 0;
        friendEventCount = 0;
        testEventCount = 0;
        studyEventCount = 0;
        briefEventCount = 0;
    }

    /**
     * Stores each event by ID and replaces any cached object with the same ID outright, UI flags
     * included, unlike insertEvent, which merges.
     */
    public static void assembleNewList(List<DeviceLocationInfo> list) {
        for (DeviceLocationInfo event : list) {
            eventCache.put(event.getID(), event);
        }
    }

    /**
     * When the ID is already cached, the cached object is kept. Only indexInList is copied, and
     * only when the new value is non-negative, and the flag is added once. For example, cached
     * event 7 with flags {1}, inserted with index -1 and flag 3, keeps its index and ends with
     * flags {1, 3}. A new event gets the flag and is stored as given.
     */
    public static void insertEvent(DeviceLocationInfo event, Integer uiFlag) {
        if (eventCache.containsKey(event.getID())) {
            DeviceLocationInfo cacheEvent = eventCache.get(event.getID());
            if (0 <= event.indexInList) {
                cacheEvent.indexInList = event.indexInList;
            }

            if (!cacheEvent.hasUiFlags(uiFlag)) {
                cacheEvent.getUiFlags().add(uiFlag);
            }
        } else {
            event.getUiFlags().add(uiFlag);
            eventCache.put(event.getID(), event);
        }
    }

    /**
     * Strips flag 9 from every cached event, then evicts every event left without flags, including
     * events that had no flags before the call.
     */
    public static void clearDiscoverEvent() {
        List<DeviceLocationInfo> removeList = new ArrayList<>();
        for (DeviceLocationInfo cacheEvent : eventCache.values()) {
            if (cacheEvent.hasUiFlags(9)) {
                // Rebuilding the collection without 9 drops every occurrence of it at once while
                // keeping the order of the other flags.
                List<Integer> uiFlags = new ArrayList<>();
                for (Integer flag : cacheEvent.getUiFlags()) {
                    if (flag != 9) {
                        uiFlags.add(flag);
                    }
                }
                cacheEvent.getUiFlags().clear();
                cacheEvent.getUiFlags().addAll(uiFlags);
            }
            if (cacheEvent.getUiFlags().size() == 0) {
                removeList.add(cacheEvent);
            }
        }

        // Eviction runs in a second pass, after the scan over the values has finished.
        for (DeviceLocationInfo event : removeList) {
            eventCache.remove(event.getID());
        }
    }

    /**
     * Adds or overwrites a single event by ID, with no flag merging.
     */
    public static void addItem(DeviceLocationInfo item) {
        eventCache.put(item.getID(), item);
    }

    /**
     * Makes a shallow copy: a new HashMap over the same event objects. Iteration over the
     * concurrent map is weakly consistent, so changes made during the copy may or may not be
     * included.
     */
    public static Map<Integer, DeviceLocationInfo> copyCache() {
        Map<Integer, DeviceLocationInfo> cacheCopy = new HashMap<>();
        Iterator<Integer> it = eventCache.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            DeviceLocationInfo item = eventCache.get(key);
            cacheCopy.put(key, item);
        }
        return cacheCopy;
    }

    /**
     * Evicts every event that carries any of the given flags, whatever other flags it holds. For
     * example, with uis {1, 2}, an event flagged {2, 5} is removed.
     */
    public static void clearCache(Integer[] uis) {
        Iterator<Integer> it = eventCache.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            DeviceLocationInfo item = eventCache.get(key);
            for (Integer t : uis) {
                if (item.hasUiFlags(t)) {
                    // Removing through the key-set iterator also removes the entry from the map.
                    it.remove();
                    eventCache.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * Keeps every event in the cache but removes from each only the first listed flag it holds.
     * For example, with uis {1, 2}, flags {1, 2} become {2}. Events left without flags stay
     * cached.
     */
    public static void clearCacheFriendly(Integer[] uis) {
        Iterator<Integer> it = eventCache.keySet().iterator();
        while (it.hasNext()) {
            Integer key = it.next();
            DeviceLocationInfo item = eventCache.get(key);
            for (Integer t : uis) {
                if (item.hasUiFlags(t)) {
                    // Passing the Integer object removes by value, not by position.
                    item.getUiFlags().remove(t);
                    break;
                }
            }
        }
    }

    //get the events with uiflag 0, 1, 2 or 5
    public static List<DeviceLocationInfo> getEventExclude() {
        List<DeviceLocationInfo> uiEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            // An event holding several of the listed flags is added only once, and results follow
            // map iteration order, unsorted.
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(0) ||
                        event.hasUiFlags(1) ||
                        event.hasUiFlags(2) ||
                        event.hasUiFlags(5)) {
                    uiEvents.add(event);
                }
            }
        }
        return uiEvents;
    }

    /**
     * Applies the same filter as getEventByUI: every cached event with the flag, in unspecified
     * order.
     */
    public static List<DeviceLocationInfo> getEventByUINoTemp(Integer uiFlag) {
        List<DeviceLocationInfo> uiEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(uiFlag)) {
                    uiEvents.add(event);
                }
            }
        }

        return uiEvents;
    }

    /**
     * Walks the IDs in the given order and returns the first 20 that are still cached, skipping
     * the rest. For example, IDs [5, 8, 9] with 8 not cached give events 5 and 9. A repeated ID is
     * added each time it appears.
     */
    public static List<DeviceLocationInfo> getRecentEventList(List<Integer> list) {
        List<DeviceLocationInfo> recentList = new ArrayList<>();
        int i = 0;
        for (Integer eventId : list) {
            DeviceLocationInfo event = eventCache.get(eventId);
            if (i < 20 && null != event) {
                recentList.add(event);
                i++;
            }
            if (i == 20) {
                break;
            }
        }
        return recentList;
    }

    /**
     * Returns true as soon as any cached event carries flag 41; an empty cache gives false.
     */
    public static boolean hasStickerEvent() {
        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(41)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires the given flag plus at least one of flags 1 or 2.
     */
    public static List<DeviceLocationInfo> getEventByUINoTempInMeFollow(Integer uiFlag) {
        List<DeviceLocationInfo> uiEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(uiFlag) &&
                        (event.hasUiFlags(1) || event.hasUiFlags(2))) {
                    uiEvents.add(event);
                }
            }
        }

        return uiEvents;
    }

    public static List<DeviceLocationInfo> getEventByUI(Integer uiFlag) {
        List<DeviceLocationInfo> uiEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(uiFlag)) {
                    uiEvents.add(event);
                }
            }
        }

        return uiEvents;
    }

    /**
     * Keeps events with a nonzero fromID and the same startUp byte as relateEvent, provided the
     * current account owns the event or its postPhotoFlag is 0. relateEvent and every candidate's
     * startUp must be non-null, because both are unboxed.
     */
    public static List<DeviceLocationInfo> getListingEvents(DeviceLocationInfo relateEvent) {
        List<DeviceLocationInfo> listingEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (0 != event.getFromID() && event.getStartUp().byteValue() == relateEvent.getStartUp().byteValue()
                        && (CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) || 0 == event.getPostPhotoFlag())) {
                    listingEvents.add(event);
                }
            }
        }

        return listingEvents;
    }

    public static List<DeviceLocationInfo> getEventByRank(Integer uiFlag, Integer rank) {
        List<DeviceLocationInfo> uiEvents = new ArrayList<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                // Both ranks are compared by intValue, so equal values match even when they are
                // different Integer objects.
                if (event.hasUiFlags(uiFlag) && event.getRank().intValue() == rank.intValue()) {
                    uiEvents.add(event);
                }
            }
        }
        return uiEvents;
    }

    /**
     * Keyed by email, so when two flag-1 events share an email, the later one in iteration order
     * wins. Domain-type events are skipped.
     */
    public static Map<String, DeviceLocationInfo> getFocusList() {
        Map<String, DeviceLocationInfo> focusEvents = new HashMap<>();

        if (!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for (DeviceLocationInfo event : events) {
                if (event.hasUiFlags(1) && !DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event.getType())) {
                    focusEvents.put(event.getEMail(), event);
                }
            }
        }
        return focusEvents;
    }

    public static List<DeviceLocationInfo> getFansList() {
        List<DeviceLocationInfo> fansList = new ArrayList<>();

        if(!eventCache.isEmpty()) {
            Collection<DeviceLocationInfo> events = eventCache.values();
            for(DeviceLocationInfo event : events) {
                // Selects location-type events with a non-negative ID and rank exactly 2, whatever
                // their UI flags.
                if(0 <= event.getID() && DeviceLocationInfo.DEVICETYPE_LOCATION.equals(event.getType())
                        && 2 == event.getRank()) {
                    fansList.add(event);
                }
            }
        }

        return fansList;
    }

    /**
     * Returns the first quiz with this ID, or null. The argument must be non-null, because equals
     * is called on it; the same holds for the other lookups below.
     */
    public static Quiz getQuizById(Integer qId) {
        Quiz quiz = null;
        if (null != quizList) {
            for (Quiz q : quizList) {
                if (qId.equals(q.getID())) {
                    quiz = q;
                    break;
                }
            }
        }
        return quiz;
    }

    public static Like getLikeById(Integer rId) {
        Like like = null;
        if (null != likeList) {
            for (Like l : likeList) {
                if (rId.equals(l.getID())) {
                    like = l;
                    break;
                }
            }
        }
        return like;
    }

    public static Photo getPhotoById(Integer photoId) {
        Photo photo = null;
        if (null != photoList) {
            for (Photo p : photoList) {
                if (photoId.equals(p.getID())) {
                    photo = p;
                    break;
                }
            }
        }
        return photo;
    }

    /**
     * Matches by exact title and returns that photo's URL, or null when no photo has the title.
     */
    public static String getPhotoUrlByTitle(String title) {
        String photoUrl = null;
        if (null != photoList) {
            for (Photo p : photoList) {
                if (title.equals(p.getTitle())) {
                    photoUrl = p.getUrl();
                    break;
                }
            }
        }
        return photoUrl;
    }

    public static Chat getChatById(Integer chatId) {
        Chat chat = null;
        if (null != chatList) {
            for (Chat c : chatList) {
                if (chatId.equals(c.getID())) {
                    chat = c;
                    break;
                }
            }
        }
        return chat;
    }

    public static GeoInfo getGeoById(Integer geoId) {
        GeoInfo info = null;
        if (null != geoInfoList) {
            for (GeoInfo c : geoInfoList) {
                if (geoId.equals(c.getID())) {
                    info = c;
                    break;
                }
            }
        }
        return info;
    }

    public static DeviceLocationInfo getFollowerById(Integer followerId) {
        DeviceLocationInfo info = null;
        if (null != followerList) {
            for (DeviceLocationInfo c : followerList) {
                if (followerId.equals(c.getID())) {
                    info = c;
                    break;
                }
            }
        }
        return info;
    }

    /**
     * Returns the list position of the quiz, or null rather than -1 when it is absent, so callers
     * must check before unboxing.
     */
    public static Integer getIndexInQuiz(Integer questId) {
        Integer index = null;
        if (null != quizList) {
            for (int i = 0; i < quizList.size(); i++) {
                Quiz q = quizList.get(i);
                if (questId.equals(q.getID())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static Integer getIndexInLike(Integer likeId) {
        Integer index = null;
        if (null != likeList) {
            for (int i = 0; i < likeList.size(); i++) {
                Like q = likeList.get(i);
                if (likeId.equals(q.getID())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static Integer getIndexInChat(Integer chatId) {
        Integer index = null;
        if (null != chatList) {
            for (int i = 0; i < chatList.size(); i++) {
                Chat q = chatList.get(i);
                if (chatId.equals(q.getID())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Empties the photo, chat, geo, like and quiz lists only. followerList, channelList,
     * catagorys, the events and the counters are untouched.
     */
    public static void clearItemCache() {
        if (null != photoList) {
            photoList.clear();
        }
        if (null != chatList) {
            chatList.clear();
        }
        if (null != geoInfoList) {
            geoInfoList.clear();
        }
        if (null != likeList) {
            likeList.clear();
        }
        if (null != quizList) {
            quizList.clear();
        }
    }

    /**
     * Adds the event map, channels and catagorys to what clearItemCache empties. followerList,
     * tempComments, hostEvent, myCollection and the counters stay as they are.
     */
    public static void clearAllCache() {
        eventCache.clear();
        clearItemCache();
        channelList.clear();
        catagorys.clear();
    }

    /**
     * Returns mobile-type events whose rank equals the absolute value of eventId; for example, -12
     * and 12 both match rank 12. As a side effect, each match is tagged with flag 9, so a later
     * clearDiscoverEvent strips that flag again.
     */
    public static List<DeviceLocationInfo> getLinkToRelations(Integer eventId) {
        List<DeviceLocationInfo> events = new ArrayList<DeviceLocationInfo>();

        for (DeviceLocationInfo cacheEvent : eventCache.values()) {
            if (DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue() == cacheEvent.getType().byteValue() &&
                    cacheEvent.getRank().intValue() == Math.abs(eventId.intValue())) {
                if (!cacheEvent.hasUiFlags(9)) {
                    cacheEvent.getUiFlags().add(9);
                }
                events.add(cacheEvent);
            }
        }

        return events;
    }
}
