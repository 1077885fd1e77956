/*
 * Holds one error report (time, message, repeat count and short hash code) and turns it into
 * ContentValues under snake_case keys, with toString giving a debug line.
 */
package com.zaltavia.statistics.business.events;

import android.content.ContentValues;

import com.zaltavia.statistics.util.Utils;

public class ErrorReportEvent extends BaseEvent {

    private long mErrorTime;
    private String mMessage;
    private int mRepeat;
    private String mShorthashcode;

    /**
     * Null message and short hash code become empty strings when Utils.isNull matches them; the
     * time and repeat count are primitives and are stored as passed.
     */
    public ErrorReportEvent(long mErrorTime, String mMessage, int mRepeat, String mShorthashcode) {
        super();
        if (Utils.isNull(mShorthashcode)) {
            mShorthashcode = "";
        }

        if (Utils.isNull(mMessage)) {
            mMessage = "";
        }
        this.mErrorTime = mErrorTime;
        this.mMessage = mMessage;
        this.mRepeat = mRepeat;
        this.mShorthashcode = mShorthashcode;
    }

    public ContentValues toContentValues() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("error_time", mErrorTime);
        contentValues.put("message", mMessage);
        contentValues.put("repeat", mRepeat);
        // The mShorthashcode field is stored under short_hash_code, so a reader must use that key
        // rather than the field name.
        contentValues.put("short_hash_code", mShorthashcode);
        return contentValues;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(" ");
        buffer.append("errorTime:" + mErrorTime);
        buffer.append(",message:" + mMessage);
        buffer.append(",repeat:" + mRepeat);
        buffer.append(",shorthashcode:" + mShorthashcode);
        buffer.append(" ");

        return buffer.toString();
    }

}
