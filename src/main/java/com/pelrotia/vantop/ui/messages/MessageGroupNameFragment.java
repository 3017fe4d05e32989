/*
 * Lets the user rename a group chat passed in through the arguments. newInstance stores the group,
 * onCreate reads it back, and onActivityCreated fills the edit box with the current group nick and
 * shows the save button. Saving trims the text and refuses an empty name with a toast. It then
 * calls setGroupName on the chat controller in a background task; on success the listener, if one
 * is set, gets the name and the screen goes back.
 */
package com.pelrotia.vantop.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import roboguice.inject.InjectView;

/**
 * Renames a group chat: the room's name on the chat server, then the stored group.
 */
public class MessageGroupNameFragment extends ActionBarFragment {
    private static final String PARAM_GROUP = "group";

    @InjectView(R.id.message_group_name_edit)
    EditText nameEdit;
    @InjectView(R.id.actionbar_right)
    Button saveButton;

    @Inject
    XmppController xmpp;

    /**
     * Package-private with no setter, so code in this package sets it directly; when it is null,
     * no one is told of the new name.
     */
    MessageGroupNameListener listener;
    private ChatGroup group;

    public static MessageGroupNameFragment newInstance(ChatGroup group) {
        Bundle args = new Bundle();
        args.putSerializable(PARAM_GROUP, group);
        MessageGroupNameFragment fragment = new MessageGroupNameFragment();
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
        return createContentView(R.layout.message_group_name);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.modify_group_name);
        saveButton.setText(R.string.save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(this);
        nameEdit.setText(group.groupNick);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // Trimmed, so a name made only of spaces counts as empty and is refused.
            final String name = nameEdit.getText().toString().trim();
            if (name.length() == 0) {
                Toast.makeText(getActivity(), R.string.please_rename_group_name, Toast.LENGTH_SHORT).show();
                return;
            }
            new NetAsyncTask<Void>(getActivity()) {
                @Override
                protected void showProgress() {
                    // Shows the saving text as the progress message while the rename runs.
                    showProgress(getString(R.string.saving));
                }

                @Override
                protected Void doInBackground() throws Exception {
                    xmpp.setGroupName(group, name);
                    return null;
                }

                @Override
                protected void onSuccess(Void aVoid) throws Exception {
                    // The listener hears the name before the back press takes this screen away.
                    if (listener != null) {
                        listener.onModifyGroupName(name);
                    }
                    getActivity().onBackPressed();
                }
            }.execute();
        } else {
            super.onClick(v);
        }
    }
}
