/*
 * Feeds a list view from a list of string maps, recycling rows through a ViewHolder kept in each
 * row's tag. getView binds one step: timeline line ends, name, date, the status icon, text and
 * colour through show, the remark, and the avatar through the shared ImageLoader with the options
 * below. It also sets a fresh listener that pushes the step's ProfileFragment through the
 * controller.
 */
package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.List;
import java.util.Map;

/**
 * The approval steps of an application as a timeline: one row per approver with avatar, name,
 * date, decision and remark. A step's status is "0" awaited, "1" approved, "2" refused. Tapping
 * an avatar opens that approver's profile.
 */
public class ApprovalAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Keys read: staffName, date, status, remark, avatarUrl, staffNo.
     */
    private final List<Map<String, String>> approvals;
    private final Controller controller;
    /**
     * Avatars are cached in memory and on disk and subsampled by powers of two. RGB_565 takes 2
     * bytes per pixel instead of 4. default_photo shows for a failed load or an empty URL.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .showImageOnFail(R.drawable.default_photo)
            .showImageForEmptyUri(R.drawable.default_photo)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public ApprovalAdapter(Context context, List<Map<String, String>> approvals, Controller controller) {
        this.context = context;
        this.approvals = approvals;
        this.controller = controller;
    }

    @Override
    public int getCount() {
        return approvals.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return approvals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow order and not the step.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up views only for a new row; a recycled row reuses its holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.approval_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Map<String, String> step = approvals.get(position);
        // The timeline's line runs from the first dot to the last.
        holder.topLine.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        // Example with 3 steps: row 0 hides its top line, row 2 hides its bottom line, row 1 shows
        // both. A single step hides both.
        holder.bottomLine.setVisibility(position == approvals.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        holder.name.setText(step.get("staffName"));
        holder.date.setText(step.get("date"));
        // Any other value, including null, shows the awaiting state.
        String status = step.get("status");
        if ("1".equals(status)) {
            show(holder, R.drawable.approval_adopt_img, R.string.adopted, R.color.adopted_txt);
        } else if ("2".equals(status)) {
            show(holder, R.drawable.approval_refused_img, R.string.refused, R.color.refused_txt);
        } else {
            show(holder, R.drawable.approvaling_state_img, R.string.approvaling, R.color.approvaling_txt);
        }
        String remark = step.get("remark");
        // Hidden when null or empty; the text is still set so a recycled row drops the old remark.
        holder.remark.setVisibility(remark == null || remark.length() == 0 ? View.GONE : View.VISIBLE);
        holder.remark.setText(remark);
        ImageLoader.getInstance().displayImage(step.get("avatarUrl"), holder.avatar, options);
        // Replaced on every bind, so a recycled row opens the profile of the step it now shows;
        // step is final for the capture.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.pushFragment(ProfileFragment.newInstance("org", step.get("staffNo")));
            }
        });
        return convertView;
    }

    /**
     * Sets icon, text and colour together, so a recycled row keeps nothing from its previous
     * status.
     */
    private void show(ViewHolder holder, int point, int explain, int color) {
        holder.point.setImageResource(point);
        holder.explain.setText(explain);
        holder.explain.setTextColor(context.getResources().getColor(color));
    }

    /**
     * Holds the views found once per inflated row, so binding needs no findViewById.
     */
    static class ViewHolder {
        final View topLine;
        final View bottomLine;
        final ImageView point;
        final ImageView avatar;
        final TextView name;
        final TextView date;
        final TextView explain;
        final TextView remark;

        ViewHolder(View view) {
            topLine = view.findViewById(R.id.top_line);
            bottomLine = view.findViewById(R.id.bottom_line);
            point = (ImageView) view.findViewById(R.id.iv_point);
            avatar = (ImageView) view.findViewById(R.id.approval_staff_img);
            name = (TextView) view.findViewById(R.id.approval_name_txt);
            date = (TextView) view.findViewById(R.id.approval_date);
            explain = (TextView) view.findViewById(R.id.status_explain);
            remark = (TextView) view.findViewById(R.id.status_remark);
        }
    }
}
