/*
 * Manages a five-table SQLite database through a nested SQLiteOpenHelper. The constructor builds
 * the helper and reads a language code from the default preferences, open() puts the writable
 * database into the public db field, and every query, insert and delete method works on that
 * field, so open() must come first and close() ends the session. The helper creates all tables on
 * a fresh install and, on upgrade, replays one schema step per version between the old and new
 * numbers. Overview rows are read as cursors filtered by type, seq or seq_name and ordered by ord;
 * widget rows are stored per widget id with four cell slots, and the 2x1 inserts fill the slots
 * they don't use with placeholders.
 */
package rs.in.zoltanf.info01.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

public class DBAdapter {
	/**
	 * Language code values; RS-LAT is also the fallback when the LangCode preference is missing.
	 */
	static final String LC_RSLAT = "RS-LAT";
	static final String LC_RSCIR = "RS-CIR";
	static final String LC_ENG = "ENG";
	/**
	 * Starts at RS-LAT, but the constructor replaces it with the stored LangCode preference, so an
	 * instance holds the preference as it was at construction and does not see later changes.
	 */
	public String langCode = LC_RSLAT;
	
	private static final String TAG = "Info01_DB";
	
	private static final String DATABASE_NAME = "infot.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which runs
	 * updateSchemaChanges once per intermediate version. Each new number therefore needs its own
	 * case there, and the CREATE strings must already describe the new schema for fresh installs.
	 */
	private static final int DATABASE_VERSION = 8;

	static final String DATABASE_TABLE_OVERVIEWINFO = "overviewinfo";
	public static final String KEY_OVERVIEWINFO_ROWID = "_id";
	public static final String KEY_OVERVIEWINFO_FIELD1 = "field1";
	public static final String KEY_OVERVIEWINFO_FIELD2 = "field2";
	public static final String KEY_OVERVIEWINFO_SEQ = "seq";
	public static final String KEY_OVERVIEWINFO_SEQNAME = "seq_name";// db version 8
	public static final String KEY_OVERVIEWINFO_TYPE = "type";
	public static final String KEY_OVERVIEWINFO_FLAGS = "flags";
	public static final String KEY_OVERVIEWINFO_ORD= "ord";

	static final String DATABASE_TABLE_WIDGETS = "widgets";
	public static final String KEY_WIDGETS_ROWID = "_id";
	public static final String KEY_WIDGETS_WIDGETID= "widgetId";
	public static final String KEY_WIDGETS_TYPE = "type";
	public static final String KEY_WIDGETS_ORIENTATION = "orientation";
	public static final String KEY_WIDGETS_CELL1_NAME= "cell1_name";		
	public static final String KEY_WIDGETS_CELL1_SEQ = "cell1_seq";
	public static final String KEY_WIDGETS_CELL1_SEQNAME = "cell1_seq_name";// db version 8
	public static final String KEY_WIDGETS_CELL1_MAXVAL = "cell1_maxval";
	public static final String KEY_WIDGETS_CELL2_NAME= "cell2_name";
	public static final String KEY_WIDGETS_CELL2_SEQ = "cell2_seq";
	public static final String KEY_WIDGETS_CELL2_SEQNAME = "cell2_seq_name";// db version 8
	public static final String KEY_WIDGETS_CELL2_MAXVAL = "cell2_maxval";
	public static final String KEY_WIDGETS_CELL3_NAME= "cell3_name";
	public static final String KEY_WIDGETS_CELL3_SEQ = "cell3_seq";
	public static final String KEY_WIDGETS_CELL3_SEQNAME = "cell3_seq_name";// db version 8
	public static final String KEY_WIDGETS_CELL3_MAXVAL = "cell3_maxval";
	public static final String KEY_WIDGETS_CELL4_NAME= "cell4_name";
	public static final String KEY_WIDGETS_CELL4_SEQ = "cell4_seq";
	public static final String KEY_WIDGETS_CELL4_SEQNAME = "cell4_seq_name";// db version 8
	public static final String KEY_WIDGETS_CELL4_MAXVAL = "cell4_maxval";
	public static final String KEY_WIDGETS_TRANSPARENCY = "transparency";


	static final String DATABASE_TABLE_SEQDETAILS ="seqdetails";
	public static final String KEY_SEQDETAILS_ROWID = "_id";
	public static final String KEY_SEQDETAILS_SEQ = "seq";
	public static final String KEY_SEQDETAILS_MAX = "max";
	public static final String KEY_SEQDETAILS_PREFIX = "prefix";
	public static final String KEY_SEQDETAILS_SUFIX = "sufix";
	
