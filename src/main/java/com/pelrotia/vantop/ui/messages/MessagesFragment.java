/*
 * Shows the account's chat groups as a list, read from local storage and filtered by the XMPP
 * login name. On the first visit for an account with no stored groups, it fetches the group list
 * over the network, saves it and re-reads the list. A per-account flag in the "config" preferences
 * stops that fetch once it has succeeded. reloadData is the one refresh path: after the fetch,
 * after a long-press delete, and on each observed OnEvent, posted through a Handler. The
 * action-bar button opens a multi-select contact picker, and the picked contacts come back through
 * selectedContacts to start a chat.
 */
package com.pelrotia.vantop.ui.messages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.ListEntity;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

import roboguice.event.EventManager;
import roboguice.event.Observes;
import roboguice.inject.InjectView;

/**
 * Also acts as the ContactsListener for the picker it opens, so a selection returns here.
 */
public class MessagesFragment extends ActionBarFragment implements ContactsListener {
    @InjectView(R.id.messages_list)
    ListView listView;
    @InjectView(R.id.messages_empty)
    View emptyView;

    @Inject
    protected Controller controller;

    @Inject
    AvatarController avatarController;

    @Inject
    XmppController xmpp;

    @InjectView(R.id.actionbar_right)
    Button selectStaffButton;

    @Inject
    EventManager eventManager;

