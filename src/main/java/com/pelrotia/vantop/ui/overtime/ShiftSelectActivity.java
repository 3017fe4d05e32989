/*
 * Lets the user pick one shift from a list passed in by the caller and returns the index of the
 * picked row. initData builds Shift objects from the "shiftValues" extra and marks the one
 * matching "shiftKey". The row listener keeps at most one Shift checked and records its position
 * in selectIndex. The confirm button sends selectIndex back and closes the screen. The adapter
 * draws each checkbox from Shift.checked, so the selection lives in the model list, not in the
 * views.
 */
package com.pelrotia.vantop.ui.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.Shift;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_shift_select)
public class ShiftSelectActivity extends ActionBarActivity {
    private List<Shift> shifts;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.right_btn)
    Button rightBtn;

    /**
     * Index of the checked row in shifts; it stays 0 when nothing matched and nothing was tapped.
     */
    private int selectIndex;
    private Adapter adapter;
    /**
     * Result code set on confirm, so a caller must compare resultCode with 10 rather than
     * RESULT_OK.
     */
    private int RESULT_CODE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getResources().getString(R.string.shift_select));
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.sure));
        initData();
        initEvent();
    }
    private void initData(){
        Bundle bundle = getIntent().getExtras();
        ArrayList<Map<String,String>> values = (ArrayList<Map<String,String>>) bundle.getSerializable("shiftValues");
        String shiftKey = bundle.getString("shiftKey");
        shifts = new ArrayList<Shift>();
        if(values != null){
            for(int i = 0 ; i < values.size() ; i++){
                Shift shift = new Shift(values.get(i).get("shiftKey"),values.get(i).get("shiftValue"));
                // The row whose key matches the passed shiftKey starts checked and selected. A null
                // or unmatched key leaves every row unchecked.
                if(shiftKey != null && shiftKey.equals(values.get(i).get("shiftKey"))){
                    shift.checked = true;
                    selectIndex = i;
                }
                shifts.add(shift);
            }
        }

    }
    private void initEvent(){
        rightBtn.setOnClickListener(this);
        adapter = new Adapter();
        // The adapter holds the same Shift objects as shifts, so flags changed in shifts appear on
        // the next redraw.
        adapter.dataSource.addAll(shifts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(id > -1){
                    Adapter.ViewHolder holder = (Adapter.ViewHolder) view.getTag();
                    // The row id is used directly as an index into shifts.
                    Shift shift = shifts.get((int) id);
                    // checked ends up true whether or not the box was ticked, so a tap always
                    // selects the tapped row and never unticks it.
                    boolean checked = holder.checkBox.isChecked();
                    if(!checked){
                        checked = checked ? false : true;
                    }
                    for(Shift each : shifts){
                        each.checked = false;
                    }
                    // The redraw runs in a later layout pass, after this handler has set the
                    // tapped shift's flag, so that row appears ticked.
                    adapter.notifyDataSetChanged();
                    shift.checked = checked;
                    if(checked){
                        selectIndex = (int) id;
                    }
                }
            }
        });
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v == rightBtn){
            Intent intent = new Intent();
            // selectIndex is the row shown checked, or 0 when none was: confirming without a tap
            // returns the passed shift.
            intent.putExtra("selectIndex",selectIndex);
            setResult(RESULT_CODE,intent);
            finish();
        }
    }
    private class Adapter extends DataAdapter<Shift> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Shift shift = dataSource.get(position);
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.shift_item, null);
                assert convertView != null;
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);
                holder.textView = (TextView) convertView.findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every call, because a recycled view still carries the previous row's tick.
            holder.checkBox.setChecked(shift.checked);
            holder.textView.setText(shift.value);
            return convertView;
        }
        class ViewHolder {
            CheckBox checkBox;
            TextView textView;
        }
    }
}
