/*
 * Holds a target event id through a getter and setter, plus a string setter.
 */
package com.garmeren.view.handler;

public interface RedirectHandler {
    Integer getTargetEventId();

    void setTargetEventId(Integer id);

    void setString(String str);
}
