/*
 * Stand-in for the device's contacts provider (ContactsContract), which the host here (Robolectric)
 * lacks: it keeps raw contacts and their data rows in memory and finds contacts by phone number
 * through PhoneLookup. Tests register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package org.belrovan.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    /** The data rows, each with its RAW_CONTACT_ID, MIMETYPE and value. */
    private final List<ContentValues> rows = new ArrayList<>();
    private long rawContacts;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            return ContentUris.withAppendedId(uri, ++rawContacts);
        }
        if (uri.equals(Data.CONTENT_URI)) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** PhoneLookup: the contacts that hold the number at the end of the URI. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues phone : rows) {
            if (Phone.CONTENT_ITEM_TYPE.equals(phone.getAsString(Data.MIMETYPE))
                    && PhoneNumberUtils.compare(uri.getLastPathSegment(), phone.getAsString(Phone.NUMBER))) {
                Long id = phone.getAsLong(Data.RAW_CONTACT_ID);
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    row.add(column.equals(PhoneLookup._ID) ? id : column.equals(PhoneLookup.NUMBER) ? phone.getAsString(Phone.NUMBER) : name(id));
                }
            }
        }
        return cursor;
    }

    private String name(Long rawContactId) {
        for (ContentValues name : rows) {
            if (StructuredName.CONTENT_ITEM_TYPE.equals(name.getAsString(Data.MIMETYPE)) && rawContactId.equals(name.getAsLong(Data.RAW_CONTACT_ID))) {
                return name.getAsString(StructuredName.DISPLAY_NAME);
            }
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
