/*
 * Callback contract that receives a node id together with a request code.
 */
package com.garmeren.view.handler;

public interface AddEventHandler {
	void setEventId(Integer nodeId, Integer reqCode);
}
