/*
 * Backs a ListView with a vector of strings: each row shows one string in the TextViewItem of
 * default_list_item. Position doubles as the item id. The vector is stored by reference, so its
 * size and content are read again on every call.
 */
package de.mirorix.alpregio.Oy_Mittelberg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

/**
 * Adapter for the plain text lists (main list and submenus). getItem returns the label itself.
 */
public class DefaultListAdapter extends BaseAdapter {

	private Vector<String> elements;
	private LayoutInflater mInflater;

	public DefaultListAdapter(Context c, Vector<String> data) {
		elements = data;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already holds the inflated layout, so only its text is set again below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.default_list_item, parent, false);
		}
		TextView item = (TextView) convertView.findViewById(R.id.TextViewItem);
		item.setText(elements.get(position));
		return convertView;
	}
}
