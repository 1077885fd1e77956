/*
 * Encodes every row of the app event table into the binary upload format and tells the base class
 * where the batch ends. Each row becomes a 4-byte seconds timestamp from occur_time, a version
 * byte, a 2-byte length and the text eventId,eventLabel,sessionId,paraMap. Unlike activity and
 * session data, no row is held back, so the count is the full cursor count and isGetLastCursor
 * moves to the very last row. getAPieceOfEventData builds identical text, so the trim estimate
 * matches each record's text part.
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

public class AppEventDataManager extends AbstractEventDataManager {

    public AppEventDataManager() {
        super(MyContentProvider.sContentUriAppEvent);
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
                // Milliseconds divided by 1000 and cast to int give seconds.
                int time = (int) (cursor.getLong(cursor.getColumnIndex("occur_time"))/1000);
                String eventId = cursor.getString(cursor.getColumnIndex("event_id"));
                String eventLabel = cursor.getString(cursor.getColumnIndex("event_label"));
                String sessionId = cursor.getString(cursor.getColumnIndex("session_id"));
                String paraMap = cursor.getString(cursor.getColumnIndex("para_map"));

                // 写入时间戳
                eventStream.write(ByteUtil.intToByte(time, 4));
                // Version byte marking an app event record.
                byte[] dataTypeArray = { Constants.BYTE_APP_EVENT_VERSION_NUMBER };
                eventStream.write(dataTypeArray);

                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append(eventId).append(",").append(eventLabel).append(",")
                             .append(sessionId).append(",").append(paraMap);

                // Length is measured in bytes of the default charset, which is what the 2-byte
                // prefix holds.
                byte[] dataBytes = resultBuilder.toString().getBytes();

                // 由于事件的描述信息长度不定，所以在眉头加上消息长度
                eventStream.write(ByteUtil.intToByte(dataBytes.length, 2));
                eventStream.write(dataBytes);
            } while (cursor.moveToNext());
            
            byteArray = eventStream.toByteArray();
            eventStream.flush();
            // Every row was written, so the count equals getCount(); for example, 3 rows give
            // eventSum 3.
            eventSum = (short) (cursor.getCount());
            eventDatas = new EventDataInfos(byteArray, eventSum);
            
            LogUtils.log(TAG, "app event: byteArray.length = " + byteArray.length + "eventCount = " + eventSum);
            
        } catch (Exception e) {
            // An exception leaves eventDatas null, so null is returned.
            e.printStackTrace();
        } finally {
            Utils.closeIOStream(eventStream);
        }
        return eventDatas;
    }

    @Override
    protected StringBuilder getAPieceOfEventData(Cursor eventCursor) {
        String eventId = eventCursor.getString(eventCursor.getColumnIndex("event_id"));
        String eventLabel = eventCursor.getString(eventCursor.getColumnIndex("event_label"));
        String sessionId = eventCursor.getString(eventCursor.getColumnIndex("session_id"));
        String paraMap = eventCursor.getString(eventCursor.getColumnIndex("para_map"));

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(eventId).append(",").append(eventLabel).append(",")
                     .append(sessionId).append(",").append(paraMap);
        return resultBuilder;
    }

    @Override
    protected void setSavedMaxEventId(String lastId, Ruler ruler) {
        ruler.setSavedMaxAppEventId(lastId);
    }

    @Override
    protected boolean isGetLastCursor(Cursor cursor) {
        // True whenever the cursor has at least one row; the cursor stays on that last row so the
        // caller reads its _id.
        if (cursor != null && cursor.moveToLast()) {
            return true;
        }
        return false;
    }

}