	static final String DATABASE_TABLE_HISTORY = "history";
	public static final String KEY_HISTORY_ROWID = "_id";
	public static final String KEY_HISTORY_BATCHID = "batchid";
	public static final String KEY_HISTORY_DATETIME = "datetime";
	public static final String KEY_HISTORY_DATE_DAY = "date_day";
	public static final String KEY_HISTORY_DATE_MONTH = "date_month";
	public static final String KEY_HISTORY_DATE_YEAR = "date_year";
	public static final String KEY_HISTORY_DATE_HOUR = "date_hour";
	public static final String KEY_HISTORY_DATE_MIN = "date_min";
	public static final String KEY_HISTORY_DATE_SEC = "date_sec";
	public static final String KEY_HISTORY_RESULT = "date_result";
	public static final String KEY_HISTORY_LOGDETAILS = "date_logdetails";

	static final String DATABASE_TABLE_HISTORYVALUES = "historyvalues";
	public static final String KEY_HISTORYVALUES_ROWID = "_id";
	public static final String KEY_HISTORYVALUES_BATCHID = "batchid";
	public static final String KEY_HISTORYVALUES_SEQ = "seq";
	public static final String KEY_HISTORYVALUES_NAME = "name";
	public static final String KEY_HISTORYVALUES_VALUE = "value";
	public static final String KEY_HISTORYVALUES_NUMVALUE = "numericvalue";

	//db version 8
	private static final String DATABASE_CREATE_1 = "CREATE TABLE " + DATABASE_TABLE_OVERVIEWINFO + " (" +
		    KEY_OVERVIEWINFO_ROWID + " integer primary key autoincrement, " +
		    KEY_OVERVIEWINFO_FIELD1 + " text not null, " +
		    KEY_OVERVIEWINFO_FIELD2 + " text not null, " +
		    KEY_OVERVIEWINFO_SEQ + " integer not null, " +
		    
		    KEY_OVERVIEWINFO_SEQNAME + " text not null default \"\", " +
		    
		    KEY_OVERVIEWINFO_TYPE + " text not null, " +
		    KEY_OVERVIEWINFO_FLAGS + " text not null," +
		    KEY_OVERVIEWINFO_ORD + " integer not null);";


	//db version 8
	private static final String DATABASE_CREATE_2 = "CREATE TABLE " + DATABASE_TABLE_WIDGETS + " (" + 
	    KEY_WIDGETS_ROWID + " integer primary key autoincrement, " +
	    KEY_WIDGETS_WIDGETID + " integer not null, " +
	    KEY_WIDGETS_TYPE + " text not null, " +
	    KEY_WIDGETS_ORIENTATION + " text not null, " +
	    KEY_WIDGETS_CELL1_NAME + " text not null, " +
	    KEY_WIDGETS_CELL1_SEQ + " integer not null, " +
	    
	    KEY_WIDGETS_CELL1_SEQNAME + " text not null default \"\", " +
	    
	    KEY_WIDGETS_CELL1_MAXVAL + " integer not null, " +
	    KEY_WIDGETS_CELL2_NAME + " text not null, " +
	    KEY_WIDGETS_CELL2_SEQ + " integer not null, " +
	    
	    KEY_WIDGETS_CELL2_SEQNAME + " text not null default \"\", " +
	    
	    KEY_WIDGETS_CELL2_MAXVAL + " integer not null, " +
	    KEY_WIDGETS_CELL3_NAME + " text not null, " +
	    KEY_WIDGETS_CELL3_SEQ + " integer not null, " +
	    
	    KEY_WIDGETS_CELL3_SEQNAME + " text not null default \"\", " +
	    
	    KEY_WIDGETS_CELL3_MAXVAL + " integer not null, " +
	    KEY_WIDGETS_CELL4_NAME + " text not null, " +
	    KEY_WIDGETS_CELL4_SEQ + " integer not null, " +
	    
	    KEY_WIDGETS_CELL4_SEQNAME + " text not null default \"\", " +
	    
	    KEY_WIDGETS_CELL4_MAXVAL + " integer not null, " +
	    KEY_WIDGETS_TRANSPARENCY + " integer not null default 0);";
	
