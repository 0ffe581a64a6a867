/*
 * Creates and migrates the app's SQLite database of TaskCategory and Task rows, plus a DeletedTask
 * table from version 7. A fresh install runs onCreate, which builds the version 1 tables and then
 * applies every upgrade step in order. An older database runs onUpgrade, which applies only the
 * steps after its stored version. Each step is a private static method that adds columns or tables
 * and logs any failure instead of throwing.
 */
package no.prisarix.tasklist;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public final class TaskDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "task_db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file to decide whether
	 * onUpgrade runs; it must equal the number of the last upgrade step.
	 */
	private static final int DATABASE_VERSION = 8;

	private TaskDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Each call makes a new helper and opens the database, creating or upgrading it when needed.
	 */
	public static SQLiteDatabase openWritable(Context context) {
		TaskDbHelper helper = new TaskDbHelper(context);
		
		return helper.getWritableDatabase();
	}

	private static void upgradeToV2(SQLiteDatabase db) {
		try {
			String upgrade = "alter table Task add column AlarmTime timestamp";

			db.execSQL(upgrade);
		} catch (Exception e) {
			// A failing statement is logged and later steps still run, but the remaining
			// statements of this step are skipped.
			Log.e("no.prisarix.tasklist", "UpdateToV2", e);
		}
	}

	public static SQLiteDatabase openReadable(Context context) {
		TaskDbHelper helper = new TaskDbHelper(context);

		return helper.getReadableDatabase();
	}

	private static void upgradeToV3(SQLiteDatabase db) {
		try {
			String upgrade = "alter table TaskCategory add column SortNo integer";

			db.execSQL(upgrade);

			upgrade = "alter table TaskCategory add column ShowWidget integer";

			db.execSQL(upgrade);

			// Existing categories get ShowWidget 1 and SortNo 0, since the new columns start out
			// null.
			upgrade = "update TaskCategory set ShowWidget = 1, SortNo = 0";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV3", e);
		}
	}

	private static void upgradeToV4(SQLiteDatabase db) {
		try {
			String upgrade = "alter table Task add column SortNo integer";

			db.execSQL(upgrade);

			upgrade = "update Task set SortNo = 0";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV4", e);
		}
	}

	private static void upgradeToV5(SQLiteDatabase db) {
		try {
			String upgrade = "alter table Task add column Repeat char(15)";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV5", e);
		}
	}

	private static void upgradeToV6(SQLiteDatabase db) {
		try {
			String upgrade = "alter table TaskCategory add column SyncCatId integer";

			db.execSQL(upgrade);

			upgrade = "alter table TaskCategory add column SyncUserName text";

			db.execSQL(upgrade);

			upgrade = "alter table TaskCategory add column SyncPassword text";

			db.execSQL(upgrade);

			upgrade = "alter table Task add column SyncTaskId integer";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV6", e);
			}
	}

	private static void upgradeToV7(SQLiteDatabase db) {
		try {
			String upgrade = "alter table TaskCategory add column SyncLastSync text";

			db.execSQL(upgrade);

			upgrade = "create table DeletedTask (SyncTaskId integer);";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV7", e);
		}
	}

	private static void upgradeToV8(SQLiteDatabase db) {
		try {
			String upgrade = "alter table Task add column SyncChanged int";

			db.execSQL(upgrade);
		} catch (Exception e) {
			Log.e("no.prisarix.tasklist", "UpdateToV8", e);
		}
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		try {
			try {
				String create = "create table TaskCategory (Id integer primary key autoincrement, Name text not null, Icon integer);";
	
				db.execSQL(create);
	
				create = "create table Task (Id integer primary key autoincrement, Category integer not null, CreatedTime timestamp not null, DueTime timestamp, Icon integer, Caption text not null, Description text, Priority int, Completed int);";
				
				db.execSQL(create);
			} catch (Exception e) {
				Log.e("no.prisarix.tasklist", "UpdateToV1", e);
			}

			// Running the same steps as onUpgrade gives a fresh database the same schema as a
			// migrated one; they must stay in version order.
			upgradeToV2(db);
			upgradeToV3(db);
			upgradeToV4(db);
			upgradeToV5(db);
			upgradeToV6(db);
			upgradeToV7(db);
			upgradeToV8(db);
		} catch (SQLException e) {
			Log.e("no.prisarix.tasklist", "Databasehelper create", e);
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		int ver = oldVer;

		// ver is the version being upgraded from: old 5 and new 8 run upgradeToV6, upgradeToV7,
		// then upgradeToV8; a version with no case just moves on.
		while (ver < newVer) {
			switch (ver) {
			  case 1:
				  upgradeToV2(db);
				  
				  break;
				  
			  case 2:
				  upgradeToV3(db);
				  
				  break;

			  case 3:
				  upgradeToV4(db);
				  
				  break;
				  
			  case 4:
				  upgradeToV5(db);
				  
				  break;

			  case 5:
				  upgradeToV6(db);
				  
				  break;

			  case 6:
				  upgradeToV7(db);
				  
				  break;

			  case 7:
				  upgradeToV8(db);
				  
				  break;
			}
			
			ver++;
		}
	}
}
