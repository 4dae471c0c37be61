/*
 * Maps a content URI to a file in the app's cache directory through fileForUri, then opens it read
 * only in openFile or reports its name and size in query. getType names the list type for .skylist
 * files, and insert, delete and update change nothing.
 */
package com.norvelin.skysafari;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves files of the app's cache directory by name: content://AUTHORITY/<file name>, read only.
 */
public class CachedFileProvider extends ContentProvider
	{
	public static final String AUTHORITY = "com.norvelin.skysafari6pro.cachedfileprovider";

	@Override
	public boolean onCreate()
		{
		return true;
		}

	private File fileForUri(Uri uri)
		{
		return new File(getContext().getCacheDir(), uri.getLastPathSegment());
		}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
		// The requested mode is not consulted.
		return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

	/**
	 * Gives the name and size of the file, the columns a receiving app asks for.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
		File file = fileForUri(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// A missing file gives a cursor with both columns and no rows.
		if (file.exists())
			cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
		}

	@Override
	public String getType(Uri uri)
		{
		// Any other extension returns null, leaving the type unknown.
		if (uri.getLastPathSegment().endsWith(".skylist"))
			return "application/x-skysafari_list";
		return null;
		}

	@Override
	public Uri insert(Uri uri, ContentValues values)
		{
		return null;
		}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
		{
		return 0;
		}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
		return 0;
		}
	}
