package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider, which the Robolectric host lacks. It holds a few
 * contacts in memory and answers the queries the app makes: a phone lookup by number (id, name,
 * type), phone rows by id (number) and a contact's photo.
 */
public class ContactsStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";

	private static class Contact {
		long id;
		String name, number;
		byte[] photo;
	}

	private final List<Contact> contacts = new ArrayList<Contact>();

	/**
	 * Adds a contact and returns its id; photo is an encoded image or null.
	 */
	public long add(String name, String number, byte[] photo) {
		Contact contact = new Contact();
		contact.id = contacts.size() + 1;
		contact.name = name;
		contact.number = number;
		contact.photo = photo;
		contacts.add(contact);
		return contact.id;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("phone_lookup")) {
			String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "type" };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Contact contact : contacts) {
				if (contact.number.equals(path.get(1))) {
					Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++) {
						row[i] = columns[i].equals("_id") ? contact.id : columns[i].equals("display_name") ? contact.name : "2";
					}
					cursor.addRow(row);
				}
			}
			return cursor;
		}
		if (path.get(0).equals("data")) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "data1", "display_name" });
			for (Contact contact : contacts) {
				if (selectionArgs == null || String.valueOf(contact.id).equals(selectionArgs[0])) {
					cursor.addRow(new Object[] { contact.id, contact.number, contact.name });
				}
			}
			return cursor;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { "data15" });
		if (path.get(0).equals("contacts") && path.size() == 3 && path.get(2).equals("photo")) {
			for (Contact contact : contacts) {
				if (String.valueOf(contact.id).equals(path.get(1)) && contact.photo != null) {
					cursor.addRow(new Object[] { contact.photo });
				}
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
