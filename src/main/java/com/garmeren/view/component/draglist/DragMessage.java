/*
 * Holds a list item's drag flag; each new instance starts static.
 */
package com.garmeren.view.component.draglist;

public class DragMessage {
    public static final int STATIC_FLAG = 0;
    public static final int MOVE_FLAG = 1;
    public int flag = STATIC_FLAG;

    public DragMessage() {
    }
}
