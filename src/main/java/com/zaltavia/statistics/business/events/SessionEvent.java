/*
 * Holds one session record and turns it into ContentValues under snake_case keys, with toString
 * giving a one-line debug form in the same field order.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

/**
 * Session会话事件类
 */
public class SessionEvent extends BaseEvent {

    /**
     * Session ID
     */
    private String mSessionId;
    /**
     * session开始时间
     */
    private long mStartTime;
    /**
     * session持续时间
     */
    private int mDuration;
    /**
     * 启动类型
     */
    private int mIsLaunch;
    /**
     * 时间间隔
     */
    private long mInterval;

    /**
     * 连接状态
     */
    private int mIsConnected;

    /**
     * No null check is made on any argument, so a null sessionId goes into ContentValues as null
     * under session_id.
     */
    public SessionEvent(String sessionId, long startTime, int duration,
                        int isLaunch, long interval, int isConnected) {

        super();
        mSessionId = sessionId;
        mStartTime = startTime;
        mDuration = duration;
        mIsLaunch = isLaunch;
        mInterval = interval;
        mIsConnected = isConnected;
    }

    public ContentValues toContentValues() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("session_id", mSessionId);
        contentValues.put("start_time", mStartTime);
        contentValues.put("duration", mDuration);
        // isLaunch and isConnected are ints rather than booleans, so the stored values are
        // whatever codes the caller passes; interval is stored as a long.
        contentValues.put("is_launch", mIsLaunch);
        contentValues.put("interval", mInterval);
        contentValues.put("is_connected", mIsConnected);

        return contentValues;
    }

    @Override
    public String toString() {

        // Values are joined with commas in the same order as the put calls above, padded by one
        // space on each side.
        StringBuffer buffer = new StringBuffer();
        buffer.append(" ");
        buffer.append("sessionId:" + mSessionId);
        buffer.append(",startTime:" + mStartTime);
        buffer.append(",duration:" + mDuration);
        buffer.append(",isLaunch:" + mIsLaunch);
        buffer.append(",interval:" + mInterval);
        buffer.append(",isConnected:" + mIsConnected);
        buffer.append(" ");

        return buffer.toString();
    }

}
