package com.belvotia.sakti.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search history shown as suggestions. A query is kept once, at the place of its latest use,
 * and matrixCursor lists them newest first.
 */
public class SearchQuery extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which drops the search table with every row in it and creates it
	 * again empty.
	 */
	private static final int VERSION = 1;

	/**
	 * The same columns as the network suggestion rows: the adapter needs _id, the search view reads
	 * the text column back.
	 */
	private static final String[] columnNames = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_ICON_1 };

	public SearchQuery( Context context ) {
		// A separate file named after the package, e.g. "com.example_searchQueryDB.db".
		super( context, context.getApplicationContext().getPackageName( ) + "_searchQueryDB.db", null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		String query = "CREATE TABLE search" +
				"(id INTEGER PRIMARY KEY AUTOINCREMENT," +
				"keyword TEXT)";
		db.execSQL( query );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		String query = "DROP TABLE IF EXISTS search";
		db.execSQL( query );
		onCreate( db );
	}

	/**
	 * An earlier row with the same text is removed first, so a repeated search moves to the top.
	 */
	public void add( String keyword ) {
		try {
			SQLiteDatabase db = getWritableDatabase( );
			db.execSQL( "DELETE FROM search WHERE keyword = ?", new Object[]{ String.valueOf( keyword ) } );
			ContentValues values = new ContentValues( );
			values.put( "keyword", keyword );
			db.insert( "search", null, values );
		} catch ( SQLException e ) {
			e.printStackTrace( );
		}
	}

	/**
	 * Every stored query, newest first, with the icon value "default" that network rows carry too.
	 */
	public MatrixCursor matrixCursor() {
		String query = "SELECT id, keyword FROM search ORDER BY id DESC";
		MatrixCursor matrixCursor = new MatrixCursor( columnNames );
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase( );
		try {
			cursor = db.rawQuery( query, null );
			if ( cursor != null && cursor.moveToFirst( ) ) {
				while ( !cursor.isAfterLast( ) ) {
					matrixCursor.addRow( new Object[]{ cursor.getLong( 0 ), cursor.getString( 1 ), "default" } );
					cursor.moveToNext( );
				}
			}
		} finally {
			if ( cursor != null ) cursor.close( );
		}
		return matrixCursor;
	}
}