	/**
	 * Created by onCreate and, for databases older than version 5, by upgrade step 5; no later
	 * step alters this table.
	 */
	private static final String DATABASE_CREATE_3 = "CREATE TABLE " + DATABASE_TABLE_SEQDETAILS + " (_id integer primary key autoincrement, " +
			KEY_SEQDETAILS_SEQ + " integer not null, " +
			KEY_SEQDETAILS_MAX + " integer not null, " +
			KEY_SEQDETAILS_PREFIX + " integer not null, " +
			KEY_SEQDETAILS_SUFIX + " integer not null);";
	
	
	/**
	 * Created together with the seqdetails and historyvalues tables, both in onCreate and in
	 * upgrade step 5, so the three tables appear together.
	 */
	private static final String DATABASE_CREATE_4 = "CREATE TABLE " + DATABASE_TABLE_HISTORY + " (_id integer primary key autoincrement, "+
			KEY_HISTORY_BATCHID + " integer not null, " +
			KEY_HISTORY_DATETIME + " integer not null, " +
			KEY_HISTORY_DATE_DAY + " integer not null, " +
			KEY_HISTORY_DATE_MONTH + " integer not null, " +
			KEY_HISTORY_DATE_YEAR + " integer not null, " +
			KEY_HISTORY_DATE_HOUR + " integer not null, " +
			KEY_HISTORY_DATE_MIN + " integer not null, " +
			KEY_HISTORY_DATE_SEC + " integer not null, " +
			KEY_HISTORY_RESULT + " integer not null, " +
			KEY_HISTORY_LOGDETAILS + " integer not null);";
	
	
	/**
	 * Its batchid column links value rows to a history batch by value alone; no foreign key is
	 * declared.
	 */
	private static final String DATABASE_CREATE_5 = "CREATE TABLE " + DATABASE_TABLE_HISTORYVALUES + " (_id integer primary key autoincrement, " +
			KEY_HISTORYVALUES_BATCHID + " integer not null, " +
			KEY_HISTORYVALUES_SEQ + " integer not null, " +
			KEY_HISTORYVALUES_NAME + " integer not null, " +
			KEY_HISTORYVALUES_VALUE  + " integer not null, " +			
			KEY_HISTORYVALUES_NUMVALUE + " integer not null);";
		

	
	/**
	 * Used here only to build the helper; the preferences are read once, in the constructor.
	 */
	private final Context context;
	
	/**
	 * Owns the connection; after close() the db field still points to the closed database until
	 * open() is called again.
	 */
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() runs; every query, insert and delete below dereferences it, so calling any
	 * of them before open() throws a NullPointerException.
	 */
	public SQLiteDatabase db;
	
	/**
	 * Does not touch the database file; the helper only opens or creates it when open() asks for a
	 * writable database.
	 */
	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
		
