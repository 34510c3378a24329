/*
 * Stand-in for HeaderFooterGridView (jp.co.recruit_mp.android.headerfootergridview), a GridView
 * that can show footer views after its items; the library is not served from any Maven
 * repository. Written from its one caller (view/RoomFragment): addFooterView, and the GridView
 * members setAdapter/getAdapter. Each footer view takes the cells after the items, one cell each;
 * a footer's item id is -1 and getAdapter() hands back the adapter that was set.
 */
package jp.co.recruit_mp.android.headerfootergridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HeaderFooterGridView extends GridView {

	private final List<View> footers = new ArrayList<View>();
	private ListAdapter adapter;
	private FooterAdapter wrapper;

	public HeaderFooterGridView(Context context) {
		super(context);
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addFooterView(View v) {
		footers.add(v);
		if (wrapper != null) {
			wrapper.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		wrapper = adapter == null ? null : new FooterAdapter();
		super.setAdapter(wrapper);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/** The items of the adapter that was set, then one cell for each footer view. */
	private class FooterAdapter extends BaseAdapter {
		FooterAdapter() {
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

		@Override
		public int getCount() {
			return adapter.getCount() + footers.size();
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
			return adapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position < adapter.getCount() ? adapter.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < adapter.getCount()) {
				return adapter.getView(position, convertView, parent);
			}
			return footers.get(position - adapter.getCount());
		}
	}
}
