package com.pelrotia.vantop.ui.messages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * The chat screen of one conversation: its messages, oldest first, and the input bar that sends
 * through XmppController. Received messages show as they arrive and count as read here.
 */
public class UsersMessagesFragment extends ActionBarFragment {
    private static final String PARAM_GROUP = "group";
    private static final String PARAM_TEXT = "text";
    /** A time line shows above a message that comes this long after the one before. */
    private static final long TIME_GAP = 5 * 60 * 1000;

    @InjectView(R.id.user_messages_listView)
    ListView listView;
    @InjectView(R.id.message_input_editText)
    EditText inputText;
    @InjectView(R.id.message_input_sendButton)
    Button sendButton;
    @InjectView(R.id.message_input_menuButton)
    View menuButton;

    @Inject
    XmppController xmpp;
    @Inject
    EventManager eventManager;

    private ChatGroup group;
    private final Adapter adapter = new Adapter();

    /**
     * The chat of the group; a text, when given, waits in the input box.
     */
    public static UsersMessagesFragment newInstance(ChatGroup group, Serializable text) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_GROUP, group);
        args.putSerializable(PARAM_TEXT, text);
        UsersMessagesFragment fragment = new UsersMessagesFragment();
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
        return createContentView(R.layout.user_messages);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(group.getDisplayNick());
        sendButton.setOnClickListener(this);
        Serializable text = getArguments().getSerializable(PARAM_TEXT);
        if (text != null) {
            inputText.setText(text.toString());
        }
        // the send button takes the place of the menu button while there is text
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean empty = s.toString().trim().length() == 0;
                sendButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                menuButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
        listView.setAdapter(adapter);
        reloadData();
    }

    @Override
    public void onDestroyView() {
        eventManager.unregisterObserver(this, OnEvent.class);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            send(ChatMessage.TEXT, inputText.getText().toString().trim());
            inputText.setText("");
        } else {
            super.onClick(v);
        }
    }

    private void send(String type, String content) {
        xmpp.send(group, new ChatMessage(xmpp.getLogname(), type, content, System.currentTimeMillis()));
    }

    /**
     * Shows the stored messages; they are read now.
     */
    private void reloadData() {
        if (group.getId() != null) {
            ChatGroup stored = new Select().from(ChatGroup.class).where("Id = ?", group.getId()).executeSingle();
            if (stored != null) {
                group = stored;
            }
            titleView.setText(group.getDisplayNick());
            if (group.unreadNum > 0) {
                group.markRead();
                eventManager.fire(new OnEvent(OnEvent.EventType.NEW, group));
            }
            adapter.dataSource = group.messages();
        }
        adapter.notifyDataSetChanged();
    }

    void handleEvent(@Observes OnEvent event) {
        eventHandler.sendMessage(eventHandler.obtainMessage(0, event));
    }

    /**
     * Events come from the chat connection's threads; the list is rebuilt on the UI thread.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            OnEvent event = (OnEvent) msg.obj;
            if (getView() != null && event.group != null && Strings.equals(event.group.name, group.name)
                    && Strings.equals(event.group.logname, group.logname)) {
                if (group.getId() == null) {
                    group = event.group;
                }
                reloadData();
            }
        }
    };

    private class Adapter extends DataAdapter<ChatMessage> {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mine(getItem(position)) ? 1 : 0;
        }

        private boolean mine(ChatMessage message) {
            return Strings.equals(message.sender, group.logname);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessage message = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(mine(message) ? R.layout.msg_normal_my : R.layout.msg_normal, parent, false);
            }
            TextView timeView = (TextView) convertView.findViewById(R.id.messages_item_time);
            boolean showTime = position == 0 || message.time - getItem(position - 1).time > TIME_GAP;
            timeView.setVisibility(showTime ? View.VISIBLE : View.GONE);
            timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(message.time)));
            TextView nameView = (TextView) convertView.findViewById(R.id.messages_item_name);
            nameView.setVisibility("group".equals(group.type) && !mine(message) ? View.VISIBLE : View.GONE);
            nameView.setText(message.sender);
            TextView contentView = (TextView) convertView.findViewById(R.id.messages_item_content);
            contentView.setText(message.content);
            convertView.findViewById(R.id.messagesPic).setVisibility(View.GONE);
            View failView = convertView.findViewById(R.id.messages_item_fail);
            if (failView != null) {
                failView.setVisibility(message.failed ? View.VISIBLE : View.GONE);
            }
            return convertView;
        }
    }
}
