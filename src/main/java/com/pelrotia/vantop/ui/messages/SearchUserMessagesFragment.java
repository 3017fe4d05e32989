/*
 * Searches the locally stored messages of one conversation, passed in the arguments, for text
 * messages that contain what the user types. Each change to the text runs search again, which
 * clears the adapter. For a non-empty word and a stored group, it then queries that group's text
 * messages containing the word, newest first. For a group chat the members are fetched once
 * through UsersMessagesFragment.loadMembers, which fills the members map and refreshes the list so
 * rows can show names. Tapping any row opens the conversation screen with no preset text.
 */
package com.pelrotia.vantop.ui.messages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Finds the text messages of a conversation that hold a word; a hit opens the conversation.
 */
public class SearchUserMessagesFragment extends ActionBarFragment {
    private static final String PARAM_GROUP = "group";

    @InjectView(R.id.serch_context)
    EditText searchText;
    @InjectView(R.id.listView)
    ListView listView;

    @Inject
    XmppController xmpp;

    private ChatGroup group;
    private final Adapter adapter = new Adapter();
    /** A group's members by login, for the names of their messages. */
    private final Map<String, Staff> members = new HashMap<String, Staff>();

    public static SearchUserMessagesFragment create(ChatGroup group) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_GROUP, group);
        SearchUserMessagesFragment fragment = new SearchUserMessagesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (ChatGroup) getArguments().getSerializable(PARAM_GROUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.search_user_messages);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.find_chats);
        listView.setAdapter(adapter);
        // Only group chats have members to fetch; a one-to-one chat names the other side from the
        // group's nick.
        if ("group".equals(group.type)) {
            UsersMessagesFragment.loadMembers(getActivity(), group, members, adapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's position is not used, so every hit opens the same conversation.
                controller.pushUserMessagesFragment(UsersMessagesFragment.newInstance(group, null));
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
    }

    private void search(String word) {
        adapter.dataSource.clear();
        // A group that was never stored has no id and so no messages to search; an empty word
        // shows nothing rather than every message.
        if (word.length() > 0 && group.getId() != null) {
            // The word goes in as a bound LIKE argument wrapped in %, so "ok" matches "book"; a %
            // or _ typed by the user still acts as a LIKE wildcard.
            adapter.dataSource.addAll(new Select().from(ChatMessage.class).where("groupId = ?", group.getId())
                    .where("type = ?", ChatMessage.TEXT).where("content LIKE ?", "%" + word + "%")
                    .orderBy("time DESC").<ChatMessage>execute());
        }
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends DataAdapter<ChatMessage> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_user_messages_item, parent, false);
            }
            ChatMessage message = getItem(position);
            Staff member = members.get(message.sender);
            // The name is the user's own nick for the user's messages and the conversation's nick
            // in a one-to-one chat. Otherwise it is the member's nick once members are loaded,
            // falling back to the raw sender login.
            String name = Strings.equals(message.sender, xmpp.getLogname()) ? controller.account().nick()
                    : "chat".equals(group.type) ? group.nick : member != null ? member.nick : message.sender;
            ((TextView) convertView.findViewById(R.id.messages_item_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.messages_item_time)).setText(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.time)));
            ((TextView) convertView.findViewById(R.id.messages_item_content))
                    .setText(EmojiFragment.getEmojiContent(getActivity(), message.content));
            // message.time is in milliseconds, and the content goes through getEmojiContent so
            // codes show as pictures in the results too.
            return convertView;
        }
    }
}
