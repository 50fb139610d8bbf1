package com.brilazo.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * has not. It keeps one calendar and its events in a small in-memory SQLite db, with only the
 * columns the app's queries, inserts and deletes use: content://com.android.calendar/calendars
 * and content://com.android.calendar/events[/id]. Tests register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
public class CalendarProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT, name TEXT, calendar_color INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, eventStatus INTEGER, hasAlarm INTEGER)");
		db.execSQL("INSERT INTO calendars (account_name, calendar_displayName, name, calendar_color) VALUES ('usuario@example.com', 'Personal', 'Personal', -16776961)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(uri.getPathSegments().get(0), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(uri.getPathSegments().get(0), null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(uri.getPathSegments().get(0), where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes no row and always reports 0, unlike the device's calendar provider, which
		// applies updates to calendars and events.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) return selection;
		return "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
	}
}
