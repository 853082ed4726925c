/*
 * Caches two kinds of map data in a local SQLite database: street addresses keyed by exact
 * latitude and longitude, and road point lists stored as JSON and keyed by trip id. One shared
 * instance comes from getInstance, and its public methods are synchronized on that instance. Every
 * read refreshes the access_date of the row it finds. Each table has a row cap; once a table
 * reaches it, a save overwrites the row with the oldest access_date instead of inserting, so the
 * table never grows past the cap.
 */
package com.galravo.pelrano.Model.maps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import logging.LogWriter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.logging.Level;

import roads.RoadPoint;

/**
 * Extends SQLiteOpenHelper, so the database is created or upgraded on the first
 * getWritableDatabase call, through onCreate or onUpgrade.
 */
public class MapsDBHelper extends SQLiteOpenHelper {
	// If change DB schema need to increment DB version
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "maps.db";
	/**
	 * Created lazily by getInstance and kept for the rest of the process.
	 */
	private static MapsDBHelper sInstance = null;
	Gson gson;

    /**
     * Address cache table, capped at 10000 rows, with at most one row per latitude and longitude
     * pair.
     */
    public static abstract class GeoCodeEntry implements BaseColumns {
		public static long getMaxEntries() { return 10000; }
        public static final String TABLE_NAME = "tgeocodes";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_ACCESS_DATE = "access_date";
    }

	/**
	 * Road data table, capped at 400 rows, with at most one row per trip id.
	 */
	public static abstract class SnapToRoadEntry implements BaseColumns {
		public static long getMaxEntries(){return 400;}
		public static final String TABLE_NAME = "tsnaptoroad";
		public static final String COLUMN_NAME_TRIP_ID = "tripid";
		// Serialized json array of road coordinates
		public static final String COLUMN_NAME_ROAD_DATA = "road";
		public static final String COLUMN_NAME_ACCESS_DATE = "access_date";
	}

	/**
	 * Both entry classes take "_id" from here, so the helpers below can use GeoCodeEntry._ID as
	 * the key column for either table.
	 */
	public interface BaseColumns {
		String _ID = "_id";
	}

	/**
	 * Synchronized so that concurrent first calls create only one helper; it keeps the application
	 * context rather than the caller's context.
	 */
	public static synchronized MapsDBHelper getInstance(Context context) {
		if (sInstance == null)
			sInstance = new MapsDBHelper(context.getApplicationContext());

		return sInstance;
	}

