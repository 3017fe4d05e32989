/*
 * Lists the group chats stored for the current login, leaving out one-to-one chats and groups the
 * user has left, and lets the user pick one. A pick fetches that group's members from the server
 * by the group's name. The member list and the group are then passed to the listener set through
 * setListener. Nothing is passed until that fetch succeeds.
 */
package com.pelrotia.vantop.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.ChatGroupStaffs;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The user's group chats to pick from; the listener gets the picked group with its members.
 */
public class UserGroupsFragment extends ActionBarFragment {
    @InjectView(R.id.user_groups_list)
    ListView listView;

    @Inject
    XmppController xmpp;

    private ContactsListener listener;
    private final Adapter adapter = new Adapter();

    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.user_groups);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.select_groups);
        // Read from local storage for the logged-in name; only rows of type "group" that are not
        // marked as exited are kept.
        for (ChatGroup group : ChatGroup.findAll(xmpp.getLogname())) {
            if ("group".equals(group.type) && !group.isExit) {
                adapter.dataSource.add(group);
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap that isFastDoubleClick reports as a repeat is skipped, so it does not
                // start a second member fetch.
                if (!controller.isFastDoubleClick()) {
                    picked(adapter.getItem(position));
                }
            }
        });
    }

    private void picked(final ChatGroup group) {
        new NetEntityAsyncTask<ChatGroupStaffs>(getActivity()) {
            @Override
            protected ChatGroupStaffs doInBackground() throws Exception {
                return net().chatGroupStaffs(group.name);
            }

            @Override
            protected void success(ChatGroupStaffs staffs) throws Exception {
                if (listener != null) {
                    // A reply without a staff list becomes an empty list, so the listener gets a
                    // list rather than null.
                    listener.selectedContacts(staffs.staffs != null ? staffs.staffs : new ArrayList<Staff>(0), group);
                }
            }
        }.execute();
    }

    private class Adapter extends DataAdapter<ChatGroup> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_groups_item, parent, false);
            }
            ChatGroup group = getItem(position);
            ((TextView) convertView.findViewById(R.id.user_groups_item_name)).setText(group.getDisplayNick());
            ((TextView) convertView.findViewById(R.id.user_groups_item_num))
                    .setText(group.peopleNum > 0 ? group.peopleNum + getString(R.string.people) : "");
            // A count of zero or less leaves the count blank; a count of 5 shows as "5" followed
            // by the people string.
            return convertView;
        }
    }
}
