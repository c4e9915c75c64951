/*
 * Runs UploadPhotoTask instances one at a time, in the order they are pushed. push starts a task
 * only when it becomes the only entry. trigger, given the task at the head, removes it and starts
 * the next one.
 */
package com.garmeren.view.task;

import java.util.LinkedList;

public class TaskQueueManager {
	private LinkedList<UploadPhotoTask> queue = new LinkedList();
	private Boolean running = false;	
	
	private static TaskQueueManager mgr = null;
	
	private TaskQueueManager() {		
	}
	
	public static TaskQueueManager getInstance() {
		if (mgr == null) {
			mgr = new TaskQueueManager();
		}
		return mgr;
	}
	
	public synchronized void push(UploadPhotoTask task) {
		queue.addLast(task);
		// A size of 1 means no earlier task is still waiting or running.
		if(queue.size() == 1) {
			task.execute();
		}
	}
	
	public synchronized void trigger(UploadPhotoTask task) {
		// A task that is not at the head is ignored, so a repeated or stray trigger changes
		// nothing.
		if (!queue.isEmpty() && queue.getFirst() == task) {
			queue.removeFirst();
			if (!queue.isEmpty()) {
				queue.getFirst().execute();
			}
		}
		
	}
}
