/*
 * Encodes every row of the error report table into the binary upload format, one record per row in
 * cursor order. Each record is a 4-byte seconds timestamp from error_time, a version byte, a
 * 2-byte text length and the text message,repeat,short_hash_code. All rows are sent, so the event
 * count is the cursor count and the saved max id is read from the last row. getAPieceOfEventData
 * returns the same text for the base class's size trimming.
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

public class ExceptionDataManager extends AbstractEventDataManager{

    public ExceptionDataManager() {
        super(MyContentProvider.sContentUriErrorReport);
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
                String errmsg = cursor.getString(cursor.getColumnIndex("message"));
                // Millisecond time is reduced to seconds to fit the 4-byte field.
                int time = (int) (cursor.getLong(cursor.getColumnIndex("error_time"))/1000);
                int repeat = cursor.getInt(cursor.getColumnIndex("repeat"));
                String shorthashcode = cursor.getString(cursor.getColumnIndex("short_hash_code"));

                // 写入时间戳
                eventStream.write(ByteUtil.intToByte(time, 4));
                // Version byte marking an exception record.
                byte[] dataTypeArray = { Constants.BYTE_EXCEPTION_VERSION_NUMBER };
                eventStream.write(dataTypeArray);

                StringBuilder resultBuilder = new StringBuilder();
                resultBuilder.append(errmsg).append(",").append(repeat).append(",")
                             .append(shorthashcode);

                // Byte length in the default charset, written next as the 2-byte prefix.
                byte[] dataBytes = resultBuilder.toString().getBytes();
                // 由于事件的描述信息长度不定，所以在眉头加上消息长度
                eventStream.write(ByteUtil.intToByte(dataBytes.length, 2));
                eventStream.write(dataBytes);
            } while (cursor.moveToNext());
            
            byteArray = eventStream.toByteArray();
            eventStream.flush();
            // No row is skipped, so, for example, 4 rows give eventSum 4.
            eventSum = (short) (cursor.getCount());
            eventDatas = new EventDataInfos(byteArray, eventSum);
            
            LogUtils.log(TAG, "exception: byteArray.length = " + byteArray.length + "eventCount = " + eventSum);
            
        } catch (Exception e) {
            // Any exception means null is returned, since eventDatas is assigned only after the
            // loop.
            e.printStackTrace();
        } finally {
            Utils.closeIOStream(eventStream);
        }
        return eventDatas;
    }

    @Override
    protected StringBuilder getAPieceOfEventData(Cursor eventCursor) {
        String errmsg = eventCursor.getString(eventCursor.getColumnIndex("message"));
        int repeat = eventCursor.getInt(eventCursor.getColumnIndex("repeat"));
        String shorthashcode = eventCursor.getString(eventCursor.getColumnIndex("short_hash_code"));

        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(errmsg).append(",").append(repeat).append(",")
                     .append(shorthashcode);
        return resultBuilder;
    }

    @Override
    protected void setSavedMaxEventId(String lastId, Ruler ruler) {
        ruler.setSavedMaxExceptionId(lastId);
    }

    @Override
    protected boolean isGetLastCursor(Cursor cursor) {
        // With at least one row, this leaves the cursor on the last one, whose _id the base class
        // saves.
        if (cursor != null && cursor.moveToLast()) {
            return true;
        }
        return false;
    }

}
