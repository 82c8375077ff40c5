/*
 * Records downloads in one SQLite table, keyed by a caller-supplied dlid string that is separate
 * from the autoincrement id used to order listings. add inserts a row with state and msg left
 * NULL, and updateSize and updateState fill them in later. state, data, downloadList, dlid and
 * stopList read the rows back with every value as a string. add does not check exists, so several
 * rows can share a dlid; the single-row readers take the first match, and delete removes them all.
 * Cursors are closed in finally blocks, while the helper's database object is left open.
 */
package com.belvotia.sakti.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvotia.sakti.services.DownloadServices;

import java.util.ArrayList;
import java.util.HashMap;

public class DownloadDB extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the download table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	public DownloadDB( Context context ) {
		// The file name is the application package name followed by _downloadDB.db.
		super( context, context.getApplicationContext().getPackageName( ) + "_downloadDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		// state and msg have no default and stay NULL until an updateState call; isUri holds 0 or
		// 1.
		String query = "CREATE TABLE download" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"dlid TEXT," +
				"videoId TEXT," +
				"url TEXT," +
				"title TEXT," +
				"mimeType TEXT," +
				"filename TEXT," +
				"savePath TEXT," +
				"isUri INTEGER DEFAULT 0," +
				"size INTEGER," +
				"thumb TEXT," +
				"state TEXT," +
				"msg TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS download";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * Returns false only when an SQLException is thrown while opening the database or inserting.
	 */
	public boolean add( String dlid, String videoId, String url, String title, String mimeType, String filename, String savePath, boolean isUri, Long size, String thumb ) {
		boolean added = false;
		SQLiteDatabase db;
		try {
			db = getReadableDatabase( );
			ContentValues values = new ContentValues( );
			values.put( "dlid", dlid );
			values.put( "videoId", videoId );
			values.put( "url", url );
			values.put( "title", title );
			values.put( "mimeType", mimeType );
			values.put( "filename", filename );
			values.put( "savePath", savePath );
			values.put( "thumb", thumb );
			// size is boxed, so a null Long is stored as NULL.
			values.put( "size", size );
			// Stored as 1 or 0, and read back by data and downloadList as the string "1" or "0".
			values.put( "isUri", ( isUri ? 1 : 0 ) );
			db.insert( "download", null, values );
			added = true;
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return added;
	}

	public boolean exists( String dlid ) {
		String query = "SELECT id FROM download WHERE dlid = ? LIMIT 1";
		Cursor cursor = null;
		boolean exists = false;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			// String.valueOf turns a null dlid into the text "null", so it matches only rows whose
			// dlid is literally that text.
			cursor = db.rawQuery( query, new String[]{ String.valueOf( dlid ) } );
			if ( cursor != null )
				exists = cursor.moveToFirst( );
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return exists;
	}

	/**
	 * Returns an empty map when no row matches; the dlid itself is not put in the map, and INTEGER
	 * columns come back in their text form.
	 */
	public HashMap< String, String > data( String dlid ) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		HashMap< String, String > map = new HashMap<>( );
		try {
			String query = "SELECT * FROM download WHERE dlid= ?";
			cursor = db.rawQuery( query, new String[]{ String.valueOf( dlid ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				map.put( "videoId", cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
				map.put( "url", cursor.getString( cursor.getColumnIndex( "url" ) ) );
				map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
				map.put( "mimeType", cursor.getString( cursor.getColumnIndex( "mimeType" ) ) );
				map.put( "filename", cursor.getString( cursor.getColumnIndex( "filename" ) ) );
				map.put( "savePath", cursor.getString( cursor.getColumnIndex( "savePath" ) ) );
				map.put( "isUri", cursor.getString( cursor.getColumnIndex( "isUri" ) ) );
				map.put( "size", cursor.getString( cursor.getColumnIndex( "size" ) ) );
				map.put( "thumb", cursor.getString( cursor.getColumnIndex( "thumb" ) ) );
				map.put( "state", cursor.getString( cursor.getColumnIndex( "state" ) ) );
				map.put( "msg", cursor.getString( cursor.getColumnIndex( "msg" ) ) );
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return map;
	}

	public void updateSize( String dlid, long size ) {
		String query = "UPDATE download SET size = ? WHERE dlid = ?";
		SQLiteDatabase db = getWritableDatabase( );
		// size is bound as text and stored as an integer through the column's INTEGER affinity.
		db.execSQL( query, new Object[]{ String.valueOf( size ), String.valueOf( dlid ) } );
	}

	/**
	 * Changes only state and leaves msg as it was; the three-argument overload sets both, and a
	 * null argument is written as the text "null".
	 */
	public void updateState( String dlid, String state ) {
		String query = "UPDATE download SET state = ? WHERE dlid = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( state ), String.valueOf( dlid ) } );
	}

	public void updateState( String dlid, String state, String msg ) {
		String query = "UPDATE download SET state = ?, msg = ? WHERE dlid = ?";
		SQLiteDatabase db = getWritableDatabase( );
		db.execSQL( query, new Object[]{ String.valueOf( state ), String.valueOf( msg ), String.valueOf( dlid ) } );
	}

	public void delete( String dlid ) {
		// Checks exists first, then deletes every row with that dlid, not only the first.
		if ( exists( dlid ) ) {
			SQLiteDatabase db = getWritableDatabase( );
			String query = "DELETE FROM download WHERE dlid = ?";
			db.execSQL( query, new Object[]{ String.valueOf( dlid ) } );
		}
	}

	/**
	 * Returns null both when no row matches and when the matching row's state is still NULL.
	 */
	public String state( String dlid ) {
		String query = "SELECT state FROM download WHERE dlid = ? LIMIT 1";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( dlid ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				return cursor.getString( cursor.getColumnIndex( "state" ) );
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return null;
	}

	public ArrayList< HashMap< String, String > > downloadList() {
		// Newest first, since the autoincrement id grows with each insert.
		String query = "SELECT * FROM download ORDER BY id DESC";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< HashMap< String, String > > downloadItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					HashMap< String, String > map = new HashMap<>( );
					map.put( "dlid", cursor.getString( cursor.getColumnIndex( "dlid" ) ) );
					map.put( "videoId", cursor.getString( cursor.getColumnIndex( "videoId" ) ) );
					map.put( "url", cursor.getString( cursor.getColumnIndex( "url" ) ) );
					map.put( "title", cursor.getString( cursor.getColumnIndex( "title" ) ) );
					map.put( "mimeType", cursor.getString( cursor.getColumnIndex( "mimeType" ) ) );
					map.put( "filename", cursor.getString( cursor.getColumnIndex( "filename" ) ) );
					map.put( "savePath", cursor.getString( cursor.getColumnIndex( "savePath" ) ) );
					map.put( "isUri", cursor.getString( cursor.getColumnIndex( "isUri" ) ) );
					map.put( "size", cursor.getString( cursor.getColumnIndex( "size" ) ) );
					map.put( "thumb", cursor.getString( cursor.getColumnIndex( "thumb" ) ) );
					map.put( "state", cursor.getString( cursor.getColumnIndex( "state" ) ) );
					map.put( "msg", cursor.getString( cursor.getColumnIndex( "msg" ) ) );
					downloadItems.add( map );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return downloadItems;
	}

	public String dlid( String videoId ) {
		// Only audio/mp4 rows are considered, so a video with only other formats downloaded yields
		// null.
		String query = "SELECT dlid FROM download WHERE mimeType = 'audio/mp4' AND videoId = ? LIMIT 1";
		Cursor cursor = null;
		String dlid = null;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			cursor = db.rawQuery( query, new String[]{ String.valueOf( videoId ) } );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				dlid = cursor.getString( cursor.getColumnIndex( "dlid" ) );
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return dlid;
	}

	public ArrayList< String > stopList() {
		// In SQL, state != value is not true for NULL, so rows whose state was never set are left
		// out of this list.
		String query = "SELECT dlid FROM download WHERE state != '" + DownloadServices.DOWNLOAD_FINISH + "'";
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		ArrayList< String > downloadItems = new ArrayList<>( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					downloadItems.add( cursor.getString( cursor.getColumnIndex( "dlid" ) ) );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return downloadItems;
	}

	public int count() {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			// queryNumEntries returns a long, which is narrowed to int.
			count = ( int ) DatabaseUtils.queryNumEntries( db, "download" );
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
		return count;
	}

}
