/*
 * Loads a cached thumbnail for an image URL on a background thread and places it in an ImageView.
 * doInBackground strips any query string, looks up the local file mapped to that URL, and if the
 * file exists reads the file at that path with ".icon" appended. onPostExecute sets the bitmap on
 * the UI thread and leaves the view unchanged if nothing loaded.
 */
package com.garmeren.view.adaptor;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;

import java.io.File;

public class IconLoader extends AsyncTask {
	private Boolean iconFlag = false;
	private String url;
	private Bitmap bitmap;
	private ImageView icon;

	public IconLoader(ImageView icon, String url) {
		this.icon = icon;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (url == null || url.length() == 0) {
				return null;
			}
			// Only a "?" after index 0 is cut, so "a/b.jpg?size=2" becomes "a/b.jpg".
			int endtag = url.indexOf("?");
			String subPath = url;
			if (endtag > 0) {
				subPath = url.substring(0, endtag);
			}
			String path = DatabaseManager.getInstance().getFilePathByUrl(subPath);
			if (path == null || path.length() <= 0) {
				return null;
			}
			File tmpfile = new File(path);
			if (tmpfile.exists()) {
				// The bitmap field passes the result to onPostExecute; AsyncTask runs that step
				// after doInBackground finishes.
				bitmap = FileManager.getInstance().loadIconFromSD(path + ".icon");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onPostExecute(Object result) {
		try {
			if (bitmap != null) {
				icon.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
