/*
 * Stand-in for Android's vCard library composer, which this machine lacks. It reads the contacts
 * provider, one entry per contact with its name and phone numbers, and hands the vCard text on to
 * ez-vcard. The type's lowest bit picks the version (0: 2.1, 1: 3.0); its other bits are options
 * this stand-in does not use.
 */
package com.android.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.Telephone;

public class VCardComposer {
    private final ContentResolver mResolver;
    private final VCardVersion mVersion;
    private Cursor mCursor;
    private String mErrorReason = "No error";

    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mResolver = context.getContentResolver();
        mVersion = (vcardType & 1) == 0 ? VCardVersion.V2_1 : VCardVersion.V3_0;
    }

    public boolean init() {
        return init(null, null);
    }

    /** The selection is over the contacts table, e.g. "_id IN (...)". */
    public boolean init(String selection, String[] selectionArgs) {
        mCursor = mResolver.query(Contacts.CONTENT_URI,
                new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, selection, selectionArgs,
                Contacts._ID);
        if (mCursor == null) {
            mErrorReason = "Failed to get database information";
            return false;
        }
        mCursor.moveToFirst();
        return true;
    }

    public int getCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public boolean isAfterLast() {
        return mCursor == null || mCursor.isAfterLast();
    }

    /** Returns the vCard text of the current contact and moves on to the next. */
    public String createOneEntry() {
        VCard vcard = new VCard();
        vcard.setFormattedName(mCursor.getString(1));
        vcard.setStructuredName(new ezvcard.property.StructuredName());
        Cursor data = mResolver.query(Data.CONTENT_URI,
                new String[] { Data.MIMETYPE, Phone.NUMBER, StructuredName.GIVEN_NAME,
                        StructuredName.FAMILY_NAME },
                Data.CONTACT_ID + "=?", new String[] { mCursor.getString(0) }, Data._ID);
        if (data != null) {
            while (data.moveToNext()) {
                if (Phone.CONTENT_ITEM_TYPE.equals(data.getString(0))) {
                    vcard.addTelephoneNumber(new Telephone(data.getString(1)));
                } else if (StructuredName.CONTENT_ITEM_TYPE.equals(data.getString(0))) {
                    vcard.getStructuredName().setGiven(data.getString(2));
                    vcard.getStructuredName().setFamily(data.getString(3));
                }
            }
            data.close();
        }
        mCursor.moveToNext();
        return Ezvcard.write(vcard).version(mVersion).go();
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public void terminate() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }
}
