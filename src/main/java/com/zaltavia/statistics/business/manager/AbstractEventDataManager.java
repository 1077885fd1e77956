/*
 * Picks which stored rows of one event table go into today's upload and records where that batch
 * ends. getEventDataArray queries every row of the subclass's Uri and has the subclass encode
 * them. It then compares the payload length with the bytes still allowed today on the current
 * network. When the payload is too large, it sums each row's text size to find a cut-off id,
 * re-queries only rows up to that id and encodes them again. The last batch row's id goes to the
 * Ruler through the subclass, so encoding, sizing and last-row positioning must agree.
 */
package com.zaltavia.statistics.business.manager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

/**
 * 负责从不同的数据库表获取合适的数据加入到字节数组中，并设置保存的最大表id
 * 
 * 
 */
public abstract class AbstractEventDataManager implements EventDataManager {

    public static final String TAG = "AbstractEventDataManager";

    /**
     * Content Uri of the table read here; used for both the full query and the trimmed re-query.
     */
    private Uri mUri = null;

    public AbstractEventDataManager(Uri uri) {
        mUri = uri;
    }

    /**
     * 获取相应数据Uri对应的字节数组形式的Eventdata
     * 
     * @param context
     * @return 字节数组
     */
    @Override
    public EventDataInfos getEventDataArray(Context context, int uploadedBytesToday, int maxGprsUploadSizePerDay, int maxWifiUploadSizePerDay, Ruler ruler, int flowSum) {
        LogUtils.log(TAG, Utils.getFunctionName() + "Event Uri: " + mUri.toString());
        
        EventDataInfos eventDatas = null;
        int netWorkState = Utils.getNetworkType(context);
        Cursor eventCursor = context.getContentResolver().query(mUri, null, null, null, null);
        // A null or empty cursor skips all work, so null is returned and no saved id is set.
        if (eventCursor != null && eventCursor.getCount() != 0) {
            
            // The whole table is encoded first, mainly to learn its byte length.
            eventDatas = addEventDataToByteArray(eventCursor);
            
            String lastId = null;
            byte[] eventArray = eventDatas.getmEventDataArray();
            
            // 当网络类型为2G / 2G以上时
            if (netWorkState == Constants.NetworkCode.NETWORK_MOBILE) {
                // Example: limit 1000, 600 already sent today and flowSum 300 leave 100 bytes;
                // zero or less sends nothing.
                int gprsBytesLeft = maxGprsUploadSizePerDay - uploadedBytesToday - flowSum;
                if (gprsBytesLeft <= 0) {
                    LogUtils.logd(TAG, Utils.getFunctionName() + "reach max Gprs upload threshold, no size left today");
                    eventDatas = null;
                } else if (eventArray.length <= gprsBytesLeft) {
                    // The subclass moves the cursor onto the last row it encoded, and that row's
                    // _id becomes the saved max id; if it cannot, lastId stays null.
                    if (isGetLastCursor(eventCursor)) {
                        lastId = eventCursor.getString(eventCursor.getColumnIndex("_id"));
                    }
                } else {
                    // The cut-off is read from the first cursor before it is closed; the re-query
                    // returns only rows with _id at or below it, and encoding runs again on that
                    // smaller set.
                    lastId = getSpecifiedSizeRowIdOfEventTable(eventCursor, gprsBytesLeft);
                    Utils.closeCursor(eventCursor);
                    eventCursor = context.getContentResolver().query(mUri, null, "_id<=" + lastId, null, null);
                    eventDatas = addEventDataToByteArray(eventCursor);
                    lastId = isGetLastCursor(eventCursor) ? eventCursor.getString(eventCursor.getColumnIndex("_id")) : null;
                }
            } else if (netWorkState == Constants.NetworkCode.NETWORK_WIFI) {
                // Bytes still allowed on Wi-Fi today, counted as on mobile data.
                int wifiBytesLeft = maxWifiUploadSizePerDay - uploadedBytesToday - flowSum;
                if (eventArray.length <= wifiBytesLeft) {
                    if (isGetLastCursor(eventCursor)) {
                        lastId = eventCursor.getString(eventCursor.getColumnIndex("_id"));
                    }
                } else {
                    lastId = getSpecifiedSizeRowIdOfEventTable(eventCursor, wifiBytesLeft);
                    Utils.closeCursor(eventCursor);
                    eventCursor = context.getContentResolver().query(mUri, null, "_id<=" + lastId, null, null);
                    eventDatas = addEventDataToByteArray(eventCursor);
                    lastId = isGetLastCursor(eventCursor) ? eventCursor.getString(eventCursor.getColumnIndex("_id")) : null;
                }
            }
            // Runs for every non-empty table, including network types other than mobile and Wi-Fi,
            // where lastId is still null.
            setSavedMaxEventId(lastId, ruler);
            
        } else {
            LogUtils.log(TAG, Utils.getFunctionName() + "EventCursor empty");
        }
        // Closes whichever cursor is current, the first one or the re-queried one.
        Utils.closeCursor(eventCursor);
        
        return eventDatas;
    }

    protected abstract EventDataInfos addEventDataToByteArray(Cursor cursor);

    /**
     * One row's text; its byte length is what the trimming sums.
     */
    protected abstract StringBuilder getAPieceOfEventData(Cursor cursor);

    protected abstract void setSavedMaxEventId(String lastId, Ruler ruler);

    /**
     * Must leave the cursor on the last row the encoder included and report whether that worked.
     */
    protected abstract boolean isGetLastCursor(Cursor cursor);

    /**
     * 返回累计数据大小不超过requiredSize的最后一行的id，没有合适的行时返回null
     */
    private String getSpecifiedSizeRowIdOfEventTable(Cursor eventCursor, int requiredSize) {
        String currentId = null;
        if (eventCursor == null || eventCursor.getCount() <= 0 || !eventCursor.moveToFirst()) {
            return null;
        }
        int sizeSum = 0;
        do {
            String id = eventCursor.getString(eventCursor.getColumnIndex("_id"));
            StringBuilder resultBuilder = getAPieceOfEventData(eventCursor);
            byte[] dataBytes = resultBuilder.toString().getBytes();
            sizeSum += dataBytes.length;

            if (sizeSum > requiredSize) {
                // Example: rows 1, 2 and 3 of 40, 50 and 30 bytes with a 100-byte limit give sums
                // of 40, 90 and 120, so row 3 overflows and "2" is returned; using the id minus
                // one as the last fitting row relies on ids being consecutive.
                currentId = String.valueOf(Long.parseLong(id) - 1);
                break;
            } else {
                currentId = id;
            }
        } while (eventCursor.moveToNext());

        // If the first row (id 1) alone is too big, the result "0" becomes null.
        if (currentId != null && currentId.equals("0"))
            currentId = null;
        return currentId;
    }
}
