/*
 * Stores favourite videos in one SQLite table, one row per add call, and list returns them newest
 * first by autoincrement id. exists and delete match on videoId. add does not check exists, so the
 * same videoId can be stored twice, and delete removes every such row. Rows come back as string
 * maps keyed by column name, without the id.
 */
package com.belvotia.sakti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the favorite table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	public FavoriteDB( Context context ) {
		// The file name is the application package name followed by _favoriteDB.db.
		super( context, context.getApplicationContext().getPackageName( ) + "_favoriteDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String query = "CREATE TABLE favorite" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"videoId TEXT," +
				"title TEXT," +
				"thumb TEXT," +
				"artist TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS favorite";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * Returns false only when an SQLException is thrown while opening the database or inserting.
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
			db.insert( "favorite", null, values );
			added = true;
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return added;
	}

	public ArrayList< HashMap< String, String > > list() {
		// The id column orders the rows but is not copied into the returned maps.
		String query = "SELECT * FROM favorite ORDER BY id DESC";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< HashMap< String, String > > favoriteItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					HashMap< String, String > map = new HashMap<>( );
					map.put( "videoId", cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
					map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
					map.put( "thumb", cursor.getString( cursor.getColumnIndex( "thumb" ) ) );
					map.put( "artist", cursor.getString( cursor.getColumnIndex( "artist" ) ) );
					favoriteItems.add( map );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return favoriteItems;
	}

	public boolean exists( String videoId ) {
		Cursor cursor = null;
		String query = "SELECT id FROM favorite WHERE videoId = ? LIMIT 1";
		SQLiteDatabase db = getReadableDatabase( );
		boolean exists = false;
		try {
			// A null videoId is bound as the text "null".
			cursor = db.rawQuery( query, new String[]{ String.valueOf( videoId ) } );
			if ( cursor != null ) exists = cursor.moveToFirst( );
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return exists;
	}

	public int count() {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			// queryNumEntries returns a long, which is narrowed to int.
			count = ( int ) DatabaseUtils.queryNumEntries( db, "favorite" );
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return count;
	}

	public void delete( String videoId ) {
		String query = "DELETE FROM favorite WHERE videoId = ?";
		SQLiteDatabase db = getWritableDatabase( );
		// Removes every row with this videoId, and does nothing when none exist.
		db.execSQL( query, new Object[]{ String.valueOf( videoId ) } );
	}
}
