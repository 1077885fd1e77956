/*
 * Base for executor-backed task services: add records a tag and hands the command to an executor
 * that a subclass must assign, and the tag set can be queried or cleared under the instance lock.
 */
package com.zaltavia.statistics.service;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public abstract class GnBaseService {
	protected ExecutorService mExecutorService = null;
	protected Set<String> mTaskSet = new HashSet<String>();

	public void add(GnCommand command, String taskTag) {
		synchronized (this) {
			mTaskSet.add(taskTag);
			mExecutorService.execute(command);
		}
	}

	public void remove(String taskTag) {
		synchronized (this) {
			// Only forgets the tag; a command already submitted still runs.
			mTaskSet.remove(taskTag);
		}
	}

	public void removeAll() {
		synchronized (this) {
			mTaskSet.clear();
		}
	}

	public boolean isExist(String taskTag) {
		synchronized (this) {
			return mTaskSet.contains(taskTag);
		}
	}

	public void shutdown() {

	}
}
