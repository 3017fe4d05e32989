/*
 * Shows the members of one workgroup as a checkable list, lets the user narrow it by nickname and
 * tick members, and after a confirmation sends the ticked member ids to the server for removal.
 * Two lists are kept: the fragment's dataSource holds every loaded member, and the adapter's own
 * list holds only the rows currently shown. Both lists hold the same Staff objects, so a tick made
 * through either one is seen in both. The checked flag on each Staff is the only selection state,
 * and both the OK label and the removal count over the full list. On success the listener is told
 * and the fragment is left through the back action.
 */
package com.pelrotia.vantop.workgroups;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class GroupStaffsRemoveFragment extends ActionBarFragment {

    /**
     * Stores the group under the "group" key that onCreate reads back; a fragment built without
     * this factory has no arguments for onCreate to read.
     */
    public static GroupStaffsRemoveFragment newInstance(Workgroup group) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("group", group);
        GroupStaffsRemoveFragment fragment = new GroupStaffsRemoveFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Every member returned by the load, in server order. Filtering never removes anything from
     * it; it only decides what is copied into the adapter's list.
     */
    private List<com.pelrotia.vantop.models.Staff> dataSource = new ArrayList<>(0);
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.okButton)
    View okButton;
    @InjectView(R.id.selectAllButton)
    View selectAllButton;
    @InjectView(R.id.okTextView)
    TextView okTextView;
    @InjectView(R.id.editText)
    EditText searchEditView;
    @Inject
    InputMethodManager imManager;
    private Workgroup group;
    /**
     * Null-checked before use, so leaving it unset only skips the notification after a removal.
     * Nothing in this fragment assigns it.
     */
    GroupStaffsChangeListener listener;


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the window from resizing or panning when the keyboard opens for the search field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        group = (Workgroup) getArguments().getSerializable("group");
    }

    private Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.group_staffs_add);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.remove_members);
        searchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering is a case-sensitive substring match on nick, rebuilt from the full
                // list on every edit. With nicks "Ann", "Dan" and "Bo", typing "an" shows only
                // "Dan". Members with a null nick are hidden while any text is present, and
                // clearing the box shows everyone again. Ticks survive filtering because the same
                // Staff objects are reused.
                String text = editable.toString();
                if (Strings.isEmpty(text)) {
                    setListData(dataSource);
                } else {
                    List<com.pelrotia.vantop.models.Staff> data = new ArrayList<>(0);
                    for (com.pelrotia.vantop.models.Staff staff : dataSource) {
                        if (staff.nick != null && staff.nick.contains(text)) {
                            data.add(staff);
                        }
                    }
                    setListData(data);
                }
            }
        });

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        listView.setOnTouchListener(touchListener);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        okButton.setOnClickListener(this);
        // The adapter handles select-all because it already handles the row check boxes and keeps
        // both paths in one method.
        selectAllButton.setOnClickListener(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the shown, filtered list, not the full one. The count below
                // walks the full list, so ticked members hidden by the filter are still included.
                com.pelrotia.vantop.models.Staff staff = adapter.dataSource.get(position);
                staff.checked = !staff.checked;
                int len = 0;
                for (com.pelrotia.vantop.models.Staff s : dataSource) {
                    if (s.checked) {
                        len++;
                    }
                }
                adapter.notifyDataSetChanged();
                okTextView.setText(getString(R.string.ok) + "(" + len + ")");
            }
        });
        loadData();
    }

    /**
     * Replaces the rows shown with the given members. The Staff objects are shared, and only the
     * contents of the adapter's list change.
     */
    private void setListData(List<com.pelrotia.vantop.models.Staff> data) {
        adapter.dataSource.clear();
        adapter.dataSource.addAll(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the search field is still attached to the window when its token is
        // used.
        imManager.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // Ids are collected from the full list, so a member who was ticked and then filtered
            // out of view is still removed. With nothing ticked, no dialog is shown.
            final List<String> staffIds = new ArrayList<>(0);
            for (com.pelrotia.vantop.models.Staff s : dataSource) {
                if (s.checked) {
                    staffIds.add(s.id);
                }
            }
            if (CollectionUtils.isEmpty(staffIds)) return;
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.confirm_delete))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Runs only after the confirm button is pressed. The captured staffIds
                            // list is never changed after it is built, so ticking more members
                            // while the request runs does not change what is removed.
                            new NetMapAsyncTask<java.util.Map>(getActivity()) {

                                @Override
                                protected void showProgress() {
                                    showProgress(GroupStaffsRemoveFragment.this.getString(R.string.sending));
                                }

                                @Override
                                protected java.util.Map doInBackground() throws Exception {
                                    return net().groupStaffsDel(group.id, staffIds);
                                }

                                @Override
                                protected void success(java.util.Map map) throws Exception {
                                    if (listener != null) {
                                        listener.onGroupStaffsChange();
                                    }
                                    // The listener is called before the back action, so it runs
                                    // while this fragment is still attached.
                                    GroupStaffsRemoveFragment.this.getActivity().onBackPressed();
                                }
                            }.execute();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            super.onClick(view);
        }
    }

    /**
     * Called from onActivityCreated. The result is appended to the full list and shown whole, so
     * search text entered before the load finishes is not applied until the box changes again.
     */
    protected void loadData() {
        new NetEntityAsyncTask<StaffListInfo>(getActivity()) {

            @Override
            public StaffListInfo doInBackground() throws Exception {
                return net().groupStaffs(group.id);
            }

            @Override
            protected void success(StaffListInfo result) throws Exception {
                dataSource.addAll(result.staffs);
                setListData(dataSource);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    /**
     * Builds the rows and handles clicks on both the check boxes and select-all. Inside this
     * class, an unqualified dataSource means the adapter's inherited list of shown rows. The
     * fragment's full list is reached only through GroupStaffsRemoveFragment.this.
     */
    private class Adapter extends DataAdapter<com.pelrotia.vantop.models.Staff> implements View.OnClickListener {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.group_item, null);
            }
            com.pelrotia.vantop.models.Staff item = dataSource.get(position);
            assert convertView != null;
            CheckBox checkView = (CheckBox) convertView.findViewById(R.id.group_check);
            // The tag and listener are rewritten on every bind because recycled row views move
            // between positions; onClick reads the tag back to find the member.
            checkView.setTag(position);
            checkView.setOnClickListener(this);
            // Taking the state from the model stops a recycled row from showing the previous
            // member's tick.
            checkView.setChecked(item.checked);

            TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
            TextView professionalView = (TextView) convertView.findViewById(R.id.group_professional);
            nameView.setText(item.nick);
            professionalView.setText(item.post);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // This checks only the rows currently shown; members hidden by the filter keep their
            // previous state. The counts walk the full list, as OK removes every checked member.
            if (view == selectAllButton) {
                for (com.pelrotia.vantop.models.Staff s : dataSource) {
                    s.checked = true;
                }
                adapter.notifyDataSetChanged();
                // With five members, two ticked and hidden by the filter and three shown unticked,
                // select-all ticks the three and the label reads (5).
                int len = 0;
                for (com.pelrotia.vantop.models.Staff s : GroupStaffsRemoveFragment.this.dataSource) {
                    if (s.checked) {
                        len++;
                    }
                }
                okTextView.setText(getString(R.string.ok) + "(" + len + ")");
            } else if (view instanceof CheckBox) {
                Object tag = view.getTag();
                // The check box has already toggled itself before this runs, so its new state is
                // copied into the member rather than flipped.
                int position = (Integer) tag;
                com.pelrotia.vantop.models.Staff item = dataSource.get(position);
                CheckBox checkView = (CheckBox) view;
                item.checked = checkView.isChecked();
                int len = 0;
                for (com.pelrotia.vantop.models.Staff s : GroupStaffsRemoveFragment.this.dataSource) {
                    if (s.checked) {
                        len++;
                    }
                }
                okTextView.setText(getString(R.string.ok) + "(" + len + ")");
            }
        }
    }
}
