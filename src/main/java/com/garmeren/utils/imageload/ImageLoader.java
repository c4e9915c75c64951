/*
 * Static scheduler that merges image requests by identity and limits how many load tasks run. A
 * request joins a queued task in waitQueue or a running one in loadTaskMap, or else starts a new
 * queued task. Every request and every finished task calls trigge, which moves at most one task
 * from the queue into the running map. Only trigge is synchronized; the other methods touch the
 * same collections without locking.
 */
package com.garmeren.utils.imageload;

import com.garmeren.dao.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

    private static List<ImageLoadTask> waitQueue = new ArrayList<>();

    private static Map<String, ImageLoadTask> loadTaskMap = new HashMap<>();

    public static void loadImage(ImageLoadOptions option) {
        for (ImageLoadTask waitTask : waitQueue) {
            if (waitTask.getIdentity().equals(option.getIdentity())) {
                waitTask.addOption(option);
                trigge(null);
                return;
            }
        }
        if (loadTaskMap.containsKey(option.getIdentity())) {
            ImageLoadTask loadingTask = loadTaskMap.get(option.getIdentity());
            loadingTask.addOption(option);
            trigge(null);
        } else {
            ImageLoadTask task = new ImageLoadTask(option.getIdentity(), option.getUrl());
            task.addOption(option);
            waitQueue.add(task);
            trigge(null);
        }
    }

    // Drops the finished task (if any) and starts the next queued one while few are running.
    public synchronized static void trigge(String key) {
        if (null != key) {
            loadTaskMap.remove(key);
        }
        // A task starts only while at most 10 are running: with 10 in the map one more starts,
        // making 11, and after that calls return until a task finishes.
        if (waitQueue.size() == 0 || loadTaskMap.size() > 10) {
            return;
        }
        ImageLoadTask task = waitQueue.remove(0);
        loadTaskMap.put(task.getIdentity(), task);
        task.execute();
    }
    
    /**
     * Cancelled tasks skip onPostExecute and so never call trigge; clearing the map keeps their
     * slots from staying occupied.
     */
    public static void stop(){
    	waitQueue.clear();
    	if(null!=loadTaskMap&&loadTaskMap.size()>0){
    		for(ImageLoadTask task:loadTaskMap.values()){
    			task.cancel(true);
    		}
    		loadTaskMap.clear();
    	}
    }

    /**
     * The option leaves the pending or running task of its identity, so its listener is no longer
     * called; the task itself still runs to completion.
     */
    public static void recycleImage(ImageLoadOptions option) {
        // loadImage adds a new task only when its identity is neither queued nor running, so at
        // most one task matches here.
        for (ImageLoadTask waitTask : waitQueue) {
            if (waitTask.getIdentity().equals(option.getIdentity())) {
                waitTask.removeOption(option);
            }
        }

        if (loadTaskMap.containsKey(option.getIdentity())) {
            loadTaskMap.get(option.getIdentity()).removeOption(option);
        }
    }

    /**
     * These helpers hash the url the same way buildOption does, so they find the file a load for
     * that url would have written.
     */
    public static boolean isImageCachedOnDisc(String url) {
        return ImageDiscCache.getInstance().hasCacheInDisc(ImageLoadOptions.generateMD5Identity(url));
    }

    public static File getCacheFile(String url) {
        return new File(FileManager.getInstance().getLocalCachePath(
                ImageLoadOptions.generateMD5Identity(url)));
    }
    
    public static String getCacheName(String url) {
        return FileManager.getInstance().getLocalCachePath(
                ImageLoadOptions.generateMD5Identity(url));
    }
}
