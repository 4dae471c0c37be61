package com.norvelin.skysafari;

import android.widget.BaseAdapter;

/**
 * Receives the row actions of an EditableListView in edit mode. Each action returns true when it
 * changed the list; the list then reloads its rows from getListAdapter().
 */
public interface EditableListListener
	{
	boolean listItemMoveUp(int position);

	boolean listItemMoveDown(int position);

	boolean deleteItem(int position);

	BaseAdapter getListAdapter();
	}
