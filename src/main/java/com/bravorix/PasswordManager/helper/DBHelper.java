/*
 * Wraps SQLiteOpenHelper for the database file "pm.db", version 1. When the database is created,
 * onCreate runs each statement in createSql, which by default makes six tables: pl refers to sp by
 * cid, and pa and ph refer to pl by pid. The other methods open a readable or writable database on
 * each call and pass through insert, query, update, delete and raw SQL. Query methods return the
 * cursor still open, so closing it is left to the caller. All constructors chain down to the first
 * one, and a non-empty initSql replaces the default table list.
 */
package com.bravorix.PasswordManager.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	private SQLiteDatabase db;
	private static final int VERSION = 1;
	private static final String DB_NAME = "pm.db";
	/**
	 * Static, so a non-empty initSql passed to any instance changes the statements every later
	 * onCreate runs, in this process.
	 */
	private static String[] createSql = {
			"CREATE TABLE auth (id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,code  TEXT(50) NOT NULL);",
			"CREATE TABLE sp (cid  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "code  TEXT(50) NOT NULL);",
			"CREATE TABLE pl (pid  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name  TEXT(50) NOT NULL,tag  TEXT(20) NULL,"
					+ "cid  INTEGER NOT NULL DEFAULT 0,"
					+ "chartype  INTEGER NOT NULL DEFAULT 0,len  INTEGER NOT NULL,"
					+ "code TEXT(100) NOT NULL,"
					+ "createtime  INTEGER NOT NULL,"
					+ "lng  REAL NOT NULL,lat  REAL NOT NULL,"
					+ "stat  INTEGER NOT NULL DEFAULT 0,"
					+ "FOREIGN KEY (cid) REFERENCES sp (cid))",
			"CREATE TABLE pa (id  INTEGER PRIMARY KEY AUTOINCREMENT,pid  INTEGER NOT NULL,"
					+ "accesstime  INTEGER NOT NULL,lng  REAL NOT NULL,lat  REAL NOT NULL,"
					+ "FOREIGN KEY (pid) REFERENCES pl (pid));",
			"CREATE TABLE ph (id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,pid  INTEGER NOT NULL,"
					+ "name  TEXT(50) NOT NULL,cid  INTEGER NOT NULL DEFAULT 0,chartype  INTEGER NOT NULL DEFAULT 0,len  INTEGER NOT NULL,code TEXT(100) NOT NULL,"
					+ "createtime  INTEGER NOT NULL,FOREIGN KEY (pid) REFERENCES pl (pid));",
			"CREATE TABLE setting (id  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,name  TEXT(50) NOT NULL,val  INTEGER NULL DEFAULT 0)" };

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, String[] initSql) {
		super(context, name, factory, version);
		// An empty array keeps the default tables, while a null initSql throws here.
		if (initSql.length > 0) {
			createSql = initSql;
		}
	}

	public DBHelper(Context context, String name, int version, String[] initSql) {
		this(context, name, null, version, initSql);
	}

	public DBHelper(Context context, String[] initSql) {
		this(context, DB_NAME, VERSION, initSql);
	}

	public DBHelper(Context context, String name) {
		this(context, name, VERSION, new String[0]);
	}

	public DBHelper(Context context) {
		this(context, new String[0]);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The database passed in during creation is kept; close() closes it and, through
		// super.close(), the one opened by the other methods.
		this.db = db;
		System.out.println("Create Database");
		for (String sql : createSql) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs, so raising VERSION leaves existing tables unchanged.
		System.out.println("update Database");
	}

	public void insert(String tableName, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(tableName, null, values);
		// Only insert closes the database after use; delete, update and both execSql leave it
		// open.
		db.close();
	}

	public Cursor query(String sql) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The SQL runs exactly as given, with no bound arguments.
		Cursor c = db.rawQuery(sql, new String[] {});
		return c;
	}

	public Cursor query(String tableName, String[] columns, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(tableName, columns, selection, selectionArgs, null,
				null, null, null);
		return c;
	}

	public Cursor queryAll(String tableName) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(tableName, null, null, null, null, null, null, null);
		return c;
	}

	public void delete(String tableName, String columnName, int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only the id is bound as a parameter, and the column name is joined into the clause:
		// delete("pl","pid",5) runs "pid=?" with {"5"}.
		db.delete(tableName, columnName + "=?",
				new String[] { String.valueOf(id) });
	}

	public void update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.update(tableName, values, whereClause, whereArgs);
	}

	/**
	 * Empties the table and then resets its AUTOINCREMENT counter in sqlite_sequence to 0, so the
	 * next inserted row gets id 1 again. For example, truncate("pl") first runs delete from "pl".
	 */
	public void truncate(String tableName) {
		List<String> _sqls=new ArrayList<String>();
		_sqls.add("delete from \"" + tableName + "\"");
		_sqls.add("update sqlite_sequence set seq=0 where name=\"" + tableName + "\"");
		execSql(_sqls.toArray(new String[_sqls.size()]));
	}

	public void execSql(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);
	}

	/**
	 * Each statement runs on its own, with no transaction around them, so if one fails the earlier
	 * ones stay applied.
	 */
	public void execSql(String[] sqls) {
		SQLiteDatabase db = this.getWritableDatabase();
		for (String sql : sqls) {
			db.execSQL(sql);
		}
	}

	@Override
	public void close() {
		if (this.db != null) {
			this.db.close();
		}
		super.close();
	}
}