		// Reads LangCode from the app's default SharedPreferences and falls back to RS-LAT when it
		// is unset.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		langCode = pref.getString("LangCode", LC_RSLAT);
	}
	
	/**
	 * Creates and migrates infot.db. SQLiteOpenHelper calls onCreate when the file has no schema
	 * and onUpgrade when its stored version is below DATABASE_VERSION, both from inside
	 * getWritableDatabase.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		/**
		 * Runs for a new file; the CREATE strings already carry the version 8 columns, so a fresh
		 * install needs none of the upgrade steps.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {//initial load

			db.execSQL(DATABASE_CREATE_1);//db version 8
			db.execSQL(DATABASE_CREATE_2);//db version 8
			db.execSQL(DATABASE_CREATE_3);//db version 5
			db.execSQL(DATABASE_CREATE_4);//db version 5
			db.execSQL(DATABASE_CREATE_5);//db version 5
		}
		
		/**
		 * SQLiteOpenHelper runs this inside one transaction, so an exception that escapes a step,
		 * such as from an uncaught DROP or CREATE, rolls back every step and leaves the stored
		 * version unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ".");
			// Steps run in ascending order, from the version after the stored one up to the new
			// one. Upgrading from 5 to 8 runs steps 6, 7 and 8; upgrading from 2 runs steps 3
			// through 8. A version with no matching case does nothing.
			for(int i=oldVersion+1;i<=newVersion;i++) updateSchemaChanges(db,i); //update schema for next version
		}

		/**
		 * Applies the schema change that introduces version ver; each case has to leave the schema
		 * in a state the following cases can work on.
		 */
		private void updateSchemaChanges(SQLiteDatabase db, int ver) {
			switch(ver){
			// Drops overviewinfo and recreates it in the version 8 layout, so every overview row
			// is lost and later steps find its newer columns already present.
			case 3: 
				db.execSQL(DATABASE_DROP_1);
				db.execSQL(DATABASE_CREATE_1);
				break;
			case 4:
				// DATABASE_CREATE_2 already holds transparency and the four cellN_seq_name
				// columns, so steps 6, 7 and 8 after it fail their ALTERs on widgets and fall into
				// their catches.
				db.execSQL(DATABASE_CREATE_2);//db version 4
				break;
			// Adds the seqdetails, history and historyvalues tables in their only layout.
			case 5:				
				db.execSQL(DATABASE_CREATE_3);//db version 5
				db.execSQL(DATABASE_CREATE_4);//db version 5
				db.execSQL(DATABASE_CREATE_5);//db version 5
				break;
			case 6:
				// Wrapped like step 7, because step 4 may already have created transparency.
				try {
					// SQLite requires a default for a NOT NULL column added by ALTER TABLE, which
					// is why each ADD COLUMN here carries one; existing widget rows get 0.
					db.execSQL("ALTER TABLE widgets ADD COLUMN transparency integer not null default 0;");
				} catch (Exception e) {
					// The failure is only printed; the step ends normally and the upgrade goes on
					// to the next version.
					e.printStackTrace();
				}
				break;
			// Recreates overviewinfo empty, like step 3, then tries the transparency column again.
			// On a 5 to 8 upgrade, step 6 has just added that column, so this ALTER fails and is
			// caught.
			case 7: 
				db.execSQL(DATABASE_DROP_1);
				db.execSQL(DATABASE_CREATE_1);
				try {
					db.execSQL("ALTER TABLE widgets ADD COLUMN transparency integer not null default 0;");// db version 7
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8:
				// if a column cannot be added, the table is recreated with the current schema
				try {
					// After step 3 or 7, overviewinfo already has seq_name, so this ALTER fails
					// and the catch drops and recreates the already empty table. On a 7 to 8
					// upgrade only this step runs, so the column is added and the rows are kept.
					db.execSQL("ALTER TABLE overviewinfo ADD COLUMN seq_name text not null default \"\";");
				} catch (Exception e) {
					e.printStackTrace();
					db.execSQL(DATABASE_DROP_1);
					db.execSQL(DATABASE_CREATE_1);
				}

				try {
					// All four ALTERs share one try. A failure on any of them, such as
					// cell1_seq_name already existing because step 4 created widgets, drops the
					// table and recreates it empty in the version 8 layout. Every stored widget
					// row is lost, and so are any ALTERs that had already succeeded.
					db.execSQL("ALTER TABLE widgets ADD COLUMN cell1_seq_name text not null default \"\";");
					db.execSQL("ALTER TABLE widgets ADD COLUMN cell2_seq_name text not null default \"\";");
					db.execSQL("ALTER TABLE widgets ADD COLUMN cell3_seq_name text not null default \"\";");
					db.execSQL("ALTER TABLE widgets ADD COLUMN cell4_seq_name text not null default \"\";");
				} catch (Exception e) {
					e.printStackTrace();					
					db.execSQL(DATABASE_DROP_2);
					db.execSQL(DATABASE_CREATE_2);
				}
				break;
			}
		}
	}
	
	/**
	 * These are compile-time constants, so the helper above can use them although they are
	 * declared after it. DROP TABLE without IF EXISTS throws when the table is absent, and steps 3
	 * and 7 do not catch it.
	 */
	private static final String DATABASE_DROP_1 = "DROP TABLE " + DATABASE_TABLE_OVERVIEWINFO;
	private static final String DATABASE_DROP_2 = "DROP TABLE " + DATABASE_TABLE_WIDGETS;
	private static final String DATABASE_DROP_3 = "DROP TABLE " + DATABASE_TABLE_SEQDETAILS;
	private static final String DATABASE_DROP_4 = "DROP TABLE " + DATABASE_TABLE_HISTORY;
	private static final String DATABASE_DROP_5 = "DROP TABLE " + DATABASE_TABLE_HISTORYVALUES;
	
	/**
	 * The first call after an install or a version bump runs onCreate or onUpgrade before
	 * returning; returning this lets callers chain new DBAdapter(ctx).open().
	 */
	public DBAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}
	
	/**
	 * Closes the helper's database; the query, insert and delete methods need another open() call
	 * after this.
	 */
	public void close() {
		DBHelper.close();
	}
	
	/**
	 * Returns every overview row whose type is not USR, ordered by ord ascending; ord is used for
	 * sorting but not returned. Unlike the getters below, this leaves the cursor before its first
	 * row, so callers must move it themselves.
	 */
	public Cursor getOverviewInfoList() {
		return db.query(DATABASE_TABLE_OVERVIEWINFO, new String[] {
				KEY_OVERVIEWINFO_ROWID, KEY_OVERVIEWINFO_FIELD1,
				KEY_OVERVIEWINFO_FIELD2, KEY_OVERVIEWINFO_SEQ, KEY_OVERVIEWINFO_SEQNAME, KEY_OVERVIEWINFO_TYPE,
				KEY_OVERVIEWINFO_FLAGS }, KEY_OVERVIEWINFO_TYPE + "<> \"USR\"",
				null, null, null, KEY_OVERVIEWINFO_ORD);
	}
	
	/**
	 * Also excludes CAT and moves the cursor to its first row. On an empty result moveToFirst
	 * returns false and the cursor sits on no row, so callers must check the count before reading.
	 */
	public Cursor getOverviewInfoList_NoUSR_NoCAT() {
		Cursor mCursor = db.query(DATABASE_TABLE_OVERVIEWINFO, new String[] {
                KEY_OVERVIEWINFO_ROWID, KEY_OVERVIEWINFO_FIELD1,
                KEY_OVERVIEWINFO_FIELD2, KEY_OVERVIEWINFO_SEQ, KEY_OVERVIEWINFO_SEQNAME, KEY_OVERVIEWINFO_TYPE,
                KEY_OVERVIEWINFO_FLAGS }, KEY_OVERVIEWINFO_TYPE + "<> \"USR\" AND " + KEY_OVERVIEWINFO_TYPE + "<> \"CAT\"",
                null, null, null, KEY_OVERVIEWINFO_ORD);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;
	}
	
	
	/**
	 * Selects the rows of one type through a bound argument; String.valueOf turns a null type into
	 * the text null, which matches only rows that store that word.
	 */
	public Cursor getOverviewInfo_ForType(String type) {
        Cursor mCursor = db.query(DATABASE_TABLE_OVERVIEWINFO, new String[] {
                KEY_OVERVIEWINFO_ROWID, KEY_OVERVIEWINFO_FIELD1,
                KEY_OVERVIEWINFO_FIELD2, KEY_OVERVIEWINFO_SEQ, KEY_OVERVIEWINFO_SEQNAME, KEY_OVERVIEWINFO_TYPE,
                KEY_OVERVIEWINFO_FLAGS }, KEY_OVERVIEWINFO_TYPE + " = ?",
                new String[] { String.valueOf(type) }, null, null, KEY_OVERVIEWINFO_ORD);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
	
	
	/**
	 * seq is concatenated into the clause, so seq 5 gives seq=5, while a null seq gives seq=null,
	 * which SQL evaluates as unknown and so returns no rows. The projection lists type twice, so
	 * the cursor has two type columns.
	 */
	public Cursor getOverviewInfo_ForSeq(Integer seq) {
        Cursor mCursor = db.query(DATABASE_TABLE_OVERVIEWINFO, new String[] {
                KEY_OVERVIEWINFO_ROWID, KEY_OVERVIEWINFO_TYPE, KEY_OVERVIEWINFO_FIELD1,
                KEY_OVERVIEWINFO_FIELD2, KEY_OVERVIEWINFO_SEQ, KEY_OVERVIEWINFO_SEQNAME, KEY_OVERVIEWINFO_TYPE,
                KEY_OVERVIEWINFO_FLAGS }, KEY_OVERVIEWINFO_SEQ + "=" + seq,
                null, null, null, KEY_OVERVIEWINFO_ORD);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
	
	
	/**
	 * Looks rows up by seq_name with a bound argument. Rows inserted through the overloads without
	 * seqName hold the column default, so they match here only when the argument equals that
	 * default.
	 */
	public Cursor getOverviewInfo_ForSeqName(String seqName) {
        Cursor mCursor = db.query(DATABASE_TABLE_OVERVIEWINFO, new String[] {
                KEY_OVERVIEWINFO_ROWID, KEY_OVERVIEWINFO_TYPE, KEY_OVERVIEWINFO_FIELD1,
                KEY_OVERVIEWINFO_FIELD2, KEY_OVERVIEWINFO_SEQ, KEY_OVERVIEWINFO_SEQNAME, KEY_OVERVIEWINFO_TYPE,
                KEY_OVERVIEWINFO_FLAGS }, KEY_OVERVIEWINFO_SEQNAME + " = ?",
                new String[] { String.valueOf(seqName) }, null, null, KEY_OVERVIEWINFO_ORD);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        return mCursor;
    }
	
	/**
	 * A null where clause deletes every row; the result is true only if at least one row was
	 * removed, so an already empty table gives false.
	 */
	public boolean deleteOverviewInfoList() {
		return db.delete(DATABASE_TABLE_OVERVIEWINFO, null, null) > 0;
	}

	/**
	 * Leaves seq_name at its column default and sets ord to 1. All rows added this way sort
	 * equally, so their order among themselves under ORDER BY ord is not fixed.
	 */
	public long insertOverviewInfo(String field1, String field2, Integer seq,
			String type, String flags) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OVERVIEWINFO_FIELD1, field1);
		initialValues.put(KEY_OVERVIEWINFO_FIELD2, field2);
		initialValues.put(KEY_OVERVIEWINFO_SEQ, seq);
		initialValues.put(KEY_OVERVIEWINFO_TYPE, type);
		initialValues.put(KEY_OVERVIEWINFO_FLAGS, flags);
		initialValues.put(KEY_OVERVIEWINFO_ORD, 1);// default ord
		return db.insert(DATABASE_TABLE_OVERVIEWINFO, null, initialValues);
	}
	
	
	/**
	 * Like the overload above, but with a caller-chosen ord; a null ord breaks the NOT NULL
	 * constraint, and insert then returns -1 instead of a row id.
	 */
	public long insertOverviewInfo(String field1, String field2, Integer seq,
            String type, String flags, Integer ord) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_OVERVIEWINFO_FIELD1, field1);
        initialValues.put(KEY_OVERVIEWINFO_FIELD2, field2);
        initialValues.put(KEY_OVERVIEWINFO_SEQ, seq);
        initialValues.put(KEY_OVERVIEWINFO_TYPE, type);
        initialValues.put(KEY_OVERVIEWINFO_FLAGS, flags);
        initialValues.put(KEY_OVERVIEWINFO_ORD, ord);
        return db.insert(DATABASE_TABLE_OVERVIEWINFO, null, initialValues);
    }

	/**
	 * The only overview insert that sets seq_name; returns the new _id, or -1 when a NOT NULL
	 * column receives null.
	 */
	public long insertOverviewInfo(String field1, String field2, Integer seq,
			String seqName, String type, String flags, Integer ord) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_OVERVIEWINFO_FIELD1, field1);
		initialValues.put(KEY_OVERVIEWINFO_FIELD2, field2);
		initialValues.put(KEY_OVERVIEWINFO_SEQ, seq);
		initialValues.put(KEY_OVERVIEWINFO_SEQNAME, seqName);
		initialValues.put(KEY_OVERVIEWINFO_TYPE, type);
		initialValues.put(KEY_OVERVIEWINFO_FLAGS, flags);
		initialValues.put(KEY_OVERVIEWINFO_ORD, ord);
		return db.insert(DATABASE_TABLE_OVERVIEWINFO, null, initialValues);
	}

	/**
	 * Fills cells 3 and 4 with an empty name and -1 for seq and maxval, because those columns are
	 * NOT NULL and a 2x1 row has two cells; the seq_name columns take their defaults.
	 */
	public long insertWidget2x1(Integer widgetId, String orientation, 
			String cell1_name, Integer cell1_seq, Integer cell1_maxval,
			String cell2_name, Integer cell2_seq, Integer cell2_maxval,
			Integer transparency) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGETS_WIDGETID, widgetId);
		initialValues.put(KEY_WIDGETS_TYPE, "2x1");
		initialValues.put(KEY_WIDGETS_ORIENTATION, orientation);
		initialValues.put(KEY_WIDGETS_CELL1_NAME, cell1_name);
		initialValues.put(KEY_WIDGETS_CELL1_SEQ, cell1_seq);
		initialValues.put(KEY_WIDGETS_CELL1_MAXVAL, cell1_maxval);
		initialValues.put(KEY_WIDGETS_CELL2_NAME, cell2_name);
		initialValues.put(KEY_WIDGETS_CELL2_SEQ, cell2_seq);
		initialValues.put(KEY_WIDGETS_CELL2_MAXVAL, cell2_maxval);
		initialValues.put(KEY_WIDGETS_TRANSPARENCY, transparency);
		initialValues.put(KEY_WIDGETS_CELL3_NAME, "");
		initialValues.put(KEY_WIDGETS_CELL3_SEQ, -1);
		initialValues.put(KEY_WIDGETS_CELL3_MAXVAL, -1);
		initialValues.put(KEY_WIDGETS_CELL4_NAME, "");
		initialValues.put(KEY_WIDGETS_CELL4_SEQ, -1);
		initialValues.put(KEY_WIDGETS_CELL4_MAXVAL, -1);		
		return db.insert(DATABASE_TABLE_WIDGETS, null, initialValues);
	}

	/**
	 * Same placeholders as above, with seq names stored for cells 1 and 2 and empty seq names for
	 * the cells not used.
	 */
	public long insertWidget2x1(Integer widgetId, String orientation,
			String cell1_name, Integer cell1_seq, String cell1_seq_name,
			Integer cell1_maxval, String cell2_name, Integer cell2_seq,
			String cell2_seq_name, Integer cell2_maxval, Integer transparency) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGETS_WIDGETID, widgetId);
		initialValues.put(KEY_WIDGETS_TYPE, "2x1");
		initialValues.put(KEY_WIDGETS_ORIENTATION, orientation);
		initialValues.put(KEY_WIDGETS_CELL1_NAME, cell1_name);
		initialValues.put(KEY_WIDGETS_CELL1_SEQ, cell1_seq);
		initialValues.put(KEY_WIDGETS_CELL1_SEQNAME, cell1_seq_name);
		initialValues.put(KEY_WIDGETS_CELL1_MAXVAL, cell1_maxval);
		initialValues.put(KEY_WIDGETS_CELL2_NAME, cell2_name);
		initialValues.put(KEY_WIDGETS_CELL2_SEQ, cell2_seq);
		initialValues.put(KEY_WIDGETS_CELL2_SEQNAME, cell2_seq_name);
		initialValues.put(KEY_WIDGETS_CELL2_MAXVAL, cell2_maxval);
		initialValues.put(KEY_WIDGETS_TRANSPARENCY, transparency);
		initialValues.put(KEY_WIDGETS_CELL3_NAME, "");
		initialValues.put(KEY_WIDGETS_CELL3_SEQ, -1);
		initialValues.put(KEY_WIDGETS_CELL3_SEQNAME, "");
		initialValues.put(KEY_WIDGETS_CELL3_MAXVAL, -1);
		initialValues.put(KEY_WIDGETS_CELL4_NAME, "");
		initialValues.put(KEY_WIDGETS_CELL4_SEQ, -1);
		initialValues.put(KEY_WIDGETS_CELL4_SEQNAME, "");
		initialValues.put(KEY_WIDGETS_CELL4_MAXVAL, -1);
		return db.insert(DATABASE_TABLE_WIDGETS, null, initialValues);
	}
	
	
	/**
	 * Stores all four cells with type 4x1 and leaves every seq_name column at its default.
	 */
	public long insertWidget4x1(Integer widgetId, String orientation, 
			String cell1_name, Integer cell1_seq, Integer cell1_maxval,
			String cell2_name, Integer cell2_seq, Integer cell2_maxval,
			String cell3_name, Integer cell3_seq, Integer cell3_maxval,
			String cell4_name, Integer cell4_seq, Integer cell4_maxval,
			Integer transparency) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGETS_WIDGETID, widgetId);
		initialValues.put(KEY_WIDGETS_TYPE, "4x1");
		initialValues.put(KEY_WIDGETS_ORIENTATION, orientation);
		initialValues.put(KEY_WIDGETS_CELL1_NAME, cell1_name);
		initialValues.put(KEY_WIDGETS_CELL1_SEQ, cell1_seq);
		initialValues.put(KEY_WIDGETS_CELL1_MAXVAL, cell1_maxval);
		initialValues.put(KEY_WIDGETS_CELL2_NAME, cell2_name);
		initialValues.put(KEY_WIDGETS_CELL2_SEQ, cell2_seq);
		initialValues.put(KEY_WIDGETS_CELL2_MAXVAL, cell2_maxval);
		initialValues.put(KEY_WIDGETS_CELL3_NAME, cell3_name);
		initialValues.put(KEY_WIDGETS_CELL3_SEQ, cell3_seq);
		initialValues.put(KEY_WIDGETS_CELL3_MAXVAL, cell3_maxval);
		initialValues.put(KEY_WIDGETS_CELL4_NAME, cell4_name);
		initialValues.put(KEY_WIDGETS_CELL4_SEQ, cell4_seq);
		initialValues.put(KEY_WIDGETS_CELL4_MAXVAL, cell4_maxval);		
		initialValues.put(KEY_WIDGETS_TRANSPARENCY, transparency);		
		return db.insert(DATABASE_TABLE_WIDGETS, null, initialValues);
	}

	/**
	 * Writes a full 4x1 row including a seq name for each cell; any null argument makes insert
	 * fail and return -1, because every widgets column is NOT NULL.
	 */
	public long insertWidget4x1(Integer widgetId, String orientation,
			String cell1_name, Integer cell1_seq, String cell1_seq_name,
			Integer cell1_maxval, String cell2_name, Integer cell2_seq,
			String cell2_seq_name, Integer cell2_maxval, String cell3_name,
			Integer cell3_seq, String cell3_seq_name, Integer cell3_maxval,
			String cell4_name, Integer cell4_seq, String cell4_seq_name,
			Integer cell4_maxval, Integer transparency) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_WIDGETS_WIDGETID, widgetId);
		initialValues.put(KEY_WIDGETS_TYPE, "4x1");
		initialValues.put(KEY_WIDGETS_ORIENTATION, orientation);
		initialValues.put(KEY_WIDGETS_CELL1_NAME, cell1_name);
		initialValues.put(KEY_WIDGETS_CELL1_SEQ, cell1_seq);
		initialValues.put(KEY_WIDGETS_CELL1_SEQNAME, cell1_seq_name);
		initialValues.put(KEY_WIDGETS_CELL1_MAXVAL, cell1_maxval);
		initialValues.put(KEY_WIDGETS_CELL2_NAME, cell2_name);
		initialValues.put(KEY_WIDGETS_CELL2_SEQ, cell2_seq);
		initialValues.put(KEY_WIDGETS_CELL2_SEQNAME, cell2_seq_name);
		initialValues.put(KEY_WIDGETS_CELL2_MAXVAL, cell2_maxval);
		initialValues.put(KEY_WIDGETS_CELL3_NAME, cell3_name);
		initialValues.put(KEY_WIDGETS_CELL3_SEQ, cell3_seq);
		initialValues.put(KEY_WIDGETS_CELL3_SEQNAME, cell3_seq_name);
		initialValues.put(KEY_WIDGETS_CELL3_MAXVAL, cell3_maxval);
		initialValues.put(KEY_WIDGETS_CELL4_NAME, cell4_name);
		initialValues.put(KEY_WIDGETS_CELL4_SEQ, cell4_seq);
		initialValues.put(KEY_WIDGETS_CELL4_SEQNAME, cell4_seq_name);
		initialValues.put(KEY_WIDGETS_CELL4_MAXVAL, cell4_maxval);		
		initialValues.put(KEY_WIDGETS_TRANSPARENCY, transparency);		
		return db.insert(DATABASE_TABLE_WIDGETS, null, initialValues);
	}
	
	/**
	 * widgetId is concatenated into the clause, and the cursor is closed on both branches. True
	 * means at least one row, since widgetId is not declared unique.
	 */
	public boolean existsWidget(Integer widgetId) {
		Cursor mCursor = db.query(DATABASE_TABLE_WIDGETS,
				new String[] { KEY_WIDGETS_ROWID }, KEY_WIDGETS_WIDGETID + "="
						+ widgetId, null, null, null, null);
		if (mCursor.getCount() > 0) {
			mCursor.close();
			return true;
		}
		else {
			mCursor.close();
			return false;
		}
	}

	
	/**
	 * Counts the rows of both the 2x1 and 4x1 types by fetching every id and reading the cursor
	 * size.
	 */
	public Integer getActiveWidgetCount() {
		Cursor mCursor = db.query(DATABASE_TABLE_WIDGETS,
				new String[] { KEY_WIDGETS_ROWID }, null, null, null, null, null);
		Integer res = mCursor.getCount();	
		mCursor.close();
		return res;
	}
	
	
	/**
	 * Returns every column for the widget, moved to its first row. If several rows share the id,
	 * which one comes first is not fixed, since no order is given. When nothing matches, the
	 * cursor is empty and points at no row. The caller must close the returned cursor.
	 */
	public Cursor getWidget(Integer widgetId) {
		Cursor mCursor = db.query(DATABASE_TABLE_WIDGETS, 
									new String[] {
													KEY_WIDGETS_ROWID, 
													KEY_WIDGETS_WIDGETID,
													KEY_WIDGETS_TYPE,
													KEY_WIDGETS_ORIENTATION,
													KEY_WIDGETS_CELL1_NAME,
													KEY_WIDGETS_CELL1_SEQ,
													KEY_WIDGETS_CELL1_SEQNAME,
													KEY_WIDGETS_CELL1_MAXVAL,
													KEY_WIDGETS_CELL2_NAME,
													KEY_WIDGETS_CELL2_SEQ,
													KEY_WIDGETS_CELL2_SEQNAME,
													KEY_WIDGETS_CELL2_MAXVAL,
													KEY_WIDGETS_CELL3_NAME,
													KEY_WIDGETS_CELL3_SEQ,
													KEY_WIDGETS_CELL3_SEQNAME,
													KEY_WIDGETS_CELL3_MAXVAL,
													KEY_WIDGETS_CELL4_NAME,
													KEY_WIDGETS_CELL4_SEQ,
													KEY_WIDGETS_CELL4_SEQNAME,
													KEY_WIDGETS_CELL4_MAXVAL,
													KEY_WIDGETS_TRANSPARENCY },
									KEY_WIDGETS_WIDGETID + "=" + widgetId, 
									null, null, null, null);
		if(mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	
	//delete
	public boolean deleteWidget(Integer widgetId) {
		// Removes every row with this widget id and reports whether any was found.
		return db.delete(DATABASE_TABLE_WIDGETS, KEY_WIDGETS_WIDGETID + "=" + widgetId, null) > 0;
	}
	
	/**
	 * Deletes by type, so 4x1 rows survive; the result is false when no 2x1 row was present.
	 */
	public boolean deleteWidgets_2x1_All() {
		return db.delete(DATABASE_TABLE_WIDGETS, KEY_WIDGETS_TYPE + "=\"2x1\"", null) > 0;
	}
	
	/**
	 * Deletes by type, so 2x1 rows survive; the result is false when no 4x1 row was present.
	 */
	public boolean deleteWidgets_4x1_All() {
		return db.delete(DATABASE_TABLE_WIDGETS, KEY_WIDGETS_TYPE + "=\"4x1\"", null) > 0;
	}

	
}
