package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrotia.vantop.R;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Texts on a wheel. The item that was current when the wheel opened is drawn in blue, so the
 * user sees the choice he starts from.
 */
public class DateWheelAdapter extends AbstractWheelTextAdapter {

    private final String[] items;
    private final int currentItem;

    public DateWheelAdapter(Context context, String[] items, int currentItem) {
        super(context);
        this.items = items;
        this.currentItem = currentItem;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return items[index];
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getItem(index, convertView, parent);
        if (index == currentItem) {
            view.setTextColor(context.getResources().getColor(R.color.blue));
        }
        return view;
    }
}
