/*
 * Stores the app's local data in one SQLite database, through a single shared helper that creates
 * nine tables and migrates older schemas step by step up to version 10. Callers get the helper
 * from getInstance. Each method then opens the database through SQLiteOpenHelper and works on one
 * table: cached responses by URL, stored file paths, a queue of operations with retry counts,
 * cache entries, per-event update and sync times, sync settings, auto responses, and user and
 * friend names. Operation rows reach callers with their row id negated, and the id-based operation
 * methods negate it back or take its absolute value before querying. Several readers map cursor
 * columns by position, so select lists and the column order in onCreate must stay in step.
 */
package com.garmeren.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garmeren.model.AutoResponse;
import com.garmeren.model.CacheItem;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.SyncItem;
import com.garmeren.model.User;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.ResponseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * The shared instance, created lazily by either getInstance overload and reused for every
	 * later call.
	 */
	private static DatabaseManager dbMgr;
	private static final String name = "garmeren";
	/**
	 * Schema version. onUpgrade has one step for each older version from 1 to 9, so raising this
	 * needs a new step there.
	 */
	private static final int version = 10;
	/**
	 * Context kept from the call that created the helper; the no-argument getInstance uses it when
	 * it has to build the helper itself.
	 */
	public static Context mainContext;

	private DatabaseManager(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// The file name and version passed up come from the class constant and the literal 10, so
		// a schema version change has to be made here as well as in the version field.
		super(context, DatabaseManager.name, factory, 10);
	}

	/**
	 * Creates the helper on the first call and stores that call's context; later calls return the
	 * same instance and ignore their argument.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (dbMgr != null) {
		} else {
			dbMgr = new DatabaseManager(context, name, null, version);
			mainContext = context;
		}
		return dbMgr;
	}

	/**
	 * Builds the helper from mainContext when none exists yet, so it depends on mainContext having
	 * been set, normally by getInstance(Context).
	 */
	public static DatabaseManager getInstance() {
		if (dbMgr == null) {
			dbMgr = new DatabaseManager(mainContext, name, null, version);
		}
		return dbMgr;
	}

	/**
	 * Runs only when the database file does not exist yet and creates all nine tables in their
	 * version-10 form, so a fresh install never passes through onUpgrade; a column added here also
	 * needs a migration step there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		String historysql = "Create table garmeren_history " + "(" +
				"id integer primary key autoincrement," +
				"url text," + "response text," + "time integer" + ");";

		String photosql = "Create table garmeren_file " + "(" +
				"id integer primary key autoincrement," +
				"url text," + "path text," + "time integer" + ");";
		// generateOperation reads SELECT * rows of this table by position, id at 0 through tostr
		// at 15, so any new column belongs at the end with a matching read.
		String operaSql = "Create table garmeren_opera" + "(" +
				"id integer primary key autoincrement," +
				"local integer," +
				"event integer," +
				"action integer," +
				"paras text," +
				"path text," +
				"url text," +
				"retry integer default 0," +
				"time integer," +
				"size integer," +
				"duration integer," +
				"item integer," +
				"geocode text," + "address text," + "uploadTime integer," + "tostr text" + ");";

		// queryCacheItem reads these eight columns by position, in this order.
		String cacheSql = "Create table garmeren_cache " + "(" +
				"id integer primary key autoincrement," +
				"type integer," +
				"url text," + "longurl text," + "status integer," + "time integer," + "priority integer," +
				"photocount integer" + ");";
		// saveUpdate keeps this at one row per eventId. The *UpdateTime columns hold numbers and
		// the *SyncTime columns text; a showTime of 0 keeps the event out of getRecentList.
		String updateSql = "Create table garmeren_update " + "(" +
				"id integer primary key autoincrement," +
				"eventId integer," +
				"photoUpdateTime integer," + "mapUpdateTime integer," + "chatUpdateTime integer," +
				"likeUpdateTime integer," + "quizUpdateTime integer," +
				"photoSyncTime text," + "mapSyncTime text," + "chatSyncTime text," +
				"likeSyncTime text," + "quizSyncTime text," +
				"showTime integer default 0" +
					")";
		// getSyncItem and the list readers map positions 0 to 8 of this table but never read
		// refresh at position 6.
		String syncSql = "Create table garmeren_sync " + "(" +
				"id integer primary key autoincrement," + "eventId integer," + "eventName text," +
				"source text," + "begin integer," + "end integer," + "refresh integer," +
				"wifi integer," + "location integer" +
					")";
		String autoSql = "Create table garmeren_auto " + "(" +
				"id integer primary key autoincrement," + "eventId integer," + "keyword text," +
				"type integer," + "json text," + "time integer," + "itemId integer" +
				")";
		// accountId is the primary key here and in garmeren_friend, which is why saveUser and
		// saveFriend check for the id before inserting.
		String userSql = "Create table garmeren_user " + "(" +
				"accountId text primary key," + "accountName text" +
				")";
		String friendSql = "Create table garmeren_friend " + "(" +
				"accountId text primary key," + "accountName text" +
				")";

		db.execSQL(historysql);
		db.execSQL(photosql);
		db.execSQL(operaSql);
		db.execSQL(cacheSql);
		db.execSQL(updateSql);
		db.execSQL(syncSql);
		db.execSQL(autoSql);
		db.execSQL(userSql);
		db.execSQL(friendSql);
	}

	/**
	 * Each block handles one version and increments oldVersion, so the next block runs in the same
	 * call and the chain ends at 10. Example: starting from 4, blocks 4 to 9 run, adding the five
	 * sync columns, tostr, garmeren_auto, garmeren_user, garmeren_friend and showTime. A start
	 * version outside 1 to 9 matches no block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Records where the chain began, because step 4 must know whether step 1 created
		// garmeren_update during this call.
		final int startVersion = oldVersion;
		if (oldVersion != newVersion) {
			if (oldVersion == 1) {
				// This form of garmeren_update already has the five *SyncTime columns but not
				// showTime, which step 9 adds later in the chain.
				String updateSql = "Create table garmeren_update "
						+ "("
						+ "id integer primary key autoincrement,"
						+ "eventId integer,"
						+ "photoUpdateTime integer,"
						+ "mapUpdateTime integer,"
						+ "chatUpdateTime integer,"
						+ "likeUpdateTime integer,"
						+ "quizUpdateTime integer," + "photoSyncTime text,"
						+ "mapSyncTime text," + "chatSyncTime text,"
						+ "likeSyncTime text," + "quizSyncTime text"+")";
				db.execSQL(updateSql);
				oldVersion++;
			}
			if (oldVersion == 2) {
				String updateSql = "Alter table garmeren_opera add uploadTime integer";
				db.execSQL(updateSql);
				oldVersion++;
			}

			if (oldVersion == 3) {
				String syncSql = "Create table garmeren_sync ("
						+ "id integer primary key autoincrement,"
						+ "eventId integer,"
						+ "eventName text,"
						+ "source text,"
						+ "begin integer,"
						+ "end integer,"
						+ "refresh integer,"
						+ "wifi integer,"
						+ "location integer"
						+ ")";
				db.execSQL(syncSql);
				oldVersion++;
			}

			if (oldVersion == 4) {
				// Skipped when the chain started at 1, because the table created in step 1 already
				// has these columns and SQLite rejects adding a column that exists.
				if (startVersion != 1) {
					db.execSQL("Alter table garmeren_update add photoSyncTime text;");
					db.execSQL("Alter table garmeren_update add mapSyncTime text;");
					db.execSQL("Alter table garmeren_update add chatSyncTime text;");
					db.execSQL("Alter table garmeren_update add likeSyncTime text;");
					db.execSQL("Alter table garmeren_update add quizSyncTime text;");
				}
				oldVersion++;
			}

			if (oldVersion == 5) {
				String updateSql = "Alter table garmeren_opera add tostr text";
				db.execSQL(updateSql);
				oldVersion++;
			}

			if (oldVersion == 6) {
				String autoSql = "Create table garmeren_auto ("
						+ "id integer primary key autoincrement,"
						+ "eventId integer,"
						+ "keyword text,"
						+ "type integer,"
						+ "json text,"
						+ "time integer,"
						+ "itemId integer"
						+ ")";
				db.execSQL(autoSql);
				oldVersion++;
			}

			if (oldVersion == 7) {
				String userSql = "Create table garmeren_user ("
						+ "accountId text primary key,"
						+ "accountName text"
						+ ")";
				db.execSQL(userSql);
				oldVersion++;
			}

			if (oldVersion == 8) {
				String userSql = "Create table garmeren_friend ("
						+ "accountId text primary key,"
						+ "accountName text"
						+ ")";
				db.execSQL(userSql);
				oldVersion++;
			}

			if (oldVersion == 9) {
				// Runs for every start version, including 1; existing rows take the default 0.
				String updateSql = "Alter table garmeren_update add showTime integer default 0";
				db.execSQL(updateSql);
				oldVersion++;
			}
		}
	}

	/**
	 * getReadableDatabase makes SQLiteOpenHelper run onCreate or onUpgrade as the file requires.
	 * The onUpgrade call after it passes equal versions, so its outer check skips every step.
	 */
	public void init() {
		SQLiteDatabase db = getReadableDatabase();
		onUpgrade(db, 1, 1);
	}

	/**
	 * Returns true when at least one garmeren_update row exists for the event. saveUpdate relies on
	 * this to avoid inserting a duplicate row.
	 */
	public boolean containUpdate(Integer eventId) {
		boolean ret = true;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString() };
		String sql = "SELECT photoUpdateTime,mapUpdateTime,chatUpdateTime,likeUpdateTime," +
				"quizUpdateTime FROM garmeren_update WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		// moveToFirst on an empty result leaves the cursor after the last row, which is how this
		// and the other single-row lookups detect that nothing matched.
		if (cursor.isAfterLast()) {
			ret = false;
		}
		cursor.close();
		return ret;
	}

	/**
	 * Returns null when the event has no row; a column that is null in an existing row comes back
	 * as 0 through getLong.
	 */
	public Map<String, Long> getUpdate(Integer eventId) {
		Map<String, Long> ret = null;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString() };
		String sql = "SELECT photoUpdateTime,mapUpdateTime,chatUpdateTime,likeUpdateTime," +
				"quizUpdateTime FROM garmeren_update WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = new HashMap<String, Long>();
			ret.put("photoUpdateTime", cursor.getLong(0));
			ret.put("mapUpdateTime", cursor.getLong(1));
			ret.put("chatUpdateTime", cursor.getLong(2));
			ret.put("likeUpdateTime", cursor.getLong(3));
			ret.put("quizUpdateTime", cursor.getLong(4));
		}
		cursor.close();
		return ret;
	}

	/**
	 * Gives 0 both when the event has no row and when its showTime is null or still at the
	 * default.
	 */
	public Long getShowTime(Integer eventId) {
		Long ret = 0l;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString() };
		String sql = "SELECT showTime FROM garmeren_update WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Lists at most 30 events with a positive showTime, smallest showTime first; rows still at the
	 * default 0 are left out.
	 */
	public List<Integer> getRecentList() {
		List<Integer> ret = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();

		String sql = "SELECT eventId FROM garmeren_update where showTime>0 order by showTime limit 30";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ret.add(cursor.getInt(0));
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Changes only an existing row; for an event with no row nothing is written, since update
	 * never inserts.
	 */
	public void setShowTime(Integer eventId, Long time) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("showTime", time);
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		db.update("garmeren_update", cv, where, whereValue);
	}

	/**
	 * Sets the five sync columns back to null, after which getEventSyncTime returns null for each
	 * of them.
	 */
	public void clearEventSyncTime(Integer eventId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("photoSyncTime", (String)null);
		cv.put("mapSyncTime", (String)null);
		cv.put("chatSyncTime", (String)null);
		cv.put("likeSyncTime", (String)null);
		cv.put("quizSyncTime", (String)null);
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		db.update("garmeren_update", cv, where, whereValue);
	}

	/**
	 * The field is placed into the SQL text as a column name. It must be one of the garmeren_update
	 * sync or update columns, or the query fails.
	 */
	public String getEventSyncTime(Integer eventId, String field) {
		String ret = null;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString() };
		String sql = "SELECT " + field + " FROM garmeren_update WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Inserts the event's first row and returns its row id, or -1 when a row exists already; in
	 * that case the stored times stay as they were, and the three-argument saveUpdate is the way
	 * to change one.
	 */
	public long saveUpdate(Integer eventId, Long pt, Long mt, Long ct, Long lt,
            Long qt) {
		if (this.containUpdate(eventId)) {
			return -1;
		}
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("eventId", eventId);

		cv.put("photoUpdateTime", pt);
		cv.put("mapUpdateTime", mt);
		cv.put("chatUpdateTime", ct);
		cv.put("likeUpdateTime", lt);
		cv.put("quizUpdateTime", qt);
		long row = db.insert("garmeren_update", null, cv);
		return row;
	}

	/**
	 * Writes one column of the event's row and returns how many rows changed, 0 when the event has
	 * no row yet. As in getEventSyncTime, field is used as the column name.
	 */
	public long saveUpdate(Integer eventId, String field, Long updateTime) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(field, updateTime);
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		return db.update("garmeren_update", cv, where, whereValue);
	}

	/**
	 * The same single-column update for the text sync columns, returning the number of rows
	 * changed.
	 */
	public long saveEventSyncTime(Integer eventId, String field, String time) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(field, time);
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		return db.update("garmeren_update", cv, where, whereValue);
	}

	/**
	 * Adds a new row on every call, even for a URL already stored; getFilePathByUrl has no
	 * ordering and returns whichever matching row SQLite yields first.
	 */
	public long insertFile(String url, String path) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("path", path);
		cv.put("time", System.currentTimeMillis());

		long row = db.insert("garmeren_file", null, cv);
		return row;
	}

	public String getFilePathByUrl(String url) {
		String ret = null;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { url };
		String sql = "SELECT path FROM garmeren_file WHERE url=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Points every row stored under oldUrl at newUrl and returns how many rows changed.
	 */
	public long updateFileUrl(String oldUrl, String newUrl) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("url", newUrl);
		String where = "url=?";
		String[] whereValue = { oldUrl };
		return db.update("garmeren_file", cv, where, whereValue);
	}

	public void deleteFile(String url) {
		if (url != null) {
			SQLiteDatabase db = getWritableDatabase();
			String where = "url=?";
			String[] whereValue = { url };
			db.delete("garmeren_file", where, whereValue);
		}
	}

	/**
	 * Walks every garmeren_file row and returns the path of the last row read, or null when the
	 * table is empty.
	 */
	public String getPhotoPaths() {
		String ret = null;
		SQLiteDatabase db = getReadableDatabase();

		String sql = "SELECT url,path FROM garmeren_file";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			cursor.getString(0);
			ret = cursor.getString(1);
			cursor.moveToNext();
		}
		cursor.close();
		return ret;
	}

	/**
	 * Never returns null. With no stored row, the result has time 0 and an empty response;
	 * otherwise it carries the newest row by time.
	 */
	public ResponseResult select(String url) {
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = {url};
		String sql = "SELECT response, time FROM garmeren_history WHERE url=? order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		ResponseResult response = new ResponseResult();
		response.setUrl(url);
		response.setTime(0L);
		response.setResponse("");
		if (!cursor.isAfterLast()) {
			response.setResponse(cursor.getString(0));
			response.setTime(cursor.getLong(1));
		}
		cursor.close();
		return response;
	}

	/**
	 * Id of the newest row for the URL, or null, which deleteById treats as nothing to delete.
	 */
	public Integer selectId(String url) {
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = {url};
		String sql = "SELECT id FROM garmeren_history WHERE url=? order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		Integer response = null;
		if (!cursor.isAfterLast()) {
			response = cursor.getInt(0);
		}
		cursor.close();
		return response;
	}

	/**
	 * Looks up the newest existing row before inserting, then deletes it, so the new row replaces
	 * it. Example: rows 3 and 5 exist with 5 newest; the insert adds 6 and deletes 5, leaving 3
	 * and 6.
	 */
	public long insert(String url, String response) {
		Integer oldId = selectId(url);
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		cv.put("response", response);
		cv.put("time", System.currentTimeMillis());

		long row = db.insert("garmeren_history", null, cv);
		deleteById(oldId);
		return row;
	}

	public void deleteById(Integer id) {
		if (id != null) {
			SQLiteDatabase db = getWritableDatabase();
			String where = "id=?";
			String[] whereValue = { id.toString() };
			db.delete("garmeren_history", where, whereValue);
		}
	}

	/**
	 * Removes every cached response stored for the URL.
	 */
	public void delete(String url) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "url=?";
		String[] whereValue = { url };
		db.delete("garmeren_history", where, whereValue);
	}

	/**
	 * Clears the working tables. garmeren_file, garmeren_user and garmeren_friend are kept; clearUsers
	 * removes the last two.
	 */
	public void deleteAll() {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from garmeren_history");
		db.execSQL("delete from garmeren_opera");
		db.execSQL("delete from garmeren_cache");
		db.execSQL("delete from garmeren_update");
        db.execSQL("delete from garmeren_sync");
		db.execSQL("delete from garmeren_auto");
	}

	/**
	 * Empties both account tables, which deleteAll leaves in place.
	 */
	public void clearUsers() {
		SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from garmeren_user");
		db.execSQL("delete from garmeren_friend");
	}

	/**
	 * Inserts when op has no id and otherwise updates the row whose id is the negation of op's id.
	 * After an insert, the new id is read back and stored on op negated, so row 42 gives op the id
	 * -42.
	 */
	public void saveOrUpdateOpera(Operation op) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("local", op.getLocalId());
		cv.put("event", op.getEventId());
		cv.put("action", op.getAction());
		cv.put("paras", op.getParas());
		cv.put("path", op.getLocalPath());
		cv.put("url", op.getUrl());

		// Both null and 0 count as no time given; the row then gets the moment of the write.
		if (op.getTime() == null || op.getTime() == 0) {
			cv.put("time", System.currentTimeMillis());
		} else {
			cv.put("time", op.getTime());
		}

		cv.put("size", op.getSize());
		cv.put("duration", op.getDuration());
		cv.put("item", op.getItemId());
		cv.put("address", op.getAddress());
		cv.put("geocode", op.getGeocode());
		cv.put("uploadTime", op.getUploadTime());
		cv.put("tostr", op.getTo());

		if (op.getId() == null) {
			long rowId = db.insert("garmeren_opera", null, cv);
			// id is an integer primary key, so it equals the rowid that insert returns. If the
			// insert returned -1, no row matches and op's id stays null.
			Cursor cur = db.rawQuery(
					"SELECT id from garmeren_opera WHERE rowid="
							+ Long.toString(rowId), null);
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				op.setId(-cur.getInt(0));
				cur.close();
			}
			// The time on op is set after the write, so it can differ slightly from the stored
			// time column.
			op.setTime(System.currentTimeMillis());
		} else {
			Integer opId = -op.getId();
			String where = "id=?";
			String[] whereValue = { opId.toString() };
			db.update("garmeren_opera", cv, where, whereValue);
		}
	}

	/**
	 * Path of the newest matching operation by time, or null; all three arguments are turned into
	 * strings, so none may be null.
	 */
	public String getOperationPath(Integer eventId, Integer itemId,
			Integer action) {
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString(), itemId.toString(),
				action.toString() };
		String sql = "SELECT path FROM garmeren_opera WHERE event=? and item=? and action=? order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		String path = null;

		if (!cursor.isAfterLast()) {
			path = cursor.getString(0);
		}
		cursor.close();
		return path;
	}
	/**
	 * The newest matching operation by time, mapped by generateOperation, or null.
	 */
	public Operation getOperation(Integer eventId, Integer itemId, Integer action) {
		SQLiteDatabase db = getReadableDatabase();
		Operation ret = null;

		String[] paras = {eventId.toString(), itemId.toString(),
				action.toString()};
		String sql = "SELECT * FROM garmeren_opera WHERE event=? and item=? and action=? order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			ret = generateOperation(cursor);
		}
		cursor.close();
		return ret;
	}
	/**
	 * Math.abs lets either sign select the row: -42 and 42 both load row 42.
	 */
	public Operation getOperation(Integer id) {
		SQLiteDatabase db = getReadableDatabase();
		Operation ret = null;

		String[] paras = {""+Math.abs(id)};
		String sql = "SELECT * FROM garmeren_opera WHERE id=? order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		if (!cursor.isAfterLast()) {
			ret = generateOperation(cursor);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Every operation with the given action, in no stated order.
	 */
	public List<Operation> queryTempEvent(Integer action) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { action.toString() };
		List<Operation> operations = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_opera WHERE action=?";

		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Operation opera = generateOperation(cursor);
			cursor.moveToNext();
			operations.add(opera);
		}
		cursor.close();
		return operations;
	}

	/**
	 * The sign of id picks the column: a non-negative id is matched against event, a negative one
	 * against local by its absolute value. Example: -7 searches local=7, 12 searches event=12.
	 * action is placed into the SQL as a number.
	 */
	public List<Operation> queryTempByEvent(Integer id, Integer action) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { "" + Math.abs(id) };
		List<Operation> operations = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_opera WHERE action=" + action;
		if (id >= 0) {
			sql += " and event=? ";
		} else {
			sql += " and local=? ";
		}
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Operation opera = generateOperation(cursor);
			cursor.moveToNext();
			operations.add(opera);
		}
		cursor.close();
		return operations;
	}

	/**
	 * Here id is compared with the event column as given, with no sign switch, and the newest rows
	 * come first.
	 */
	public List<Operation> queryTempByEventItem(Integer id, Integer itemId,
			Integer action) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { id.toString(), itemId.toString(),
				action.toString() };
		List<Operation> operations = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_opera WHERE event=? and item=? and action=? order by time desc";

		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Operation opera = generateOperation(cursor);
			cursor.moveToNext();
			operations.add(opera);
		}
		cursor.close();
		return operations;
	}

	/**
	 * Turns the add-photo operations of an event or local id into Photo objects, newest first,
	 * using the same sign rule as queryTempByEvent; each photo's ID is the negated row id.
	 */
	public List<Photo> queryTempPhotoByEvent(Integer id) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { "" + Math.abs(id) };
		List<Photo> paths = new ArrayList<>();
		String sql = "SELECT id,url,path,retry,geocode,address,time,duration,"
				+ "item FROM garmeren_opera WHERE action="
				+ Operation.ACTION_ADD_PHOTO;
		if (id >= 0) {
			sql += " and event=? ";
		} else {
			sql += " and local=? ";
		}
		sql += " order by time desc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Photo p = new Photo();
			p.setID(-cursor.getInt(0));
			p.setUrl(cursor.getString(1));
			p.setRetry(cursor.getInt(3));

			// geocode holds "lat,log" with an optional radius: "52.1,4.3,15" gives lat 52.1, log
			// 4.3 and radius 15. A single part leaves all three unset, and a non-numeric part
			// throws NumberFormatException.
			String geoCode = cursor.getString(4);
			if (geoCode != null && geoCode.length() > 0) {
				String[] geos = geoCode.split(",");
				if (geos.length > 1) {
					p.setLat(Double.parseDouble(geos[0]));
					p.setLog(Double.parseDouble(geos[1]));
                    if(geos.length > 2) {
                        p.setRadius(Double.parseDouble(geos[2]));
                    }
				}
			}

			String title = null;
			String description = null;
			// address holds title and description joined by "@@@", used only when the split gives
			// exactly two parts: "Trip@@@Day one" sets both, while "Trip" and "Trip@@@" (split
			// drops the trailing empty string) leave both null.
			if (cursor.getString(5) != null && cursor.getString(5).length() > 0) {
				String[] args = cursor.getString(5).split("@@@");
				if (args != null && args.length==2) {
					title = args[0];
					description = args[1];
				}
			}
			p.setTitle(title);
			p.setDescription(description);
			p.setTakenTime(cursor.getLong(6));

			// A positive item value sets the fixed from and original ids shown and copies the
			// value into points; 0, which is also what a null column reads as, leaves them unset.
			Integer timer = cursor.getInt(8);
			if (timer != null && timer > 0) {
				p.setFromID(-2);
				p.setOriginalID(-3);
				p.setPoints(timer);
			}

			// Duration comes from the URL through CodeUtils.parseDuration, and the modify date
			// from the taken time just set.
			p.setDuration(CodeUtils.parseDuration(p.getUrl()));
			p.setModifyDate(DateUtils.parseDateString(p.getTakenTime(), null));
			paths.add(p);

			cursor.moveToNext();
		}
		cursor.close();
		return paths;
	}

	/**
	 * Returns operations whose action lies between minAction and maxAction inclusive, ordered by
	 * time. order is appended as raw SQL, so it must be a direction such as "asc" or "desc", and a
	 * non-null limit caps the row count.
	 */
	public List<Operation> queryOpera(Integer minAction, Integer maxAction,
                                      Boolean hasRetry, Integer limit, String order) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { minAction.toString(), maxAction.toString() };
		String time = "" + (System.currentTimeMillis()-5*60*1000);
		List<Operation> operations = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_opera WHERE action>=? AND action<=?";
		// hasRetry is unboxed and must not be null. When false, rows with retry 3 or more return
		// only five minutes after the uploadTime set by updateOperaRetry. Example: now
		// 1,000,000,000 ms gives a cutoff of 999,700,000, so uploadTime 999,800,000 is left out
		// and 999,600,000 is included.
		if (!hasRetry) {
			sql += " AND ((retry<3) or (retry>=3 and uploadTime<"+time+"))";
		}
		sql += " order by time "+order;
		if (limit != null) {
			sql += " limit "+limit;
		}
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Operation opera = generateOperation(cursor);
			cursor.moveToNext();
			operations.add(opera);
		}
		cursor.close();
		return operations;
	}

	/**
	 * The same retry filter, ordering and limit as the range overload, for one exact action.
	 */
	public List<Operation> queryOpera(Integer action, Boolean hasRetry, Integer limit, String order) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { action.toString() };
		String time = "" + (System.currentTimeMillis()-5*60*1000);
		List<Operation> operations = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_opera WHERE action=?";
		if (!hasRetry) {
			sql += " AND ((retry<3) or (retry>=3 and uploadTime<"+time+"))";
		}
		sql += " order by time "+order;
		if (limit != null) {
			sql += " limit "+limit;
		}
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Operation opera = generateOperation(cursor);
			cursor.moveToNext();
			operations.add(opera);
		}
		cursor.close();
		return operations;
	}

	/**
	 * Maps a SELECT * row of garmeren_opera by position, following the column order in onCreate,
	 * and negates the id for callers.
	 */
	private Operation generateOperation(Cursor cursor) {
		Operation opera = new Operation();
		opera.setId(-cursor.getInt(0));
		opera.setLocalId(cursor.getInt(1));
		opera.setEventId(cursor.getInt(2));
		opera.setAction(cursor.getInt(3));
		opera.setParas(cursor.getString(4));
		opera.setLocalPath(cursor.getString(5));
		opera.setUrl(cursor.getString(6));
		opera.setRetry(cursor.getInt(7));
		opera.setTime(cursor.getLong(8));
		opera.setSize(cursor.getLong(9));
		opera.setDuration(cursor.getLong(10));
		opera.setItemId(cursor.getInt(11));
		opera.setGeocode(cursor.getString(12));
		opera.setAddress(cursor.getString(13));
		opera.setUploadTime(cursor.getLong(14));
		opera.setTo(cursor.getString(15));
		return opera;
	}

	/**
	 * Moves every operation recorded under a local id to a real event id. The local column is
	 * compared with -localId, so localId -7 updates the rows with local 7.
	 */
	public void updateOperaEventId(Integer localId, Integer eventId) {
		Integer id = -localId;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("event", eventId);
		String where = "local=?";
		String[] whereValue = { id.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	/**
	 * Rewrites the item column from one value to another across all matching rows; no sign change
	 * is applied here.
	 */
	public void updateOperaItemId(Integer localId, Integer itemId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("item", itemId);
		String where = "item=?";
		String[] whereValue = { localId.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	/**
	 * Stores the retry count together with the current time as uploadTime, the value that
	 * queryOpera's five-minute rule compares against.
	 */
	public void updateOperaRetry(Integer id, Integer value) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("retry", value);
		cv.put("uploadTime", System.currentTimeMillis());
		String where = "id=?";
		String[] whereValue = { opId.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	public void updateOperaParas(Integer id, String value) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("paras", value);
		String where = "id=?";
		String[] whereValue = { opId.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	/**
	 * Sets retry for every operation of the action without touching uploadTime.
	 */
	public void updateOperaRetryByAction(Integer action, Integer value) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("retry", value);
		String where = "action=?";
		String[] whereValue = { action.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	public void updateOperaUrl(Integer id, String url) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("url", url);
		String where = "id=?";
		String[] whereValue = { opId.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	public void updateOperaPath(Integer id, String path) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("path", path);
		String where = "id=?";
		String[] whereValue = { opId.toString() };
		db.update("garmeren_opera", cv, where, whereValue);
	}

	/**
	 * id is the negated form produced by generateOperation or saveOrUpdateOpera.
	 */
	public void deleteOpera(Integer id) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		String where = "id=?";
		String[] whereValue = { opId.toString() };
		db.delete("garmeren_opera", where, whereValue);
	}

	/**
	 * Removes every row matching all three values.
	 */
	public void deleteOpera(Integer eventId, Integer itemId, Integer action) {
		SQLiteDatabase db = getReadableDatabase();
		String[] paras = { eventId.toString(), itemId.toString(),
				action.toString() };
		String where = "event=? and item=? and action=?";
		db.delete("garmeren_opera", where, paras);
	}

	/**
	 * Removes every operation whose local column equals -id.
	 */
	public void deleteOperaByLocalId(Integer id) {
		Integer opId = -id;
		SQLiteDatabase db = getWritableDatabase();
		String where = "local=?";
		String[] whereValue = { opId.toString() };
		db.delete("garmeren_opera", where, whereValue);
	}

	/**
	 * The event column is matched as given, without a sign change.
	 */
	public void deleteOperaByEventId(Integer id) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "event=?";
		String[] whereValue = { id.toString() };
		db.delete("garmeren_opera", where, whereValue);
	}

	/**
	 * The row's time is the moment of insertion, and SQLite assigns the id.
	 */
	public void insertCacheItem(CacheItem item) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("type", item.getType());
		cv.put("url", item.getUrl());
		cv.put("longurl", item.getLongurl());
		cv.put("status", item.getStatus());
		cv.put("priority", item.getPriority());
		cv.put("photocount", item.getPhotoCount());
		cv.put("time", System.currentTimeMillis());
		db.insert("garmeren_cache", null, cv);
	}

	/**
	 * Each argument narrows the query only when it is non-null. type and status are compared as
	 * integers, url uses LIKE so % and _ act as wildcards, order sorts by priority, and limit caps
	 * the rows; with all null, every cache row is returned. The base "WHERE 1=1" lets each filter
	 * start with AND.
	 */
	public List<CacheItem> queryCacheItem(Integer type, Integer status,
			String url, String order, Integer limit) {
		SQLiteDatabase db = getReadableDatabase();

		List<CacheItem> operations = new ArrayList<>();
		List<String> args = new ArrayList<>();
		String sql = "SELECT * FROM garmeren_cache WHERE 1=1";
		if (type != null) {
			sql += " AND type="+type;
		}
		if (status != null) {
			sql += " AND status="+status;
		}
		if (url != null) {
			sql += " AND url like ?";
			args.add(url);
		}
		if (order != null) {
			sql += " order by priority "+order;
		}
		if (limit != null) {
			sql += " limit "+limit;
		}
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			CacheItem item = new CacheItem();
			item.setId(cursor.getInt(0));
			item.setType(cursor.getInt(1));
			item.setUrl(cursor.getString(2));
			item.setLongurl(cursor.getString(3));
			item.setStatus(cursor.getInt(4));
			item.setTime(cursor.getLong(5));
			item.setPriority(cursor.getInt(6));
			item.setPhotoCount(cursor.getInt(7));
			cursor.moveToNext();
			operations.add(item);
		}
		cursor.close();
		return operations;
	}

	/**
	 * Cache ids are the plain row ids from queryCacheItem, not negated like operation ids; the
	 * update methods below match on them the same way.
	 */
	public void updateCacheItemStatus(Integer id, Integer status) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		String where = "id=?";
		String[] whereValue = { id.toString() };
		db.update("garmeren_cache", cv, where, whereValue);
	}

	public void updateCacheItemPriority(Integer id, Integer priority) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("priority", priority);
		String where = "id=?";
		String[] whereValue = { id.toString() };
		db.update("garmeren_cache", cv, where, whereValue);
	}

	public void updateCacheItemTime(Integer id, Long time) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		String where = "id=?";
		String[] whereValue = { id.toString() };
		db.update("garmeren_cache", cv, where, whereValue);
	}

	public void updateCacheItemPhotoCount(Integer id, Integer count) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("photocount", count);
		String where = "id=?";
		String[] whereValue = { id.toString() };
		db.update("garmeren_cache", cv, where, whereValue);
	}

	/**
	 * Returns null for a null eventId or when no row matches. An end of 0, also what a null column
	 * reads as, becomes null.
	 */
	public SyncItem getSyncItem(Integer eventId) {
		SyncItem ret = null;
		if (eventId == null) {
			return ret;
		}
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { eventId.toString() };
		String sql = "SELECT * FROM garmeren_sync WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			ret = new SyncItem();
			ret.id = cursor.getInt(0);
			ret.eventId = cursor.getInt(1);
			ret.eventName = cursor.getString(2);
			ret.source = cursor.getString(3);
			ret.begin = cursor.getLong(4);
			ret.end = cursor.getLong(5);
			if (ret.end == 0) {
				ret.end = null;
			}
			ret.wifi = cursor.getInt(7);
			ret.location = cursor.getInt(8);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Every sync row, in no stated order, mapped the same way as getSyncItem.
	 */
	public List<SyncItem> querySyncItemList() {
		List<SyncItem> items = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();

		String sql = "SELECT * FROM garmeren_sync";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SyncItem item = new SyncItem();
			item.id = cursor.getInt(0);
			item.eventId = cursor.getInt(1);
			item.eventName = cursor.getString(2);
			item.source = cursor.getString(3);
			item.begin = cursor.getLong(4);
			item.end = cursor.getLong(5);
			if (item.end == 0) {
				item.end = null;
			}
			item.wifi = cursor.getInt(7);
			item.location = cursor.getInt(8);
			cursor.moveToNext();
			items.add(item);
		}
		return items;
	}

	/**
	 * Returns one item rather than a list: the row with the smallest begin that is still strictly
	 * below the given value, or null.
	 */
	public SyncItem querySyncItemList(Long begin) {
		SyncItem item = null;
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = { begin.toString() };
		String sql = "SELECT * FROM garmeren_sync WHERE begin<? order by begin asc limit 1";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			item = new SyncItem();
			item.id = cursor.getInt(0);
			item.eventId = cursor.getInt(1);
			item.eventName = cursor.getString(2);
			item.source = cursor.getString(3);
			item.begin = cursor.getLong(4);
			item.end = cursor.getLong(5);
			if (item.end == 0) {
				item.end = null;
			}
			item.wifi = cursor.getInt(7);
			item.location = cursor.getInt(8);
			cursor.moveToNext();
		}

		return item;
	}

	/**
	 * Updates by id when item.id is set and inserts otherwise; the new id is not written back, so
	 * item.id stays null after an insert.
	 */
	public void saveOrUpdateSyncItem(SyncItem item) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("eventId", item.eventId);
		cv.put("eventName", item.eventName);
		cv.put("source", item.source);
		cv.put("begin", item.begin);
		cv.put("end", item.end);
		cv.put("wifi", item.wifi);
		cv.put("location", item.location);

		if (item.id != null){
			String where = "id=?";
			String[] whereValue = { item.id.toString() };
			db.update("garmeren_sync", cv, where, whereValue);
		} else {
			db.insert("garmeren_sync", null, cv);
		}
	}

	/**
	 * Re-keys every sync row stored under tempId to the real event id.
	 */
	public void updateSyncList(Integer tempId, Integer eventId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("eventId", eventId);
		String where = "eventId=?";
		String[] whereValue = { tempId.toString() };
		db.update("garmeren_sync", cv, where, whereValue);
	}

	public void deleteSyncItem(Integer eventId) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		db.delete("garmeren_sync", where, whereValue);
	}

	/**
	 * Same insert-or-update-by-id rule as saveOrUpdateSyncItem, for garmeren_auto.
	 */
	public void saveOrUpdateAutoItem(AutoResponse item) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("eventId", item.eventId);
		cv.put("itemId", item.itemId);
		cv.put("keyword", item.keyword);
		cv.put("json", item.json);
		cv.put("type", item.type);
		cv.put("time", item.time);

		if (item.id != null){
			String where = "id=?";
			String[] whereValue = { item.id.toString() };
			db.update("garmeren_auto", cv, where, whereValue);
		} else {
			db.insert("garmeren_auto", null, cv);
		}
	}

	/**
	 * count(*) always yields one row, so the result is true exactly when the event has at least
	 * one auto item.
	 */
	public Boolean hasAutoItems(Integer eventId) {
		SQLiteDatabase db = getReadableDatabase();
		List<AutoResponse> items = new ArrayList<>();

		String[] paras = { eventId.toString() };
		String sql = "SELECT count(*) FROM garmeren_auto WHERE eventId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			return cursor.getLong(0) > 0;
		}
		return false;
	}

	/**
	 * Oldest time first, so rows touched by updateAutoItemTime move to the end.
	 */
	public List<AutoResponse> queryAutoItems(Integer eventId, Integer type) {
		SQLiteDatabase db = getReadableDatabase();
		List<AutoResponse> items = new ArrayList<>();

		String[] paras = { eventId.toString(), type.toString() };
		String sql = "SELECT * FROM garmeren_auto WHERE eventId=? and type=? order by time asc";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			items.add(generateAutoItem(cursor));
			cursor.moveToNext();
		}

		return items;
	}

	/**
	 * Reads positions 0 to 6 in the column order of the garmeren_auto table.
	 */
	private AutoResponse generateAutoItem(Cursor cursor) {
		AutoResponse item = new AutoResponse();
		item.id = cursor.getInt(0);
		item.eventId = cursor.getInt(1);
		item.keyword = cursor.getString(2);
		item.type = cursor.getInt(3);
		item.json = cursor.getString(4);
		item.time = cursor.getLong(5);
		item.itemId = cursor.getInt(6);
		return item;
	}

	/**
	 * Stamps every row for the event and keyword with the current time plus 100 ms, placing them
	 * after rows stamped earlier in queryAutoItems' ascending order.
	 */
	public void updateAutoItemTime(Integer eventId, String keyword) {
		SQLiteDatabase db = getWritableDatabase();
		String[] paras = { eventId.toString(), keyword.toString() };
		ContentValues cv = new ContentValues();
		cv.put("time", System.currentTimeMillis()+100l);
		db.update("garmeren_auto", cv, "eventId=? and keyword=?", paras);
	}

	public void deleteAutoItems(Integer eventId) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "eventId=?";
		String[] whereValue = { eventId.toString() };
		db.delete("garmeren_auto", where, whereValue);
	}

	/**
	 * Removes only the rows matching both the event and the item.
	 */
	public void deleteAutoItems(Integer eventId, Integer itemId) {
		SQLiteDatabase db = getWritableDatabase();
		String where = "eventId=? and itemId=?";
		String[] whereValue = { eventId.toString(), itemId.toString() };
		db.delete("garmeren_auto", where, whereValue);
	}

	/**
	 * Inserts only when the id is absent, so a new accountName for an existing id is not stored.
	 */
	public void saveUser(String accountId, String accountName) {
		SQLiteDatabase db = getWritableDatabase();
		if(!hasUser(db, accountId)) {
			ContentValues cv = new ContentValues();
			cv.put("accountId", accountId);
			cv.put("accountName", accountName);
			db.insert("garmeren_user", null, cv);
		}
	}

	/**
	 * Takes the caller's database handle so saveUser can check and insert through the same handle.
	 */
	public boolean hasUser(SQLiteDatabase db, String accountId) {
		String[] paras = { accountId.toString() };
		String sql = "SELECT count(*) FROM garmeren_user WHERE accountId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			return cursor.getLong(0) > 0;
		}
		return false;
	}

	/**
	 * All users sorted by accountName, built from id at position 0 and name at position 1.
	 */
	public List<User> queryUser() {
		SQLiteDatabase db = getReadableDatabase();
		List<User> items = new ArrayList<>();

		String sql = "SELECT * FROM garmeren_user order by accountName asc";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			User user = new User(cursor.getString(0), cursor.getString(1));
			items.add(user);
			cursor.moveToNext();
		}
		return items;
	}

	/**
	 * Returns null when the id is not stored.
	 */
	public User getUser(String userId) {
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = {userId};
		String sql = "SELECT accountName FROM garmeren_user WHERE accountId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			return new User(userId, cursor.getString(0));
		}
		return null;
	}

	/**
	 * Same insert-if-absent rule as saveUser, applied to garmeren_friend.
	 */
	public void saveFriend(String accountId, String accountName) {
		SQLiteDatabase db = getWritableDatabase();
		if(!hasFriend(db, accountId)) {
			ContentValues cv = new ContentValues();
			cv.put("accountId", accountId);
			cv.put("accountName", accountName);
			db.insert("garmeren_friend", null, cv);
		}
	}

	public boolean hasFriend(SQLiteDatabase db, String accountId) {
		String[] paras = { accountId.toString() };
		String sql = "SELECT count(*) FROM garmeren_friend WHERE accountId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			return cursor.getLong(0) > 0;
		}
		return false;
	}

	/**
	 * Maps each friend id to its name; ids are primary keys, so no key is written twice.
	 */
	public Map<String, String> queryFriendId() {
		SQLiteDatabase db = getReadableDatabase();
		Map<String, String> items = new HashMap<>();

		String sql = "SELECT * FROM garmeren_friend";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			items.put(cursor.getString(0), cursor.getString(1));
			cursor.moveToNext();
		}
		return items;
	}

	/**
	 * Same lookup as getUser against garmeren_friend, null when absent.
	 */
	public User getFriend(String userId) {
		SQLiteDatabase db = getReadableDatabase();

		String[] paras = {userId};
		String sql = "SELECT accountName FROM garmeren_friend WHERE accountId=?";
		Cursor cursor = db.rawQuery(sql, paras);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			return new User(userId, cursor.getString(0));
		}
		return null;
	}
}
