/*
 * Shows the staff of one workgroup, or of all groups when the current group's id is empty, as a
 * checkable list with a search box. A group-picker popup opens from the title and a more-actions
 * popup opens from the right button. loadData fetches staff for a group and, on success, copies
 * them into dataSource, the full list, and then into the adapter's own list, which is the one on
 * screen. The search filter rebuilds only the adapter's list from dataSource, and checked flags
 * live on the shared Staff objects. Groups are fetched lazily on the first title tap and then kept
 * current through onGroupChange, while onGroupStaffsChange reloads the current group.
 */
package com.pelrotia.vantop.workgroups;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.PickerController;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.StaffListInfo;
import com.pelrotia.vantop.models.Workgroup;
import com.pelrotia.vantop.models.Workgroups;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContextScopedProvider;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * 工作组成员列表
 */
public class GroupStaffsFragment extends ActionBarFragment implements GroupChangeListener, GroupStaffsChangeListener {

    /**
     * Group whose staff is shown; an empty id stands for all groups, which is also how the first
     * load at the end of onActivityCreated runs. It is replaced only when a load succeeds, so a
     * failed load leaves the previous group and title in place.
     */
    private Workgroup group = new Workgroup("", "");
    /**
     * Cached workgroups for the picker menu; null means not yet fetched, and a title tap then
     * fetches before showing the menu.
     */
    List<Workgroup> groups;

