package com.brilazo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens echevarneagenda.db, the file MainActivity copies from assets/echevarneagenda.sqlite on
 * first start. The Agenda table comes with that file, whose user_version equals DATABASE_VERSION,
 * so onCreate and onUpgrade have nothing to do.
 */
public class DataBaseHelperAgenda extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "echevarneagenda.db";
	/**
	 * This must equal the copied file's user_version. A higher value calls the empty onUpgrade and
	 * only records the new version, leaving the Agenda table as copied.
	 */
	private static final int DATABASE_VERSION = 1;

	public DataBaseHelperAgenda(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
