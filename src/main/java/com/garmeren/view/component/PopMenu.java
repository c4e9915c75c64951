/*
 * Shows a list of text items, each with an optional icon, in a PopupWindow. The constructors store
 * the item lists first and then call init, which inflates a layout chosen by gravity and attaches
 * an inner adapter that reads the lists each time a row is built. A tap on a row reports either
 * the matching entry of the index list or the raw row position to the listener and to the callback
 * handler, then closes the popup. The static show methods build the menu and display it at once,
 * while config only builds it.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.List;

public class PopMenu implements AdapterView.OnItemClickListener {
    public static final int GRAVITY_TOPRIGHT = (Gravity.TOP | Gravity.RIGHT);
    public static final int GRAVITY_BOTTOMRIGHT = (Gravity.BOTTOM | Gravity.RIGHT);
    public static final int GRAVITY_BOTTOMLEFT = (Gravity.BOTTOM | Gravity.LEFT);
    public static final int GRAVITY_CENTER = (Gravity.CENTER);

    private Context context;
    private PopupWindow popupWindow;
    /**
     * Replaced, not copied, by addItems. textList decides the row count, so imageList and any
     * non-empty indexList need at least as many entries.
     */
    private List<String> textList = new ArrayList<>();
    private List<String> imageList = new ArrayList<>();
    private List<Integer> indexList = new ArrayList<>();
    /**
     * Each PhotoView in this list is recycled when the popup is dismissed.
     */
    private List<PhotoView> imgViewList = new ArrayList<>();
    private ListView listView;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private CallbackHandler callbackHandler;
    private int gravity = GRAVITY_CENTER;

    public PopMenu(Context context, int gravity) {
        this.context = context;
        this.gravity = gravity;
        init();
    }

    public PopMenu(Context context, OnItemClickListener onItemClickListener, int gravity, List<String> texts, List<String> images, List<Integer> indexes) {
        this.context = context;
        this.gravity = gravity;
        this.listener = onItemClickListener;
        addItems(texts, images, indexes);
        init();
    }

    public PopMenu(Context context, CallbackHandler callbackHandler, int gravity, List<String> texts, List<String> images, List<Integer> indexes) {
        this.context = context;
        this.gravity = gravity;
        this.callbackHandler = callbackHandler;
        addItems(texts, images, indexes);
        init();
    }

    /**
     * Layout choice: TOPRIGHT uses popmenu_up, BOTTOMLEFT uses popmenu_down_left, and BOTTOMRIGHT,
     * CENTER or any other value uses popmenu_down. CENTER also gets the transparent_black
     * background below.
     */
    public void init() {
        View view;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (gravity == GRAVITY_TOPRIGHT) {
            view = inflater.inflate(R.layout.popmenu_up, null);
        } else if (gravity == GRAVITY_BOTTOMRIGHT) {
            view = inflater.inflate(R.layout.popmenu_down, null);
        } else if (gravity == GRAVITY_BOTTOMLEFT) {
            view = inflater.inflate(R.layout.popmenu_down_left, null);
        } else {
            view = inflater.inflate(R.layout.popmenu_down, null);
        }
        View menuView = view.findViewById(R.id.popmenu_view);
        listView = view.findViewById(R.id.listView);
        PopAdapter adapter = new PopAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        if (gravity == GRAVITY_CENTER) {
            menuView.setBackgroundResource(R.drawable.transparent_black);
        }
        // The width comes from the popmenu_width dimension and the height wraps the list. The
        // colour value 0 gives a fully transparent window background.
        popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width), WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (imgViewList != null && imgViewList.size() > 0) {
                    for (PhotoView imgView : imgViewList) {
                        imgView.recycle();
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        if (listener != null) {
            // The position is mapped through indexList when it is non-empty. For example, indexes
            // [3, 7] turn a tap on row 1 into 7, while a null or empty list passes 1 as it is.
            // When both the listener and the handler are set, both receive the value.
            listener.onItemClick(indexList != null && indexList.size() > 0 ? indexList.get(position) : position);
        }
        if (callbackHandler != null) {
            callbackHandler.callback(indexList != null && indexList.size() > 0 ? indexList.get(position) : position);
        }
        dismiss();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * The two item constructors call this before init, so the adapter sees the items on its first
     * layout.
     */
    public void addItems(List<String> texts, List<String> images, List<Integer> indexes) {
        this.textList = texts;
        this.imageList = images;
        this.indexList = indexes;
    }

    public void showAsDropDown(View view, int x, int y) {
        // Focus and outside touch are enabled after the window is shown, and update() applies them
        // to the window that is already open.
        popupWindow.showAsDropDown(view, x, y);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void showAtLocation(View view) {
        view = view.getRootView();
        // Anchors the popup to the root view and places it by the menu's gravity, with no x offset
        // and a y offset from the popmenu_yoff dimension.
        popupWindow.showAtLocation(view, gravity, 0, context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }


    public static void show(Context context, CallbackHandler callbackHandler, int gravity, List<String> texts, List<String> images, List<Integer> indexes, View view) {
        PopMenu popMenu = new PopMenu(context, callbackHandler, gravity, texts, images, indexes);
        popMenu.showAtLocation(view);
    }

    public static void show(Context context, OnItemClickListener onItemClickListener, int gravity, List<String> texts, List<String> images, List<Integer> indexes, View view) {
        PopMenu popMenu = new PopMenu(context, onItemClickListener, gravity, texts, images, indexes);
        popMenu.showAtLocation(view);
    }

    public static PopMenu config(Context context, OnItemClickListener onItemClickListener, int gravity, List<String> texts, List<String> images, List<Integer> indexes) {
        PopMenu popMenu = new PopMenu(context, onItemClickListener, gravity, texts, images, indexes);
        return popMenu;
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    private final class PopAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return textList.size();
        }

        @Override
        public Object getItem(int position) {
            return textList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pomenu_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                holder.imageView = (PhotoView) convertView.findViewById(R.id.imageView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(textList.get(position));
            // With a null image list the icon view is left unchanged. A numeric entry is parsed as
            // a drawable resource ID, and any other entry is loaded as an image URL.
            if (imageList != null) {
                String tmp = imageList.get(position);
                if (CodeUtils.validateInteger(tmp)) {
                    holder.imageView.setImageResource(Integer.parseInt(imageList.get(position)));
                } else {
                    holder.imageView.setPhotoUrl(tmp);
                    holder.imageView.load();
                }
            }
            return convertView;
        }

        private final class ViewHolder {
            TextView textView;
            PhotoView imageView;
        }
    }
}
