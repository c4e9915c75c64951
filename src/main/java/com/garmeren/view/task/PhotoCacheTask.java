/*
 * Downloads one image for a cache entry and records the result in the local cache table. A failed
 * download stamps the entry with the current time and sets its status to STATUS_NO and its
 * priority to PRIORITY_FAILED; a successful one is written to the file ImageLoader assigns to that
 * URL and, if the write succeeds, marked STATUS_OK.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.model.CacheItem;
import com.garmeren.utils.imageload.ImageLoader;

import java.io.File;

public class PhotoCacheTask extends AsyncTask{
	private Integer itemId;
	private String url;
	private DatabaseManager dbMgr;	

	public PhotoCacheTask(Context context, Integer itemId, String url){
		this.itemId = itemId;
		this.url = url;
		dbMgr = DatabaseManager.getInstance(context);
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		Bitmap bitmap = HttpClientManager.getHttpBitmap(url);
		if(bitmap == null){
			dbMgr.updateCacheItemTime(itemId, System.currentTimeMillis());
			dbMgr.updateCacheItemStatus(itemId, CacheItem.STATUS_NO);
			dbMgr.updateCacheItemPriority(itemId, CacheItem.PRIORITY_FAILED);
		}else{
			File file = ImageLoader.getCacheFile(url);
			boolean ret = FileManager.getInstance().saveBitmapToSD(bitmap, file); 
			if(ret){
				dbMgr.updateCacheItemStatus(itemId, CacheItem.STATUS_OK);
			}
		}	
		return null;
	}
}
