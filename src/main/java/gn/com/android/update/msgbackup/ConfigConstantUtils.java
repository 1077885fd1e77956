package gn.com.android.update.msgbackup;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Constants and small helpers of the message backup (MsgBackUp).
 */
public class ConfigConstantUtils {

    public static final Uri IMPORT_EXPORT_SMS_QUERY_URI = Uri.parse("content://sms/");

    /**
     * External storage root, ending with "/".
     */
    public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory()
            .getPath() + "/";

    public static String getLocalLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String formatDate2String(String format, long time) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /**
     * Writes the UTF-8 byte order mark at the start of a new, empty file.
     */
    public static void addUTF8Header(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[] {
                    (byte) 0xEF, (byte) 0xBB, (byte) 0xBF
            });
        } finally {
            out.close();
        }
    }

    /**
     * True while the storage has more than size bytes free; false if it cannot be read.
     */
    public static boolean isAvaiableSpace(long size) {
        try {
            return new StatFs(SDCARD_ROOT_PATH).getAvailableBytes() > size;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
