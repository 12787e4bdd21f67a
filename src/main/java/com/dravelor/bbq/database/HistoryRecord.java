/*
 * Names the tables and columns of the history database, so that HistoryDbHelper and its queries
 * share one set of strings. The two nested classes are abstract and hold only constants.
 */
package com.dravelor.bbq.database;

import android.provider.BaseColumns;

public final class HistoryRecord {
	
	/* Inner class that defines the table contents */
	public static abstract class HistoryRecords implements BaseColumns {
		
		public static final String TABLE_NAME = "historys";
		public static final String COLUMN_NAME_HISTORY_RECORDS_ID = "historys_id";
		public static final String COLUMN_NAME_MODE = "mode";
		public static final String COLUMN_NAME_CHANNEL = "channel";
		public static final String COLUMN_NAME_TARGET_MEAT_TYPE = "target_meat_type";
		public static final String COLUMN_NAME_TARGET_DONENESS = "target_doneness";
		public static final String COLUMN_NAME_TARGET_TEMPERATURE = "target_temperature";
		public static final String COLUMN_NAME_TARGET_TIMER_HOUR = "target_hour";
		public static final String COLUMN_NAME_TARGET_TIMER_MINUTE = "target_minute";
		public static final String COLUMN_NAME_TARGET_TIMER_SECOND = "target_second";
		public static final String COLUMN_NAME_START_TIME = "start_time";
		public static final String COLUMN_NAME_MEMO = "memo";		
    }
	
	/**
	 * Its COLUMN_NAME_HISTORY_RECORDS_ID uses the same name as the records table's key column, and
	 * that shared name is how a sample row refers to its record.
	 */
	public static abstract class HistoryRecordsDetails implements BaseColumns {
		
		public static final String TABLE_NAME = "historys_details";
		public static final String COLUMN_NAME_HISTORY_RECORDS_DETAILS_ID = "historys_details_id";
		public static final String COLUMN_NAME_HISTORY_RECORDS_ID = "historys_id";
		public static final String COLUMN_NAME_TIMESTAMP = "timeStamp";
		public static final String COLUMN_NAME_TEMPERATURE = "temperature";		
	}
}
