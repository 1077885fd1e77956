/*
 * Writes statistics events into the provider's four tables and packs the stored rows into one
 * upload body. The constructor fixes the table order and reads the size limits from the Ruler.
 * prepareData then asks each EventDataManager in turn for its records, telling it how many bytes
 * the earlier tables took, and leaves the body size in the Ruler. After an upload, the four delete
 * methods remove, per table, the rows up to the id saved by the last prepareData, so they belong
 * after that call.
 */
package com.zaltavia.statistics.business;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gionee.account.aidl.GNAccountInterface;
import com.zaltavia.statistics.Constants;
import com.zaltavia.statistics.business.events.ActivityEvent;
import com.zaltavia.statistics.business.events.AppEvent;
import com.zaltavia.statistics.business.events.BaseEvent;
import com.zaltavia.statistics.business.events.ErrorReportEvent;
import com.zaltavia.statistics.business.events.SessionEvent;
import com.zaltavia.statistics.business.header.PublicHeaderParamsManager;
import com.zaltavia.statistics.business.manager.ActivityDataManager;
import com.zaltavia.statistics.business.manager.AppEventDataManager;
import com.zaltavia.statistics.business.manager.EventDataInfos;
import com.zaltavia.statistics.business.manager.EventDataManager;
import com.zaltavia.statistics.business.manager.ExceptionDataManager;
import com.zaltavia.statistics.business.manager.SessionDataManager;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.util.LogUtils;
import com.zaltavia.statistics.util.Utils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

/**
 * Stores the events through MyContentProvider and builds the upload body from the stored rows.
 * The body is the public header (left out while its MD5 equals the one of the last successful
 * upload), the event header with the record count, then the records of the four tables.
 */
public class DataManager {
    public static final String TAG = "DataManager";

    /**
     * Used by prepareData and the deletes; the insert and query methods use the Context passed to
     * them instead.
     */
    private Context mContext = null;
    /**
     * Passed to every manager; it gives the limits and today's uploaded size, and keeps the ids
     * and byte count from the last prepareData.
     */
    private Ruler mRuler = null;
    private PublicHeaderParamsManager mPublicHeaderParamsManager = null;
    // 按上传顺序: session, activity, app event, exception
    private EventDataManager[] mEventDataManagers = null;

    private int mMaxWifiUploadSize;
    private int mMaxGprsUploadSize;
    private int mAppEventCountWhenCheckUpload;
    /**
     * Empty until the first prepareData that finds records; a run with no records leaves it
     * unchanged.
     */
    private String mPublicInfoMD5Code = "";

    /**
     * Builds the managers in upload order and reads the limits once; later rule changes reach the
     * limits only through another getRulesValues call.
     */
    public DataManager(Context context, Ruler ruler) {
        mContext = context;
        mRuler = ruler;
        mPublicHeaderParamsManager = new PublicHeaderParamsManager(context);
        mEventDataManagers = new EventDataManager[] { new SessionDataManager(),
                new ActivityDataManager(), new AppEventDataManager(), new ExceptionDataManager() };
        getRulesValues(ruler);
    }

    public void setGNAccountInterface(GNAccountInterface accountInterface) {
        mPublicHeaderParamsManager.setGNAccountInterface(accountInterface);
    }

    /**
     * 读取规则中的上传限制; the daily upload sizes are kept in KB, e.g. 3 gives 3072 bytes.
     */
    public void getRulesValues(Ruler ruler) {
        mMaxWifiUploadSize = ruler.getWifiMaxUploadSize() * Constants.DataFormat.KB;
        mMaxGprsUploadSize = ruler.getGprsMaxUploadSize() * Constants.DataFormat.KB;
        mAppEventCountWhenCheckUpload = ruler.getAppeventCountWhenCheckUpload();
    }

    public void insertOneSession(Context context, SessionEvent sessionEvent) {
        insertEvent(context, MyContentProvider.sContentUriSession, sessionEvent);
    }

