/*
 * Encodes rows of the activity table into the binary upload format, always leaving the cursor's
 * last row out. Each record is a 4-byte timestamp in seconds, one version byte, a 2-byte text
 * length and the comma-separated text, written in cursor order into one stream. isGetLastCursor
 * stops on the second-to-last row, so the saved max id matches the last encoded record.
 * getAPieceOfEventData gives the same fields without the "activity" tag for the base class's size
 * trimming.
 */
package com.zaltavia.statistics.business.manager;

import android.database.Cursor;

import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.util.ByteUtil;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;

public class ActivityDataManager extends AbstractEventDataManager {

    public ActivityDataManager() {
        super(MyContentProvider.sContentUriActivity);
    }

    @Override
    protected EventDataInfos addEventDataToByteArray(Cursor cursor) {
        LogUtils.log(TAG, Utils.getFunctionName());
        ByteArrayOutputStream eventStream = new ByteArrayOutputStream();
        EventDataInfos eventDatas = null;
        
        try {
            if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()) {
                return null;
            }
            
            short eventSum = 0;
            byte[] byteArray = null;
            do {
                // 最后一行不上传
                if (cursor.isLast()) {
                    break;
                }
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // start_time is in milliseconds; dividing by 1000 gives the seconds written as the
                // 4-byte time.
                int time = (int) (cursor.getLong(cursor.getColumnIndex("start_time"))/1000);
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                String refer = cursor.getString(cursor.getColumnIndex("refer"));
                String sessionID = cursor.getString(cursor.getColumnIndex("session_id"));
                long realtime = cursor.getLong(cursor.getColumnIndex("realtime"));

                // 写入时间戳
                eventStream.write(ByteUtil.intToByte(time, 4));
                // Version byte marking the record as an activity record.
                byte[] dataTypeArray = { Constants.BYTE_ACTIVITY_VERSION_NUMBER };
                eventStream.write(dataTypeArray);

                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append("activity").append(",").append(name).append(",")
                             .append(duration).append(",").append(sessionID).append(",")
                             .append(refer).append(",").append(realtime);

                // getBytes uses the platform default charset, so the length prefix counts encoded
                // bytes, not characters.
                byte[] dataBytes = resultBuilder.toString().getBytes();

                // 由于事件的描述信息长度不定，所以在眉头加上消息长度
                eventStream.write(ByteUtil.intToByte(dataBytes.length, 2));
                eventStream.write(dataBytes);
            } while (cursor.moveToNext());
            
            // Example: a 5-row cursor yields 4 records and eventSum 4; a 1-row cursor breaks at
            // once, giving an empty array and 0.
            byteArray = eventStream.toByteArray();
            eventStream.flush();
            eventSum = (short) (cursor.getCount() - 1);
            eventDatas = new EventDataInfos(byteArray, eventSum);
            
            LogUtils.log(TAG, "activity: byteArray.length = " + byteArray.length + "eventCount = " + eventSum);
            
        } catch (Exception e) {
            // Any failure leaves eventDatas null, because it is only assigned after the loop, and
            // null is returned.
            e.printStackTrace();
        } finally {
            Utils.closeIOStream(eventStream);
        }
        return eventDatas;
    }

    @Override
    protected StringBuilder getAPieceOfEventData(Cursor eventCursor) {
        String name = eventCursor.getString(eventCursor.getColumnIndex("name"));
        int duration = eventCursor.getInt(eventCursor.getColumnIndex("duration"));
        String refer = eventCursor.getString(eventCursor.getColumnIndex("refer"));
        String sessionID = eventCursor.getString(eventCursor.getColumnIndex("session_id"));
        long realtime = eventCursor.getLong(eventCursor.getColumnIndex("realtime"));

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(name).append(",").append(duration).append(",")
                     .append(sessionID).append(",").append(refer).append(",")
                     .append(realtime);
        return resultBuilder;
    }

    @Override
    protected void setSavedMaxEventId(String lastId, Ruler ruler) {
        ruler.setSavedMaxActivityId(lastId);
    }

    @Override
    protected boolean isGetLastCursor(Cursor cursor) {
        // Succeeds only with at least two rows; with one row, moveToPrevious fails and the caller
        // saves no id.
        if (cursor != null && cursor.moveToLast() && cursor.moveToPrevious()) {
            return true;
        }
        return false;
    }
}
