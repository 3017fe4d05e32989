/*
 * Lists the user's workgroups as rows added straight into a LinearLayout, with each row and its
 * delete button tagged with their Workgroup. Tapping a row opens GroupNewFragment to edit that
 * group, and the new button opens it empty. In both cases this fragment is the listener, so
 * onGroupChange receives the result and updates the rows and the groups list. Deleting asks for
 * confirmation, calls the server and removes the row. Each add, edit or delete is passed on to
 * this fragment's own listener if one is set.
 */
package com.pelrotia.vantop.workgroups;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.Workgroup;
import com.pelrotia.vantop.models.Workgroups;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class GroupsManageFragment extends ActionBarFragment implements GroupChangeListener {
    /**
     * Mirrors the rows shown. It stays null until a load returns groups, and onGroupChange creates
     * it if a change arrives first.
     */
    private List<Workgroup> groups;
    @InjectView(R.id.contentView)
    LinearLayout contentView;
    @InjectView(R.id.newButton)
    View newButton;
    GroupChangeListener listener;
    /**
     * Reads the group from the row's tag, so the row must be retagged whenever its group object is
     * replaced.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Workgroup workgroup = (Workgroup) v.getTag();
            GroupNewFragment fragment = GroupNewFragment.create(workgroup);
            fragment.listener = GroupsManageFragment.this;
            controller.pushFragment(fragment);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.groups_manage);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.group_manage);
        newButton.setOnClickListener(this);
        loadData();
    }

    private void loadData() {
        new NetEntityAsyncTask<Workgroups>(getActivity()) {

            @Override
            public Workgroups doInBackground() throws Exception {
                return net().groups();
            }

            @Override
            protected void success(Workgroups result) throws Exception {
                // When the result's groups field is null, both the rows and the list stay as they
                // were; otherwise every row is rebuilt in server order.
                if (result.groups != null) {
                    groups = result.groups;
                    contentView.removeAllViews();
                    for (Workgroup group : result.groups) {
                        addItem(group);
                    }
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    @SuppressLint("InflateParams")
    private void addItem(Workgroup group) {
        // Inflated without a parent, then added as a direct child of contentView. Deleting removes
        // the delete button's parent, so the button must sit directly inside this row's root view.
        View view = getLayoutInflater(null).inflate(R.layout.groups_manage_item, null);
        assert view != null;
        view.setTag(group);
        view.setOnClickListener(itemClickListener);
        TextView nameView = (TextView) view.findViewById(R.id.textView);
        nameView.setText(group.name);
        View deleteView = view.findViewById(R.id.deleteButton);
        deleteView.setTag(group);
        deleteView.setOnClickListener(this);
        contentView.addView(view);
    }

    @Override
    public void onClick(final View view) {
        if (view == newButton) {
            GroupNewFragment fragment = new GroupNewFragment();
            fragment.listener = this;
            controller.pushFragment(fragment);
        } else if (R.id.deleteButton == view.getId()) {
            // The group comes from the button's tag, which addItem sets and an edit refreshes. It
            // is final so the dialog and the task can capture it.
            final Workgroup group = (Workgroup) view.getTag();
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.confirm_delete))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            new NetEntityAsyncTask<Entity>(getActivity()) {

                                @Override
                                protected void showProgress() {
                                    showProgress(GroupsManageFragment.this.getString(R.string.sending));
                                }

                                @Override
                                public Entity doInBackground() throws Exception {
                                    return net().groupDel(group.id);
                                }

                                @Override
                                protected void success(Entity result) throws Exception {
                                    // Removal from groups goes through Workgroup.equals. The row
                                    // is removed only while the button still has a parent.
                                    groups.remove(group);
                                    if (view.getParent() != null) contentView.removeView((View) view.getParent());
                                    if (listener != null) {
                                        listener.onGroupChange(group, TYPE_DELETE);
                                    }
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

    @Override
    public void onGroupChange(Workgroup group, int type) {
        if (groups == null) {
            groups = new ArrayList<>(0);
        }
        // Added groups go to the end of both the list and the rows. Any type other than add or
        // modify is only forwarded.
        if (type == TYPE_ADD) {
            groups.add(group);
            addItem(group);
        } else if (type == TYPE_MODIFY) {
            // Both indexOf and findViewWithTag compare with Workgroup.equals, so whether an edited
            // object finds its old entry depends on that method. findViewWithTag checks each row
            // before its children, so it returns the row and not the tagged delete button.
            int index = groups.indexOf(group);
            if (index > -1) {
                groups.set(index, group);
            }
            View view = contentView.findViewWithTag(group);
            if (view != null) {
                // Retagging with the new object makes later row taps and deletes use the edited
                // group.
                view.setTag(group);
                TextView nameView = (TextView) view.findViewById(R.id.textView);
                nameView.setText(group.name);
                View deleteView = view.findViewById(R.id.deleteButton);
                deleteView.setTag(group);
            }
        }
        if (this.listener != null) {
            this.listener.onGroupChange(group, type);
        }
    }
}
