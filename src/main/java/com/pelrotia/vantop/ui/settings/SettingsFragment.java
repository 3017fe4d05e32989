/*
 * Builds the "my" settings screen: a ListView with a weather header, a footer holding a logout
 * text, and six rows built from a table of resource ids. onActivityCreated turns the table into
 * maps, hands them to the inner ListAdapter and wires the clicks. The adapter's setContentView
 * draws each row and tags it with the row's string resource id, and the click listener switches on
 * that tag to choose what to open. The push message row shows a toggle whose changes turn the push
 * service on or off through the controller.
 */
package com.pelrotia.vantop.ui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelrotia.vantop.NetSilentAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.GroupListViewAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.ui.my.WeatherFragment;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class SettingsFragment extends ActionBarFragment {

    @InjectView(R.id.group_list)
    ListView listView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.settings);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setVisibility(View.GONE);
        titleView.setText(R.string.my);
        // Each row is {left drawable, text string, right drawable}, where -1 in the third column
        // means no right image; only the push message row has one, and setContentView hides it
        // behind a toggle.
        int[][] dataArr = {{R.drawable.wg_sz_icon, R.string.push_message, R.drawable.wg_sz_on},
                {R.drawable.wg_sz_icon_1, R.string.password_change, -1},
                {R.drawable.wg_sz_icon_2, R.string.language_settings, -1},
                {R.drawable.icon_my_collection_img, R.string.collection_me, -1},
                {R.drawable.anzhuo, R.string.checkUpdate, -1},
                {R.drawable.wg_sz_icon_4, R.string.about, -1}};

        // One map per table row, keyed leftImage, content and rightImage; setContentView reads
        // these exact keys, so renaming one here yields a null that fails when it is unboxed to an
        // int.
        List<Map<String, Integer>> dataSource = new ArrayList<>();
        for (int[] res : dataArr) {
            Map<String, Integer> map = new HashMap<>();
            map.put("leftImage", res[0]);
            map.put("content", res[1]);
            map.put("rightImage", res[2]);
            dataSource.add(map);
        }
        WeatherFragment weatherFragment = new WeatherFragment();
        View weatherView=getLayoutInflater(null).inflate(R.layout.weather_header_view,null,false);
        listView.addHeaderView(weatherView);
        View footView=getLayoutInflater(null).inflate(R.layout.weather_foot_view,null,false);
        listView.addFooterView(footView);
        // Taps on out_txt go straight to the logout dialog; taps elsewhere in the footer reach
        // onItemClick with id -1 and a non-zero position and are ignored.
        TextView outTxt=(TextView)footView.findViewById(R.id.out_txt);
        outTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.logoutDialog();
            }
        });
        // Runs after the header view has been added to the list, putting the weather fragment into
        // the header_container view.
        controller.replaceFragment(R.id.header_container, weatherFragment);
        final ListAdapter adapter = new ListAdapter(dataSource, null, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops a tap that the controller judges too soon after the previous one, so a
                // double tap does not push two fragments.
                if(controller.isFastDoubleClick()){
                    return;
                }

                // Header and footer rows report id -1; position 0 is the weather header
                if(id==-1) {
                    if (position == 0) {
                        // Tapping the weather header adds a profile fragment with fade animations
                        // and puts it on the back stack, so Back returns here.
                        controller.ftAdd(controller.ftFadeAnimations(),new ProfileFragment(),null).addToBackStack(null).commit();
                    }
                }else{
                    // setContentView tags each row's content view with its string resource id,
                    // e.g. R.string.language_settings for the third row, which pushes
                    // LanguageFragment; the push message id has no case and falls to default, so
                    // only its toggle acts.
                    GroupListViewAdapter.ViewHolder viewHoder = (GroupListViewAdapter.ViewHolder) view.getTag();
                    switch ((Integer) viewHoder.contentView.getTag()) {
                        case R.string.password_change:
                            controller.pushFragment(new PassChangeFragment());
                            break;
                        case R.string.language_settings:
                            controller.pushFragment(new LanguageFragment());
                            break;
                        case R.string.collection_me:
                            controller.pushFragment(new CollectionFragment());
                            break;
                        case R.string.feedback:
                            controller.pushFragment(new FeedbackFragment());
                            break;
                        case R.string.checkUpdate:
                            controller.upgrade(true);
                            break;
                        case R.string.about:
                            controller.pushFragment(new AboutFragment());
                            break;
                        default:
                            break;
                    }
                }
            }

        });
    }


    /**
     * The same instance binds the rows and listens to the push toggle it puts on the push message
     * row.
     */
    private class ListAdapter extends GroupListViewAdapter<Map<String, Integer>, Void> implements CompoundButton.OnCheckedChangeListener {

        ListAdapter(List<Map<String, Integer>> data, List<Void> headerData, Context context) {
            super(data, headerData, context);
        }

        @Override
        public int numberOfRowsInSection() {
            return 3;
        }

        @Override
        public int numberOfSectionsInRow(int row) {
            return row == 0 ? 4 : row == 1 ? 5 : 1;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking enables the push service; unchecking disables it and also sends push(true,
            // "") from a background NetSilentAsyncTask whose result is not used.
            if (isChecked) {
                controller.enablePushService();
            } else {
                controller.disablePushService();
                new NetSilentAsyncTask<Void>(context) {
                    @Override
                    protected Void doInBackground() throws Exception {
                        net().push(true, "");
                        return null;
                    }
                }.execute();
            }
        }

        /**
         * The row is inflated without a parent, which is what the InflateParams lint suppression
         * covers.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getListItemView() {
            return LayoutInflater.from(context).inflate(R.layout.settings_list_item, null);
        }

        @Override
        protected int bgRes(int state, View contentView, int pos) {
            // Every row gets the same gray background, whatever its state or position.
            return R.drawable.cell_gray_new;
        }

        /**
         * Left empty, so group headers get no content of their own.
         */
        @Override
        public void setHeaderView(View headerView, int pos) {

        }

        @Override
        public void setContentView(View contentView, int pos) {
            Map<String, Integer> data = dataSource.get(pos);
            ImageView leftImage = (ImageView) contentView.findViewById(R.id.gi_leftImage),
                    rightImage = (ImageView) contentView.findViewById(R.id.gi_rightImage);
            ToggleButton settingSwitch = (ToggleButton) contentView.findViewById(R.id.gi_switch);
            TextView textView = (TextView) contentView.findViewById(R.id.gi_text);
            View lineView=contentView.findViewById(R.id.line_view);
            // The divider is hidden on pos 3, the collection row, and on the last position
            // getCount reports, and shown everywhere else; setting both states keeps a view from
            // carrying over an earlier visibility.
            if(pos == 3 || pos == getCount()-1) {
                lineView.setVisibility(View.GONE);
            } else {
                lineView.setVisibility(View.VISIBLE);
            }
            leftImage.setImageResource(data.get("leftImage"));
            textView.setText(context.getString(data.get("content")));
            // The string id becomes the view's tag, read back on the next line and by the item
            // click switch.
            contentView.setTag(data.get("content"));
            if ((Integer) contentView.getTag() == R.string.push_message) {
                rightImage.setVisibility(View.GONE);
                settingSwitch.setVisibility(View.VISIBLE);
                // The listener is attached before setChecked, so setChecked calls onCheckedChanged
                // whenever it changes the toggle's state, enabling or disabling push on the
                // controller during binding.
                settingSwitch.setOnCheckedChangeListener(this);
                // receivePush "no" unchecks the toggle; any other value, null included, checks it.
                String receivePush = controller.account().receivePush;

                if ("no".equals(receivePush)) {
                    settingSwitch.setChecked(false);
                } else {
                    settingSwitch.setChecked(true);
                }

            } else {
                rightImage.setVisibility(View.VISIBLE);
                settingSwitch.setVisibility(View.GONE);
                // A -1 from the table is skipped, leaving rightImage with whatever drawable the
                // layout or an earlier binding gave it.
                int r = data.get("rightImage");
                if (r >= 0) {
                    rightImage.setImageResource(r);
                }

            }
        }
    }
}