    private Adapter adapter;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.messages);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setVisibility(View.GONE);
        titleView.setText(R.string.messages);
        selectStaffButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.wg_xx_xx), null);
        selectStaffButton.setVisibility(View.VISIBLE);
        selectStaffButton.setOnClickListener(this);

        // The adapter must exist before the click listeners run and before reloadData, because
        // they all read adapter.dataSource.
        adapter = new Adapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The double-click guard keeps a quick repeat tap from pushing two conversation
                // screens.
                if (!controller.isFastDoubleClick()) {
                    controller.pushFragment(UsersMessagesFragment.newInstance(adapter.dataSource.get(position), null));
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The group is captured now, because reloadData may have changed dataSource by the
                // time the dialog is answered.
                final ChatGroup group = adapter.dataSource.get(position);
                final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.DialogItemLargeFont);
                new AlertDialog.Builder(contextThemeWrapper).setTitle(group.getDisplayNick()).setItems(new String[]{getString(R.string.delete_chat)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the only item, the delete entry.
                        if (which == 0) {
                            dialog.dismiss();
                            // The row is removed from storage, and the list is then rebuilt from
                            // storage rather than edited in place.
                            group.destroy();
                            reloadData();
                        }
                    }
                }).show();
                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        });

        listView.setAdapter(adapter);

        // Loads stored groups first, so netChatGroup can tell whether the local list is empty.
        reloadData();
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();
        // The key is the account uid turned into a string, and it defaults to false. A new
        // account, or one whose earlier fetch failed, fetches again.
        boolean init = sp.getBoolean(controller.account().uid + "", false);
        if (!init) {
            netChatGroup();
        }
    }

    private void netChatGroup() {
        // The fetch runs only when no groups are stored locally. If groups already exist, nothing
        // is fetched and the flag stays unset.
        if (CollectionUtils.isEmpty(adapter.dataSource)) {
            new NetEntityAsyncTask<ListEntity<ChatGroup>>(getActivity()) {
                @Override
                protected void showProgress() {

                }

                @Override
                protected ListEntity<ChatGroup> doInBackground() throws Exception {
                    return net().groupList();
                }

                @Override
                protected void onThrowable(Throwable t) throws RuntimeException {
                }

                @Override
                protected void success(ListEntity<ChatGroup> entity) throws Exception {
                    List<ChatGroup> datas = entity.datas;
                    // If any save throws, setTransactionSuccessful is skipped and endTransaction
                    // rolls the batch back. The exception then leaves success before the flag is
                    // written.
                    ActiveAndroid.beginTransaction();
                    try {
                        for (ChatGroup chatgroup : datas) {
                            chatgroup.save();
                        }
                        ActiveAndroid.setTransactionSuccessful();
                    } finally {
                        ActiveAndroid.endTransaction();
                    }
                    // Set once the groups are saved, so a failed save is fetched again.
                    editor.putBoolean(controller.account().uid + "", true);
                    editor.commit();
                    reloadData();
                }
            }.execute();

        }
    }

    /**
     * Rebuilds the list from storage each time instead of patching it. It then updates the empty
     * view and hands the same list to the controller.
     */
    private void reloadData() {
        adapter.dataSource.clear();
        adapter.dataSource.addAll(ChatGroup.findAll(xmpp.getLogname()));

        adapter.notifyDataSetChanged();
        // The empty placeholder shows only when no groups were found.
        emptyView.setVisibility(adapter.dataSource.size() == 0 ? View.VISIBLE : View.GONE);
        controller.updateMessagesBarNum(adapter.dataSource);
    }

    @Override
    public void onDetach() {
        // Removes this fragment as an OnEvent observer, so later events no longer reach reloadData
        // once it is detached.
        eventManager.unregisterObserver(this, OnEvent.class);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (!controller.isFastDoubleClick()) {
            if (v == selectStaffButton) {
                ContactsFragment instance = ContactsFragment.newMultiSelectInstance();
                // The fragment passes itself as the listener, so the picker's result arrives in
                // selectedContacts.
                instance.setListener(this);
                controller.pushFragment(instance);
            } else {
                super.onClick(v);
            }
        }
    }

    @Override
    public void selectedContacts(List<Staff> selectedContacts, ChatGroup chatGroup) {
        xmpp.chat(selectedContacts, chatGroup);
    }

    void handleEvent(@Observes OnEvent event) {// 监听消息更新
        // The event may arrive on any thread. Posting it to eventHandler moves the reload onto the
        // handler's thread. The event object is attached, but handleMessage does not read it.
        eventHandler.sendMessage(eventHandler.obtainMessage(0, event));
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, and that is where handleMessage runs.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            reloadData();
        }
    };

    private class Adapter extends DataAdapter<ChatGroup> {
        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            ChatGroup chatGroup = dataSource.get(position);
            // Recycled rows reuse the ViewHolder stored in the tag, so the findViewById lookups
            // run only for newly inflated rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = getLayoutInflater(null).inflate(R.layout.messages_item, null);
                assert convertView != null;
                viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
                viewHolder.avatarContainer = (FlowLayout) convertView.findViewById(R.id.avatar_container);
                viewHolder.numButton = (Button) convertView.findViewById(R.id.messages_item_num);
                viewHolder.nameLabel = (TextView) convertView.findViewById(R.id.messages_item_name);
                viewHolder.timeLabel = (TextView) convertView.findViewById(R.id.messages_item_time);
                viewHolder.contentLabel = (TextView) convertView.findViewById(R.id.messages_item_content);
                viewHolder.failView = convertView.findViewById(R.id.messages_item_fail);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.failView.setVisibility(chatGroup.isFailure() ? View.VISIBLE : View.GONE);
            viewHolder.nameLabel.setText(chatGroup.getDisplayNick());
            viewHolder.timeLabel.setText(chatGroup.getDisplayTime());
            viewHolder.contentLabel.setText(EmojiFragment.getEmojiContent(getActivity(), chatGroup.getContent(getResources())));
            // Recycled rows still hold the previous group's avatars, so the container is cleared
            // before it is filled again.
            viewHolder.avatarContainer.removeAllViews();
            List<String> avatars;

            // A "chat" group stores one avatar string. Other types store a JSON array of strings.
            if ("chat".equals(chatGroup.type)) {
                avatars = new ArrayList<String>(1);
                avatars.add(chatGroup.avatar);
            } else {
                try {
                    avatars = new Gson().fromJson(chatGroup.avatar, new TypeToken<List<String>>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    avatars = null;
                }
                // Bad JSON, or a null avatar field, falls back to a one-element list holding an
                // empty string, so the avatar controller always gets one entry.
                if (avatars == null) {
                    avatars = new ArrayList<String>(1);
                    avatars.add("");
                }
            }

            avatarController.setAvatarContainer(viewHolder.avatarView, viewHolder.avatarContainer, avatars);
            // Counts below 100 show as the number, for example 7 shows "7". At 100 or more the
            // badge reads "N".
            viewHolder.numButton.setText(String.valueOf(chatGroup.unreadNum < 100 ? chatGroup.unreadNum : "N"));
            // The badge is hidden for zero or negative counts.
            viewHolder.numButton.setVisibility(chatGroup.unreadNum <= 0 ? View.GONE : View.VISIBLE);
            return convertView;
        }

        class ViewHolder {
            ImageView avatarView;
            FlowLayout avatarContainer;
            Button numButton;
            TextView nameLabel;
            TextView timeLabel;
            TextView contentLabel;
            View failView;
        }
    }
}
