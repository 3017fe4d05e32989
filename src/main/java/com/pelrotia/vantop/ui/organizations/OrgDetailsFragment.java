/*
 * Shows one organization unit as a fragment: a header built from code traces the unit's parent
 * chain and its child units, and a list below it pages through the unit's staff. onActivityCreated
 * wires the views, builds a reusable pull-up paging task and an adapter, then calls loadData.
 * loadData fetches the unit and calls loadLevelView to rebuild the header. Tapping a unit in the
 * header makes it the current org and calls loadData again. The staff list supports opening a
 * profile and adding a person to a group, and the expand button shows or hides the header with a
 * scale animation.
 */
package com.pelrotia.vantop.ui.organizations;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Org;
import com.pelrotia.vantop.models.OrgData;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class OrgDetailsFragment extends RoboFragment implements View.OnClickListener {

    /**
     * Stores the org as a Serializable argument under "org", which onCreate reads back.
     */
    public static OrgDetailsFragment newInstance(Org org) {
        OrgDetailsFragment fragment = new OrgDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("org", org);
        fragment.setArguments(bundle);
        return fragment;
    }

    @InjectView(R.id.organCompanyName)
    TextView companyNameLabel;
    @InjectView(R.id.org_details_tv)
    TextView nameLabel;
    @InjectView(R.id.org_details_button)
    Button expandButton;
    @InjectView(R.id.org_details_list)
    PullToRefreshListView pullToRefreshView;

    /**
     * Header of the list, inflated in onActivityCreated and rebuilt by loadLevelView; the expand
     * button adds it to listView and removes it again.
     */
    LinearLayout orgLy;

    ListView listView;

    @Inject
    Controller controller;
    @Inject
    InputMethodManager imManager;

    private Adapter adapter;
    private FragmentManager fm;
    private NetEntityAsyncTask task;
    private Org org;
    /**
     * Display density and width, cached in onActivityCreated so that loadLevelView can turn dp
     * values into pixels and wrap rows to the screen.
     */
    private float density;
    private int screenWidth;
    /**
     * Side margins of separators in pixels: 3dp on the top level and 10dp inside the box of child
     * units.
     */
    private int firstLevelLineLRMargin;
    private int secondLevelLineLRMargin;
    /**
     * The header label of the org now shown, drawn in the highlight colour with no click listener;
     * LevelListener moves that state to another label.
     */
    private TextView curTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting org; LevelListener later replaces it with the unit the user taps, so later
        // loads follow the new unit.
        org = (Org) getArguments().getSerializable("org");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.org_details, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fm = controller.fm();

        UserAccount acc = controller.account();
        companyNameLabel.setText(acc.customerName());
        companyNameLabel.setOnClickListener(this);

        nameLabel.setText(org.label);

        // The button starts selected because the header is added to listView below, which matches
        // the expanded state that onClick toggles.
        expandButton.setSelected(true);
        expandButton.setOnClickListener(this);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        firstLevelLineLRMargin = Math.round(3 * density);
        secondLevelLineLRMargin = Math.round(10 * density);

        // One task instance serves every pull-up; loadData cancels it before a full reload.
        task = new NetEntityAsyncTask<OrgData>(getActivity()) {

            @Override
            protected OrgData doInBackground() throws Exception {
                // Uses the id of the last loaded staff as the paging cursor, so the list must not
                // be empty when a pull-up starts; loadData enables pull-up only when the server
                // reports more staff and sends a staff list.
                Staff staff = adapter.dataSource.get(adapter.dataSource.size() - 1);
                return net().organStaffs(org.code, org.pcodes, staff.id);
            }

            @Override
            protected void showProgress() {
            }

            @Override
            protected void success(OrgData orgData) throws Exception {
                refreshComplete();
                if (!CollectionUtils.isEmpty(orgData.staffs)) {
                    adapter.dataSource.addAll(orgData.staffs);
                    adapter.notifyDataSetChanged();
                }
                // Once the server reports no more staff, pull-up is turned off so that no further
                // page is requested.
                if (!orgData.hasStaffs) {
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // The indicator is also reset here, so a failed load does not leave the footer
                // spinning.
                refreshComplete();
                super.onFinally();
            }

            private void refreshComplete() {
                // Guards against a null list view, since the task can finish on its own schedule.
                if (pullToRefreshView != null)
                    pullToRefreshView.onRefreshComplete();
            }
        };

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only pulling up from the end does anything; the pull-down callback is left
                // empty.
                task.execute();
            }
        });
        listView = pullToRefreshView.getRefreshableView();
        orgLy = (LinearLayout) getLayoutInflater(null).inflate(R.layout.org_ly, null);
        listView.addHeaderView(orgLy);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The item id is used as the index into dataSource, and a negative id is skipped;
                // the double-click check stops two profiles being pushed from one quick double
                // tap.
                if (id >= 0 && !controller.isFastDoubleClick()) {
                    Staff item = adapter.dataSource.get((int) id);
                    controller.pushFragment(com.pelrotia.vantop.ui.profiles.ProfileFragment.newInstance("org", item.id));
                }
            }
        });
        // The first load runs only after the adapter and header exist, because its success handler
        // fills both.
        loadData();
    }

    /**
     * Rebuilds the header in two parts. The parent chain goes into full-width horizontal rows with
     * a separator after each entry except the last, and a new row starts when the next entry would
     * pass orgWidth. The child units go into a padded box below, with the same wrapping against a
     * narrower width. With a 720 px screen at density 2, orgWidth is 720 - 40 = 680 and lowerWidth
     * is 680 - 40 = 640.
     */
    private void loadLevelView(OrgData orgData) {
        // Cleared first; levelTextView sets it again when it builds the label of the current org.
        curTextView = null;
        orgLy.removeAllViews();
        // An UNSPECIFIED spec lets each view report its natural width, which is all the wrapping
        // arithmetic needs.
        int mSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        LinearLayout horizontalView = levelHorizontalView();
        orgLy.addView(horizontalView);
        orgLy.measure(mSpec, mSpec);

        final int orgWidth = screenWidth - Math.round(20 * density);

        List<Org> heighers = new ArrayList<Org>();
        if (orgData.parents != null)
            heighers.addAll(orgData.parents);
        if (heighers.size() > 0) {
            // The title shows the first parent in orgData.parents, in place of the org label set
            // in onActivityCreated.
            nameLabel.setText(heighers.get(0).label);
        }

        int w = 0, lineWidth = 0;
        final int size = heighers.size();
        for (int i = 0; i < size; i++) {
            Org heigher = heighers.get(i);
            View lineView = i < size - 1 ? firstLevelLineView() : null;
            if (lineView != null) {
                // All separators use the same image, so the width is measured once and reused: the
                // image width plus both margins.
                if (lineWidth == 0) {
                    lineView.measure(mSpec, mSpec);
                    lineWidth = lineView.getMeasuredWidth() + firstLevelLineLRMargin * 2;
                }
                w += lineWidth;
            }
            TextView tv = levelTextView(heigher);
            // Leaves room for a separator so that one long label cannot fill a row by itself.
            tv.setMaxWidth(orgWidth - lineWidth);
            tv.measure(mSpec, mSpec);
            w += tv.getMeasuredWidth();
            // Wraps the row. For example, with w at 600, a 20 px separator and a 90 px label, the
            // total is 710 > 680, so a new row starts and w becomes 90 + 20 = 110.
            if (w > orgWidth) {
                w = tv.getMeasuredWidth() + lineWidth;
                horizontalView = levelHorizontalView();
                orgLy.addView(horizontalView);
            }
            horizontalView.addView(tv);
            if (lineView != null)
                horizontalView.addView(lineView);
        }

        if (orgData.nodes != null) {
            View lineView = levelLineView();
            lineView.measure(mSpec, mSpec);
            // Only the left margin counts here, because levelLineView sets no right margin.
            lineWidth = lineView.getMeasuredWidth() + firstLevelLineLRMargin;
            // The connector to the child box is kept on the last parent row only when it still
            // fits; otherwise it is left out and no new row is made for it.
            if (w + lineWidth <= orgWidth)
                horizontalView.addView(lineView);
            LinearLayout lowerView = secondLevelParentView();
            orgLy.addView(lowerView);
            horizontalView = levelHorizontalView();
            horizontalView.setVerticalGravity(Gravity.CENTER_VERTICAL);
            lowerView.addView(horizontalView);
            // The box pads 10dp on each side, so 20dp is taken off orgWidth for the child rows.
            final int lowerWidth = orgWidth - Math.round(20 * density);
            w = lineWidth = 0;
            for (Org lower : orgData.nodes) {
                // A separator goes in front of each label except the first one in a row, because w
                // is 0 only at the start of a row.
                lineView = w > 0 ? secondLevelLineView() : null;
                if (lineView != null) {
                    if (lineWidth == 0) {
                        lineView.measure(mSpec, mSpec);
                        lineWidth = lineView.getMeasuredWidth() + secondLevelLineLRMargin * 2;
                    }
                    w += lineWidth;
                }
                TextView tv = levelTextView(lower);
                tv.setMaxWidth(lowerWidth);
                tv.measure(mSpec, mSpec);
                w += tv.getMeasuredWidth();
                // When a label does not fit, the separator for it is dropped and the label starts
                // a new row by itself. For example, with w at 600, a 40 px separator and a 60 px
                // label, the total is 700 > 640, so w becomes 60.
                if (w > lowerWidth) {
                    w = tv.getMeasuredWidth();
                    lineView = null;
                    horizontalView = levelHorizontalView();
                    horizontalView.setVerticalGravity(Gravity.CENTER_VERTICAL);
                    lowerView.addView(horizontalView);
                }
                if (lineView != null)
                    horizontalView.addView(lineView);
                horizontalView.addView(tv);
            }
        }
    }


    private LinearLayout levelHorizontalView() {
        LinearLayout ly = new LinearLayout(getActivity());
        ly.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ly.setOrientation(LinearLayout.HORIZONTAL);
        return ly;
    }

    private View levelLineView() {
        ImageView lineView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineView.setLayoutParams(lp);
        lineView.setImageResource(R.drawable.wg_xx_middle_icon_1);
        lp.setMargins(firstLevelLineLRMargin, Math.round(8 * density), 0, 0);
        return lineView;
    }

    private TextView levelTextView(Org item) {
        TextView textView = new TextView(getActivity());
        textView.setTag(item);
        textView.setText(item.label);
        // Counts as the current unit only when both code and pcodes match; a label with either one
        // null is never highlighted.
        if (item.code != null && item.code.equals(org.code) && item.pcodes != null && item.pcodes.equals(org.pcodes)) {
            textView.setTextColor(getResources().getColor(R.color.org_blur));
            curTextView = textView;
        } else {
            textView.setTextColor(getResources().getColor(R.color.font));
            // Every other label is clickable and routes through LevelListener to switch the shown
            // unit.
            textView.setOnClickListener(levelListener);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setSingleLine();
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private View firstLevelLineView() {
        ImageView lineView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineView.setLayoutParams(lp);
        lineView.setImageResource(R.drawable.wg_xx_middle_icon);
        lp.setMargins(firstLevelLineLRMargin, Math.round(6 * density), firstLevelLineLRMargin, 0);
        return lineView;
    }

    /**
     * The 10dp left and right padding set here is the 20dp that loadLevelView takes off orgWidth
     * for lowerWidth.
     */
    private LinearLayout secondLevelParentView() {
        LinearLayout ly = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ly.setLayoutParams(lp);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.setBackgroundResource(R.drawable.org_details_second_bg);
        ly.setPadding(Math.round(10 * density), Math.round(6 * density), Math.round(10 * density), Math.round(6 * density));
        return ly;
    }

    private View secondLevelLineView() {
        ImageView lineView = new ImageView(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lineView.setLayoutParams(lp);
        lineView.setImageResource(R.drawable.wg_xx_middle_icon_2);
        lp.setMargins(secondLevelLineLRMargin, 0, secondLevelLineLRMargin, 0);
        return lineView;
    }

    @Override
    public void onClick(View view) {
        if (view == companyNameLabel) {
            // Removes whatever fragment sits in the org_details_container slot and hides the
            // keyboard; nothing happens if the slot is empty.
            Fragment fragment = fm.findFragmentById(R.id.org_details_container);
            if (fragment != null) {
                controller.ftFadeAnimations().remove(fragment).commit();
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        } else {
            expandButton.setSelected(!expandButton.isSelected());
            if (expandButton.isSelected()) {
                // Scales height from 0 to 1 for 150 ms; the header goes back into the list in the
                // same step, so it shows while the animation runs.
                ScaleAnimation showAnimation = new ScaleAnimation(1, 1, 0, 1);
                showAnimation.setDuration(150);
                orgLy.startAnimation(showAnimation);
                orgLy.setVisibility(View.VISIBLE);
                listView.addHeaderView(orgLy);
            } else {
                ScaleAnimation hideAnimation = new ScaleAnimation(1, 1, 1, 0);
                hideAnimation.setDuration(150);
                // The header is removed only when the animation ends; removing it earlier would
                // cut the shrink animation off.
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        orgLy.setVisibility(View.GONE);
                        listView.removeHeaderView(orgLy);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                orgLy.startAnimation(hideAnimation);
            }
        }
    }

    private void loadData() {
        // Stops any pull-up load so that its page is not appended after the list below is
        // replaced.
        if (task != null)
            task.cancel();
        new NetEntityAsyncTask<OrgData>(getActivity()) {

            @Override
            protected OrgData doInBackground() throws Exception {
                return net().organList(org.level, org.code, org.pcodes);
            }

            @Override
            protected void success(OrgData orgData) throws Exception {
                // The header is rebuilt only when the server reports level data, so the old header
                // stays in place otherwise.
                if (orgData.hasLevel) {
                    loadLevelView(orgData);
                }
                // A full load replaces the staff list rather than appending to it, which is what
                // the paging task relies on for its cursor.
                adapter.dataSource.clear();
                if (orgData.staffs != null) {
                    adapter.dataSource.addAll(orgData.staffs);
                }
                adapter.notifyDataSetChanged();
                if (orgData.hasStaffs && orgData.staffs != null) {
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                } else {
                    pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }
        }.execute();
    }

    /**
     * Binds each Staff to a row with name, post and a join button, reusing views through
     * ViewHolder.
     */
    private class Adapter extends DataAdapter<Staff> implements View.OnClickListener {

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            Staff item = dataSource.get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater(null).inflate(R.layout.org_details_list_item, null);
                assert convertView != null;
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.org_details_list_item_name);
                viewHolder.jobTextView = (TextView) convertView.findViewById(R.id.org_details_list_item_job);
                viewHolder.joinButton = (Button) convertView.findViewById(R.id.joinButton);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameTextView.setText(item.nick);
            viewHolder.jobTextView.setText(item.post);

            viewHolder.joinButton.setSelected(item.hasGroup);
            viewHolder.joinButton.setTag(item);
            // A staff member who already has a group gets no button. The listener is cleared too,
            // because recycled rows may still hold it from an earlier item.
            if (viewHolder.joinButton.isSelected()) {
                viewHolder.joinButton.setVisibility(View.GONE);
                viewHolder.joinButton.setOnClickListener(null);
            } else {
                viewHolder.joinButton.setVisibility(View.VISIBLE);
                viewHolder.joinButton.setBackgroundResource(R.drawable.green_btn_nor);
                viewHolder.joinButton.setOnClickListener(this);
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The staff comes from the button tag that getView set.
            final Staff item = (Staff) view.getTag();
            new NetMapAsyncTask<Map>(getActivity()) {
                @Override
                protected void showProgress() {
                    showProgress(getString(R.string.sending));
                }

                @Override
                protected void success(Map map) throws Exception {
                    // On success the item is marked in place and the list is redrawn, which hides
                    // its button through getView.
                    item.hasGroup = true;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public Map doInBackground() throws Exception {
                    return net().groupStaffsAdd("", Collections.singletonList(item.id));
                }
            }.execute();
        }

        class ViewHolder {
            TextView nameTextView;
            TextView jobTextView;
            Button joinButton;
        }
    }


    private LevelListener levelListener = new LevelListener();

    private class LevelListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Switches to the tapped unit, moves the highlight and the non-clickable state from
            // curTextView to this label, then reloads. The reload rebuilds the header when the
            // server reports level data.
            org = (Org) view.getTag();
            curTextView.setOnClickListener(levelListener);
            curTextView.setTextColor(getResources().getColor(R.color.font));
            curTextView = (TextView) view;
            curTextView.setTextColor(getResources().getColor(R.color.org_blur));
            curTextView.setOnClickListener(null);
            loadData();
        }
    }
}
