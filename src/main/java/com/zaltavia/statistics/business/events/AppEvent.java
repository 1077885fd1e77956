/*
 * Holds one custom application event and turns it into the column values of one app_event row;
 * DataManager logs toString and then inserts that row.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

import com.zaltavia.statistics.util.Utils;

/**
 * 应用自定义事件类
 */
public class AppEvent extends BaseEvent {

    private String mEventId;
    private String mEventLabel;
    private String mSessionId;
    private long mOccurTime;
    /**
     * 事件参数, JSON形式
     */
    private String mParamMap;

    /**
     * The event id and session id are kept as given, null included; only the label and the
     * parameter text are replaced.
     */
    public AppEvent(String eventId, String eventLabel, String sessionId, long occurTime,
                    String paramMap) {
        super();
        // A null label or map is stored as an empty string, like the other events do.
        if (Utils.isNull(eventLabel)) {
            eventLabel = "";
        }

        if (Utils.isNull(paramMap)) {
            paramMap = "";
        }
        mEventId = eventId;
        mEventLabel = eventLabel;
        mSessionId = sessionId;
        mOccurTime = occurTime;
        mParamMap = paramMap;
    }

    /**
     * Column keys must match the stored table: event_id, event_label, session_id, occur_time,
     * para_map.
     */
    public ContentValues toContentValues() {

        // occur_time goes in as a long; the label and parameter map are never null here.
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", mEventId);
        contentValues.put("event_label", mEventLabel);
        contentValues.put("session_id", mSessionId);
        contentValues.put("occur_time", mOccurTime);
        contentValues.put("para_map", mParamMap);
        return contentValues;
    }

    @Override
    public String toString() {
        // Wrapped in a space at each end so it reads apart from the text logged before it.
        StringBuffer buffer = new StringBuffer();
        buffer.append(" ");
        buffer.append("eventId:" + mEventId);
        buffer.append(",eventLabel:" + mEventLabel);
        buffer.append(",sessionId:" + mSessionId);
        buffer.append(",occurTime:" + mOccurTime);
        buffer.append(",paramMap:" + mParamMap);
        buffer.append(" ");

        return buffer.toString();
    }

}
