/*
 * Carries one item's id, type, title, description, icon path, time and date string as public
 * fields for the drag-list component through DragMessage; toString joins only type, title,
 * description and iconPath.
 */
package com.garmeren.model;

import com.garmeren.view.component.draglist.DragMessage;

public class EntityMessage extends DragMessage {
	public Integer itemId;
	public int type;
	public String title;
	public String description;
	public String iconPath;
	public Long time;
	public String date;

	public EntityMessage(Integer itemId,int type,String title,String description,String iconPath,Long time,String date){		
		this.itemId = itemId;
		this.type = type;
		this.title = title;
		this.description = description;
		this.iconPath = iconPath;
		this.time = time;
		this.date = date;
	}
	
	public String toString(){
		return this.type+", "+this.title+", "+this.description+", "+this.iconPath;
	}
}
