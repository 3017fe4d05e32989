/*
 * Shows the members of a chat as avatar tiles in a flow layout and handles the actions on them:
 * opening a profile, adding members, removing members, leaving, clearing the history, renaming and
 * searching messages. onActivityCreated wires the buttons and then branches. A one-to-one chat
 * gets a single tile for the other user. A group calls loadGroupView, which fetches the members in
 * the background, rebuilds every tile, updates and saves the group record, and fires an event.
 * Tiles are always inserted in front of the last fixedViewCount children of staffViews. Delete
 * mode is switched on by editDeleteView and off by resetButtons, which show or hide the badge at
 * child index DELETE_VIEW inside each tile.
 */
package com.pelrotia.vantop.ui.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.makeramen.RoundedImageView;
import com.pelrotia.vantop.ActionSheet;
import com.pelrotia.vantop.FlowLayout;
import com.pelrotia.vantop.NetAsyncTask;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.ChatGroupStaffs;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class MessageStaffFragment extends ActionBarFragment implements ContactsListener, MessageGroupNameListener {

    /**
     * Argument key under which newInstance stores the serialized group and onCreate reads it back.
     */
    private static final String PARAM_GROUP = "group";

    @InjectView(R.id.message_staffViews)
    FlowLayout staffViews;

    @InjectView(R.id.message_staff_add)
    View addView;

    @InjectView(R.id.message_staff_exit_btn)
    View exitView;

    @InjectView(R.id.message_staff_clear)
    View clearView;

    @InjectView(R.id.message_staff_remove)
    View removeView;

    @InjectView(R.id.message_staff_root)
    View rootView;

    @InjectView(R.id.message_staff_groupName)
    TextView groupNameLabel;

    @InjectView(R.id.find_chats)
    View findChatsView;

    /**
     * Same view id as groupNameLabel: that field is used to set the text, this one only to receive
     * clicks.
     */
    @InjectView(R.id.message_staff_groupName)
    View groupNameView;

    /**
     * Number of trailing children of staffViews that are not member tiles. Each insert index and
     * tile count is computed as getChildCount() minus this value, so it must be set before the
     * first addStaffView call.
     */
    private int fixedViewCount;

    @Inject
    XmppController xmpp;

    @Inject
    AvatarController avatarController;

    @Inject
    EventManager eventManager;

    /**
     * Long press on an avatar enters delete mode. It is attached only to tiles built while the
     * group type is "group" and isAdmin is already true.
     */
    View.OnLongClickListener avatarLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            editDeleteView();
            return true;
        }
    };
    /**
     * Shared by each avatar and each delete badge, both tagged with their Staff. In a group, a
     * hidden badge opens the profile and a visible badge means delete mode, so the tap goes to
     * avatarDelete instead.
     */
    View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only group tiles have a badge at DELETE_VIEW, so one-to-one tiles must skip the
            // badge lookup.
            if ("group".equals(group.type)) {
                RelativeLayout rootLayout = (RelativeLayout) v.getParent();
                assert rootLayout != null;
                View delView = rootLayout.getChildAt(DELETE_VIEW);
                assert delView != null;
                if (delView.getVisibility() == View.GONE) {
                    Staff staff = (Staff) v.getTag();
                    controller.pushFragment(ProfileFragment.newInstance("org", staff.id));
                } else {
                    avatarDelete(v);
                }
            } else {
                Staff staff = (Staff) v.getTag();
                controller.pushFragment(ProfileFragment.newInstance("org", staff.id));
            }
        }
    };
    /**
     * Ids of the members currently shown, kept in step with the tiles and handed to the contact
     * picker when adding members.
     */
    private ArrayList<String> staffIds;

    /**
     * The fragment must be built through this factory, since onCreate reads the group from the
     * arguments set here.
     */
    public static MessageStaffFragment newInstance(ChatGroup group) {

        Bundle args = new Bundle();
        args.putSerializable(PARAM_GROUP, group);
        MessageStaffFragment fragment = new MessageStaffFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private ChatGroup group;

    public MessageStaffFragment() {
        staffIds = new ArrayList<String>(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() is null if the fragment was built with the bare constructor, which would
        // fail here.
        group = (ChatGroup) bundle.getSerializable(PARAM_GROUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.message_staff);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.chat_messages);

        addView.setOnClickListener(this);
        staffViews.setOnClickListener(this);
        rootView.setOnClickListener(this);
        exitView.setOnClickListener(this);
        findChatsView.setOnClickListener(this);
        clearView.setOnClickListener(this);
        groupNameView.setOnClickListener(this);

        groupNameLabel.setText(group.groupNick);

        // Must be assigned before any addStaffView call, because the insert index depends on it.
        fixedViewCount = 2;

        // The remove button stays hidden until loadGroupView finds that the logged-in user is the
        // group's creator.
        removeView.setVisibility(View.GONE);
        removeView.setOnClickListener(this);
        // A one-to-one chat has no name row and no exit button, and its only tile is the other
        // user, built from group.user().
        if ("chat".equals(group.type)) {
            ((View) groupNameLabel.getParent()).setVisibility(View.GONE);
            exitView.setVisibility(View.GONE);

            Staff staff = new Staff(group.user());
            addStaffView(staff);
            staffIds.add(staff.id);
        } else {
            loadGroupView();
        }
    }

    /**
     * Fetches the member list for group.name in the background, then rebuilds the screen in
     * success(). It runs on start, after members are added, and after a member is removed, so each
     * run first clears the old tiles.
     */
    private void loadGroupView() {
        new NetEntityAsyncTask<ChatGroupStaffs>(getActivity()) {
            @Override
            protected void success(ChatGroupStaffs staffs) throws Exception {

                // A missing list is treated as empty so the size and loop below work.
                if (null == staffs.staffs) {
                    staffs.staffs = new ArrayList<Staff>(0);
                }
                // The count is the server's members plus one for the current user, unless the
                // server reports the user has left. Example: 3 staffs with isExit false gives
                // peopleNum 4.
                group.peopleNum = staffs.staffs.size();

                if (!staffs.isExit)
                    group.peopleNum++;
                else
                    group.isExit = true;

                group.groupNick = staffs.groupNick;
                group.setCreator(staffs.creator);

                groupNameLabel.setText(group.groupNick);

                // Removes every tile but keeps the fixed children. Example: 6 children with
                // fixedViewCount 2 removes 4 views starting at index 0.
                staffViews.removeViews(0, staffViews.getChildCount() - fixedViewCount);

                titleView.setText(getString(R.string.chat_messages) + "(" + group.peopleNum + getString(R.string.people) + ")");

                UserAccount account = controller.account();

                // isAdmin is set before any tile is added, so addStaffView attaches the long-press
                // listener to the new tiles.
                if (xmpp.getLogname().equals(group.getCreator())) {
                    isAdmin = true;
                    removeView.setVisibility(View.VISIBLE);
                }

                // The current user's tile always goes first, at index 0, which editDeleteView
                // skips so users cannot mark themselves.
                addStaffView(new Staff(account));

                // The group nick starts with the user's own nick and then takes at most 9 member
                // nicks and avatars. Example: 12 members give own nick plus the first 9 nicks and
                // 9 avatars, but all 12 tiles.
                StringBuilder nickBuilder = new StringBuilder(account.nick()).append(",");
                ArrayList<String> avatars = new ArrayList<String>();

                staffIds.clear();
                for (Staff staff : staffs.staffs) {
                    if (avatars.size() < 9) {
                        nickBuilder.append(staff.nick).append(",");
                        avatars.add(staff.avatar);
                    }

                    addStaffView(staff);
                    staffIds.add(staff.id);
                }
                // Drops the trailing comma; there is always one, because the own nick is followed
                // by ",".
                nickBuilder.deleteCharAt(nickBuilder.length() - 1);

                // With a count of 1 no other avatar was collected, so the user's own avatar fills
                // the list.
                if (group.peopleNum == 1)
                    avatars.add(account.avatar);

                group.nick = nickBuilder.toString();
                // The avatar field holds the collected avatar values as a JSON array string.
                group.avatar = new Gson().toJson(avatars);
                group.save();

                // If the server says the user has left, LEAVE_GROUP is fired and the screen is
                // closed; otherwise GROUP_MODIFY carries the updated nick, avatar and count.
                if (group.isExit) {
                    eventManager.fire(new OnEvent(OnEvent.EventType.LEAVE_GROUP, group));
                    getActivity().onBackPressed();
                } else {
                    eventManager.fire(new OnEvent(OnEvent.EventType.GROUP_MODIFY, group));
                }
            }

            @Override
            protected ChatGroupStaffs doInBackground() throws Exception {
                return net().chatGroupStaffs(group.name);
            }

            @Override
            protected void onPreExecute() throws Exception {
                // Set before super.onPreExecute() so the base task sees the flag when it starts.
                afterAnim = true;
                super.onPreExecute();
            }
        }.execute();

    }

    /**
     * Builds one tile: a square RelativeLayout sized controller.getPixels(75) with a centered
     * rounded avatar sized getPixels(65) as child 0. Group tiles also get a hidden delete badge as
     * child 1 (DELETE_VIEW), aligned right. The avatar comes from staff.avatar when that is not
     * empty, and from staff.avatarUrl otherwise.
     */
    private void addStaffView(Staff staff) {
        RelativeLayout rLayout = new RelativeLayout(getActivity());
        int length = controller.getPixels(75);
        rLayout.setLayoutParams(new ViewGroup.LayoutParams(length, length));
        RoundedImageView avatarView = new RoundedImageView(getActivity());
        avatarView.setScaleType(ImageView.ScaleType.FIT_XY);
        avatarView.setCornerRadius(controller.getPixels(5));
        avatarView.setTag(staff);
        avatarView.setOnClickListener(avatarClickListener);
        if ("group".equals(group.type) && isAdmin) {
            avatarView.setLongClickable(true);
            avatarView.setOnLongClickListener(avatarLongListener);
        }
        length = controller.getPixels(65);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(length, length);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        avatarView.setLayoutParams(lp);
        rLayout.addView(avatarView);

        if ("group".equals(group.type)) {
            ImageView delView = new ImageView(getActivity());
            delView.setImageResource(R.drawable.wg_gzz_delete);
            delView.setTag(staff);
            delView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams delLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            delLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            delView.setLayoutParams(delLp);
            rLayout.addView(delView);
            delView.setOnClickListener(avatarClickListener);
        }

        // Inserting at childCount minus fixedViewCount keeps the fixed children last. Example:
        // with 5 children the tile goes to index 3.
        staffViews.addView(rLayout, staffViews.getChildCount() - fixedViewCount);

        if (Strings.isEmpty(staff.avatar)) {
            avatarController.setAvatarViewByUrl(staff.avatarUrl, avatarView);
        } else {
            AvatarController.setAvatarView(staff.avatar, avatarView);
        }

    }

    /**
     * Leaves delete mode in a group: shows the rows holding the add and remove buttons again and
     * hides the badge on every tile, starting from index 0.
     */
    private void resetButtons() {
        if ("group".equals(group.type)) {
            final View labelView = (View) addView.getParent();
            assert labelView != null;
            labelView.setVisibility(View.VISIBLE);
            final View removeLabelView = (View) removeView.getParent();
            assert removeLabelView != null;
            removeLabelView.setVisibility(View.VISIBLE);
            int length = staffViews.getChildCount() - fixedViewCount;
            //reset close button
            for (int i = 0; i < length; i++) {
                RelativeLayout rootLayout = (RelativeLayout) staffViews.getChildAt(i);
                assert rootLayout != null;
                View delView = rootLayout.getChildAt(DELETE_VIEW);
                assert delView != null;
                delView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches taps by identity against the wired views; anything unmatched goes to the base
     * fragment.
     */
    @Override
    public void onClick(View v) {

        if (v == addView) {
            // The picker reports back through selectedContacts on this fragment.
            ContactsFragment fragment = ContactsFragment.newMultiSelectInstance(false, staffIds);
            fragment.setListener(this);
            controller.pushFragment(fragment);
        } else if (v == removeView) {
            editDeleteView();
        } else if (v == staffViews || v == rootView) {
            resetButtons();
        } else if (v == exitView) {
            exitMessageGroup();
        } else if (v == findChatsView) {
            controller.pushFragment(SearchUserMessagesFragment.create(group));
        } else if (v == clearView) {
            clearRecords();
        } else if (v == groupNameView) {
            MessageGroupNameFragment fragment = MessageGroupNameFragment.newInstance(group);
            fragment.listener = this;
            controller.pushFragment(fragment);
        } else
            super.onClick(v);
    }

    /**
     * True once loadGroupView sees that the logged-in name equals the group's creator. Read by
     * addStaffView when deciding on long press.
     */
    boolean isAdmin;

    /**
     * Called with the picked contacts. In a one-to-one chat, the other user is appended to the
     * passed list and a new group is created, then opened. In a group, the contacts are added to
     * the existing group, the picker is popped, and the members are reloaded.
     */
    @Override
    public void selectedContacts(final List<Staff> contacts, ChatGroup chatGroup) {

        new NetAsyncTask<ChatGroup>(getActivity()) {
            @Override
            protected void showProgress() {
                showProgress(getString(R.string.please_wait));
            }

            @Override
            protected void onSuccess(ChatGroup group) throws Exception {
                // The outer field is named explicitly because the group parameter here is the task
                // result, which shadows it.
                if ("group".equals(MessageStaffFragment.this.group.type)) {
                    controller.fm().popBackStack();
                    loadGroupView();
                } else {
                    if (group != null) {
                        controller.pushUserMessagesFragment(UsersMessagesFragment.newInstance(group, null));
                    } else {
                        // A null result, which only the one-to-one branch can return, is shown as
                        // a failure.
                        showErrorText(context.getString(R.string.operation_failure), Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            protected ChatGroup doInBackground() throws Exception {
                ChatGroup chatGroup = null;
                // Here group is the fragment's field, because doInBackground declares no parameter
                // of that name.
                if ("chat".equals(group.type)) {
                    contacts.add(new Staff(group.user()));
                    chatGroup = xmpp.createGroup(contacts);
                } else {
                    xmpp.addStaffs(contacts, group);
                }
                return chatGroup;
            }
        }.execute();
    }

    /**
     * Enters delete mode. The add and remove rows become INVISIBLE, so they keep their space, and
     * badges appear on every tile except index 0, the user's own tile.
     */
    private void editDeleteView() {
        final View labelView = (View) addView.getParent();
        assert labelView != null;
        labelView.setVisibility(View.INVISIBLE);
        final View removeLabelView = (View) removeView.getParent();
        assert removeLabelView != null;
        removeLabelView.setVisibility(View.INVISIBLE);

        int length = staffViews.getChildCount() - fixedViewCount;
        for (int i = 1; i < length; i++) {
            RelativeLayout rootLayout = (RelativeLayout) staffViews.getChildAt(i);
            assert rootLayout != null;
            View delView = rootLayout.getChildAt(DELETE_VIEW);
            assert delView != null;
            delView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Child index of the delete badge inside a tile; the avatar is child 0.
     */
    final int DELETE_VIEW = 1;

    /**
     * Called with a tapped avatar or badge; both carry the Staff tag. Removing oneself is refused
     * with a toast. Otherwise the removal is sent only while the tile's badge is visible. On
     * success the tile and id are dropped locally, GROUP_MODIFY fires, delete mode ends, and the
     * list is reloaded.
     */
    public void avatarDelete(View v) {

        final RelativeLayout rootLayout = (RelativeLayout) v.getParent();
        assert rootLayout != null;
        final View delChild = rootLayout.getChildAt(DELETE_VIEW);
        assert delChild != null;
        final Staff staff = (Staff) v.getTag();

        if (staff != null) {
            if (controller.account().uid.equals(staff.id)) {
                Toast.makeText(getActivity(), R.string.not_allowed_delete_self, Toast.LENGTH_SHORT).show();
                return;
            }
            if (delChild.getVisibility() == View.VISIBLE) {

                new NetAsyncTask<Void>(getActivity()) {


                    @Override
                    protected void showProgress() {
                        showProgress(getString(R.string.deleting));
                    }

                    @Override
                    protected void onSuccess(Void aVoid) throws Exception {
                        staffViews.removeView(rootLayout);
                        staffIds.remove(staff.id);
                        eventManager.fire(new OnEvent(OnEvent.EventType.GROUP_MODIFY, group));
                        resetButtons();
                        loadGroupView();
                    }

                    @Override
                    protected Void doInBackground() throws Exception {
                        xmpp.removeStaff(group, staff);
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * Asks for confirmation in an action sheet. Choosing the action deletes the stored messages of
     * this group, shows a toast and fires CLEAR_MESSAGE_RECORD.
     */
    private void clearRecords() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setTitle(getString(R.string.delete_chat_record_hint));
        actionSheet.addAction(getString(R.string.clear_chat_record), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group.destroyMessages();
                Toast.makeText(getActivity(), R.string.operation_success, Toast.LENGTH_SHORT).show();
                eventManager.fire(new OnEvent(OnEvent.EventType.CLEAR_MESSAGE_RECORD, group));
            }
        });
        actionSheet.show();
    }

    /**
     * Asks for confirmation in an action sheet. Leaving, deleting the local group and firing
     * LEAVE_GROUP all run in doInBackground, before navigation to the message list in onSuccess.
     */
    private void exitMessageGroup() {
        ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.setTitle(getString(R.string.exit_chat_group_hint));
        actionSheet.addAction(getString(R.string.delete_and_exit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetAsyncTask<Void>(getActivity()) {
                    @Override
                    protected void showProgress() {
                        showProgress(getString(R.string.please_wait));
                    }

                    @Override
                    protected void onSuccess(Void aVoid) throws Exception {
                        controller.navigationToMessageFragment();
                    }

                    @Override
                    protected Void doInBackground() throws Exception {
                        xmpp.leaveGroup(group);
                        group.destroy();
                        eventManager.fire(new OnEvent(OnEvent.EventType.LEAVE_GROUP, group));
                        return null;
                    }
                }.execute();
            }
        });
        actionSheet.show();
    }

    /**
     * Callback from the rename screen; it updates only the label text, not the group object.
     */
    @Override
    public void onModifyGroupName(String name) {
        groupNameLabel.setText(name);
    }
}
