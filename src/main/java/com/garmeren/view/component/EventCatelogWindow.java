/*
 * Builds and shows a popup menu of the actions available for one DeviceLocationInfo. addItems
 * picks the entries from the device's rank permission, ownership, type, weekend flag and the
 * current location, and appends each one to four parallel lists. init then inflates the popup and
 * attaches PopAdapter, which draws rows from those lists. A tapped row is mapped back to its ITEM_
 * constant through indexList and passed to the OnItemClickListener, and then the popup is
 * dismissed. The constructor runs addItems before init, and showAtLocation depends on the
 * PopupWindow that init creates.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.DeviceLocationInfo;

import java.util.ArrayList;
import java.util.List;

public class EventCatelogWindow implements AdapterView.OnItemClickListener
{

    /**
     * Callback that receives the ITEM_ constant of the chosen entry, not its row position.
     */
    public interface OnItemClickListener
    {
        public void onItemClick(int pos);
    }
    /**
     * Row identifiers that also index the icons and tags arrays; onItemClick reports these values,
     * so they must stay in step with the order of both arrays.
     */
    public static final int ITEM_PHOTO = 0;
    public static final int ITEM_CHECKIN = 1;
    public static final int ITEM_ACTIVITIES = 2;
    public static final int ITEM_FOLLOWERS = 3;
    public static final int ITEM_QUIZ = 4;
    public static final int ITEM_NEWS = 5;
    public static final int ITEM_RANK = 6;
    public static final int ITEM_UPTIME = 7;
    public static final int ITEM_COMPETITOR = 8;
    public static final int ITEM_LIKE = 9;
    public static final int ITEM_VOTE = 10;
    public static final int ITEM_CAMERA = 11;
    public static final int ITEM_RECORD = 12;
    public static final int ITEM_NOTE = 13;
    public static final int ITEM_SHAKE = 14;
    public static final int ITEM_MORE = 15;

    /**
     * Default placement: the top edge, centred horizontally on the root view.
     */
    public final static int GRAVITY_TOP_CENTER = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private Context context;
    private int gravity = GRAVITY_TOP_CENTER;
    private OnItemClickListener listener;
    private LayoutInflater inflater;
    private ListView listView;
    private PopupWindow popupWindow;

    /**
     * Icon resources indexed by the ITEM_ constants, with 16 entries, one for each constant from
     * ITEM_PHOTO to ITEM_MORE.
     */
    private static int[] icons =
        { R.drawable.icon_photo,R.drawable.item_map, R.drawable.item_act, R.drawable.people, R.drawable.quiz, R.drawable.item_news, R.drawable.item_report, R.drawable.item_info, R.drawable.item_competitor, R.drawable.item_vote, R.drawable.item_vote, R.drawable.item_photo, R.drawable.record32, R.drawable.note_text, R.drawable.color_shake, R.drawable.new_more};
    /**
     * Labels indexed the same way as icons; because the array is static, they are resolved through
     * ApplicationContext once, when the class is first initialised, and later resource changes do
     * not reach them.
     */
    private static String[] tags =
        { ApplicationContext.getResString(R.string.PHOTOS), ApplicationContext.getResString(R.string.MAPS), ApplicationContext.getResString(R.string.CHATS), ApplicationContext.getResString(R.string.FOLLOWERS), ApplicationContext.getResString(R.string.QUIZ), ApplicationContext.getResString(R.string.NEWS),
            ApplicationContext.getResString(R.string.REPORT), ApplicationContext.getResString(R.string.INFORMATION), ApplicationContext.getResString(R.string.COMPETITOR), ApplicationContext.getResString(R.string.EYE), ApplicationContext.getResString(R.string.EYE), ApplicationContext.getResString(R.string.PHOTOS),
            ApplicationContext.getResString(R.string.RECORD_NEW_AUDIO), ApplicationContext.getResString(R.string.MESSAGE), ApplicationContext.getResString(R.string.SHAKE), ApplicationContext.getResString(R.string.MORE) };

    /**
     * Parallel per-row lists, where entry i of each describes visible row i. addItems appends to
     * all four together, so they always have equal length; an empty count string means the row has
     * no badge.
     */
    private List<String> textList = new ArrayList<String>();
    private List<String> countList = new ArrayList<String>();
    private List<Integer> imageList = new ArrayList<Integer>();
    /**
     * Maps a visible row position to its ITEM_ constant, since entries left out by addItems leave
     * gaps in the numbering.
     */
    private List<Integer> indexList = new ArrayList<Integer>();

    public EventCatelogWindow(Context context, OnItemClickListener listener, DeviceLocationInfo deviceLocationInfo)
    {
        this.context = context;
        gravity = GRAVITY_TOP_CENTER;
        this.listener = listener;
        // The lists are filled before init attaches the adapter, so the ListView sees the complete
        // set of entries when it first asks for a count.
        addItems (deviceLocationInfo);
        init();
    }

    public void init()
    {
        // The inflater is kept in a field because PopAdapter.getView reuses it for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popmenu_center, null);
        view.findViewById(R.id.popmenu_view);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new PopAdapter());
        listView.setOnItemClickListener(this);
        /* 创建弹出窗口 */
        popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), WindowManager.LayoutParams.WRAP_CONTENT);
        /* 设置弹出窗口为透明背景 */
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // indexList always holds at least ITEM_MORE, so the row position is translated. For
        // example, an owner of a domain device with posting rank, no chats and no shake entry gets
        // rows PHOTO, RANK, UPTIME, COMPETITOR, VOTE and MORE, and tapping row 1 reports 6. The
        // popup closes after the callback has run.
        if (listener != null) listener.onItemClick((indexList != null && indexList.size() > 0)?indexList.get(position):position);
        dismiss();
    }

    /**
     * Replaces the listener passed to the constructor and applies to taps from then on.
     */
    public void setOnItemClickListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    /**
     * Appends entries in a fixed display order. Photo and all type-specific entries require
     * canPostDataByRank. Domain devices get news (only with a positive chat total), rank, uptime,
     * competitor and vote, while other devices get entries for owners only. Ownership is checked
     * through CommonDao against the device's email and account ID.
     */
    public void addItems(DeviceLocationInfo deviceLocationInfo)
    {
        if (deviceLocationInfo.canPostDataByRank()) {
            if (CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
            {
                indexList.add(ITEM_PHOTO);
                textList.add(tags[ITEM_PHOTO]);
                imageList.add(icons[ITEM_PHOTO]);
                countList.add(deviceLocationInfo.getTotalPhoto().toString());
            }
            if (DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(deviceLocationInfo.getType())) {
                // The null check is needed because getTotalChat is unboxed for the comparison.
                if (deviceLocationInfo.getTotalChat() != null && deviceLocationInfo.getTotalChat() > 0) {
                    indexList.add(ITEM_NEWS);
                    textList.add(tags[ITEM_NEWS]);
                    imageList.add(icons[ITEM_NEWS]);
                    countList.add(deviceLocationInfo.getTotalChat().toString());
                }
                indexList.add(ITEM_RANK);
                textList.add(tags[ITEM_RANK]);
                imageList.add(icons[ITEM_RANK]);
                // An empty count means these rows never show a badge.
                countList.add("");
                indexList.add(ITEM_UPTIME);
                textList.add(tags[ITEM_UPTIME]);
                imageList.add(icons[ITEM_UPTIME]);
                countList.add("");
                indexList.add(ITEM_COMPETITOR);
                textList.add(tags[ITEM_COMPETITOR]);
                imageList.add(icons[ITEM_COMPETITOR]);
                countList.add("");
                indexList.add(ITEM_VOTE);
                textList.add(tags[ITEM_VOTE]);
                imageList.add(icons[ITEM_VOTE]);
                countList.add("");
            } else {
                if (CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
                {
                    indexList.add(ITEM_CHECKIN);
                    textList.add(tags[ITEM_CHECKIN]);
                    imageList.add(icons[ITEM_CHECKIN]);
                    countList.add(deviceLocationInfo.getTotalMap().toString());
                }
                if (CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
                {
                    indexList.add(ITEM_ACTIVITIES);
                    textList.add(tags[ITEM_ACTIVITIES]);
                    imageList.add(icons[ITEM_ACTIVITIES]);
                    // An absent chat total gives an empty count, which hides the badge.
                    countList.add(deviceLocationInfo.getTotalChat() != null ? deviceLocationInfo.getTotalChat().toString() : "");
                }
                // Followers appear for owners only when the weekend flag differs from public.
                if (deviceLocationInfo.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue() && CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
                {
                    indexList.add(ITEM_FOLLOWERS);
                    textList.add(tags[ITEM_FOLLOWERS]);
                    imageList.add(icons[ITEM_FOLLOWERS]);
                    countList.add(deviceLocationInfo.getTotalFollower().toString());
                }
                if (CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
                {
                    indexList.add(ITEM_QUIZ);
                    textList.add(tags[ITEM_QUIZ]);
                    imageList.add(icons[ITEM_QUIZ]);
                    countList.add(deviceLocationInfo.getTotalQuiz().toString());
                }
                if (CommonDao.getInstance().isOwner(deviceLocationInfo.getEMail(), deviceLocationInfo.getAccountID()))
                {
                    indexList.add(ITEM_LIKE);
                    textList.add(tags[ITEM_LIKE]);
                    imageList.add(icons[ITEM_LIKE]);
                    countList.add(deviceLocationInfo.getTotalLike().toString());
                }
            }
        }
        // Shake is offered whenever the flag is not private, whatever the rank, but only if
        // CommonDao accepts the current latitude and longitude.
        if (deviceLocationInfo.getWeekendFlag().byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue())
        {
            if(CommonDao.getInstance().validateLocation(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog())){
                indexList.add(ITEM_SHAKE);
                textList.add(tags[ITEM_SHAKE]);
                imageList.add(icons[ITEM_SHAKE]);
                countList.add("");
            }
        }
        // More is appended unconditionally and always last, so the menu is never empty.
        indexList.add(ITEM_MORE);
        textList.add(tags[ITEM_MORE]);
        imageList.add(icons[ITEM_MORE]);
        countList.add("");
    }
    /**
     * 显示PopupWindow
     */
    public void showAtLocation(View preView)
    {
        /* 获取需要在其上方显示的空间的应用区域 */
        View parent = preView.getRootView();
        // The popup is anchored to the root view rather than to preView, so the gravity and the
        // popmenu_center_yoff vertical offset are measured against the whole window.
        popupWindow.showAtLocation(parent, gravity, 0, context.getResources().getDimensionPixelSize(R.dimen.popmenu_center_yoff));
        popupWindow.setFocusable(true);
        // 这样设定就能让外面可以点到
        popupWindow.setOutsideTouchable(true);
        // Focus and outside touch are set after the popup is already showing, and update() applies
        // them to the visible window.
        popupWindow.update();
    }

    public void dismiss()
    {
        popupWindow.dismiss();
    }

    /**
     * Reads the parallel lists by position on every call, so row order equals the order in which
     * addItems appended the entries.
     */
    private final class PopAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return textList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return textList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as the ID; the ITEM_ constant is looked up through
            // indexList instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows carry their ViewHolder as a tag, which avoids repeated findViewById
            // lookups; new rows are inflated and tagged once here.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.image_text_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.textView = (TextView) convertView.findViewById(R.id.downtext);
                holder.countView = (TextView) convertView.findViewById(R.id.uptext);
                holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(textList.get(position));
            if (imageList != null)
            {
                holder.imageView.setImageResource(imageList.get(position));
            }
            // A null or empty count hides the badge with GONE, so it takes no space. Recycled rows
            // need this explicit reset because they may still carry an earlier badge.
            if (countList.get(position) != null && countList.get(position).length() > 0){
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView.setText(countList.get(position));
            } else {
                holder.countView.setVisibility(View.GONE);
            }
            return convertView;
        }

        private final class ViewHolder
        {
            ImageView imageView;
            TextView textView;
            TextView countView;
        }
    }

    /**
     * Convenience entry that builds the menu for the given device and shows it at once; the
     * instance is not returned, so callers cannot dismiss it directly.
     */
    public static void show(Context context, DeviceLocationInfo deviceLocationInfo, View comView, OnItemClickListener listener)
    {
        EventCatelogWindow popMenu = new EventCatelogWindow(context, listener, deviceLocationInfo);
        popMenu.showAtLocation(comView);
    }
}
