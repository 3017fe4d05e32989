/*
 * Screen for adding staff to a workgroup by picking them from a checkable, searchable list.
 * loadData fetches all staff in the background, drops those already in the group, and keeps the
 * rest in dataSource. The search box copies a filtered subset into the adapter's own list. Checked
 * state is stored on the shared Staff objects, so checks survive filtering. The OK button sends
 * the ids of every checked staff and notifies the listener on success.
 */
package com.pelrotia.vantop.workgroups;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.StaffListInfo;
import com.pelrotia.vantop.models.Workgroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class GroupStaffsAddFragment extends ActionBarFragment {

    @InjectView(R.id.selectAllButton)
    View selectAllButton;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.okButton)
    View okButton;
    @InjectView(R.id.okTextView)
    TextView okTextView;
    @InjectView(R.id.editText)
    EditText searchEditView;
    @Inject
    private InputMethodManager imManager;

    /**
     * Full list of candidate staff; the adapter keeps a separate list holding only what is
     * currently shown.
     */
    private List<Staff> dataSource= new ArrayList<>(0);
    private Adapter adapter;
    GroupStaffsChangeListener listener;
    private Workgroup group;
    /**
     * Staff already in the group, used only to exclude them from the candidates.
     */
    private ArrayList<Staff> staffs;

    public static GroupStaffsAddFragment newInstance(Workgroup group, ArrayList<Staff> staffs) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("group", group);
        arguments.putSerializable("staffs", staffs);
        GroupStaffsAddFragment fragment = new GroupStaffsAddFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        Bundle arguments = getArguments();
        // Expects the arguments built by newInstance; a fragment created without them fails here
        // on the null bundle.
        group = (Workgroup) arguments.getSerializable("group");
        staffs = (ArrayList<Staff>) arguments.getSerializable("staffs");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.group_staffs_add);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.add_members);
        searchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matching is a case-sensitive substring test on nick, so "An" matches "Anna" but
                // not "anna", and staff with no nick never match a non-empty search.
                String searchText = s.toString();
                if (Strings.isEmpty(searchText)) {
                    setListData(dataSource);
                } else {
                    List<Staff> staffs = new ArrayList<Staff>(0);
                    for (Staff staff : dataSource) {
                        if (staff.nick != null && staff.nick.contains(searchText)) {
                            staffs.add(staff);
                        }
                    }
                    setListData(staffs);
                }
            }
        });
        View.OnTouchListener lvTouchLis = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and deliver item clicks after the
                // keyboard is hidden.
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        listView.setOnTouchListener(lvTouchLis);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        okButton.setOnClickListener(this);
        // Select-all is handled by the adapter's onClick, not the fragment's.
        selectAllButton.setOnClickListener(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Adapter adapter = GroupStaffsAddFragment.this.adapter;
                // The position indexes the adapter's filtered list, which holds the same Staff
                // objects as dataSource.
                Staff staff = adapter.dataSource.get(position);
                staff.checked = !staff.checked;
                // Counts over the full dataSource, so staff checked earlier but hidden by the
                // filter are still counted; for example, 3 checked with 1 visible shows a count of
                // 3.
                int c = 0;
                for (Staff s : dataSource) {
                    if (s.checked) c++;
                }
                adapter.notifyDataSetChanged();
                GroupStaffsAddFragment.this.okTextView.setText(getString(R.string.ok)
                        + "(" + c + ")");
            }
        });
        loadData();
    }

    private void setListData(List<Staff> staffs) {
        // The adapter's list is cleared and refilled rather than replaced, so passing dataSource
        // itself keeps dataSource intact.
        adapter.dataSource.clear();
        adapter.dataSource.addAll(staffs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        imManager.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            final List<String> ids = new ArrayList<String>(0);
            // Ids come from the full list, so checked staff hidden by the current search are also
            // sent.
            for (Staff staff : dataSource) {
                if (staff.checked)
                    ids.add(staff.id);
            }
            // With nothing checked the OK button does nothing, and no request is made.
            if (!CollectionUtils.isEmpty(ids)) {
                new NetMapAsyncTask<Map>(getActivity()) {
                    @Override
                    protected void showProgress() {
                        showProgress(getString(R.string.sending));
                    }

                    @Override
                    protected void success(Map out) throws Exception {
                        if (listener != null) listener.onGroupStaffsChange();
                        getActivity().onBackPressed();
                    }

                    @Override
                    protected Map doInBackground() throws Exception {
                        return net().groupStaffsAdd(group.id, ids);
                    }
                }.execute();
            }
        } else super.onClick(v);
    }

    protected void loadData() {
        new NetEntityAsyncTask<StaffListInfo>(getActivity()) {

            @Override
            protected void success(StaffListInfo o) throws Exception {
                if (staffs != null) {
                    // drop staff who are already members of the group
                    Iterator<Staff> iterator = o.staffs.iterator();
                    while (iterator.hasNext()) {
                        Staff staff = iterator.next();
                        for (Staff member : staffs) {
                            if (staff.id.equals(member.id)) {
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // The fetched list replaces dataSource and is then copied into the adapter. Any
                // text already in the search box is not applied to the new data.
                dataSource.clear();
                dataSource.addAll(o.staffs);
                setListData(dataSource);
            }

            @Override
            public StaffListInfo doInBackground() throws Exception {
                return net().groupStaffs("");
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    private class Adapter extends DataAdapter<Staff> implements View.OnClickListener {
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given and inflates group_item only for new rows.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                convertView = inflater.inflate(R.layout.group_item, null);
            }
            Staff staff = dataSource.get(position);
            {
                assert convertView != null;
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_check);
                // Tagging the checkbox with its position lets the shared click handler find the
                // row's staff, even when the row view is recycled for another position.
                checkBox.setTag(position);
                checkBox.setOnClickListener(this);
                checkBox.setChecked(staff.checked);
                TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
                TextView professionalView = (TextView) convertView.findViewById(R.id.group_professional);
                nameView.setText(staff.nick);
                professionalView.setText(staff.post);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v == selectAllButton) {
                // Inside this inner class, dataSource is the adapter's inherited list, so
                // select-all checks only the staff currently shown, and the count shows that
                // list's size.
                for (Staff staff : dataSource) staff.checked = true;
                GroupStaffsAddFragment.this.adapter.notifyDataSetChanged();
                GroupStaffsAddFragment.this.okTextView.setText(getString(R.string.ok)
                        + "(" + dataSource.size() + ")");
            } else if (v instanceof CheckBox) {
                int position = (Integer) v.getTag();
                Staff staff = dataSource.get(position);
                staff.checked = ((CheckBox) v).isChecked();
                // This counts checked staff in the adapter's shown list, whereas a row click
                // counts over the fragment's full list.
                int c = 0;
                for (Staff s : dataSource) {
                    if (s.checked) c++;
                }
                GroupStaffsAddFragment.this.okTextView.setText(getString(R.string.ok)
                        + "(" + c + ")");
            }
        }
    }
}
