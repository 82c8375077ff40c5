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

/**
 * The entries of the local playlists. Each row belongs to the MainPlayListDB row whose id is in
 * playlistId, and a playlist lists its entries in the order they were added.
 */
public class PlaylistDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the entry table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	public PlaylistDB( Context context ) {
		// A separate file named after the package, e.g. "com.example_playlistDB.db".
		super( context, context.getApplicationContext().getPackageName( ) + "_playlistDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String query = "CREATE TABLE playlist" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"playlistId INTEGER," +
				"videoId TEXT," +
				"title TEXT," +
				"artist TEXT," +
				"thumb TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS playlist";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * Returns true when the row was inserted. Note the order: artist comes before thumb.
	 */
	public boolean add( int playlistId, String videoId, String title, String artist, String thumb ) {
		boolean added = false;
		SQLiteDatabase db;
		try {
			db = getReadableDatabase( );
			ContentValues values = new ContentValues( );
			values.put( "playlistId", playlistId );
			values.put( "videoId", videoId );
			values.put( "title", title );
			values.put( "artist", artist );
			values.put( "thumb", thumb );
			added = db.insert( "playlist", null, values ) != -1;
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return added;
	}

	/**
	 * The video ids of one playlist in the order they were added, or the reverse order when desc
	 * is true. An unknown playlist gives an empty list.
	 */
	public ArrayList< String > playlist( int playlistId, boolean desc ) {
		String query = "SELECT videoId FROM playlist WHERE playlistId = ? ORDER BY id " + ( desc ? "DESC" : "ASC" );
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< String > videoIds = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( playlistId ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					videoIds.add( cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return videoIds;
	}

	/**
	 * The entries of one playlist in the order they were added.
	 */
	public ArrayList< HashMap< String, String > > list( int playlistId ) {
		String query = "SELECT * FROM playlist WHERE playlistId = ? ORDER BY id ASC";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< HashMap< String, String > > playListItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( playlistId ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					HashMap< String, String > map = new HashMap<>( );
					map.put( "videoId", cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
					map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
					map.put( "artist", cursor.getString( cursor.getColumnIndex( "artist" ) ) );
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

	public int count( int playlistId ) {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			count = ( int ) DatabaseUtils.queryNumEntries( db, "playlist", "playlistId = ?", new String[]{ String.valueOf( playlistId ) } );
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return count;
	}

	public boolean exists( String videoId, int playlistId ) {
		String query = "SELECT id FROM playlist WHERE videoId = ? AND playlistId = ? LIMIT 1";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		boolean exists = false;
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( videoId ), String.valueOf( playlistId ) } );
			if ( cursor != null ) exists = cursor.moveToFirst( );
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return exists;
	}

	/**
	 * Removes this video from playlist playlistId only.
	 */
	public void delete( String videoId, int playlistId ) {
		String query = "DELETE FROM playlist WHERE videoId = ? AND playlistId = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( videoId ), playlistId } );
	}

	/**
	 * Moves this video from playlist playlistId to playlist plsId. The row keeps its id, so it takes
	 * its place in the new playlist by when it was first added.
	 */
	public void updatePls( String videoId, String plsId, int playlistId ) {
		String query = "UPDATE playlist SET playlistId = ? WHERE videoId = ? AND playlistId = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( plsId ), String.valueOf( videoId ), playlistId } );
	}

	/**
	 * Removes every entry of one playlist.
	 */
	public void deletePls( String playlistId ) {
		String query = "DELETE FROM playlist WHERE playlistId = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( playlistId ) } );
	}
}
