/*
 * Lists staff members by their "staff_name" value and reports the one the user taps. The list
 * travels in the fragment's arguments. After a tap, the listener, if set, receives the chosen map
 * and the fragment pops itself with a back press.
 */
package com.pelrotia.vantop.ui.approvals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class ApprovalStaffsFragment extends ActionBarFragment {
    @InjectView(R.id.listView)
    ListView listView;

    /**
     * Set by the caller after create; it is not kept in the arguments.
     */
    public ApprovalStaffsListener listener;

    private List<Map<String, String>> staffs;

    public static ApprovalStaffsFragment create(List<Map<String, String>> staffs) {
        Bundle args = new Bundle();
        // The list must be Serializable at runtime, or this cast fails.
        args.putSerializable("staffs", (Serializable) staffs);
        ApprovalStaffsFragment fragment = new ApprovalStaffsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        staffs = (List<Map<String, String>>) args.getSerializable("staffs");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.approval_staffs);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.select_approver);

        listView.setAdapter(new SimpleAdapter(getActivity(), staffs, R.layout.simple_list_item, new String[]{"staff_name"}, new int[]{R.id.textView}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes staffs directly, since this ListView is given no header rows.
                Map<String, String> staff = staffs.get(position);
                if (listener != null) {
                    listener.onApprovalStaffsSelect(staff);
                }
                getActivity().onBackPressed();
            }
        });
    }
}