    public void insertOneActivity(Context context, ActivityEvent activityEvent) {
        insertEvent(context, MyContentProvider.sContentUriActivity, activityEvent);
    }

    public void insertOneAppEvent(Context context, AppEvent appEvent) {
        insertEvent(context, MyContentProvider.sContentUriAppEvent, appEvent);
    }

    /**
     * Shared by the three insertOne methods and the error path, so every stored event is logged
     * before it is written.
     */
    private void insertEvent(Context context, Uri uri, BaseEvent event) {
        LogUtils.log(TAG, Utils.getFunctionName() + event);
        context.getContentResolver().insert(uri, event.toContentValues());
    }

    /**
     * 更新指定session的时长和间隔
     */
    public void updateDuration(Context context, String sessionId, ContentValues values) {
        // Changes every row with this session id; with no match nothing is written and no row is
        // added.
        context.getContentResolver().update(MyContentProvider.sContentUriSession, values,
                "session_id=?", new String[] { sessionId });
    }

    /**
     * 保存一条异常; the same stack trace again only adds one to the repeat of its stored row.
     */
    public synchronized void handlerErrorException(Context context, Throwable throwable) {
        // Rows are matched by this hex hash of the full error text, e.g. a hashCode of -1 gives
        // "ffffffff"; texts with equal hashCode share one row.
        String message = Utils.getErrorInfo(throwable);
        String shortHashCode = Integer.toHexString(message.hashCode());
        ContentResolver resolver = context.getContentResolver();
        // The query and the later update or insert are separate steps; the method lock keeps two
        // calls on this instance from both missing the row and inserting it twice.
        Cursor cursor = resolver.query(MyContentProvider.sContentUriErrorReport, null,
                "short_hash_code=?", new String[] { shortHashCode }, null);
        try {
            // Only the first matching row, the lowest _id under the provider's default order, is
            // counted up.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("repeat", cursor.getInt(cursor.getColumnIndex("repeat")) + 1);
                resolver.update(MyContentProvider.sContentUriErrorReport, values, "_id=?",
                        new String[] { cursor.getString(cursor.getColumnIndex("_id")) });
            } else {
                insertEvent(context, MyContentProvider.sContentUriErrorReport,
                        new ErrorReportEvent(System.currentTimeMillis(), message, 1, shortHashCode));
            }
        } finally {
            // Closed in finally so a failing update or insert still releases the cursor.
            Utils.closeCursor(cursor);
        }
    }

    public int getAppEventCount(Context context) {
        // Only _id is fetched, since just the row count is needed; a null cursor counts as 0.
        Cursor cursor = context.getContentResolver().query(MyContentProvider.sContentUriAppEvent,
                new String[] { "_id" }, null, null, null);
        int count = cursor == null ? 0 : cursor.getCount();
        Utils.closeCursor(cursor);
        return count;
    }

    public int getAppEventCountWhenCheckUpload() {
        return mAppEventCountWhenCheckUpload;
    }

    /**
     * 准备上传数据; returns null when there is no record to send. Each manager saves the last id
     * it took, and the body size is kept, for the deletes and the day's count after success.
     */
    public byte[] prepareData() {
        LogUtils.log(TAG, Utils.getFunctionName());
        // 清除上一次取数据时保存的id和字节数
        mRuler.resetDataInfoGotten();
        // Bytes already sent today; each manager gets this along with both limits.
        int uploadedBytesToday = mRuler.getUploadedSizeToday();

        ByteArrayOutputStream recordStream = new ByteArrayOutputStream();
        short eventSum = 0;
        // Order counts: each manager sees the bytes of the tables before it, so session records
        // are taken first and exception records last.
        for (EventDataManager manager : mEventDataManagers) {
            // recordStream.size() is the flow already taken by the tables before this one.
            EventDataInfos eventDatas = manager.getEventDataArray(mContext, uploadedBytesToday,
                    mMaxGprsUploadSize, mMaxWifiUploadSize, mRuler, recordStream.size());
            if (eventDatas != null) {
                byte[] eventArray = eventDatas.getmEventDataArray();
                recordStream.write(eventArray, 0, eventArray.length);
                eventSum += eventDatas.getmEventSum();
            }
        }
        // Returns before any header is built, so mPublicInfoMD5Code and the header's record count
        // keep their previous values.
        if (eventSum <= 0) {
            LogUtils.log(TAG, Utils.getFunctionName() + "no data to upload");
            return null;
        }

        // 公共头部要先生成, 事件头部用到它取得的版本名称和联网方式
        byte[] publicHeader = mPublicHeaderParamsManager.getPublicHeaderParams();
        // Hashed over the full public header, even when it is left out below; getPublicInfoMD5Code
        // hands this value out.
        mPublicInfoMD5Code = getMD5Code(publicHeader);
        // Set before the event header is built, since that header carries the record count.
        mPublicHeaderParamsManager.setStatisticsDataSum(eventSum);
        byte[] eventHeader = mPublicHeaderParamsManager.getEventDataHeaderParams();

        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        // 公共信息没有变化时不再上传
        if (!mPublicInfoMD5Code.equals(mRuler.getPublicInfoMD5Code())) {
            dataStream.write(publicHeader, 0, publicHeader.length);
        }
        // The event header is sent every time; only the public header can be left out.
        dataStream.write(eventHeader, 0, eventHeader.length);
        byte[] records = recordStream.toByteArray();
        dataStream.write(records, 0, records.length);
        byte[] data = dataStream.toByteArray();

        // The full body length, headers included, goes to the Ruler, e.g. a 40-byte event header
        // and 500 record bytes give 540 when the public header is left out.
        mRuler.setDataBytesGotten(data.length);
        LogUtils.log(TAG, Utils.getFunctionName() + "length = " + data.length + " eventSum = " + eventSum);
        return data;
    }

    /**
     * 删除已上传的数据 (_id 不大于上次取到的最大id)
     */
    public void deleteSessionByMaxRowId() {
        deleteByMaxRowId(MyContentProvider.sContentUriSession, mRuler.getSavedMaxSessionId());
    }

    public void deleteActivityByMaxRowId() {
        deleteByMaxRowId(MyContentProvider.sContentUriActivity, mRuler.getSavedMaxActivityId());
    }

    public void deleteAppEventByMaxRowId() {
        deleteByMaxRowId(MyContentProvider.sContentUriAppEvent, mRuler.getSavedMaxAppEventId());
    }

    public void deleteExceptionByMaxRowId() {
        deleteByMaxRowId(MyContentProvider.sContentUriErrorReport, mRuler.getSavedMaxExceptionId());
    }

    /**
     * Uses the id saved by the last prepareData; rows written since then have larger ids and stay.
     */
    private void deleteByMaxRowId(Uri uri, String maxRowId) {
        LogUtils.log(TAG, Utils.getFunctionName() + uri + " maxRowId = " + maxRowId);
        // 没有取过数据的表不删除
        if (Utils.isNotNull(maxRowId)) {
            // The id is bound as text; the INTEGER type of _id makes SQLite compare it as a
            // number, so "10" is not taken as less than "9".
            mContext.getContentResolver().delete(uri, "_id<=?", new String[] { maxRowId });
        }
    }

    /**
     * 最近一次准备上传的公共信息的MD5
     */
    public String getPublicInfoMD5Code() {
        return mPublicInfoMD5Code;
    }

    /**
     * Returns the digest as 32 lowercase hex characters, or an empty string if MD5 cannot be
     * computed.
     */
    private static String getMD5Code(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // Each byte becomes two lowercase hex digits, e.g. 10 gives "0a" and -1, masked to
                // 255, gives "ff".
                builder.append(String.format("%02x", b & 0xFF));
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
