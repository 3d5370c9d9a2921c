/*
 * Stand-in for the device's contacts provider (ContactsContract), which the host here (Robolectric)
 * lacks: it keeps raw contacts and their data rows in memory, finds contacts by phone number
 * through PhoneLookup, and queries and deletes data rows and raw contacts by a selection of the form
 * "column = ?" or "column = value". Each raw contact is its own contact, under the same id. Tests
 * register it with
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
import android.provider.ContactsContract.Contacts;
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
    private final List<Long> rawContactIds = new ArrayList<>();
    private long rawContacts, dataRows;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(RawContacts.CONTENT_URI)) {
            rawContactIds.add(++rawContacts);
            return ContentUris.withAppendedId(uri, rawContacts);
        }
        if (uri.equals(Data.CONTENT_URI)) {
            ContentValues row = new ContentValues(values);
            row.put(Data._ID, ++dataRows);
            rows.add(row);
            return ContentUris.withAppendedId(uri, dataRows);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * PhoneLookup: the contacts that hold the number at the end of the URI; Data and RawContacts:
     * the rows that match the selection.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        if (uri.equals(Data.CONTENT_URI) || uri.equals(RawContacts.CONTENT_URI)) {
            for (ContentValues found : uri.equals(Data.CONTENT_URI) ? rows : rawContactRows()) {
                if (matches(found, selection, selectionArgs)) {
                    MatrixCursor.RowBuilder row = cursor.newRow();
                    for (String column : projection) {
                        row.add(found.get(column));
                    }
                }
            }
            return cursor;
        }
        if (!uri.toString().startsWith(PhoneLookup.CONTENT_FILTER_URI.toString())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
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

    /** Each raw contact as a row of its id and display name. */
    private List<ContentValues> rawContactRows() {
        List<ContentValues> rawContactRows = new ArrayList<>();
        for (Long id : rawContactIds) {
            ContentValues row = new ContentValues();
            row.put(RawContacts._ID, id);
            row.put(RawContacts.DISPLAY_NAME_PRIMARY, name(id));
            rawContactRows.add(row);
        }
        return rawContactRows;
    }

    /** Whether the row holds the value that a selection "column = ?" (the first argument) or "column = value" asks for. */
    private static boolean matches(ContentValues row, String selection, String[] selectionArgs) {
        String[] condition = selection.split("=", 2);
        String value = condition[1].trim();
        return String.valueOf(row.get(condition[0].trim())).equals(value.equals("?") ? selectionArgs[0] : value);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uri.equals(Data.CONTENT_URI)) {
            int before = rows.size();
            rows.removeIf(row -> matches(row, selection, selectionArgs));
            return before - rows.size();
        }
        if (!uri.equals(RawContacts.CONTENT_URI) && !uri.equals(Contacts.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // A raw contact goes with its data rows.
        int deleted = 0;
        for (ContentValues rawContact : rawContactRows()) {
            if (matches(rawContact, selection, selectionArgs)) {
                Long id = rawContact.getAsLong(RawContacts._ID);
                rawContactIds.remove(id);
                rows.removeIf(row -> id.equals(row.getAsLong(Data.RAW_CONTACT_ID)));
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
