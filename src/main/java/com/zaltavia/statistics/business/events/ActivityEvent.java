/*
 * Holds one activity record and flattens it into ContentValues under snake_case keys for storage
 * through the BaseEvent contract, with toString giving a one-line debug form.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

import com.zaltavia.statistics.util.Utils;

public class ActivityEvent extends BaseEvent{
	
	private String name;
	private long startTime;
	private int duration;
	private String sessionId;
	private String refer;
	private long realTime;
		
	/**
	 * Only name and refer become empty strings when Utils.isNull matches them; sessionId is kept
	 * as passed, so a null one reaches ContentValues as null.
	 */
	public ActivityEvent(String name, long startTime, int duration, String sessionId, String refer,
			long realtime) {
		if (Utils.isNull(name)) {
			name = "";
		}
		
		if (Utils.isNull(refer)) {
			refer = "";
		}
		
		this.name = name;
		this.startTime = startTime;
		this.duration = duration;
		this.sessionId = sessionId;
		this.refer = refer;
		this.realTime = realtime;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("start_time", startTime);
		cv.put("duration", duration);
		cv.put("session_id", sessionId);
		cv.put("refer", refer);
		// The realTime field goes out under the key realtime, with no underscore, unlike
		// start_time and session_id.
		cv.put("realtime", realTime);
		
		return cv;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(" ");
		buffer.append("name:" + name);
		buffer.append(",startTime:" + startTime);
		buffer.append(",duration:" + duration);
		buffer.append(",sessionId:" + sessionId);
		buffer.append(",refer:" + refer);
		buffer.append(",realTime:" + realTime);
		buffer.append(" ");
		return buffer.toString();
	}
}
