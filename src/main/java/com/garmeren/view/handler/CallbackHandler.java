/*
 * Single-method callback taking any number of arguments; tasks here pass none or true.
 */
package com.garmeren.view.handler;

public interface CallbackHandler{
	void callback(Object... data);
}
