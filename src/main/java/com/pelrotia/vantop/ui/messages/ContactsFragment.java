/*
 * Shows a contact picker. Staff are loaded over the network, filtered, given pinyin keys, sorted,
 * and shown in a sectioned list with an alphabet side selector. In single-select mode a tapped row
 * is reported straight to the ContactsListener. In multi-select mode a tap toggles a checkbox and
 * adds or removes an avatar in a horizontal strip, and the OK button reports everything picked.
 * The search box filters the full loaded list and rebuilds section positions through setListData.
 * Arguments must be set before onCreate, because onCreate reads them and starts loading.
 */
package com.pelrotia.vantop.ui.messages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.inject.Inject;
import com.makeramen.RoundedImageView;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.PinyinController;
import com.pelrotia.vantop.models.ListEntity;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.view.SideSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class ContactsFragment extends ActionBarFragment {

    @Inject
    PinyinController pinyinController;

    @InjectView(R.id.contacts_list_view)
    ListView listView;

    @InjectView(R.id.contacts_side_selector)
    SideSelector sideSelector;

    @InjectView(R.id.contacts_bottom)
    View bottomView;

    @Inject
    AvatarController avatarController;

    @InjectView(R.id.contacts_select_group)
    View selectGroupView;

    @InjectView(R.id.contactsSelectViews)
    LinearLayout selectViews;

    @InjectView(R.id.contacts_ok_btn)
    Button okButton;

    @Inject
    InputMethodManager imManager;

    @InjectView(R.id.contacts_editText)
    EditText searchEditView;

    @InjectView(R.id.contactsSelScrollView)
    HorizontalScrollView scrollView;

    Adapter adapter;

    private boolean multiSelect;
    private boolean selectGroup;

    private ContactsListener listener;
    /**
     * Ids treated as already chosen. onCreate adds the current user's uid first and then any ids
     * from the arguments. In multi-select mode, rows with these ids ignore taps.
     */
    private List<String> staffIds = new ArrayList<>(0);

    /**
     * Multi-select with the group entry shown and no preset ids beyond the current user.
     */
    public static ContactsFragment newMultiSelectInstance() {
        return newMultiSelectInstance(true, null);
    }

    /**
     * staffIds may be null, in which case onCreate adds nothing beyond the current user's uid.
     */
    public static ContactsFragment newMultiSelectInstance(boolean selectGroup, ArrayList<String> staffIds) {
        Bundle args = new Bundle();
        args.putBoolean("multiSelect", true);
        args.putBoolean("selectGroup", selectGroup);
        args.putStringArrayList("staffIds", staffIds);
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Staff picked in this session, keyed by id. Preset staff are only marked checked and never
     * put here, so OK reports just the newly picked ones.
     */
    private Map<String, Staff> selectedDatas = new HashMap<>(0);

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing or panning when the keyboard
        // opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        staffIds.add(controller.account().uid);

        Bundle args = getArguments();

        // Without arguments, multiSelect and selectGroup keep their field default of false, so the
        // group entry is hidden. With arguments, a missing selectGroup key defaults to true.
        if (args != null) {
            multiSelect = args.getBoolean("multiSelect", false);
            selectGroup = args.getBoolean("selectGroup", true);
            ArrayList<String> staffIds = args.getStringArrayList("staffIds");
            if (staffIds != null) {
                this.staffIds.addAll(staffIds);
            }
        }
        // The adapter must exist before loadData, because the task's success path calls
        // setListData, which fills the adapter.
        adapter = new Adapter();
        loadData();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.contacts);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.select_contact);
        if (!selectGroup) {
            selectGroupView.setVisibility(View.GONE);
        }
        selectGroupView.setOnClickListener(this);
        if (!multiSelect) {
            bottomView.setVisibility(View.GONE);
        } else {
            okButton.setOnClickListener(this);
        }

        searchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty query restores the whole loaded list. Otherwise the match is a
                // case-sensitive substring test on pin or nick, so "zh" matches pin "zhangsan" but
                // "ZH" does not.
                String search = editable.toString();
                if (Strings.isEmpty(search)) {
                    setListData(dataSource);
                } else {
                    List<Staff> datas = new ArrayList<>(0);
                    for (Staff staff : dataSource) {
                        if (staff.pin.contains(search) || staff.nick.contains(search)) {
                            datas.add(staff);
                        }
                    }
                    setListData(datas);
                }
            }
        });

        // Hides the keyboard on any touch and returns false, so the list and side selector still
        // get the event for scrolling and clicks.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        listView.setOnTouchListener(touchListener);

        // Tapping an avatar in the strip unpicks that staff, using the id stored in its tag. The
        // Staff object is the same one the list shows, so clearing checked unticks its row on
        // notifyDataSetChanged.
        final View.OnClickListener selClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String staffId = (String) view.getTag();
                if (staffId != null) {
                    Staff staff = selectedDatas.get(staffId);
                    if (staff != null) {
                        selectedDatas.remove(staffId);
                        staff.checked = false;
                    }
                    selectViews.removeView(view);
                    adapter.notifyDataSetChanged();
                }
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes adapter.dataSource, which is the currently filtered list, not the full
                // one.
                Adapter.ViewHolder holder = (Adapter.ViewHolder) view.getTag();
                Staff staff = adapter.dataSource.get(i);
                if (multiSelect) {
                    // Preset ids cannot be toggled from the list.
                    if (staffIds.contains(staff.id)) {
                        return;
                    }
                    // The new state is the inverse of what the row's checkbox shows.
                    boolean checked = holder.checkBox.isChecked();
                    if (!checked) {
                        checked = true;
                    } else {
                        checked = false;
                    }
                    staff.checked = checked;
                    holder.checkBox.setChecked(checked);
                    if (checked) {
                        // The row's current avatar image is encoded into staff.avatar before the
                        // staff is stored as picked.
                        staff.avatar = AvatarController.avatarBase64(holder.avatarView);
                        selectedDatas.put(staff.id, staff);

                        RoundedImageView avatarView = new RoundedImageView(getActivity());
                        avatarView.setCornerRadius(controller.getPixels(5));
                        avatarView.setTag(staff.id);
                        avatarView.setOnClickListener(selClickListener);

                        // Sizes are in dp converted to pixels. For example, density 2.0 gives an
                        // 84px square and a 16px left margin.
                        float density = getResources().getDisplayMetrics().density;

                        int dim = (int) (42 * density);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dim, dim);
                        layoutParams.setMargins((int) (8 * density), 0, 0, 0);
                        avatarView.setScaleType(ImageView.ScaleType.FIT_XY);
                        avatarView.setLayoutParams(layoutParams);
                        // The avatar goes just before the strip's last existing child, so that
                        // child stays at the end.
                        selectViews.addView(avatarView, selectViews.getChildCount() - 1);
                        avatarController.setAvatarViewByUrl(staff.avatarUrl, avatarView);
                        // Posted so the scroll runs after the strip has been laid out with the new
                        // avatar and its full width is known.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_RIGHT);
                            }
                        });
                    } else {
                        selectedDatas.remove(staff.id);
                        // The matching strip avatar is found through the staff id set as its tag.
                        View v = selectViews.findViewWithTag(staff.id);
                        if (v != null) {
                            selectViews.removeView(v);
                        }
                    }
                } else {
                    if (listener != null) {
                        // Single-select reports a one-element list with a null group.
                        listener.selectedContacts(Collections.singletonList(staff), null);
                    }
                }
            }
        });

        listView.setAdapter(adapter);
        sideSelector.setListView(listView);
        sideSelector.setOnTouchListener(touchListener);
        // The side selector's dialog text is removed from the window manager again in
        // onDestroyView.
        sideSelector.createDialogText();
    }

    private void loadData() {
        new NetEntityAsyncTask<ListEntity<Staff>>(getActivity()) {
            @Override
            protected ListEntity<Staff> doInBackground() throws Exception {
                return net().contacts();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }

            @Override
            protected void success(ListEntity<Staff> result) throws Exception {
                // Preset staff are kept and marked checked and selected, except the current user
                // and those without a nick, which are dropped. Other staff are dropped only when
                // their nick is empty. Iterator.remove lets entries be dropped during the loop.
                if (result.datas != null) {
                    Iterator<Staff> iterator = result.datas.iterator();
                    String uid = controller.account().uid;
                    while (iterator.hasNext()) {
                        Staff staff = iterator.next();
                        if (staffIds.contains(staff.id)) {
                            if (uid.equals(staff.id) || Strings.isEmpty(staff.nick)) {
                                iterator.remove();
                            } else {
                                staff.checked = true;
                                staff.selected = true;
                            }
                        } else {
                            if (Strings.isEmpty(staff.nick)) {
                                iterator.remove();
                            }
                        }
                    }

                    // Every staff kept gets pin and sec, even a single one that sorting never compares.
                    // sec is the upper-cased first letter of the pinyin, e.g. "zhangsan" gives
                    // "Z".
                    for (Staff staff : result.datas) {
                        staff.pin = pinyinController.getPinyin(staff.nick);
                        staff.sec = String.valueOf(staff.pin.charAt(0)).toUpperCase();
                    }
                    // Sorting by pinyin with String.compareTo puts, for example, "li" before
                    // "wang", so staff with the same sec form one adjacent run.
                    Collections.sort(result.datas, new Comparator<Staff>() {
                        @Override
                        public int compare(Staff staff, Staff staff2) {
                            return staff.pin.compareTo(staff2.pin);
                        }
                    });
                }
                // dataSource is refilled in place, and the search filter reads it later. A null
                // result list empties it.
                dataSource.clear();
                if (result.datas != null) {
                    dataSource.addAll(result.datas);
                }
                setListData(dataSource);
            }
        }.execute();
    }

    /**
     * Full unfiltered loaded list, the source for both the initial display and every search.
     */
    List<Staff> dataSource = new ArrayList<>(0);

    /**
     * For each sec, records the index of its first row. For example, secs A,A,B,Z give A→0, B→2,
     * Z→3. The list must be grouped by sec, because a sec recurring in a later run overwrites its
     * earlier position.
     */
    private void setListData(List<Staff> dataSource) {

        Map<String, Integer> secsPos = new HashMap<>(0);
        final int size = dataSource.size();
        Staff staff;
        for (int i = 0; i < size; i++) {
            staff = dataSource.get(i);

            if (i == 0) {
                secsPos.put(staff.sec, i);
            } else {
                Staff previous = dataSource.get(i - 1);
                if (!staff.sec.equals(previous.sec)) {
                    secsPos.put(staff.sec, i);
                }
            }
        }
        // Section positions and adapter rows are replaced together before the refresh, so
        // getPositionForSection matches the rows shown.
        sectionsPos.clear();
        adapter.dataSource.clear();
        sectionsPos.putAll(secsPos);
        adapter.dataSource.addAll(dataSource);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            // OK with nothing picked does nothing.
            if (listener != null && selectedDatas.size() != 0) {
                listener.selectedContacts(new ArrayList<Staff>(selectedDatas.values()), null);
            }
        } else if (view == selectGroupView) {
            // Group selection opens UserGroupsFragment with the same listener, so a chosen group
            // reaches the same callback.
            UserGroupsFragment fragment = new UserGroupsFragment();
            fragment.setListener(listener);
            controller.pushFragment(fragment);
        } else {
            super.onClick(view);
        }
    }

    /**
     * Maps a section letter to its first row index in the list currently shown. setListData
     * rebuilds it and getPositionForSection reads it.
     */
    Map<String, Integer> sectionsPos = new HashMap<>(0);

    @Override
    public void onDestroyView() {
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Removes the side selector's dialog text view from the window manager before the
        // fragment's view is torn down.
        windowManager.removeView(sideSelector.getDialogText());
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the fragment becomes hidden while still attached, the search box loses focus and
        // the keyboard is closed.
        if (!isVisibleToUser && !isDetached()) {
            searchEditView.clearFocus();
            imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * With a null listener, row taps in single-select mode and OK report nothing.
     */
    public void setListener(ContactsListener listener) {
        this.listener = listener;
    }

    /**
     * Binds staff rows with letter headers and maps side-selector letters to row positions.
     */
    public class Adapter extends DataAdapter<Staff> implements SectionIndexer {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final Staff staff = dataSource.get(i);
            final ViewHolder viewHolder;
            if (view == null) {
                view = getLayoutInflater(null).inflate(R.layout.contacts_item, null);
                viewHolder = new ViewHolder();
                assert view != null;
                viewHolder.headerLabel = (TextView) view.findViewById(R.id.contacts_item_header);
                viewHolder.checkBox = (CheckBox) view.findViewById(R.id.contacts_check);
                viewHolder.avatarView = (ImageView) view.findViewById(R.id.contacts_item_avatarView);
                viewHolder.nameLabel = (TextView) view.findViewById(R.id.contacts_item_name);
                viewHolder.posLabel = (TextView) view.findViewById(R.id.contacts_item_pos);

                if (!multiSelect) {
                    viewHolder.checkBox.setVisibility(View.GONE);
                }
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The checkbox is reset from the model on every bind because row views are recycled.
            if (multiSelect) {
                viewHolder.checkBox.setChecked(staff.checked);
            }

            // A header shows the sec only on the first row of each run, following the same rule
            // setListData uses for positions.
            if (i == 0) {
                viewHolder.headerLabel.setVisibility(View.VISIBLE);
                viewHolder.headerLabel.setText(staff.sec);
            } else {
                Staff previous = dataSource.get(i - 1);
                if (staff.sec.equals(previous.sec)) {
                    viewHolder.headerLabel.setVisibility(View.GONE);
                } else {
                    viewHolder.headerLabel.setVisibility(View.VISIBLE);
                    viewHolder.headerLabel.setText(staff.sec);
                }
            }
            avatarController.setAvatarViewByUrl(staff.avatarUrl, viewHolder.avatarView);
            viewHolder.nameLabel.setText(staff.nick);
            viewHolder.posLabel.setText(staff.post);
            return view;
        }

        class ViewHolder {
            TextView headerLabel;
            CheckBox checkBox;
            ImageView avatarView;
            TextView nameLabel;
            TextView posLabel;
        }

        @Override
        public int getPositionForSection(int i) {
            // i is a character code, so 66 looks up "B" and returns that section's first row, or
            // -1 if no staff start with B.
            Integer position = sectionsPos.get(String.valueOf((char) i));
            if (position != null) {
                return position;
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            // One single-letter string per SideSelector.ALPHABET entry, in the same order.
            String[] chars = new String[SideSelector.ALPHABET.length];
            for (int i = 0; i < SideSelector.ALPHABET.length; i++) {
                chars[i] = String.valueOf(SideSelector.ALPHABET[i]);
            }
            return chars;
        }
    }
}
