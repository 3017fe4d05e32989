/*
 * Renders each overtime application, held as a string map from the inherited dataSource, into a
 * recycled row showing applicant name, date, type, time and overtime length. The avatar is loaded
 * through Universal Image Loader with default_photo as the fallback. Tapping the avatar asks the
 * controller to push a profile fragment for that row's staff number.
 */
package com.pelrotia.vantop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.DataAdapter;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.Map;

public class OvertimeApprovalAdapter extends DataAdapter<Map<String, String>> {

    Context context;
    Controller controller;

    public OvertimeApprovalAdapter(Context context, Controller controller) {
        this.context = context;
        this.controller = controller;
    }


    @Override
    @SuppressLint({"InflateParams"})
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflates once per new row with no parent, which the lint suppression covers, and caches
        // the child lookups in the tag so recycled rows skip findViewById.
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.overtime_approval_item, null);
            // Java asserts only run when assertions are enabled, so this is not a runtime check in
            // normal builds.
            assert convertView != null;
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Rebuilt on every bind; memory and disk caching, power-of-two subsampling and RGB_565
        // keep decoded avatars small.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)//设置图片的解码类型
                .showImageOnFail(R.drawable.default_photo) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageForEmptyUri(R.drawable.default_photo)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)  //设置图片的解码类型
                .build();
        // Keys read per row are staffName, date, typeValue, time, overtimeNum, avatarUrl and
        // staffNo.
        final Map<String, String> map = dataSource.get(position);
        viewHolder.applicantNameTxt.setText(map.get("staffName"));
        viewHolder.applicantDataTxt.setText(map.get("date"));
        viewHolder.typeTxt.setText(map.get("typeValue"));
        // The localized label, a colon and two spaces, then the value; a missing key is
        // concatenated as the text null.
        viewHolder.timeTxt.setText(context.getString(R.string.time) + ":  " + map.get("time"));
        viewHolder.overtimeNumTxt.setText(context.getString(R.string.time_length) + ":  " + map.get("overtimeNum"));
        ImageLoader.getInstance().displayImage(map.get("avatarUrl"), viewHolder.applicantImg, options);


        // A new listener is set on each bind, and it captures this row's map, so a recycled view
        // opens the profile for the data it currently shows.
        viewHolder.applicantImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.pushFragment(ProfileFragment.newInstance("org",map.get("staffNo")));
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views looked up once at inflation; ids must exist in
     * overtime_approval_item.
     */
    public class ViewHolder {
        ImageView applicantImg;
        TextView applicantNameTxt;
        TextView applicantDataTxt;
        TextView typeTxt;
        TextView timeTxt;
        TextView overtimeNumTxt;

        public ViewHolder(View view) {
            applicantImg = (ImageView) view.findViewById(R.id.applicant_img);
            applicantNameTxt = (TextView) view.findViewById(R.id.applicant_name_txt);
            applicantDataTxt = (TextView) view.findViewById(R.id.applicant_data_txt);
            typeTxt = (TextView) view.findViewById(R.id.type_txt);
            timeTxt = (TextView) view.findViewById(R.id.time_txt);
            overtimeNumTxt = (TextView) view.findViewById(R.id.overtime_num_txt);
        }
    }
}
