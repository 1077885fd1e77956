/*
 * Exports the device's text messages to a timestamped, tab-separated text file on external storage
 * and reports progress to a caller-supplied Handler. exportComponent first collects the distinct
 * thread ids into mThreadIds. exportFromSmsDb then creates the file and issues one asynchronous
 * query per thread, passing the thread's index as the cookie. Each completed query reaches
 * onQueryComplete, which appends that thread's rows through write2File, and the completion for the
 * last index sends message 211 and clears the shared state. mIsInterrupt is shared by every step
 * and halts writing once true; setmHandler must be called before exportComponent because mHandler
 * is used without a null check.
 */
package gn.com.android.update.msgbackup;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import gn.com.android.update.MSG;
import gn.com.android.update.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class MsgBackUp {

    private static final String TAG = "MsgBackUp";

    /**
     * Columns read for every row by buildExportMmsInfoModels; the order of fields in the file
     * comes from write2File, not from this array.
     */
    private static final String[] PROJECTION = new String[] {
            "address", "body", "date", "type"
    };

    /**
     * Passed with every per-thread query so that onQueryComplete routes those results to
     * write2File.
     */
    private static final int EXPORT_QUERY_COMPLETE_TOKEN = 1;

    private static final String SMS_BODY_COLUMN = "body";

    private static final String SMS_TYPE_COLUMN = "type";

    private static final String SMS_DATE_COLUMN = "date";

    private static final String SMS_ANDRESS_COLUMN = "address";

    private ImportExportHandler mExportHandler = null;

    /**
     * Reused for each cursor, so it holds the rows of only one thread at a time.
     */
    private SmsInfoModel mModels = null;

    private Context mContext = null;

    /**
     * Points first at the export directory, then at the output file, and is set to null once the
     * last thread has been written.
     */
    private File mFile = null;

    /**
     * Filled by hasNoSmsToBackUp with one id per thread; an entry's index doubles as its query cookie,
     * and index size-1 marks the final query.
     */
    private ArrayList<String> mThreadIds = new ArrayList<String>();

    /**
     * Set by setInterrupt or by a failed query, file or space check, and checked before every
     * write so a stopped export appends nothing more.
     */
    private boolean mIsInterrupt = false;

    private String mFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Running total of the bytes of all records written, passed to
     * ConfigConstantUtils.isAvaiableSpace; a false result stops the export with message 204.
     */
    private long mWrittenBytes = 0;

    private Handler mHandler = null;

    public void setmHandler(Handler rHandler) {
        this.mHandler = rHandler;
    }

    /**
     * Language "en" switches the date column to day-first order; every other language keeps the
     * year-first default.
     */
    public MsgBackUp(Context rContext) {
        mContext = rContext;
        mFormat = "yyyy-MM-dd HH:mm:ss";
        if (ConfigConstantUtils.getLocalLanguage().equals("en")) {
            mFormat = "dd/MM/yyyy HH:mm:ss";
        } else if (ConfigConstantUtils.getLocalLanguage().equals("zh")) {
            mFormat = "yyyy-MM-dd HH:mm:ss";
        }
    }

    public void setInterrupt(boolean rIsInterrupt) {
        this.mIsInterrupt = rIsInterrupt;
    }

    public void exportComponent() {
        Log.d(TAG, "ImportExportSms------------------------ExportMms");
        if (mExportHandler == null) {
            mExportHandler = new ImportExportHandler(mContext.getContentResolver());
        }
        if (ConfigConstantUtils.hasSdcard()) {
            // hasNoSmsToBackUp returns true when no thread was found, so an empty message store or an
            // earlier interrupt sends 211 at once without creating a file; a failed query has sent
            // 204 and returns false, and the interrupt it set stops exportFromSmsDb.
            if (mIsInterrupt || hasNoSmsToBackUp()) {
                mHandler.sendEmptyMessage(MSG.NOTIFY_BACKUP_SMS_DONE);
            } else {
                exportFromSmsDb();
            }
        } else {
            mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
        }
    }

    /**
     * Returns true when mThreadIds ends up empty, and false when at least one thread exists or the
     * query failed.
     */
    private boolean hasNoSmsToBackUp() {
        mThreadIds.clear();
        Cursor cursor = null;
        try {
            // The selection closes the WHERE clause early to inject a GROUP BY on thread_id
            cursor = mContext.getContentResolver().query(
                    ConfigConstantUtils.IMPORT_EXPORT_SMS_QUERY_URI,
                    new String[] {
                            "thread_id"
                    },
                    "1 = 1" + ") group by " + "(" + "thread_id",
                    null,
                    "date ASC");
            Log.v(TAG, "cursor" + cursor);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    mThreadIds.add(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsInterrupt = true;
            mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mThreadIds.isEmpty() && !mIsInterrupt;
    }

    /**
     * Creates the directory and output file, then queues one query per thread; the results are
     * written later in onQueryComplete, not here.
     */
    private void exportFromSmsDb() {
        mFile = new File(ConfigConstantUtils.SDCARD_ROOT_PATH
                + mContext.getString(R.string.gn_import_export_file_path));
        if (!mFile.exists() && !mIsInterrupt) {
            mFile.mkdirs();
        }
        // The name has one-second resolution, so a second export within the same second finds the
        // file already present, skips the header and appends to it.
        mFile = new File(ConfigConstantUtils.SDCARD_ROOT_PATH
                + mContext.getString(R.string.gn_import_export_file_path)
                + ConfigConstantUtils.formatDate2String("yyyy-MM-dd_HHmmss",
                        System.currentTimeMillis())
                + ".txt");
        if (!mFile.exists() && !mIsInterrupt) {
            try {
                mFile.createNewFile();
                ConfigConstantUtils.addUTF8Header(mFile);
            } catch (Exception e) {
                e.printStackTrace();
                // A creation failure aborts the export.
                if (!mIsInterrupt) {
                    mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
                    mIsInterrupt = true;
                    return;
                }
            }
        }

        for (int i = 0; mThreadIds != null && i < mThreadIds.size() && !mIsInterrupt; i++) {
            if (mIsInterrupt) {
                if (mFile.exists()) {
                    mFile.delete();
                    break;
                }
            }
            // All queries are queued in this loop without waiting for results; each selects one
            // thread's rows, leaves out type 3 and sorts them oldest first.
            mExportHandler.startQuery(EXPORT_QUERY_COMPLETE_TOKEN, i,
                    ConfigConstantUtils.IMPORT_EXPORT_SMS_QUERY_URI,
                    PROJECTION,
                    "thread_id" + " = '" + mThreadIds.get(i) + "' and "
                            + SMS_TYPE_COLUMN + " != 3",
                    null,
                    SMS_DATE_COLUMN + " ASC");
        }
    }

    /**
     * Appends one thread's rows to mFile; the cursor is consumed and closed by
     * buildExportMmsInfoModels before any writing starts.
     */
    private void write2File(Cursor cursor) {
        buildExportMmsInfoModels(cursor);
        FileOutputStream outputStream = null;
        try {
            if (!mIsInterrupt) {
                outputStream = new FileOutputStream(mFile, true);
                final OutputStreamWriter outWriter = new OutputStreamWriter(
                        outputStream, "utf-8");
                final BufferedWriter writer = new BufferedWriter(outWriter);
                if (mModels != null && mModels.getCount() > 0 && !mIsInterrupt) {
                    String itemInfo = null;
                    ArrayList<SmsInfoModel> infoes = mModels.getSmsInfoModels();
                    for (int i = 0; i < infoes.size() && !mIsInterrupt; i++) {
                        // Each record is address, formatted date, body and numeric type separated
                        // by tabs and ended by two tabs; no newline is ever written.
                        itemInfo = infoes.get(i).getSmsAddress() + "\t"
                                + infoes.get(i).getSmsDate() + "\t"
                                + infoes.get(i).getSmsBody() + "\t"
                                + infoes.get(i).getSmsType() + "\t\t";
                        mWrittenBytes += itemInfo.getBytes().length;
                        writer.write(itemInfo);
                    }
                }
                writer.flush();
                writer.close();
                outWriter.close();
                outputStream.close();
                // The space check runs after each thread's rows are written, so a full card is
                // detected at most one thread late.
                if (!ConfigConstantUtils.isAvaiableSpace(mWrittenBytes) && !mIsInterrupt) {
                    Log.d(TAG, "ImportExportSms--------------write2File---------no space!");
                    mIsInterrupt = true;
                    mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!mIsInterrupt) {
                Log.d(TAG, "ImportExportSms--------------write2File---------write failed!");
                mIsInterrupt = true;
                mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns every cursor row into a SmsInfoModel inside the shared mModels, replacing whatever the
     * previous thread left there.
     */
    private SmsInfoModel buildExportMmsInfoModels(Cursor cursor) {
        if (mModels == null) {
            mModels = new SmsInfoModel();
        } else {
            mModels.resetSmsInfoModels();
        }
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                SmsInfoModel model = new SmsInfoModel();
                model.setSmsAddress(cursor.getString(cursor
                        .getColumnIndexOrThrow(SMS_ANDRESS_COLUMN)));

                model.setSmsDate(ConfigConstantUtils.formatDate2String(
                        mFormat, cursor.getLong(cursor
                                .getColumnIndexOrThrow(SMS_DATE_COLUMN))));
                model.setSmsType(cursor.getInt(cursor
                        .getColumnIndexOrThrow(SMS_TYPE_COLUMN)));
                // A null body becomes an empty string so that the written record still has all
                // four fields.
                if (cursor.getString(cursor.getColumnIndexOrThrow(SMS_BODY_COLUMN)) == null) {
                    model.setSmsBody("");
                } else {
                    // Tabs inside the body become four spaces so they cannot be read as field
                    // separators; for example "a\tb" is written as "a    b".
                    model.setSmsBody(cursor.getString(
                            cursor.getColumnIndexOrThrow(SMS_BODY_COLUMN))
                            .replaceAll("\t", "    "));
                }

                mModels.addSmsInfoModel(model);
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return mModels;

    }

    class ImportExportHandler extends AsyncQueryHandler {

        public ImportExportHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case EXPORT_QUERY_COMPLETE_TOKEN:
                    write2File(cursor);
                    // The cookie holds the index of the thread; the last one finishes the export
                    if (cookie.equals(mThreadIds.size() - 1) && !mIsInterrupt) {
                        mFile = null;
                        mThreadIds.clear();
                        if (!mIsInterrupt) {
                            mHandler.sendEmptyMessage(MSG.NOTIFY_BACKUP_SMS_DONE);
                            // A final space check after message 211 can still follow it with 204.
                            if (!ConfigConstantUtils.isAvaiableSpace(mWrittenBytes)) {
                                Log.d(TAG, "ImportExportSms--------------onQueryComplete---------no space!");
                                mIsInterrupt = true;
                                mHandler.sendEmptyMessage(MSG.NOTIFY_DISK_NOSPACE);
                            }
                            break;
                        }
                    }
                    // fall through

                default:
                    // Completions that are not the last one, and a last one reached after an
                    // interrupt, end up here.
                    super.onQueryComplete(token, cookie, cursor);
                    break;
            }
        }
    }
}
