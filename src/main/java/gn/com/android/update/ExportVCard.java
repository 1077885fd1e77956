/*
 * Exports the device's contacts as vCard text into a file in a configured export directory and
 * reports completion to a caller-supplied Handler. The constructor reads directory, file-name
 * parts, extensions and index range from resources; startExportVCardToSdCard then picks an unused
 * file name and starts a background thread that writes one composer entry at a time. setmHandler
 * should be called before starting, since every outcome is reported only through notifyFinished.
 * The thread publishes the chosen path through the shared mExportingFileName field, and
 * cancelExport only raises a flag that the thread checks between entries.
 */
package gn.com.android.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.android.vcard.VCardComposer;
import com.google.android.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ExportVCard {
    private static final String LOG_TAG = "ExportVCard";

    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    private static final boolean ALLOW_LONG_FILE_NAME = false;

    private String mTargetDirectory;
    private String mFileNamePrefix;
    private String mFileNameSuffix;
    private String mFileNameExtension;
    private String mVCardTypeStr;
    private int mFileIndexMinimum;
    private int mFileIndexMaximum;
    /**
     * Every extension a name is checked against, so a number or timestamp is treated as taken if
     * the file exists under any of them, not just under the extension actually written.
     */
    private Set<String> mExtensionsToConsider;

    private StringBuilder mSelection = new StringBuilder();
    private ArrayList<String> mSelectionArgs = Lists.newArrayList();
    private StringBuilder mComposerSel = new StringBuilder();
    private ArrayList<String> mComposerSelArgs = Lists.newArrayList();

    private String mErrorReason;

    private Context mContext;

    private ActualExportThread mActualExportThread;
    private Handler mHandler = null;

    private String mExportingFileName;
    private String mTargetFileName;
    private String mMultiExportExtra;
    private boolean mMultiExport = false;

    /**
     * Chooses between the timestamp naming scheme and the numbered scheme, and whether a
     * subdirectory name is appended to the target directory.
     */
    private boolean mIsGnContactsSupport = ("yes".equals(SystemProperties
            .get("ro.gn.contacts.support")));

    public ExportVCard(Context context) {
        mContext = context;
        mTargetDirectory = Environment.getExternalStorageDirectory().getPath()
                + mContext.getString(R.string.config_export_dir);
        mFileNamePrefix = mContext.getString(R.string.config_export_file_prefix);
        mFileNameSuffix = mContext.getString(R.string.config_export_file_suffix);
        mFileNameExtension = mContext.getString(R.string.config_export_file_extension);
        mVCardTypeStr = mContext.getString(R.string.config_export_vcard_type);

        // The set always holds the configured extension; extra entries come from a comma-separated
        // resource, trimmed, with blank pieces skipped and duplicates collapsed by the set.
        mExtensionsToConsider = new HashSet<String>();
        mExtensionsToConsider.add(mFileNameExtension);
        final String additionalExtensionsConfig = mContext
                .getString(R.string.config_export_extensions_to_consider);
        if (!TextUtils.isEmpty(additionalExtensionsConfig)) {
            for (String extension : additionalExtensionsConfig.split(",")) {
                final String trimed = extension.trim();
                if (trimed.length() > 0) {
                    mExtensionsToConsider.add(trimed);
                }
            }
        }

        final Resources resources = mContext.getResources();
        mFileIndexMinimum = resources.getInteger(R.integer.config_export_file_min_index);
        mFileIndexMaximum = resources.getInteger(R.integer.config_export_file_max_index);

    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Posts 204 when the directory is neither a readable existing directory nor creatable, and 212
     * when no file name can be chosen; otherwise the export thread posts the result later.
     */
    public void startExportVCardToSdCard() {
        String targetDirectoryPath = mTargetDirectory;
        if (true == mIsGnContactsSupport) {
            String exportDirectoryName = mContext.getString(R.string.gn_exportDirectoryName);
            targetDirectoryPath += exportDirectoryName;

        }
        final File targetDirectory = new File(targetDirectoryPath);
        // mkdirs is attempted only when the path is not already a readable directory, so an
        // existing usable directory is never re-created.
        if ((targetDirectory.exists() && targetDirectory.isDirectory() && targetDirectory
                .canRead()) || targetDirectory.mkdirs()) {
            mTargetFileName = getAppropriateFileName(targetDirectoryPath);
            if (mTargetFileName == null) {
                notifyFinished(MSG.NOTIFY_BACKUP_CONTACTS_DONE);
            } else if (!TextUtils.isEmpty(mTargetFileName)) {
                mActualExportThread = new ActualExportThread(mTargetFileName);
                if (mActualExportThread != null) {
                    mActualExportThread.start();
                }
            } else {
                mTargetFileName = null;
                notifyFinished(MSG.NOTIFY_BACKUP_CONTACTS_DONE);
            }
        } else {
            notifyFinished(MSG.NOTIFY_DISK_NOSPACE);
        }
    }

    /**
     * Returns a full path of the form directory/body.extension, or null when every candidate is
     * taken or the name rule rejects the configuration.
     */
    private String getAppropriateFileName(String destDirectory) {
        if (true == mIsGnContactsSupport) {
            final String tmpFileNameFormat = "%s%s%s";
            boolean numberIsAvailable = true;
            String fileNameBody = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
            final String timeDate = sdf.format(new Date());

            // The body is identical on every pass because it depends only on the timestamp, so
            // this loop only tests the one name against each extension.
            for (String possibleExtension : mExtensionsToConsider) {
                fileNameBody = String.format(tmpFileNameFormat, mFileNamePrefix, timeDate,
                        mFileNameSuffix);
                File file = new File(String.format("%s/%s.%s", destDirectory, fileNameBody,
                        possibleExtension));
                if (file.exists()) {
                    numberIsAvailable = false;
                    break;
                }
            }
            // A clash within the same second is not retried with another name; the caller gets
            // null.
            if (!numberIsAvailable) {

                return null;
            } else {

                return String.format("%s/%s.%s", destDirectory, fileNameBody, mFileNameExtension);
            }
        }

        else {
            int fileNumberStringLength = 0;
            // Counts decimal digits of the maximum index, e.g. 99999 gives 5, so the format
            // becomes "%s%05d%s" and index 3 renders as 00003; a maximum of zero or less gives a
            // length of 0.
            for (int tmp = mFileIndexMaximum; tmp > 0; tmp /= 10) {
                fileNumberStringLength++;
            }
            final String tmpFileNameFormat = "%s%0" + fileNumberStringLength + "d%s";
            final String firstFileName = String.format(tmpFileNameFormat, mFileNamePrefix, 1,
                    mFileNameSuffix);
            // With an empty prefix and suffix and five digits the first name is "00001", five
            // characters, which passes the 8.3 limit; a prefix of four letters would make it nine
            // and reject every name.
            if (!ALLOW_LONG_FILE_NAME) {
                // For Safety, we'll not allow "long" file names.
                if (firstFileName.length() > 8 || mFileNameExtension.length() > 3) {
                    Log.e(LOG_TAG, "This code does not allow any long file name.");
                    return null;
                }
            }

            // Indices are tried in ascending order and the first one free under all extensions
            // wins, so gaps left by deleted files are reused before higher numbers.
            for (int i = mFileIndexMinimum; i <= mFileIndexMaximum; i++) {
                boolean numberIsAvailable = true;
                String fileNameBody = null;
                for (String possibleExtension : mExtensionsToConsider) {
                    fileNameBody = String.format(tmpFileNameFormat, mFileNamePrefix, i,
                            mFileNameSuffix);
                    File file = new File(String.format("%s/%s.%s", destDirectory, fileNameBody,
                            possibleExtension));
                    if (file.exists()) {
                        numberIsAvailable = false;
                        break;
                    }
                }

                if (numberIsAvailable) {
                    return String.format("%s/%s.%s", destDirectory, fileNameBody, mFileNameExtension);
                }
            }
        }
        return null;
    }

    /**
     * Cancellation is cooperative: the thread stops only at its next check between entries, and
     * its finally block still closes the file but posts nothing.
     */
    public void cancelExport() {
        if (mActualExportThread != null) {
            mActualExportThread.cancel();
            mActualExportThread = null;
        }

    }

    public String getErrorReason() {
        return mErrorReason;
    }

    /**
     * With no handler set, results are silently dropped.
     */
    private void notifyFinished(int msg) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(msg);
        }
    }

    /**
     * Runs the export off the calling thread; whatever path run takes, its finally block
     * terminates the composer, closes the streams and, unless cancelled, posts 212 (204 after a
     * failure to write the file) once.
     */
    private class ActualExportThread extends Thread {
        private CharSequence[] mStrings;
        private volatile boolean mCanceled = false;
        private boolean bInit = false;

        /**
         * Writes the outer mExportingFileName field, which run later reads, so the path is fixed
         * when the thread is built.
         */
        public ActualExportThread(String decodedPath) {
            mExportingFileName = decodedPath;
            Log.d(LOG_TAG, "mExportingFileName:" + mExportingFileName);
        }

        @Override
        public void run() {
            boolean successful = false;
            VCardComposer composer = null;
            Writer writer = null;
            Log.d(LOG_TAG, "ActualExportThread run");
            OutputStream outputStream = null;
            try {
                // Opening the stream creates the file immediately, which is why a failed composer
                // init below must delete it.
                outputStream = new FileOutputStream(mExportingFileName);
                int vCardType = -1073741823;
                composer = new VCardComposer(mContext, vCardType, true);
                writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                if (mMultiExport) {
                    Log.d(LOG_TAG, "ActualExportThread run for multiExport to SD Card");
                    // Restricts the export to the contact ids held in mMultiExportExtra, inserted
                    // as a comma-separated list into the selection.
                    bInit = composer
                            .init("_id IN (" + mMultiExportExtra + ")", null);
                } else {
                    bInit = composer.init();
                }
                if (!bInit) {
                    final String errorReason = composer.getErrorReason();
                    Log.e(LOG_TAG, "initialization of vCard composer failed: " + errorReason);
                    // Delete the created 0kb file.
                    File file = new File(mExportingFileName);
                    file.delete();
                } else {
                    int size = composer.getCount();
                    Log.d(LOG_TAG, "run() size = " + size);
                    // When there are no contacts, the file is left empty and successful stays
                    // false, but the same 212 message is still posted.
                    if (size != 0) {
                        // Each createOneEntry call returns one contact's vCard text and advances
                        // the composer until isAfterLast is true.
                        while (!composer.isAfterLast()) {
                            if (mCanceled) {
                                // Returning here, or after a write failure below, still runs the
                                // finally block, so partial output is flushed to the file.
                                return;
                            }
                            try {
                                writer.write(composer.createOneEntry());
                            } catch (IOException e) {
                                final String errorReason = composer.getErrorReason();
                                Log.e(LOG_TAG, "Failed to read a contact: " + errorReason);
                                mErrorReason = e.toString();
                                return;
                            }
                        }
                        successful = true;
                    }
                }
            } catch (FileNotFoundException e) {
                // The failure is posted below as 204.
                mErrorReason = e.toString();
            } finally {
                if (composer != null) {
                    composer.terminate();
                }
                if (writer != null) {
                    try {
                        // The BufferedWriter must be flushed before the underlying stream,
                        // otherwise buffered entries would not reach the file.
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "run() : close writer " + e.toString());
                        mErrorReason = e.toString();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "run() : close outputStream " + e.toString());
                    }
                }
                // A file that could not be written posts 204, the storage failure; a cancelled
                // export posts nothing, so request 118 does not go on to the message backup.
                if (!mCanceled) {
                    notifyFinished(mErrorReason == null ? MSG.NOTIFY_BACKUP_CONTACTS_DONE : MSG.NOTIFY_DISK_NOSPACE);
                }
                Log.v("backup_over", "finally");
                if (successful) {
                    Log.v("backup_over", "backup over"+composer);
                }
            }
        }

        /**
         * Only sets the flag checked before each entry; it neither interrupts the thread nor waits
         * for it to end.
         */
        public void cancel() {
            mCanceled = true;
        }
    }

}
