/*
 * Stand-in for HeaderFooterGridView (jp.co.recruit_mp.android.headerfootergridview), a GridView
 * that can show footer views after its items; the library is not served from any Maven
 * repository. Written from its one caller (view/RoomFragment): addFooterView, and the GridView
 * members setAdapter/getAdapter. Each footer view takes a row of its own after the items, as wide
 * as the grid (empty cells fill the rows). getAdapter() hands back the grid's adapter, which covers
 * every cell: the set adapter's items at their positions, then the empty cells and footers, whose
 * item id is -1 and item null.
 */
package jp.co.recruit_mp.android.headerfootergridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderFooterGridView extends GridView {

	/** Each footer view in the row-wide holder it is shown in. */
	private final List<FullRow> footers = new ArrayList<FullRow>();
	private FooterAdapter wrapper;
	/** android:numColumns as set (GridView's own count is known only after a layout); AUTO_FIT when not fixed. */
	private int requestedColumns;

	public HeaderFooterGridView(Context context) {
		super(context);
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setNumColumns(int numColumns) {
		requestedColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	public void addFooterView(View v) {
		footers.add(new FullRow(v));
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		wrapper = adapter == null ? null : new FooterAdapter(adapter);
		super.setAdapter(wrapper);
	}

	private class FooterAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		FooterAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		private int columns() {
			return requestedColumns > 0 ? requestedColumns : Math.max(1, getNumColumns());
		}

		/** The items, with empty cells up to the end of their last row. */
		private int itemCells() {
			return (adapter.getCount() + columns() - 1) / columns() * columns();
		}

		@Override
		public int getCount() {
			return itemCells() + footers.size() * columns();
		}

		@Override
		public Object getItem(int position) {
			return position < adapter.getCount() ? adapter.getItem(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position < adapter.getCount() ? adapter.getItemId(position) : -1;
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < adapter.getCount() ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return position < adapter.getCount() && adapter.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			int cell = position - itemCells();
			if (cell >= 0 && cell % columns() == 0) {
				return footers.get(cell / columns());
			}
			// An empty cell is as high as its row's first cell: GridView starts the next row below
			// the last cell of a row.
			View empty = new View(getContext());
			empty.setVisibility(INVISIBLE);
			int first = position - position % columns() - getFirstVisiblePosition();
			if (first >= 0 && first < getChildCount()) {
				empty.setMinimumHeight(getChildAt(first).getMeasuredHeight());
			}
			return empty;
		}
	}

	/** Holds a footer view in the first cell of its row, measured as wide as the grid's content. */
	private class FullRow extends FrameLayout {
		FullRow(View footer) {
			super(HeaderFooterGridView.this.getContext());
			addView(footer);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			HeaderFooterGridView grid = HeaderFooterGridView.this;
			int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}
}
