/*
 * Shows a paged, searchable list of announcements and opens the detail screen for a tapped row.
 * Every load goes through loadData, which sends the filter fields (keyword, startDate, endDate)
 * and the page cursor nextId to the server. The reply's "nextId" is kept in returnId and becomes
 * the next cursor when the user pulls up. A cursor of "1" marks a first page, so that reply
 * replaces the list instead of appending to it. First start, searching and pull-down refresh each
 * reset the cursor to "1" before loading.
 */
package com.pelrotia.vantop.ui.announcement;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.base.SearchBaseActivity;
import com.pelrotia.vantop.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Handles both pull directions: pulling down reloads the first page, and pulling up fetches the
 * page named by returnId.
 */
@ContentView(R.layout.activity_announcement_list)
public class AnnouncementListActivity extends SearchBaseActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {
    @InjectView(R.id.listView)
    PullToRefreshListView listView;
    @InjectView(R.id.not_data_rl)
    RelativeLayout notDateRl;
    @InjectView(R.id.data_mark)
    TextView dataMark;
    /**
     * Holds every row loaded so far across pages; item clicks read from its dataSource by row id.
     */
    private Adapter adapter;
    private String startDate = "";
    private String endDate = "";
    /**
     * Page cursor sent with the next request; "1" asks for a first page and tells success to drop
     * the old rows.
     */
    private String nextId = "1";
    public String keyword = "";
    /**
     * Cursor returned by the last reply; empty when the server reports no further page.
     */
    public String returnId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleLayout();
        setTitleText(getResources().getString(R.string.announcement));
        serchContextView.setHint(getResources().getString(R.string.input_title));
        // initEvent must run before initData, because the first reply writes into the adapter that
        // initEvent creates.
        initEvent();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //公告标题
        keyword = "";
        //开始日期
        startDate = "";
        //结束日期
        endDate = "";
        //页数
        nextId = "1";
        // With every filter cleared and the cursor at page one, the first load is unfiltered, the
        // same request a pull-down refresh sends.
        loadData();

    }

    /**
     *
     * 初始化日期
     * @param start true 当前月第一天 false当前月最后一天（本月）
     */
    private void initDate(boolean start) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // true fills startDate with day 1 of the current month and false fills endDate with its
        // last day; the other field is left as it was.
        if (start) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = format.format(calendar.getTime());
        } else {
            // getActualMaximum gives the month's real length, so the end date is the 30th in April
            // and the 29th in a leap-year February.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            endDate = format.format(calendar.getTime());
        }
    }

    private void initEvent() {
        listView.setOnRefreshListener(this);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are looked up by adapter id, not position; an id of -1, which ListView
                // gives header and footer rows, is skipped.
                if (id > -1) {
                    Map<String, String> mapData = adapter.dataSource.get((int) id);
                    String messageNo = mapData.get("messageNo");
                    Intent intent = new Intent(AnnouncementListActivity.this, AnnouncementDetailActivity.class);
                    intent.putExtra("messageNo", messageNo);
                    startActivity(intent);
                }

            }
        });
    }


    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(this) {

            @Override
            protected void success(Map<String, Object> map) throws Exception {
                // Stops the pull indicator as soon as a reply arrives.
                listView.onRefreshComplete();
                List<Map<String, String>> announs = (List<Map<String, String>>) map.get("data");
                returnId = (String) map.get("nextId");
                // An empty cursor means no more pages, so pull-up is turned off; otherwise both
                // pull directions work.
                if (Strings.isEmpty(returnId)) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    listView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                // A missing "data" list leaves the rows and the empty panel as they were.
                if (null != announs) {
                    // Any cursor other than "1" appends a further page to the rows already shown.
                    if ("1".equals(nextId)) { //如果是下拉刷新，清空数据源
                        adapter.dataSource.clear();
                    }
                    adapter.dataSource.addAll(announs);
                    adapter.notifyDataSetChanged();
                    // The no-data panel shows only when no rows remain after the merge.
                    if (adapter.dataSource.size() == 0) {
                        notDateRl.setVisibility(View.VISIBLE);
                    } else {
                        notDateRl.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                /**
                 * 如果请求参数为全部，传""给后台
                 */
                if (getString(R.string.no_time).equals(startDate)) {
                    // The date fields may hold the no_time label text copied from the search
                    // views. They are rewritten in place, so the cleared value also holds for
                    // later pages.
                    startDate = "";
                }
                if (getString(R.string.no_time).equals(endDate)) {
                    endDate = "";
                }
                return net().announcementList(startDate, endDate, keyword, nextId);
            }

            @Override
            protected void showProgress() {
                super.showProgress();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure, so a failed request also stops the pull
                // indicator.
                listView.onRefreshComplete();
                super.onFinally();
            }
        }.execute();
    }

    //条件查询
    @Override
    public void searchRequest() {
        // Filters come from the search views and the cursor returns to page one, so the results
        // replace the list; later pull-up loads keep these filters.
        startDate = startTimeView.getText().toString();
        endDate = endTimeView.getText().toString();
        keyword = serchContextView.getText().toString();
        nextId = "1";
        loadData();
    }

    //刷新，重新加载
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down also drops any active search filters, so the list returns to the unfiltered
        // first page.
        keyword = "";
        startDate = "";
        endDate = "";
        nextId = "1";
        loadData();
    }

    //加载更多
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // With no rows there is no page to continue from, so nothing is requested; otherwise the
        // last reply's cursor becomes the request cursor.
        if (adapter.dataSource.size() > 0) {
            nextId = returnId;
            loadData();
        }
    }


    /**
     * Binds each announcement map to a row with title, date and time, plus a left tile chosen from
     * the attachment's file name.
     */
    public class Adapter extends DataAdapter<Map<String, String>> {
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.announcement_item, null);
                assert convertView != null;
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> map = dataSource.get(position);
            String messageTitle = map.get("messageTitle");
            // Only the last path segment of the attachment URL is tested, so
            // "…/files/notice.pdf?v=2" gives "notice.pdf".
            String filename = getFileName(map.get("messageAttach"));
            viewHolder.announTitle.setText(map.get("messageTitle"));
            viewHolder.announDate.setText(map.get("messageDate"));
            viewHolder.announTime.setText(map.get("messageTime"));
            // The extension checks are case-sensitive. An attachment that is no PDF, JPG or PNG gets
            // the coloured tile, as a row without one does.
            if (filename != null && !"".equals(filename) && filename.endsWith(".pdf")) {  //文件为pdf
                viewHolder.announTxt.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the image view's space in the row layout.
                viewHolder.announImg.setVisibility(View.INVISIBLE);
                viewHolder.announTxt.setBackgroundResource(R.drawable.pdf_ico);
                // Cleared because a recycled row may still hold a title excerpt from the tile
                // case.
                viewHolder.announTxt.setText("");
            } else if (filename == null || "".equals(filename) || !filename.endsWith(".jpg") && !filename.endsWith(".png")) { //没有文件
                viewHolder.announTxt.setVisibility(View.VISIBLE);
                viewHolder.announImg.setVisibility(View.INVISIBLE);
                // A new colour is drawn on every bind, so a row's tile colour changes whenever the
                // row is bound again.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(Utils.dip2px(AnnouncementListActivity.this, 7));
                // The six hex digits get an opaque "ff" alpha prefix and are parsed as a long,
                // since values such as ff1A2B3C exceed Integer.MAX_VALUE; the int cast keeps the
                // bits, giving colour 0xFF1A2B3C.
                long argb = Long.parseLong("ff" + getRandColorCode(), 16);
                drawable.setColor((int) argb);
                viewHolder.announTxt.setBackgroundDrawable(drawable);
                // The tile shows up to three leading characters: "Holiday" shows "Hol", "Hi" shows
                // "Hi", and an empty title shows the announcement string.
                if (messageTitle.length() > 2) {
                    viewHolder.announTxt.setText(messageTitle.substring(0, 3));
                } else if (messageTitle.length() > 0 && messageTitle.length() < 3) {
                    viewHolder.announTxt.setText(messageTitle);
                } else {
                    viewHolder.announTxt.setText(R.string.announcement);
                }
            } else if (filename.endsWith(".jpg") || filename.endsWith(".png")) {//文件为jpg,png
                viewHolder.announTxt.setVisibility(View.INVISIBLE);
                viewHolder.announImg.setVisibility(View.VISIBLE);
                // Cleared because a recycled row may still carry tile text.
                viewHolder.announTxt.setText("");
                // Images are cached in memory and on disk, downsampled by powers of two and
                // decoded as RGB_565 to cut bitmap memory; a failed load or an empty URI shows
                // img_default.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                        .showImageOnFail(R.drawable.img_default)
                        .showImageForEmptyUri(R.drawable.img_default)
                        .considerExifParams(true)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                // The full attachment URL is loaded, not the trimmed file name.
                ImageLoader.getInstance().displayImage(map.get("messageAttach"), viewHolder.announImg, options);
            }
            return convertView;
        }
        /**
         * Caches the row's five child views, looked up once for each inflated row.
         */
        public class ViewHolder {
            TextView announTitle;
            TextView announDate;
            TextView announTime;
            TextView announTxt;
            ImageView announImg;

            public ViewHolder(View view) {
                announTitle = (TextView) view.findViewById(R.id.announ_title);
                announDate = (TextView) view.findViewById(R.id.announ_date);
                announTime = (TextView) view.findViewById(R.id.announ_time);
                announTxt = (TextView) view.findViewById(R.id.announ_txt);
                announImg = (ImageView) view.findViewById(R.id.announ_img);
            }
        }
    }

    /**
     * Only the last path segment is returned, without the URL's query or fragment.
     */
    private String getFileName(String url) {
        Uri uri = Uri.parse(url);
        return uri.getLastPathSegment();
    }

    //随机产生一个6位的RGB的颜色值
    public static String getRandColorCode() {
        String r, g, b;
        Random random = new Random();
        r = Integer.toHexString(random.nextInt(256)).toUpperCase();
        g = Integer.toHexString(random.nextInt(256)).toUpperCase();
        b = Integer.toHexString(random.nextInt(256)).toUpperCase();


        // toHexString gives a single digit for values below 16, so each channel is padded to two
        // digits: 10 becomes "A" and then "0A", which keeps the result at six digits.
        r = r.length() == 1 ? "0" + r : r;
        g = g.length() == 1 ? "0" + g : g;
        b = b.length() == 1 ? "0" + b : b;
        return r + g + b;
    }

}
