// Stand-in for the phone's contacts provider (authority com.android.contacts), which a test host
// lacks: contacts kept in memory, added by insert with display_name and number, found by a
// PhoneLookup query on their number. Only the members the screens use.
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends ContentProvider {
	private final List<ContentValues> contacts = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		contacts.add(values);
		return Uri.withAppendedPath(uri, String.valueOf(contacts.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor found = new MatrixCursor(projection);
		for (int i = 0; i < contacts.size(); i++) {
			if (!uri.getLastPathSegment().equals(contacts.get(i).getAsString(PhoneLookup.NUMBER))) continue;
			Object[] row = new Object[projection.length];
			for (int k = 0; k < projection.length; k++)
				row[k] = BaseColumns._ID.equals(projection[k]) ? i + 1 : contacts.get(i).get(projection[k]);
			found.addRow(row);
		}
		return found;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
