/*
 * Creates and versions the SQLite database holding cooking history: one table of session records
 * and one of temperature samples. The Android open helper runs onCreate the first time the
 * database is opened. It runs onUpgrade or onDowngrade when DATABASE_VERSION differs from the
 * version stored in the file.
 */
package com.dravelor.bbq.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravelor.bbq.database.HistoryRecord.HistoryRecords;
import com.dravelor.bbq.database.HistoryRecord.HistoryRecordsDetails;

public class HistoryDbHelper extends SQLiteOpenHelper {

	private static final String TEXT_TYPE = " TEXT";
	private static final String TIMESTAMP_TYPE = " TIMESTAMP DEFAULT CURRENT_TIMESTAMP";
	private static final String COMMA_SEP = ",";

	/**
	 * Every column except the autoincrement key is TEXT, so modes, channels, temperatures and
	 * times are stored and compared as strings.
	 */
	private static final String SQL_CREATE_HISTORY_RECORDS =
		    "CREATE TABLE " + HistoryRecords.TABLE_NAME + " (" +
		    HistoryRecords.COLUMN_NAME_HISTORY_RECORDS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		    HistoryRecords.COLUMN_NAME_MODE + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_CHANNEL + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_MEAT_TYPE + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_DONENESS + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_TEMPERATURE + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_TIMER_HOUR + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_TIMER_MINUTE + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_TARGET_TIMER_SECOND + TEXT_TYPE + COMMA_SEP +
		    HistoryRecords.COLUMN_NAME_START_TIME + TEXT_TYPE + COMMA_SEP +		    
		    HistoryRecords.COLUMN_NAME_MEMO + TEXT_TYPE +  // Last column without comma
		    " )";

	/**
	 * The timestamp column fills with SQLite's current UTC time when an insert omits it;
	 * historys_id ties each sample to a record through the shared column name.
	 */
	private static final String SQL_CREATE_HISTORY_RECORDS_DETAILS =
		    "CREATE TABLE " + HistoryRecordsDetails.TABLE_NAME + " (" +
		    HistoryRecordsDetails.COLUMN_NAME_HISTORY_RECORDS_DETAILS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
		    HistoryRecordsDetails.COLUMN_NAME_TIMESTAMP + TIMESTAMP_TYPE + COMMA_SEP +
		    HistoryRecordsDetails.COLUMN_NAME_TEMPERATURE + TEXT_TYPE + COMMA_SEP + 
		    HistoryRecordsDetails.COLUMN_NAME_HISTORY_RECORDS_ID + TEXT_TYPE +  // Last column without comma
		    " )";

	private static final String SQL_DELETE_HISTORY_RECORDS =
	    "DROP TABLE IF EXISTS " + HistoryRecords.TABLE_NAME;
	
	private static final String SQL_DELETE_HISTORY_RECORDS_DETAILS =
		    "DROP TABLE IF EXISTS " + HistoryRecordsDetails.TABLE_NAME;
	
	// If you change the database schema, you must increment the database version.
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "HistoryRecords.db";

	public HistoryDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
		    
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_HISTORY_RECORDS);
		db.execSQL(SQL_CREATE_HISTORY_RECORDS_DETAILS);
	}
		    
	/**
	 * Runs on any version change, so every stored record and sample is lost. The drops must come
	 * before onCreate, because CREATE TABLE fails on a table that already exists.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Discard the stored data and recreate the tables
		db.execSQL(SQL_DELETE_HISTORY_RECORDS);
		db.execSQL(SQL_DELETE_HISTORY_RECORDS_DETAILS);
		onCreate(db);
	}
	
	/**
	 * Downgrades take the same drop-and-recreate path; without this override, SQLiteOpenHelper
	 * throws when the stored version is higher.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
}
