package com.pelrotia.vantop.base;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over the public dataSource; subclasses build the rows.
 */
public abstract class DataAdapter<T> extends BaseAdapter {

	public List<T> dataSource = new ArrayList<T>();

	@Override
	public int getCount() {
		return dataSource.size();
	}

	@Override
	public T getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
