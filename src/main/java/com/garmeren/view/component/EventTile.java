/*
 * Builds one tile in an event list from a DeviceLocationInfo, in one of two shapes. The static
 * factory createTile picks a compact "portal" layout or the full event_frame layout, stores the
 * event, and runs initVirtualEvent or initRealEvent to fill the views. After that, setImageSize
 * and loadImage size the photo and fetch its picture. A tap goes through onClick, which routes to
 * a login screen, a summary screen, a list screen or a DiscoverTask lookup depending on the
 * event's flags. A long press opens an option dialog for the event. The bound event and the
 * isGreen flag are state that every later call reads, so setEvent must come before any init, image
 * or click method.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Portlat;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.LoginActivity;
import com.garmeren.view.MainActivity;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.task.DiscoverTask;

/**
 * Listens to its own clicks and long clicks, which both init methods register on the tile itself.
 */
public class EventTile extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    private RefreshHandler refreshHandler;
    /**
     * Origin tag passed in by createTile; it is only stored here and read back through getFrom.
     */
    private String from = "";

    private PhotoView photoView;
    private DeviceLocationInfo event;
    private TextView titleTag;
    private TextView descriptionTag;
    private TextView addressTag;
    private TextView infoTag;
    private TextView authorTag;
    private TextView moreInfoTag;
    private TextView lastestItemTitleTag;
    private ImageView lastestItemIconTag;
    private LinearLayout grayContainer;

    /**
     * True once initVirtualEvent has run and false after initRealEvent. It makes guests go to
     * login on tap and makes setImageSize do nothing for portal tiles.
     */
    private boolean isGreen = false;

    public EventTile(Context context) {
        super(context);
    }

    /**
     * Two-argument constructor, which is the one Android uses when createTile inflates event_frame
     * with this class as its root.
     */
    public EventTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void setRefreshHandler(RefreshHandler refreshHandler) {
        this.refreshHandler = refreshHandler;
    }

    /**
     * A tap on the view with the authorTag id opens MainActivity with target 3, searching by the
     * event owner's e-mail. Any other tap goes to login for a guest on a portal tile, and to
     * goEvent in every other case.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.authorTag) {
            Intent dispatch = new Intent(getContext(), MainActivity.class);
            dispatch.putExtra("target", 3);
            dispatch.putExtra("keyword", event.getEMail());
            getContext().startActivity(dispatch);

            return;
        }
        if (isGreen && CommonDao.getInstance().isGuest()) {
            getContext().startActivity(new Intent(getContext(), LoginActivity.class));
        } else {
            goEvent();
        }
    }

    /**
     * Fills the portal layout. It must run after setEvent, because every view value comes from the
     * event.
     */
    public void initVirtualEvent() {
        titleTag = (TextView) findViewById(R.id.portal_text);
        descriptionTag = (TextView) findViewById(R.id.portal_more);
        photoView = (PhotoView) findViewById(R.id.portal_icon);
        titleTag.setText(event.getDeviceName());

        // A virtual event with a description shows up to 50 description characters in parentheses.
        // Otherwise it shows "(@" plus the transfer info, falling back to the device name.
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                && event.getDescription() != null && event.getDescription().length() > 0) {
            descriptionTag.setText("("
                    + CodeUtils.substr(event.getDescription(), 0, 50) + ")");
            descriptionTag.setVisibility(View.VISIBLE);
        } else {
            descriptionTag.setText("(@"
                    + (event.getTransferInfo() != null ? event.getTransferInfo()
                    : event.getDeviceName()) + ")");
            descriptionTag.setVisibility(View.VISIBLE);
        }

        if (event.getHostPhotoUrl() != null && event.getHostPhotoUrl().length() > 0) {
            photoView.setVisibility(View.VISIBLE);

            // The host photo field may hold a comma-separated list, and only the part before the
            // first comma is shown, e.g. "a.jpg,b.jpg" gives "a.jpg".
            if (event.getHostPhotoUrl().contains(",")) {
                photoView.setPhotoUrl(event.getHostPhotoUrl().substring(0,
                        event.getHostPhotoUrl().indexOf(",")));
            } else {
                photoView.setPhotoUrl(event.getHostPhotoUrl());
            }
            // When a photo is shown it replaces the description text set above.
            descriptionTag.setVisibility(View.GONE);
        } else {
            photoView.setVisibility(View.GONE);
            // Clearing the reference makes the null check in setImageSize skip this tile, since it
            // has no photo.
            photoView = null;
        }

        setBackgroundResource(R.drawable.home_tile);
        setOnClickListener(this);
        isGreen = true;
    }

    /**
     * Fills the full event_frame layout from the bound event. It runs after setEvent, and the
     * visibility choices near the end override the ones made earlier.
     */
    public void initRealEvent() {
        titleTag = (TextView) findViewById(R.id.titleTag);
        descriptionTag = (TextView) findViewById(R.id.descriptionTag);
        addressTag = (TextView) findViewById(R.id.addressTag);
        infoTag = (TextView) findViewById(R.id.infoTag);
        authorTag = (TextView) findViewById(R.id.authorTag);
        moreInfoTag = (TextView) findViewById(R.id.moreInfoTag);

        lastestItemTitleTag = (TextView) findViewById(R.id.lastestItemTitleTag);
        lastestItemIconTag = (ImageView) findViewById(R.id.lastestItemIconTag);
        grayContainer = (LinearLayout) findViewById(R.id.grayContainer);

        titleTag.setText(event.getDeviceName());
        // The address is shown only when it is non-empty and contains no "http", so URL-like
        // addresses stay hidden.
        if (event.getAddress() != null && event.getAddress().length() > 0
                && event.getAddress().indexOf("http") < 0) {
            addressTag.setText(event.getAddress());
            addressTag.setVisibility(View.VISIBLE);
        } else {
            addressTag.setVisibility(View.GONE);
        }

        String check = "";
        // Adds the auto check-in label when the invite flag is positive, unless the event is a
        // mobile type whose rank is at or above WEEKFLAG_FACEBOOK.
        if (event.getInviteFlag() > 0
                && (event.getType().intValue() != DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue() || event
                .getRank() < DeviceLocationInfo.WEEKFLAG_FACEBOOK)) {
            check += ApplicationContext.getResString(R.string.AUTO_CHECK_IN) + " ";
        }
        // The time text is built only when both check-in and check-out times are positive.
        if (event.getCheckInTime() > 0 && event.getCheckOutTime() > 0) {
            // Social and public events show "starts in" before the start time and "ends in"
            // between start and end. Once both times have passed, nothing is added.
            if (DeviceLocationInfo.WEEKFLAG_SOCIAL.equals(event.getWeekendFlag())
                    || DeviceLocationInfo.WEEKFLAG_PUBLIC.equals(event.getWeekendFlag())) {
                if (event.getCheckInTime() != null && System.currentTimeMillis() < event.getCheckInTime()) {
                    check += ApplicationContext.getResString(R.string.IT_START_IN)
                            + DateUtils.parseDateString(event.getCheckInTime(), "yyyy-MM-dd HH:mm");
                } else if (event.getCheckOutTime() != null
                        && System.currentTimeMillis() < event.getCheckOutTime()) {
                    check += ApplicationContext.getResString(R.string.IT_END_IN)
                            + DateUtils.parseDateString(event.getCheckOutTime(), "yyyy-MM-dd HH:mm");
                }
            } else if (event.getWeekendFlag() >= DeviceLocationInfo.WEEKFLAG_MONDAY
                    && event.getWeekendFlag() <= DeviceLocationInfo.WEEKFLAG_WEEKEND) {
                check += " "
                        + DateUtils.parseDateString(event.getCheckInTime(), "HH:mm")
                        + " - "
                        + DateUtils.parseDateString(event.getCheckOutTime(), "HH:mm")
                        + " "
                        + DeviceLocationInfo.weekFlags[event.getWeekendFlag() - 1];
            }
        }

        // The schedule text appears only on tiles without a cover image; a cover tile hides the
        // description.
        if ((event.getCoverUrl() == null || event.getCoverUrl().length() == 0)
                && check != null && check.length() > 0) {
            descriptionTag.setText(check);
            descriptionTag.setVisibility(View.VISIBLE);
        } else {
            descriptionTag.setVisibility(View.GONE);
        }

        // Without a cover, the info line lists each positive counter followed by its label,
        // separated by two spaces. For example, 3 photos and 2 votes give "3 <PHOTOS>  2 <VOTES>".
        if (event.getCoverUrl() == null || event.getCoverUrl().length() == 0) {
            String info = "";
            if (event.getTotalPhoto() != null && event.getTotalPhoto() > 0) {
                info += event.getTotalPhoto() + " "
                        + ApplicationContext.getResString(R.string.PHOTOS) + "  ";
            }
            if (event.getTotalChat() != null && event.getTotalChat() > 0) {
                info += event.getTotalChat() + " "
                        + ApplicationContext.getResString(R.string.CHATS) + "  ";
            }
            if (event.getTotalMap() != null && event.getTotalMap() > 0) {
                info += event.getTotalMap() + " " + ApplicationContext.getResString(R.string.MAPS)
                        + "  ";
            }
            if (event.getTotalFollower() != null && event.getTotalFollower() > 0) {
                info += event.getTotalFollower() + " "
                        + ApplicationContext.getResString(R.string.FOLLOWERS) + "  ";
            }
            if (event.getVoteNumber() != null && event.getVoteNumber() > 0) {
                info += event.getVoteNumber() + " "
                        + ApplicationContext.getResString(R.string.VOTES);
            }
            infoTag.setText(info);
        } else {
            infoTag.setVisibility(View.GONE);
        }

        // The photo view first shows a placeholder: blank for a cover or a type-2 item, and a map
        // icon for a type-5 item. loadImage later swaps in the real picture.
        photoView = (PhotoView) findViewById(R.id.photoView);
        if (event.getCoverUrl() != null && event.getCoverUrl().length() > 0) {
            photoView.setVisibility(View.VISIBLE);
            photoView.setImageResource(R.drawable.blank_picture);
        } else if (event.getItem() != null) {
            if (event.getItem().itemType == 2) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageResource(R.drawable.blank_picture);
            } else if (event.getItem().itemType == 5) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageResource(R.drawable.icon_map);
            } else {
                photoView.setVisibility(View.GONE);
            }
        } else {
            photoView.setVisibility(View.GONE);
        }

        setOnClickListener(this);
        setOnLongClickListener(this);

        // The author line starts with "author is" plus the owner's name only when the current user
        // is not the owner. A source label is then added.
        String authorString = "";
        if (!CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) {
            authorString += ApplicationContext.getResString(R.string.AUTHOR_IS)
                    + " "
                    + CodeUtils.getUserName(event.getFirstName(), event.getLastName())
                    + "\n";
        }
        // Mobile events are labelled Facebook when the weekend flag equals WEEKFLAG_FACEBOOK and
        // "link" when it is above it. Domain events get their own label, and all other types get a
        // privacy label.
        if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()) {
            if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue()) {
                authorString += ApplicationContext.getResString(R.string.FACEBOOK);
            } else if (event.getWeekendFlag() > DeviceLocationInfo.WEEKFLAG_FACEBOOK) {
                authorString += ApplicationContext.getResString(R.string.LINK);
            } else {
                authorString += ApplicationContext.getResString(R.string.MOBILE);
            }
        } else if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue()) {
            authorString += ApplicationContext.getResString(R.string.DOMAIN);
        } else {
            if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
                authorString += ApplicationContext.getResString(R.string.PRIVATE);
            } else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()) {
                authorString += ApplicationContext.getResString(R.string.PUBLIC);
            } else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_SOCIAL.byteValue()) {
                authorString += ApplicationContext.getResString(R.string.SOCIAL);
            } else {
                authorString += ApplicationContext.getResString(R.string.RECURRING);
            }
            // UI flag 4 appends the "waiting for upload" label to the privacy text.
            if (event.hasUiFlags(4)) {
                authorString += ApplicationContext.getResString(R.string.WAIT_FOR_UPLOAD);
            }
        }
        authorTag.setText(authorString);

        // For a dated latest item, the text is the elapsed time since that item plus the distance
        // from the current position to the event coordinates. It is hidden when a cover image is
        // shown.
        if (event.getItem() != null && event.getItem().time > 0) {
            String moreInfo = DateUtils.parseBetweenTime((System.currentTimeMillis() - event
                    .getItem().time));
            moreInfo += CodeUtils.parseMeterToMile(
                    CommonDao.getInstance().distanceBetween(event.getLat(), event.getLog()), "\n");
            moreInfoTag.setText(moreInfo);
            if (event.getCoverUrl() != null && event.getCoverUrl().length() != 0) {
                moreInfoTag.setVisibility(View.GONE);
            } else {
                moreInfoTag.setVisibility(View.VISIBLE);
            }
        }

        // The latest-item row appears only when there is no cover and the event has an item. The
        // title is cut to 50 characters and hidden if it is null.
        if ((event.getCoverUrl() != null && event.getCoverUrl().length() != 0)
                || event.getItem() == null) {
            lastestItemIconTag.setVisibility(View.GONE);
            lastestItemTitleTag.setVisibility(View.GONE);
        } else {
            lastestItemIconTag.setVisibility(View.VISIBLE);

            if (event.getItem().title != null) {
                lastestItemTitleTag.setVisibility(View.VISIBLE);
                lastestItemTitleTag.setText(CodeUtils.substr(event.getItem().title, 0, 50));
            } else {
                lastestItemTitleTag.setVisibility(View.GONE);
            }

            // Item types 2 and 5 hide the small icon because their picture already fills the photo
            // view. Type 5 also hides the address. Type 6 picks a note icon by subType. Types with
            // no case keep the icon from the layout.
            switch (event.getItem().itemType) {
                case 2:
                    lastestItemIconTag.setVisibility(View.GONE);
                    break;
                case 3:
                    lastestItemIconTag.setImageResource(R.drawable.item_like);
                    break;
                case 4:
                    lastestItemIconTag.setImageResource(R.drawable.item_vote);
                    break;
                case 5:
                    lastestItemIconTag.setVisibility(View.GONE);
                    addressTag.setVisibility(View.GONE);
                    break;
                case 6:
                    if (2 == event.getItem().subType) {
                        lastestItemIconTag.setImageResource(R.drawable.note_text);
                    } else if (3 == event.getItem().subType) {
                        lastestItemIconTag.setImageResource(R.drawable.note_audio);
                    } else {
                        lastestItemIconTag.setImageResource(R.drawable.item_act);
                    }
                    break;
            }
        }
        isGreen = false;

        // Events with a non-zero fromID, or with the test start-up value, lose the info, more-info
        // and description lines whatever was decided above.
        if (event.getFromID() != 0
                || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue()
                || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue()) {
            infoTag.setVisibility(View.GONE);
            moreInfoTag.setVisibility(View.GONE);
            descriptionTag.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the photo width to the given size. A type-2 item keeps its natural height; every other
     * item becomes square, e.g. 200 gives 200x200. Portal tiles are skipped.
     */
    public void setImageSize(int size) {
        if (photoView != null && !isGreen) {
            photoView.getLayoutParams().width = size;
            if (event.getItem() != null && 2 == event.getItem().itemType) {
                photoView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            } else {
                photoView.getLayoutParams().height = size;
            }
        }
    }

    /**
     * Picks the picture URL in priority order: host photo for a virtual event with a description,
     * then the cover, then the item's picture. The photo view itself performs the fetch.
     */
    public void loadImage() {
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                && event.getDescription() != null && event.getDescription().length() > 0
                && event.getHostPhotoUrl() != null && event.getHostPhotoUrl().length() > 0) {
            photoView.setPhotoUrl(event.getHostPhotoUrl());
            photoView.load();
        } else if (event.getCoverUrl() != null && event.getCoverUrl().length() > 0) {
            photoView.setPhotoUrl(event.getCoverUrl());
            photoView.load();
        } else if (event.getItem() != null) {
            switch (event.getItem().itemType) {
                // Type-2 items load the theme image only when one is set; otherwise the
                // placeholder stays.
                case 2:
                    if (event.getThemeImageUrl() != null && event.getThemeImageUrl().length() > 0) {
                        photoView.setPhotoUrl(event.getThemeImageUrl());
                        photoView.load();
                    }
                    break;
                // Type-5 items load a static map only for coordinates inside the valid latitude
                // and longitude ranges. A zero latitude or longitude also counts as missing, so
                // the map icon stays.
                case 5:
                    if (event.getLat() != 0 && event.getLat() <= 90 && event.getLat() >= -90
                            && event.getLog() != 0 && event.getLog() <= 180 && event.getLog() >= -180) {
                        photoView.setPhotoUrl(CodeUtils.parseStaticMapUrl(event.getLat(),
                                event.getLog()));
                        photoView.load();
                    }
                    break;
            }
        }
        // If any load fails, the view resets its options and retries with the event's first photo
        // URL.
        photoView.setOnPhotoFailedListener(new PhotoView.OnPhotoFailedListener() {

            @Override
            public void onFailed(PhotoView view) {
                photoView.resetOptions();
                photoView.setPhotoUrl(event.getM_FirstPhotoUrl());
                photoView.load();
            }
        });
    }

    /**
     * Chooses the screen for a tap, and the order of the branches matters because the first match
     * wins. A virtual event with a description opens the list screen when its rank maps to a
     * non-negative portal type, and does nothing otherwise.
     */
    private void goEvent() {
        if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                && event.getDescription() != null && event.getDescription().length() > 0) {
            int portlatType = Portlat.convertVirtualType(event.getRank());
            if (portlatType >= 0) {
                Intent intent = new Intent(getContext(), EventListActivity.class);
                Bundle para = new Bundle();
                para.putString("title", event.getDeviceName());
                // Rank 17 passes the original ID as the list action; every other rank passes the
                // mapped portal type.
                if (event.getRank() == 17) {
                    para.putInt("action", event.getOriginalID());
                } else {
                    para.putInt("action", portlatType);
                }

                para.putInt("onlyHostCanPost", event.getPostPhotoFlag());
                intent.putExtras(para);
                getContext().startActivity(intent);
            }
        } else if (event.getm_ConfirmFlag().byteValue() == DeviceLocationInfo.CONFIRMFLAG_NOT.byteValue()
                || (CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())
                && (event.getFromID() == 0 || (event.getTotalPhoto() == null ? 0 : event.getTotalPhoto())
                + (event.getTotalChat() == null ? 0 : event.getTotalChat()) == 0))) {
            Bundle paras = new Bundle();
            Intent intent = new Intent(getContext(), EventSummaryActivity.class);
            paras.putInt("id", event.getID());
            intent.putExtras(paras);
            getContext().startActivity(intent);
        } else if (event.getTransferInfo() != null && event.getTransferInfo().length() > 0) {
            DiscoverTask.go(getContext(), event.getTransferInfo(), event.getTransferInfo());
        } else if (event.getFromID() != 0) {
            // Shared events build the key "originalID.fromID" from absolute values when originalID
            // is negative, e.g. -12 and -7 give "12.7". Otherwise the key is this event's ID
            // followed by the absolute fromID.
            if (event.getOriginalID() < 0) {
                DiscoverTask.go(getContext(), Math.abs(event.getOriginalID()) + "."
                        + Math.abs(event.getFromID()), event.getDeviceName());
            } else {
                DiscoverTask.go(getContext(),
                        event.getID() + "." + Math.abs(event.getFromID()),
                        event.getDeviceName());
            }
        } else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()
                || event.getm_ConfirmFlag().byteValue() != DeviceLocationInfo.CONFIRMFLAG_ALL.byteValue()
                || event.checkRank()) {
            Bundle paras = new Bundle();
            Intent intent = new Intent(getContext(), EventSummaryActivity.class);
            paras.putInt("id", event.getID());
            intent.putExtras(paras);
            getContext().startActivity(intent);
        } else {
            // Otherwise a lookup runs on the absolute original ID, or on the owner's e-mail titled
            // with the owner's name when there is no original ID.
            if (event.getOriginalID() != 0) {
                DiscoverTask.go(getContext(), "" + Math.abs(event.getOriginalID()),
                        event.getDeviceName());
            } else {
                DiscoverTask.go(getContext(), event.getEMail(),
                        CodeUtils.getUserName(event.getFirstName(), event.getLastName()));
            }
        }

    }

    /**
     * Creates and binds a tile. The portal layout is used when the event has transfer info, is a
     * virtual event with a description, or has a negative fromID. The same test then picks the
     * matching init method, so both conditions must change together.
     */
    public static EventTile createTile(Context context, DeviceLocationInfo event, String from,
                                       RefreshHandler refreshHandler) {
        LayoutInflater mInflater = LayoutInflater.from(context);

        EventTile tile;
        if ((event.getTransferInfo() != null && event.getTransferInfo().length() > 0)
                || (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                && event.getDescription() != null && event.getDescription().length() > 0) || event.getFromID() < 0) {
            // The portal layout is wrapped in a new tile and stretched to full width. The
            // event_frame layout's root is itself an EventTile, so it is cast directly.
            RelativeLayout convertView = (RelativeLayout) mInflater.inflate(R.layout.main_portal,
                    null);
            tile = new EventTile(context);
            tile.addView(convertView);
            LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            convertView.setLayoutParams(paras);
        } else {
            tile = (EventTile) mInflater.inflate(R.layout.event_frame, null);
        }
        // The event, origin and refresh handler are stored before init, because both init methods
        // read the event.
        tile.setEvent(event);
        tile.setFrom(from);
        tile.setRefreshHandler(refreshHandler);

        if ((event.getTransferInfo() != null && event.getTransferInfo().length() > 0)
                || (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()
                && event.getDescription() != null && event.getDescription().length() > 0) || event.getFromID() < 0) {
            tile.initVirtualEvent();
        } else {
            tile.initRealEvent();
        }

        return tile;
    }

    /**
     * Opens the option dialog for this event and tile with code 17. The callback ignores any
     * result that is not exactly an Integer followed by a Boolean.
     */
    public boolean onLongClick(View view) {
        EventOptionDialog.showOut(getContext(), new CallbackHandler() {

            public void callback(Object... paras) {
                if (paras == null || paras.length != 2) {
                    return;
                }
                if (!(paras[0] instanceof Integer) || !(paras[1] instanceof Boolean)) {
                    return;
                }
                Boolean ret = (Boolean) paras[1];
                if (ret) {
                    Integer type = (Integer) paras[0];
                }
            }
        }, event, this, 17);
        // Returning false tells the framework the long press was not consumed.
        return false;
    }

}
