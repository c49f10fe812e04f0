// Stand-in for the phone's SMS store (content://sms), which is the phone's, not the app's: an inbox
// kept in memory with the columns MainService reads, delete by row (content://sms/<id>), and
// observers of content://sms told when an SMS arrives.
package com.zalvetra.toeflwords.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class SmsInbox extends ContentProvider {
	private final List<Object[]> rows = new ArrayList<>(); // _id, address, body, date
	private long lastId;

	/** Puts an empty inbox in the phone's place. */
	public static SmsInbox register() {
		return Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	/** An SMS arrives: it is stored, the observers are told and the main looper runs their work. */
	public void receive(String from, String body, long date) {
		rows.add(new Object[] {++lastId, from, body, date});
		getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bodies of the SMS still in the inbox. */
	public List<String> bodies() {
		List<String> l = new ArrayList<>();
		for (Object[] r : rows) {
			l.add((String) r[2]);
		}
		return l;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(new String[] {"_id", "address", "body", "date"});
		for (Object[] r : rows) {
			c.addRow(r);
		}
		return c;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		long id = ContentUris.parseId(uri);
		return rows.removeIf(r -> (Long) r[0] == id) ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
