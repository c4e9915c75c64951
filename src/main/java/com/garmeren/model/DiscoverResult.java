/*
 * Groups three values handed back together: a list of DeviceLocationInfo entries, a channel title
 * and a ResponseResult. Each is set and read through plain accessors with no checks, so any may be
 * null until set. The list getter returns the same instance the setter received.
 */
package com.garmeren.model;

import com.garmeren.utils.ResponseResult;

import java.util.List;

public class DiscoverResult {
    private List<DeviceLocationInfo> eventList;
    private String channelTitle;
    private ResponseResult responseResult;

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public List<DeviceLocationInfo> getEventList() {
        return eventList;
    }

    public void setEventList(List<DeviceLocationInfo> eventList) {
        this.eventList = eventList;
    }

    public ResponseResult getResponseResult() {
        return responseResult;
    }

    public void setResponseResult(ResponseResult responseResult) {
        this.responseResult = responseResult;
    }
}