    @Inject
    private XmppController xmpp;
    @Inject
    InputMethodManager imManager;
    @Inject
    ContextScopedProvider<PickerController> pickerProvider;
    @InjectView(R.id.contacts_editText)
    EditText searchEditView;
    @InjectView(R.id.group_listview)
    ListView listView;
    @InjectView(R.id.group_mass_mail)
    View sendMailView;
    @InjectView(R.id.group_mass_message)
    View sendMessageView;
    @InjectView(R.id.group_mass_mail_tv)
    TextView sendMailTextView;
    @InjectView(R.id.group_mass_message_tv)
    TextView sendMessageTextView;
    @InjectView(R.id.groupAllCheck)
    CheckBox allCheck;
    @InjectView(R.id.actionbar_right)
    Button rightButton;
    private Adapter adapter;
    /**
     * Full, unfiltered staff of the last successful load; the adapter holds a separate list of the
     * same Staff objects, filtered by the search text.
     */
    ArrayList<Staff> dataSource = new ArrayList<Staff>(0);


    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_NOTHING keeps the window from resizing or panning when the keyboard for the
        // search box opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        return createContentView(R.layout.group);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //标题
        titleView.setText(R.string.my_work_group);
        titleView.setCompoundDrawablePadding(controller.getPixels(5));
        titleView.setSelected(false);
        // Runs whenever the title changes; callers set group before changing the title, so the
        // right button shows only for a real group and stays hidden for the all-groups view with
        // its empty id.
        titleView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                rightButton.setVisibility(group.id.equals("") ? View.INVISIBLE : View.VISIBLE);

            }
        });
        controller.textViewRightDrawable(rightButton, R.drawable.gzz_right_menu_btn);
        rightButton.setOnClickListener(this);
        controller.textViewRightDrawable(titleView, R.drawable.wg_title_r_btn);
        // Starts hidden because the initial group has an empty id; the title watcher shows it once
        // a real group is loaded.
        rightButton.setVisibility(View.INVISIBLE);
        // Shrinks the title to its content and centres it, so the trailing drawable sits right
        // after the text; the cast assumes the title's parent is a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        assert layoutParams != null;
        layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleView.setOnClickListener(this);

        searchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            // Empty text restores the whole dataSource; otherwise it keeps staff whose nick
            // contains the text as a case-sensitive substring, skipping null nicks. For example
            // "Li" keeps "Li Wei" but not "li wei".
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                if (Strings.isEmpty(text)) {
                    setListData(dataSource);
                } else {
                    List<Staff> list = new ArrayList<Staff>(0);
                    for (Staff contacts : dataSource) {
                        if (contacts.nick != null && contacts.nick.contains(text)) {
                            list.add(contacts);
                        }
                    }
                    setListData(list);
                }
            }
        });
        // Hides the keyboard on any touch of the list; returning false lets the list still scroll
        // and handle clicks.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        listView.setOnTouchListener(touchListener);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // A tap on a row whose delete button is showing only hides that button, so the first tap
        // after a long press does not open the profile.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                View delete = view.findViewById(R.id.group_delete);
                if (delete.getVisibility() == View.VISIBLE) {
                    delete.setVisibility(View.GONE);
                } else {
                    final Staff contacts = adapter.dataSource.get(i);
                    controller.pushFragment(ProfileFragment.newInstance("group", contacts.id));
                }
            }
        });
        // Long press reveals the row's delete button and returns true to consume the gesture, so
        // no click follows; on a row whose button is already visible it returns false.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                boolean ret = false;
                View delete = view.findViewById(R.id.group_delete);
                if (delete.getVisibility() != View.VISIBLE) {
                    delete.setVisibility(View.VISIBLE);
                    delete.setFocusable(false);
                    ret = true;
                }
                return ret;
            }
        });
        // The adapter handles select-all clicks because it shares that logic with the row
        // checkboxes.
        allCheck.setOnClickListener(adapter);
        sendMailView.setOnClickListener(this);
        sendMessageView.setOnClickListener(this);
        loadData(group);

    }

    /**
     * Copies into the adapter's list rather than handing the list over, so filtering never changes
     * dataSource.
     */
    private void setListData(List<Staff> list) {
        adapter.dataSource.clear();
        adapter.dataSource.addAll(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        imManager.hideSoftInputFromWindow(searchEditView.getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Drops rapid repeat taps, as judged by the controller.
        if (controller.isFastDoubleClick()) return;
        if (view == sendMailView) {
            // Collects email addresses of checked staff in the shown list; checked staff with no
            // address are skipped without notice.
            List<String> receiverList = new ArrayList<String>(0);
            for (Staff contacts : adapter.dataSource) {
                if (contacts.checked) {
                    if (Strings.notEmpty(contacts.email)) {
                        receiverList.add(contacts.email);
                    }
                }
            }
            if (receiverList.size() > 0) {
                try {
                    // The first address goes in the mailto URI and the rest in EXTRA_EMAIL. With
                    // checked addresses a, b and c the URI is mailto:a and the extra holds b and
                    // c; with one address no extra is set.
                    String email = receiverList.remove(0);
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + email));
                    if (receiverList.size() > 0) {
                        String[] strings = new String[receiverList.size()];
                        receiverList.toArray(strings);
                        intent.putExtra(Intent.EXTRA_EMAIL, strings);
                    }
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info));
                    intent.putExtra(Intent.EXTRA_TEXT, "");

                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Ln.e(ex);
                    Toast.makeText(getActivity(), getString(R.string.no_app_send_email), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.no_email_address), Toast.LENGTH_SHORT).show();
            }
        } else if (view == sendMessageView) {
            // A single checked staff member without an XMPP account cancels the whole send with a
            // toast naming them, before xmpp.chat is reached.
            List<Staff> staffList = new ArrayList<Staff>(0);
            for (Staff contacts : adapter.dataSource) {
                if (contacts.checked) {
                    if (contacts.hasXmpp)
                        staffList.add(contacts);
                    else {
                        Toast.makeText(getActivity(), contacts.nick + getString(R.string.no_xmpp_account), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            xmpp.chat(staffList, null);
        } else if (view == titleView) {
            // The first tap fetches the groups and shows the menu when they arrive; later taps
            // reuse the cache.
            if (groups == null) {
                loadMenuData();
            } else {
                menuShow();
            }
        } else if (view == rightButton) {
            staffMenuShow();
        } else {
            super.onClick(view);
        }
    }

    private void loadMenuData() {
        new NetEntityAsyncTask<Workgroups>(getActivity()) {

            @Override
            protected void success(Workgroups entity) throws Exception {
                // A null group list leaves groups null, so no menu shows now and the next title
                // tap fetches again.
                if (entity.groups != null) {
                    groups = entity.groups;
                    menuShow();
                }
            }

            @Override
            public Workgroups doInBackground() throws Exception {
                return net().groups();
            }
        }.execute();
    }

    protected void loadData(final Workgroup wg) {
        new NetEntityAsyncTask<StaffListInfo>(getActivity()) {
            @Override
            protected void success(StaffListInfo staffs) throws Exception {
                // group is set before the title so the title watcher sees the new id when deciding
                // the right button's visibility.
                group = wg;
                titleView.setText(Strings.isEmpty(wg.id) ? getString(R.string.my_work_group) : wg.name);
                // Caps the title width at the fragment width minus the back and right buttons, so
                // a long group name does not run under them.
                titleView.setMaxWidth(getView().getWidth() - backButton.getWidth() - rightButton.getWidth());
                dataSource.clear();
                // Replaces rather than appends the full list and resets the shown list; the search
                // box keeps its text, but the shown list stays unfiltered until that text changes
                // again.
                dataSource.addAll(staffs.staffs);
                setListData(dataSource);
            }

            @Override
            public StaffListInfo doInBackground() throws Exception {
                return net().groupStaffs(wg.id);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    //监听工作组变化，type: 1 新增，2 修改，3 删除
    @Override
    public void onGroupChange(Workgroup workgroup, int type) {
        // A change can arrive before the menu data was ever fetched; the list then starts empty
        // and holds only changes from here on, and since groups is no longer null, later title
        // taps show that list without fetching.
        if (groups == null) {
            groups = new ArrayList<Workgroup>(0);
        }
        if (type == TYPE_ADD) {
            groups.add(workgroup);
        } else if (type == TYPE_MODIFY) {
            // Modify and delete find the old entry through Workgroup's equals; a modified group
            // not found in the list is ignored.
            int index = groups.indexOf(workgroup);
            if (index > -1) {
                groups.set(index, workgroup);
            }
        } else if (type == TYPE_DELETE) {
            groups.remove(workgroup);
        }
        // If the change concerns the group on screen, deleting it falls back to all groups and
        // reloads, while add or modify only retitles, without reloading staff.
        if (group.equals(workgroup)) {
            if (type == TYPE_DELETE) {
                group = new Workgroup("", "");
                titleView.setText(getString(R.string.my_work_group));
                loadData(group);
            } else {
                group = workgroup;
                titleView.setText(group.name);
            }
        }
    }

    /**
     * The add and remove staff screens get this fragment as their listener; a call reloads the
     * current group from the network.
     */
    @Override
    public void onGroupStaffsChange() {
        loadData(group);
    }

    private void menuShow() {
        // The popup comes from the picker controller; each menu item carries its Workgroup as the
        // view tag, which the shared listener reads to load that group before dismissing.
        final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.workgroup_menu);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Workgroup wg = (Workgroup) view.getTag();
                loadData(wg);
                popup.dismiss();
            }
        };
        View contentView = popup.getContentView();
        contentView.findViewById(R.id.manageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupsManageFragment fragment = new GroupsManageFragment();
                fragment.listener = GroupStaffsFragment.this;
                controller.pushFragment(fragment);
                popup.dismiss();
            }
        });
        LinearLayout contentLayout = (LinearLayout) contentView.findViewById(R.id.contentView);
        // The first item is an all-groups entry with an empty id, and a divider goes before each
        // real group, so n groups give n+1 items and n dividers.
        addMenuItem(contentLayout, new Workgroup("", getString(R.string.all))).setOnClickListener(listener);
        if (groups != null)
            for (Workgroup group : groups) {
                addMenuLine(contentLayout);
                addMenuItem(contentLayout, group).setOnClickListener(listener);
            }
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                titleView.setSelected(false);
            }
        });
        // The title is marked selected while the popup is open, and the dismiss listener clears
        // it.
        titleView.setSelected(true);
        // Places the popup below the title and caps its height so it stays above a bottom margin.
        // Worked case: screen 1920 px, title 96 px, getPixels(15) = 45 and getPixels(60) = 180
        // give y = 141 and h = 1920 − 141 − 180 = 1599; content measuring taller than 1599 is
        // clamped, shorter content keeps its own height.
        int y = titleView.getHeight() + controller.getPixels(15);
        // measure(0, 0) passes UNSPECIFIED specs, so the measured height is the content's natural
        // height with every item added.
        contentView.measure(0, 0);
        int sh = getResources().getDisplayMetrics().heightPixels;
        int ph = controller.getPixels(60);
        int h = sh - y - ph;
        if (contentView.getMeasuredHeight() > h) {
            popup.setHeight(h);
        }
        popup.showAtLocation(getView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
    }

    /**
     * Divider image stretched across the menu width.
     */
    private void addMenuLine(LinearLayout layout) {
        ImageView imageView = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.gzz_menu_line);
        layout.addView(imageView);
    }

    /**
     * Fixed-height, single-line, centred item; the group is stored as the view tag for the click
     * listener, and the text is capped at getPixels(240) wide.
     */
    private TextView addMenuItem(LinearLayout layout, Workgroup group) {
        TextView textView = new TextView(getActivity());
        textView.setSingleLine(true);
        textView.setClickable(true);
        textView.setTextColor(getResources().getColor(R.color.font));
        textView.setTextSize(18);
        textView.setTag(group);
        textView.setGravity(Gravity.CENTER);
        textView.setText(group.name);

        textView.setMaxWidth(controller.getPixels(240));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, controller.getPixels(36));
        textView.setLayoutParams(params);
        textView.setBackgroundResource(R.drawable.wg_menu_bg);
        layout.addView(textView);
        return textView;
    }

    //更多操作菜单
    private void staffMenuShow() {
        final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.workgroup_staff_menu);
        View contentView = popup.getContentView();
        contentView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen gets the current group and the staff list as shown now, which
                // after a search may be only the filtered part.
                GroupStaffsAddFragment fragment = GroupStaffsAddFragment.newInstance(group, (ArrayList<Staff>) adapter.dataSource);
                fragment.listener = GroupStaffsFragment.this;
                controller.pushFragment(fragment);
                popup.dismiss();
            }
        });
        contentView.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The remove screen gets only the group.
                GroupStaffsRemoveFragment fragment = GroupStaffsRemoveFragment.newInstance(group);
                fragment.listener = GroupStaffsFragment.this;
                controller.pushFragment(fragment);
                popup.dismiss();
            }
        });
        // Anchors the popup at the top right, getPixels(10) in from the right edge and just below
        // the right button.
        int y = rightButton.getHeight() + controller.getPixels(18);
        popup.showAtLocation(getView(), Gravity.TOP| Gravity.RIGHT, controller.getPixels(10), y);
    }

    /**
     * Inside this class dataSource means the adapter's inherited list, which shadows the
     * fragment's field of the same name. It also handles clicks of the select-all box, row
     * checkboxes and row delete buttons, telling them apart by view identity and type.
     */
    private class Adapter extends DataAdapter<Staff> implements View.OnClickListener {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Rows are recycled, so every bind resets the checkbox state, tags and delete button,
            // hiding it again; a revealed delete button disappears when its row scrolls off and is
            // reused.
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.group_item, null);
            }
            Staff contacts = dataSource.get(i);
            assert convertView != null;
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.group_check);
            // The tag stores the row position that onClick uses to find the Staff.
            checkBox.setTag(i);
            checkBox.setOnClickListener(this);
            checkBox.setChecked(contacts.checked);
            View deleteView = convertView.findViewById(R.id.group_delete);
            deleteView.setVisibility(View.GONE);
            deleteView.setTag(i);
            deleteView.setOnClickListener(this);
            TextView nameView = (TextView) convertView.findViewById(R.id.group_name);
            TextView professionalView = (TextView) convertView.findViewById(R.id.group_professional);
            nameView.setText(contacts.nick);
            professionalView.setText(contacts.post);
            return convertView;
        }

        /**
         * Counts checked staff in the shown list. Labels turn plural above one; select-all is
         * ticked only when every shown row is checked, so an empty list also ticks it, since 0
         * equals 0.
         */
        private void setSendButtonsText() {
            int i = 0;
            for (Staff contacts : adapter.dataSource) {
                if (contacts.checked) {
                    i++;
                }
            }
            sendMessageTextView.setText(i > 1 ? R.string.mass_message : R.string.send_message);
            sendMailTextView.setText(i > 1 ? R.string.mass_mail : R.string.send_mail);
            allCheck.setChecked(i == adapter.dataSource.size());
        }

        @Override
        public void onClick(View view) {
            if (view == allCheck) {
                // Applies the box's new state to every shown row only; staff hidden by the search
                // keep their flags.
                boolean checked = ((CheckBox) view).isChecked();
                for (Staff contacts : dataSource) {
                    contacts.checked = checked;
                }
                adapter.notifyDataSetChanged();
                setSendButtonsText();
            } else if (view instanceof CheckBox) {
                int position = (Integer) view.getTag();
                Staff contacts = dataSource.get(position);
                contacts.checked = ((CheckBox) view).isChecked();
                // Unchecking any row clears select-all at once; setSendButtonsText then recomputes
                // it from the counts.
                if (!contacts.checked) {
                    allCheck.setChecked(false);
                }
                setSendButtonsText();
            } else if (view instanceof ImageButton) {
                final int position = (Integer) view.getTag();
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.confirm_delete))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The staff is read at confirm time, using the position captured
                                // when the button was tapped.
                                final Staff contacts = dataSource.get(position);
                                new NetMapAsyncTask<Map>(getActivity()) {

                                    @Override
                                    protected void showProgress() {
                                        showProgress(getString(R.string.sending));
                                    }

                                    @Override
                                    public Map doInBackground() throws Exception {
                                        // Sends a one-element id list for the current group.
                                        return net().groupStaffsDel(group.id, Collections.singletonList(contacts.id));
                                    }

                                    @Override
                                    protected void success(Map entity) throws Exception {
                                        // Removes the staff member from the shown list and from the
                                        // full dataSource, so a new search can't bring it back.
                                        adapter.dataSource.remove(contacts);
                                        GroupStaffsFragment.this.dataSource.remove(contacts);
                                        adapter.notifyDataSetChanged();
                                    }
                                }.execute();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }


}
