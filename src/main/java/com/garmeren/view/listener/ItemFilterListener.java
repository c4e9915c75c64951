/*
 * Filter callback taking an action code for map or calendar and an untyped item list.
 */
package com.garmeren.view.listener;

import java.util.List;

public interface ItemFilterListener {
    int ACTION_MAP = 0;
    int ACTION_CALENDAR = 1;

    void onFilter(int action, List items);
}
