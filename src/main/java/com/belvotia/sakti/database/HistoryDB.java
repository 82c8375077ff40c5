package com.belvotia.sakti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One row per recorded view, listed newest first. add does not check for an existing videoId, so
 * a video viewed twice is listed twice; clear removes every row.
 */
public class HistoryDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the history table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	public HistoryDB( Context context ) {
		// A separate file named after the package, e.g. "com.example_historyDB.db".
		super( context, context.getApplicationContext().getPackageName( ) + "_historyDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String query = "CREATE TABLE history" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"videoId TEXT," +
				"title TEXT," +
				"thumb TEXT," +
				"artist TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS history";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * Returns true when the row was inserted.
	 */
	public boolean add( String videoId, String title, String thumb, String artist ) {
		boolean added = false;
		SQLiteDatabase db;
		try {
			db = getReadableDatabase( );
			ContentValues values = new ContentValues( );
			values.put( "videoId", videoId );
			values.put( "title", title );
			values.put( "thumb", thumb );
			values.put( "artist", artist );
			added = db.insert( "history", null, values ) != -1;
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return added;
	}

	public ArrayList< HashMap< String, String > > list() {
		String query = "SELECT * FROM history ORDER BY id DESC";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< HashMap< String, String > > historyItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					HashMap< String, String > map = new HashMap<>( );
					map.put( "videoId", cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
					map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
					map.put( "thumb", cursor.getString( cursor.getColumnIndex( "thumb" ) ) );
					map.put( "artist", cursor.getString( cursor.getColumnIndex( "artist" ) ) );
					historyItems.add( map );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return historyItems;
	}

	public void clear() {
		String query = "DELETE FROM history";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query );
	}
}