	private MapsDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The UNIQUE pair means an update by coordinates in saveAddress matches at most one row,
		// and inserting an existing pair fails.
		String CREATE_GEOCODE_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s " +
				"(%s INTEGER PRIMARY KEY , %s REAL NOT NULL, %s REAL NOT NULL, %s TEXT NOT NULL, %s INTEGER," +
				"UNIQUE(%s,%s))",
				GeoCodeEntry.TABLE_NAME, GeoCodeEntry._ID, GeoCodeEntry.COLUMN_NAME_LATITUDE, GeoCodeEntry.COLUMN_NAME_LONGITUDE,
				GeoCodeEntry.COLUMN_NAME_ADDRESS, GeoCodeEntry.COLUMN_NAME_ACCESS_DATE, GeoCodeEntry.COLUMN_NAME_LATITUDE, GeoCodeEntry.COLUMN_NAME_LONGITUDE);
		// Trip id is UNIQUE, so saveSnapToRoad's plain insert throws when the trip is already
		// stored and the table is under its cap; the error is logged and the old row stays.
		String CREATE_SNAP_TO_ROAD_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s " +
				"(%s INTEGER PRIMARY KEY , %s INTEGER NOT NULL UNIQUE, %s TEXT NOT NULL, %s INTEGER)",
				SnapToRoadEntry.TABLE_NAME, SnapToRoadEntry._ID, SnapToRoadEntry.COLUMN_NAME_TRIP_ID,
				SnapToRoadEntry.COLUMN_NAME_ROAD_DATA, SnapToRoadEntry.COLUMN_NAME_ACCESS_DATE);
		// IF NOT EXISTS lets onUpgrade reuse this method right after dropping the tables.
		db.execSQL(CREATE_GEOCODE_TABLE);
		db.execSQL(CREATE_SNAP_TO_ROAD_TABLE);
	}

	// If you change the DATABASE_VERSION, onUpgrade is called to update your schemes.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any version change drops both tables and rebuilds them empty, so cached addresses and
		// routes are discarded, not migrated.
		if (oldVersion != newVersion)
		{	// If DB version changed on new version just destroy the old one and create it again
			db.execSQL("DROP TABLE IF EXISTS " + GeoCodeEntry.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + SnapToRoadEntry.TABLE_NAME);
			onCreate(db);
		}
	}

	/**
	 * Returns the _id of the row with the smallest access_date (the oldest access), or -1 when the
	 * table is empty or the query fails. SQLite sorts NULL first in ascending order, so a row with
	 * no access date is picked first.
	 */
	private long getLeastAccessedRecordId(SQLiteDatabase sqDb, String table, String accessDateColumn) {
		long id = -1;
		// Returns the record with the oldest access date
		String query = String.format("SELECT %s FROM %s ORDER BY %s ASC LIMIT 1", MapsDBHelper.GeoCodeEntry._ID, table, accessDateColumn);
		Cursor c = sqDb.rawQuery(query, null);
		try {
			// Stays -1 when there are no rows; saveAddress and saveSnapToRoad then insert instead
			// of overwriting.
			if(c.moveToFirst()) {
				id = c.getLong(0);
			}
		}
		catch (Exception ex){
			LogWriter.logException(Level.SEVERE, "Failed to get least accessed record.", ex);
		}
		finally {
			if (c != null)
				c.close();
		}

		return id;
	}

	/**
	 * Sets the row's access_date to the current time so that it stops being the least-recently
	 * used row. An id of -1, which means a lookup miss, does nothing.
	 */
	private void updateAccessDate(String table, String accessDateColumn, long recordId) {
		if (recordId == -1)
			return;

		SQLiteDatabase sqDb = getWritableDatabase();
		sqDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(accessDateColumn, System.currentTimeMillis());
			// Commits only when a row with this id was found; any exception is ignored, and
			// endTransaction then rolls back.
			int updated = sqDb.update(table, values, MapsDBHelper.GeoCodeEntry._ID + " = ?", new String[]{String.valueOf(recordId)});
			if (updated > 0)
				sqDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			// Silent
		}
		finally {
			sqDb.endTransaction();
		}
	}

    /**
     * Returns the cached address, or null on a miss. Matching is exact on the string form of each
     * double (32.1 is bound as "32.1"), with no rounding or search radius.
     */
    public synchronized String getAddress(double latitude, double longitude) {
        SQLiteDatabase sqDb = null;
        Cursor cursor = null;
        String address = null;
		long id = -1;
		String query = String.format("SELECT %s,%s FROM %s WHERE %s = ? AND %s = ?",
				MapsDBHelper.GeoCodeEntry._ID, MapsDBHelper.GeoCodeEntry.COLUMN_NAME_ADDRESS, MapsDBHelper.GeoCodeEntry.TABLE_NAME,
                MapsDBHelper.GeoCodeEntry.COLUMN_NAME_LATITUDE, MapsDBHelper.GeoCodeEntry.COLUMN_NAME_LONGITUDE);
        sqDb = MapsDBHelper.this.getWritableDatabase();
        cursor = sqDb.rawQuery(query, new String[] {String.valueOf(latitude), String.valueOf(longitude) });
        try {
            if(cursor.moveToFirst()) {
				id = cursor.getLong(0);
                address = cursor.getString(1);
            }
        }
        catch (Exception ex) {
			LogWriter.logException(Level.SEVERE, "Failed to retrieve address.", ex);
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

		// Runs after the cursor is closed and in its own transaction; on a miss id is still -1, so
		// nothing is written.
		updateAccessDate(MapsDBHelper.GeoCodeEntry.TABLE_NAME, MapsDBHelper.GeoCodeEntry.COLUMN_NAME_ACCESS_DATE, id);
        return address;
    }

	/**
	 * Returns the stored road points for the trip, or null when the trip id is null, no row
	 * matches, or the JSON cannot be parsed.
	 */
	public synchronized ArrayList<RoadPoint> getSnapToRoadData(Long tripID) {
		if (tripID == null)
			return null;

		SQLiteDatabase sqDb = null;
		Cursor cursor = null;
		ArrayList<RoadPoint> roadData = null;
		long id = -1;
		String query = String.format("SELECT %s, %s FROM %s WHERE %s = ?",
				MapsDBHelper.SnapToRoadEntry._ID, MapsDBHelper.SnapToRoadEntry.COLUMN_NAME_ROAD_DATA,
				MapsDBHelper.SnapToRoadEntry.TABLE_NAME, MapsDBHelper.SnapToRoadEntry.COLUMN_NAME_TRIP_ID);
		sqDb = MapsDBHelper.this.getWritableDatabase();
		cursor = sqDb.rawQuery(query, new String[] {String.valueOf(tripID) });
		try {
			if(cursor.moveToFirst()) {
				// The id is read before the JSON is parsed, so the access date is refreshed even
				// when parsing then fails.
				id = cursor.getLong(0);
				String roadDataJson = cursor.getString(1);
				// A TypeToken keeps the generic element type that erasure would lose, so Gson
				// builds RoadPoint objects instead of maps.
				Type roadPointListType = new TypeToken<ArrayList<RoadPoint>>(){}.getType();
				roadData = gson.fromJson(roadDataJson, roadPointListType);
			}
		}
		catch (Exception ex) {
			LogWriter.logException(Level.SEVERE, "Failed to retrieve snap to road.", ex);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		updateAccessDate(MapsDBHelper.SnapToRoadEntry.TABLE_NAME, MapsDBHelper.SnapToRoadEntry.COLUMN_NAME_ACCESS_DATE, id);
		return roadData;
	}

	/**
	 * A null or empty address is ignored. Under the cap, the row for these coordinates is updated,
	 * or a new row is inserted if none matches. At the cap, the least-recently used row is
	 * rewritten with the new coordinates and address.
	 */
	public synchronized void saveAddress(double latitude, double longitude, String address) {
		if (TextUtils.isEmpty(address))
			return;

		SQLiteDatabase sqDb = MapsDBHelper.this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(GeoCodeEntry.COLUMN_NAME_LATITUDE, latitude);
		values.put(GeoCodeEntry.COLUMN_NAME_LONGITUDE, longitude);
		values.put(GeoCodeEntry.COLUMN_NAME_ADDRESS, address);
		values.put(GeoCodeEntry.COLUMN_NAME_ACCESS_DATE, System.currentTimeMillis());
		long updateRecordId = -1;
		// With 9999 rows a save inserts, which gives 10000; the next save finds 10000 >= 10000 and
		// replaces the oldest row, so the count stays at 10000.
		if (DatabaseUtils.queryNumEntries(sqDb, MapsDBHelper.GeoCodeEntry.TABLE_NAME) >=  MapsDBHelper.GeoCodeEntry.getMaxEntries()) {
			updateRecordId = getLeastAccessedRecordId(sqDb, MapsDBHelper.GeoCodeEntry.TABLE_NAME, MapsDBHelper.GeoCodeEntry.COLUMN_NAME_ACCESS_DATE);
		}
		try {
			sqDb.beginTransaction();
			if (updateRecordId == -1) {
				// Try to update existing
				int updated = sqDb.update(GeoCodeEntry.TABLE_NAME, values, GeoCodeEntry.COLUMN_NAME_LATITUDE + " = ? AND " + GeoCodeEntry.COLUMN_NAME_LONGITUDE + " = ?",
						new String[]{String.valueOf(latitude), String.valueOf(longitude)});
				// insertOrThrow raises an exception on a constraint failure; it reaches the catch
				// without setTransactionSuccessful, so endTransaction rolls back.
				if (updated < 1)	// Update did not happen, insert new
					sqDb.insertOrThrow(GeoCodeEntry.TABLE_NAME, null, values);

				sqDb.setTransactionSuccessful();
			}
			else {
				// If the new coordinates already belong to another row, this update breaks the
				// UNIQUE pair and throws; the error is logged and nothing is committed.
				int updated = sqDb.update(GeoCodeEntry.TABLE_NAME, values, GeoCodeEntry._ID + " = ?", new String[] {String.valueOf(updateRecordId) });
				if (updated > 0)
					sqDb.setTransactionSuccessful();
			}
		}
		catch (Exception ex) {
			LogWriter.logException(Level.SEVERE, "Failed to save address to db.", ex);
		}
		finally {
			// Commits if setTransactionSuccessful was called and otherwise rolls back, including
			// after an exception.
			sqDb.endTransaction();
		}
	}

	/**
	 * A null trip id or an empty list stores nothing. The outer try also logs failures from
	 * opening the database and from JSON serialization, which happen before the transaction
	 * starts.
	 */
	public synchronized void saveSnapToRoad(Long tripID, ArrayList<RoadPoint> roadCoord) {
		if (tripID == null)
			return;

		if (roadCoord == null || roadCoord.size() == 0)
			return;

		try {
			SQLiteDatabase sqDb = MapsDBHelper.this.getWritableDatabase();

			Type roadCoordType = new TypeToken<ArrayList<RoadPoint>>(){}.getType();
			String roadCoordJson = gson.toJson(roadCoord, roadCoordType);
			ContentValues values = new ContentValues();
			values.put(SnapToRoadEntry.COLUMN_NAME_TRIP_ID, tripID);
			values.put(SnapToRoadEntry.COLUMN_NAME_ROAD_DATA, roadCoordJson);
			values.put(SnapToRoadEntry.COLUMN_NAME_ACCESS_DATE, System.currentTimeMillis());
			long updateRecordId = -1;
			// Same cap logic as saveAddress: from 400 rows on, the least-recently used row is
			// overwritten instead of adding a row.
			if (DatabaseUtils.queryNumEntries(sqDb, MapsDBHelper.SnapToRoadEntry.TABLE_NAME) >=  MapsDBHelper.SnapToRoadEntry.getMaxEntries()) {
				updateRecordId = getLeastAccessedRecordId(sqDb, MapsDBHelper.SnapToRoadEntry.TABLE_NAME, MapsDBHelper.SnapToRoadEntry.COLUMN_NAME_ACCESS_DATE);
			}
			try {
				sqDb.beginTransaction();
				if (updateRecordId == -1) {
					sqDb.insertOrThrow(SnapToRoadEntry.TABLE_NAME, null, values);
					sqDb.setTransactionSuccessful();
				} else {
					int updated = sqDb.update(SnapToRoadEntry.TABLE_NAME, values, SnapToRoadEntry._ID + " = ?", new String[]{String.valueOf(updateRecordId)});
					if (updated > 0)
						sqDb.setTransactionSuccessful();
				}
			} catch (Exception ex) {
				LogWriter.logException(Level.SEVERE, "Failed to complete snap to road transaction in db.", ex);
			} finally {
				sqDb.endTransaction();
			}
		}
		catch (Exception ex) {
			LogWriter.logException(Level.SEVERE, "Failed to save snap to road in db.", ex);
		}
	}

}
