/*
 * Refresh callback with variable arguments; the delete tasks call it with none or with true.
 */
package com.garmeren.view.handler;

public interface RefreshHandler {
	void refresh(Object... data);
}
