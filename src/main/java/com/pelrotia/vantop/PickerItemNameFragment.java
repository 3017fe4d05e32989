/*
 * Lets the user pick one or several entries from a list of named items and hands the picked items
 * back through a PickerListener. newInstance packs the items, the multiple-choice flag and the
 * initially selected positions into the arguments bundle, and onCreate reads them back. The item
 * click handler toggles positions in selectedList, and the inner adapter shows a check image for
 * each selected position. The done button turns the positions into items, notifies the listener
 * and leaves the screen.
 */
package com.pelrotia.vantop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.adapter.GroupListViewAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.listener.PickerListener;
import com.pelrotia.vantop.models.IItemName;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class PickerItemNameFragment<I extends IItemName> extends ActionBarFragment {
    @InjectView(R.id.pickeritem_group_list)
    ListView listView;

    @InjectView(R.id.actionbar_right)
    Button doneButton;
    private List<I> dataSource;
    /**
     * Positions into dataSource, kept in the order they were tapped; the done handler returns the
     * items in this same order.
     */
    private List<Integer> selectedList;
    private boolean isMultiple;
    private ListAdapter adapter;
    private PickerListener listener;

    /**
     * Both lists go in as ArrayList so they can be stored as Serializable values; a null
     * selectedList is allowed and becomes an empty list in onCreate.
     */
    public static <I extends IItemName> PickerItemNameFragment newInstance(ArrayList<I> dataSource, boolean isMultiple, ArrayList<Integer> selectedList) {
        PickerItemNameFragment<I> fragment = new PickerItemNameFragment<I>();
        Bundle params = new Bundle();
        params.putSerializable("dataSource", dataSource);
        params.putSerializable("selectedList", selectedList);
        params.putBoolean("isMultiple", isMultiple);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getArguments();
        dataSource = (List<I>) params.get("dataSource");
        selectedList = (List<Integer>) params.get("selectedList");
        if(selectedList == null)
            selectedList = new ArrayList<Integer>(0);
        isMultiple = params.getBoolean("isMultiple");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.picker_item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.picker_item_title);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
        // With no items there is no adapter or click handler, yet the done button is still wired
        // up and, with nothing selected, reports an empty list.
        if(dataSource == null || dataSource.size() <= 0)
            return;

        adapter = new ListAdapter(dataSource, null, getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Boxing the position makes selectedList.remove take the remove(Object) overload,
                // so the entry equal to the position is removed rather than the element at that
                // index.
                Integer pos = position;
                if(selectedList.contains(pos))
                    selectedList.remove(pos);
                else {
                    // In single mode the previous choice is dropped first: with [2] selected,
                    // tapping 5 gives [5], while in multiple mode it gives [2, 5]; tapping 5 again
                    // in either mode removes it.
                    if(!isMultiple)
                        selectedList.clear();
                    selectedList.add(pos);
                }
                // Redraws the rows so setContentView shows or hides each check image for the new
                // selection.
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View view) {
        if(view == doneButton) {

            ArrayList<I> selectedItems = new ArrayList<I>(0);
            for(Integer pos : selectedList) {
                selectedItems.add(dataSource.get(pos));
            }
            // The listener gets back the same bundle that newInstance built, alongside the picked
            // items; the screen is closed whether or not a listener was set.
            if(listener != null)
                listener.onPickerItemName(getArguments(), selectedItems);
            getActivity().onBackPressed();
        }
        else
            super.onClick(view);
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Fills rows inflated from pickeritem_listitem with each item's name and selection state; no
     * header data is supplied.
     */
    private class ListAdapter extends GroupListViewAdapter<I, Void> {

        ListAdapter(List<I> data, List<Void> headerData, Context context) {
            super(data, headerData, context);
        }

        @Override
        public int numberOfRowsInSection() {
            return 1;
        }

        @Override
        public int numberOfSectionsInRow(int row) {
            // Reads dataSource directly rather than the list given to the constructor; here both
            // are the same list.
            return dataSource.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getListItemView() {
            return LayoutInflater.from(context).inflate(R.layout.pickeritem_listitem, null);
        }

        @Override
        public void setHeaderView(View headerView, int pos) {

        }

        @Override
        public void setContentView(View contentView, int pos) {
            I data = dataSource.get(pos);
            ImageView rightImage = (ImageView) contentView.findViewById(R.id.gi_rightImage);
            TextView textView = (TextView) contentView.findViewById(R.id.gi_text);
            textView.setText(data.getItemName());
            Integer position = pos;
            // The check image is visible only for positions currently in selectedList.
            if(selectedList.contains(position))
                rightImage.setVisibility(View.VISIBLE);
            else
                rightImage.setVisibility(View.GONE);
        }
    }
}
