package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list that can be edited. Its children come from XML: a SwipeRefreshLayout (swipeRefresh)
 * holding the ListView (editableList_mainList) whose adapter the screen sets. In edit mode the
 * list shows the listener's adapter through EditingAdapter, which adds move-up, move-down and
 * delete buttons to each row; a button calls the listener and, when the list changed, reloads the
 * rows from listener.getListAdapter().
 */
public class EditableListView extends FrameLayout
	{
	private EditableListListener listener;
	private boolean editing;
	private EditingAdapter editingAdapter;

	public EditableListView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	public void setEditableListListener(EditableListListener listener)
		{
		this.listener = listener;
		}

	public boolean isEditing()
		{
		return editing;
		}

	/**
	 * Swaps the list's adapter: the editing wrapper on, the listener's own adapter off. The scroll
	 * position is kept.
	 */
	public void setEditing(boolean editing)
		{
		if (editing == this.editing)
			return;
		this.editing = editing;
		ListView mainList = (ListView)findViewById(R.id.editableList_mainList);
		int position = mainList.getFirstVisiblePosition();
		View first = mainList.getChildAt(0);
		int top = first == null ? 0 : first.getTop();
		if (editing)
			{
			editingAdapter = new EditingAdapter(listener.getListAdapter());
			mainList.setAdapter(editingAdapter);
			}
		else
			{
			editingAdapter = null;
			mainList.setAdapter(listener.getListAdapter());
			}
		mainList.setSelectionFromTop(position, top);
		}

	private void rowAction(int action, int position)
		{
		boolean changed;
		if (action == R.id.editableList_moveUpBtn)
			changed = listener.listItemMoveUp(position);
		else if (action == R.id.editableList_moveDownBtn)
			changed = listener.listItemMoveDown(position);
		else
			changed = listener.deleteItem(position);
		// The listener may have left edit mode itself (e.g. after deleting the last row).
		if (changed && editingAdapter != null)
			{
			editingAdapter.rows = listener.getListAdapter();
			editingAdapter.notifyDataSetChanged();
			}
		}

	private Button makeRowButton(int id, int textId, final int position)
		{
		Button button = new Button(getContext());
		button.setId(id);
		button.setText(textId);
		// Not focusable, so a tap on the rest of the row still reaches the list.
		button.setFocusable(false);
		button.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View view)
				{
				rowAction(view.getId(), position);
				}
			});
		return button;
		}

	/**
	 * Shows the rows of the listener's adapter, each enabled row with its edit buttons. Rows the
	 * adapter disables (headings, the settings row) are shown as they are, and so are cells the
	 * screen keeps and hands back every time, which are already set up as list rows (they carry
	 * list layout params): they are not items of the list.
	 */
	class EditingAdapter extends BaseAdapter
		{
		BaseAdapter rows;

		EditingAdapter(BaseAdapter rows)
			{
			this.rows = rows;
			}

		@Override
		public int getCount()
			{
			return rows.getCount();
			}

		@Override
		public Object getItem(int position)
			{
			return rows.getItem(position);
			}

		@Override
		public long getItemId(int position)
			{
			return rows.getItemId(position);
			}

		@Override
		public int getViewTypeCount()
			{
			return 1;
			}

		@Override
		public int getItemViewType(int position)
			{
			// Rows are built afresh each time and never recycled.
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
			}

		@Override
		public boolean areAllItemsEnabled()
			{
			return false;
			}

		@Override
		public boolean isEnabled(int position)
			{
			return rows.isEnabled(position);
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			View row = rows.getView(position, null, parent);
			if (row == null || !rows.isEnabled(position) || row.getLayoutParams() instanceof AbsListView.LayoutParams)
				return row;
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setGravity(Gravity.CENTER_VERTICAL);
			container.addView(row, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			container.addView(makeRowButton(R.id.editableList_moveUpBtn, R.string.editableList_moveUp, position));
			container.addView(makeRowButton(R.id.editableList_moveDownBtn, R.string.editableList_moveDown, position));
			container.addView(makeRowButton(R.id.editableList_deleteBtn, R.string.editableList_delete, position));
			Utility.colorize(container, true, false);
			return container;
			}
		}
	}
