/*
 * Shows the user's attendance records as a paged pull-to-refresh list filled from the server.
 * Pull-down, lazyLoad and searchRequest all reset the page cursor to "1" and call loadData, while
 * pull-up continues from the cursor the previous reply returned. loadData cancels any task still
 * running and starts a NetMapAsyncTask: its background step calls attendanceList with the current
 * dates and cursor, and its success step replaces or extends the adapter rows, shows or hides the
 * empty-state layout, and picks the pull mode. The inner Adapter binds each row map's date, time,
 * address, remark and comma-separated picture list to a recycled item view.
 */
package com.pelrotia.vantop.ui.attendances;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.ImageGridviewAdapter;
import com.pelrotia.vantop.api.ImageInfo;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.base.LazyLoadFragment;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.view.NoScrollGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class AttendanceListFragment extends LazyLoadFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    private Adapter adapter;
    private String startDate = "";
    private String endDate = "";
    /**
     * "1" marks the first page: a reply to it clears the rows before adding new ones.
     */
    private String nextId = "1";
    /**
     * Cursor copied from the last reply's "nextId"; onPullUpToRefresh moves it into nextId to
     * request the following page.
     */
    public String returnId = "";
    private UserAccount account;
    private NetMapAsyncTask task;

    @InjectView(R.id.not_data_rl)
    RelativeLayout attRl;

    @InjectView(R.id.data_mark)
    TextView dataMark;


    @Override
    protected int initLayoutId() {
        return R.layout.fragment_attendancelist;
    }

    @Override
    protected void initView(View view) {

    }

    @Override
    protected void initData() {
        account = controller.account();
    }

    @Override
    protected void lazyLoad() {
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        if (start) {
            calendar.add(calendar.MONTH, -1);
            startDate = dateFormat.format(calendar.getTime());

        } else {
            endDate = dateFormat.format(calendar.getTime());
        }
    }

    @Override
    protected void initEvent() {

        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void searchRequest(String type, String startTime, String endTime) {
        startDate = startTime;
        endDate = endTime;
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // More rows are requested only when the list already holds some.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }

    private void loadData() {
        // A new load drops the one in flight, whose reply belongs to the previous query or page.
        if (task != null) {
            task.cancel();
        }
        (task = new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map stringObjectMap) throws Exception {

                listView.onRefreshComplete();
                // If the reply has no "data" entry, the rows and the empty-state layout are left
                // as they were.
                List<Map<String, String>> attendances = (List<Map<String, String>>) stringObjectMap.get("data");
                returnId = (String) stringObjectMap.get("nextId");
                // An empty cursor turns pull-up off and leaves only pull-down. Any other value,
                // such as "5", allows both directions.
                listView.setMode(Strings.isEmpty(returnId) ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                if (attendances != null) {
                    // Any cursor other than "1" appends. For example, a pull-up with returnId "5"
                    // keeps the existing rows and adds the new ones after them.
                    if ("1".equals(nextId)) {
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(attendances);
                    adapter.notifyDataSetChanged();

                    // The empty-state layout depends on the total row count after the merge, not
                    // on the size of this reply.
                    if (adapter.dataSource.size() == 0) {
                        attRl.setVisibility(View.VISIBLE);
                    } else {
                        attRl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected void showProgress() {

            }

            @Override
            protected Map doInBackground() throws Exception {

                // The no_time label that AttendancesFragment.skipFragment passes as both dates is
                // turned into an empty string here before the request. The fields are overwritten
                // too, so later page requests also send empty strings.
                if (getString(R.string.no_time).equals(startDate))
                    startDate = "";
                if (getString(R.string.no_time).equals(endDate))
                    endDate = "";
                return net().attendanceList(startDate, endDate, nextId);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Ends the refresh animation from the final hook as well as in success, then
                // defers to the base class.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }).execute();
    }


    /**
     * Binds rows from dataSource, which loadData fills and clears.
     */
    public class Adapter extends DataAdapter<Map<String, String>> {

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The ViewHolder is stored in the tag of a newly inflated view, so a recycled view
            // skips the findViewById lookups.
            if (convertView == null) {
                convertView = getLayoutInflater(null).inflate(R.layout.attendance_item, null);

                assert convertView != null;
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> attendace = dataSource.get(position);
            // A date D and a time T are shown as "D  T", with two spaces between them.
            viewHolder.attendanceTime.setText(attendace.get("date") + "  " + attendace.get("time"));
            viewHolder.addressView.setText(attendace.get("address"));
            // An empty pictures string hides the grid. Otherwise each bind builds a new
            // ImageGridviewAdapter from the split picture list.
            if ("".equals(attendace.get("pictures"))) {
                viewHolder.imagegridview.setVisibility(View.GONE);
            } else {
                viewHolder.imagegridview.setVisibility(View.VISIBLE);
                ImageGridviewAdapter imageGridviewAdapter = new ImageGridviewAdapter(viewHolder.imagegridview, AttendanceListFragment.this.getActivity(), getImages(attendace));
                viewHolder.imagegridview.setAdapter(imageGridviewAdapter);
            }
            if ("".equals(attendace.get("remark"))) {
                viewHolder.attendanceText.setVisibility(View.GONE);
            } else {
                viewHolder.attendanceText.setVisibility(View.VISIBLE);
                viewHolder.attendanceText.setText(attendace.get("remark"));
            }
            // Every row shows the signed-in account's avatar. Tapping it pushes a ProfileFragment
            // with fade animations onto the back stack.
            AvatarController.setAvatarView(account.avatar, viewHolder.user_photo);
            viewHolder.user_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    controller.ftAdd(controller.ftFadeAnimations(), new ProfileFragment(), null).addToBackStack(null).commit();
                }
            });

            return convertView;
        }

        /**
         * Splits the pictures value on commas and uses each piece as both ImageInfo arguments. For
         * example, "a.jpg,b.jpg" gives two entries.
         */
        public List<ImageInfo> getImages(Map<String, String> daka) {
            List<ImageInfo> mylist = new ArrayList<ImageInfo>();
            String[] arr = daka.get("pictures").split(",");
            for (int i = 0; i < arr.length; i++) {
                ImageInfo info = new ImageInfo(arr[i], arr[i]);
                mylist.add(info);
            }
            return mylist;
        }

        public class ViewHolder {

            TextView attendanceTime;
            TextView attendanceText;
            TextView addressView;
            NoScrollGridView imagegridview;
            ImageView user_photo;

            public ViewHolder(View v) {
                attendanceTime = (TextView) v.findViewById(R.id.attendance_time);
                attendanceText = (TextView) v.findViewById(R.id.attendance_text);
                addressView = (TextView) v.findViewById(R.id.addressView);
                imagegridview = (NoScrollGridView) v.findViewById(R.id.imagegridview);
                user_photo = (ImageView) v.findViewById(R.id.user_photo);
            }


        }
    }
}
