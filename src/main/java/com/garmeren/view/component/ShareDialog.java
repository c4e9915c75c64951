/*
 * Shows a popup menu with Send, Forward, Shake and Tag entries at the anchor view and reports the
 * tapped position to the caller's CallbackHandler. The menu is placed at the top right, and the
 * entry order matches the SHARE_* codes, so the position the callback receives is one of those
 * codes.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.garmeren.ApplicationContext;
import com.garmeren.R;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
    public static final int SHARE_SEND = 0;
    public static final int SHARE_FORWARD = 1;
    public static final int SHARE_SHAKE = 2;
    public static final int SHARE_TAG = 3;

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_QUIZ = 4;
    public static final int TYPE_MAP = 5;
    public static final int TYPE_CHAT = 6;

    /**
     * The order must stay aligned with SHARE_SEND through SHARE_TAG, because show() reports a
     * position rather than a code.
     */
    public static final CharSequence[] SHARE_ARRAY = {
            ApplicationContext.getResString(R.string.SEND),
            ApplicationContext.getResString(R.string.FORWARD),
            ApplicationContext.getResString(R.string.SHAKE),
            ApplicationContext.getResString(R.string.TAG)
    };

    /**
     * Receives the tapped position, 0 to 3, which equals the matching SHARE_* constant.
     */
    public interface CallbackHandler {
        public void callback(int action);
    }

    public static void show(Context context, final CallbackHandler callbackHandler, View anchor) {

        // The icon ids are just the positions 0 to 3, given to PopMenu together with the names.
        List<Integer> iconids = new ArrayList<Integer>();
        iconids.add(0);
        iconids.add(1);
        iconids.add(2);
        iconids.add(3);

        List<String> names = new ArrayList<String>();
        names.add(SHARE_ARRAY[0].toString());
        names.add(SHARE_ARRAY[1].toString());
        names.add(SHARE_ARRAY[2].toString());
        names.add(SHARE_ARRAY[3].toString());

        PopMenu.show(context, new PopMenu.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                callbackHandler.callback(position);
            }
        }, Gravity.RIGHT | Gravity.TOP, names, null, iconids, anchor);
    }

}
