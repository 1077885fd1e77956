/*
 * Stand-in for the phone's contacts and messages, which other apps' providers serve on a phone:
 * the contacts provider (authority com.android.contacts, tables contacts and data) and the SMS
 * provider (authority sms). apply() registers both over one in-memory database that a run fills
 * with addContact/addSms, or from a file (-Dphone.data=FILE) of tab-separated lines:
 *   contact GIVEN FAMILY NUMBER...
 *   sms THREAD_ID ADDRESS DATE_MS TYPE BODY      (type 1 inbox, 2 sent, 3 draft)
 * Queries go through SQLiteQueryBuilder, as the real providers do, so a selection is wrapped in
 * parentheses and the app's "1 = 1) group by (thread_id" trick works.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class PhoneData extends ContentProvider {
    private static final String SMS_AUTHORITY = "sms";
    private static SQLiteDatabase sDb;

    /** Registers empty providers, then loads the file if one is named. */
    public static void apply(String file) throws IOException {
        sDb = SQLiteDatabase.create(null);
        sDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        sDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        sDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                + " date INTEGER, type INTEGER, body TEXT)");
        Robolectric.setupContentProvider(PhoneData.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(PhoneData.class, SMS_AUTHORITY);
        if (file == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f[0].equals("contact")) {
                addContact(f[1], f[2], Arrays.copyOfRange(f, 3, f.length));
            } else if (f[0].equals("sms")) {
                addSms(Long.parseLong(f[1]), f[2], Long.parseLong(f[3]), Integer.parseInt(f[4]),
                        f.length > 5 ? f[5] : null);
            }
        }
    }

    public static void addContact(String given, String family, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", given + " " + family);
        long id = sDb.insert("contacts", null, contact);
        ContentValues name = new ContentValues();
        name.put("contact_id", id);
        name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        sDb.insert("data", null, name);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            sDb.insert("data", null, phone);
        }
    }

    public static void addSms(long threadId, String address, long date, int type, String body) {
        ContentValues sms = new ContentValues();
        sms.put("thread_id", threadId);
        sms.put("address", address);
        sms.put("date", date);
        sms.put("type", type);
        sms.put("body", body);
        sDb.insert("sms", null, sms);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://sms/ reads the sms table; content://com.android.contacts/TABLE reads TABLE. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(SMS_AUTHORITY.equals(uri.getAuthority()) ? "sms"
                : "data".equals(uri.getLastPathSegment()) ? "data" : "contacts");
        return builder.query(sDb, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
