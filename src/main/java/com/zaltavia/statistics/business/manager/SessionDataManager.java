/*
 * Encodes session table rows into the binary upload format, always holding back the cursor's last
 * row. Each record is a 4-byte start time in seconds, a version byte, a 2-byte text length and the
 * text "session",session_id,duration,is_launch,interval,is_connected. Because the last row is
 * skipped, the count is one less than the cursor count. isGetLastCursor stops on the
 * second-to-last row, so the saved id matches what was sent. getAPieceOfEventData gives the same
 * fields without the "session" tag for size trimming.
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

public class SessionDataManager extends AbstractEventDataManager {

    public SessionDataManager() {
        super(MyContentProvider.sContentUriSession);
    }

    @Override
    protected EventDataInfos addEventDataToByteArray(Cursor cursor) {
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
                if(cursor.isLast()){
                    break;
                }
                String sessionID = cursor.getString(cursor.getColumnIndex("session_id"));
                // start_time in milliseconds becomes seconds for the 4-byte field.
                int time = (int) (cursor.getLong(cursor.getColumnIndex("start_time"))/1000);
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                int isLaunch = cursor.getInt(cursor.getColumnIndex("is_launch"));
                long interval = cursor.getLong(cursor.getColumnIndex("interval"));
                int isConnected = cursor.getInt(cursor.getColumnIndex("is_connected"));

                // 写入时间戳
                eventStream.write(ByteUtil.intToByte(time, 4));
                // Version byte marking a session record.
                byte[] dataTypeArray = { Constants.BYTE_SESSION_VERSION_NUMBER };
                eventStream.write(dataTypeArray);

                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append("session").append(",").append(sessionID).append(",")
                .append(duration).append(",").append(isLaunch).append(",").append(interval)
                .append(",").append(isConnected);
                // Byte length in the default charset, stored as the 2-byte prefix before the text.
                byte[] dataBytes = resultBuilder.toString().getBytes();

                // 由于事件的描述信息长度不定，所以在眉头加上消息长度
                eventStream.write(ByteUtil.intToByte(dataBytes.length, 2));
                eventStream.write(dataBytes);
            } while (cursor.moveToNext());
            
            byteArray = eventStream.toByteArray();
            eventStream.flush();
            // Example: 3 rows encode rows 1 and 2, so eventSum is 2; a single row gives an empty
            // array and 0.
            eventSum = (short) (cursor.getCount()-1);
            eventDatas = new EventDataInfos(byteArray, eventSum);
            
            LogUtils.log(TAG, "session: byteArray.length = " + byteArray.length + "eventCount = " + eventSum);
            
        } catch (Exception e) {
            // A failure anywhere returns null, because eventDatas is only set after the loop.
            e.printStackTrace();
        } finally {
            Utils.closeIOStream(eventStream);
        }
        return eventDatas;
    }

    @Override
    protected StringBuilder getAPieceOfEventData(Cursor eventCursor) {
        String sessionID = eventCursor.getString(eventCursor.getColumnIndex("session_id"));
        int duration = eventCursor.getInt(eventCursor.getColumnIndex("duration"));
        int isLaunch = eventCursor.getInt(eventCursor.getColumnIndex("is_launch"));
        long interval = eventCursor.getLong(eventCursor.getColumnIndex("interval"));
        int isConnected = eventCursor.getInt(eventCursor.getColumnIndex("is_connected"));

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(sessionID).append(",").append(duration).append(",")
                     .append(isLaunch).append(",").append(interval).append(",")
                     .append(isConnected);
        return resultBuilder;
    }

    @Override
    protected void setSavedMaxEventId(String lastId, Ruler ruler) {
        ruler.setSavedMaxSessionId(lastId);
    }

    @Override
    protected boolean isGetLastCursor(Cursor cursor) {
        // Needs at least two rows; with one, moveToPrevious fails and no id is saved.
        if (cursor != null && cursor.moveToLast() && cursor.moveToPrevious()) {
            return true;
        }
        return false;
    }
}
