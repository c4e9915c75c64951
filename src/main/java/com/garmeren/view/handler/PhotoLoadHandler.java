/*
 * Receiver for photo loading: either a bitmap with its local path, or an integer result code.
 */
package com.garmeren.view.handler;

import android.graphics.Bitmap;

public interface PhotoLoadHandler {

	public void dealPhoto(Bitmap photo, String localPath);
	
	public void dealPhoto(int result);
}
