package com.garmeren.view.component;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map pin that also carries the position of its entry in the list it was made from, and the URL of
 * an icon to show in the pin's popup.
 */
public class IconOverlayItem extends OverlayItem {
    private Integer index;
    private String iconUrl;

    public IconOverlayItem(GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public IconOverlayItem(Integer index, GeoPoint point, String title, String snippet, String iconUrl) {
        super(point, title, snippet);
        this.index = index;
        this.iconUrl = iconUrl;
    }

    public Integer getIndex() {
        return index;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
