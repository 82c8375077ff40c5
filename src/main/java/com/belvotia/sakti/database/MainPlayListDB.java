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
 * One row per playlist of the user, listed newest first. type is 1 for a remote playlist, whose
 * playlistId names it on the server, and 2 for a local one, whose entries are PlaylistDB rows
 * keyed by this table's id.
 */
public class MainPlayListDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the playlist table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	public MainPlayListDB( Context context ) {
		// A separate file named after the package, e.g. "com.example_mainPlayListDB.db".
		super( context, context.getApplicationContext().getPackageName( ) + "_mainPlayListDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String query = "CREATE TABLE mainplaylist" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"type INTEGER," +
				"playlistId TEXT," +
				"title TEXT," +
				"thumb TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS mainplaylist";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * Returns true when the row was inserted. An empty thumb means the playlist has no cover yet.
	 */
	public boolean add( int type, String playlistId, String title, String thumb ) {
		boolean added = false;
		SQLiteDatabase db;
		try {
			db = getReadableDatabase( );
			ContentValues values = new ContentValues( );
			values.put( "type", type );
			values.put( "playlistId", playlistId );
			values.put( "title", title );
			values.put( "thumb", thumb );
			added = db.insert( "mainplaylist", null, values ) != -1;
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return added;
	}

	/**
	 * Every value is read back as a string, so id and type read as their decimal text.
	 */
	public ArrayList< HashMap< String, String > > list() {
		String query = "SELECT * FROM mainplaylist ORDER BY id DESC";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< HashMap< String, String > > playListItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					HashMap< String, String > map = new HashMap<>( );
					map.put( "id", cursor.getString( cursor.getColumnIndex( "id" ) ) );
					map.put( "type", cursor.getString( cursor.getColumnIndex( "type" ) ) );
					map.put( "playlistId", cursor.getString( cursor.getColumnIndex( "playlistId" ) ) );
					map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
					map.put( "thumb", cursor.getString( cursor.getColumnIndex( "thumb" ) ) );
					playListItems.add( map );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return playListItems;
	}

	public boolean titleExists( String title ) {
		String query = "SELECT id FROM mainplaylist WHERE title = ? LIMIT 1";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		boolean exists = false;
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( title ) } );
			if ( cursor != null ) exists = cursor.moveToFirst( );
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return exists;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getTitle( int id ) {
		return value( id, "title" );
	}

	/**
	 * Returns null when no row has this id.
	 */
	public String getThumb( int id ) {
		return value( id, "thumb" );
	}

	public void updateTitle( int id, String title ) {
		String query = "UPDATE mainplaylist SET title = ? WHERE id = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ title, id } );
	}

	public void updateThumb( int id, String thumb ) {
		String query = "UPDATE mainplaylist SET thumb = ? WHERE id = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ thumb, id } );
	}

	/**
	 * Removes the playlist row only; its PlaylistDB entries are removed by PlaylistDB.deletePls.
	 */
	public void delete( String id ) {
		String query = "DELETE FROM mainplaylist WHERE id = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( id ) } );
	}

	/**
	 * column is one of this class's own column names, never caller text; only id is bound.
	 */
	private String value( int id, String column ) {
		String query = "SELECT " + column + " FROM mainplaylist WHERE id = ? LIMIT 1";
		Cursor cursor = null;
		String value = null;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( id ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				value = cursor.getString( 0 );
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return value;
	}
}
