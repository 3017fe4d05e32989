/*
 * Shows the photo of each NewUser in a small icon cell, one cell per list entry in list order.
 * Taps on the grid push that user's profile through the controller. add and remove change the list
 * and redraw the grid, while contains checks membership. The list is used as given, so changes
 * made through getList also show on the next redraw.
 */
package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.api.NewUser;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.view.NoScrollGridView;

import java.util.List;

/**
 * The avatars of the users who praised a post. Users are equal by userid; tapping an avatar
 * opens that user's profile.
 */
public class UserImageGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<NewUser> list;
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .showImageOnFail(R.drawable.default_photo)
            .showImageForEmptyUri(R.drawable.default_photo)
            .build();

    public UserImageGridAdapter(final Controller controller, NoScrollGridView grid, Context context, List<NewUser> list) {
        this.context = context;
        this.list = list;
        // The grid's click listener is set once, here, and reads the list at tap time, so users
        // added or removed later open the right profile.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                controller.pushFragment(ProfileFragment.newInstance("org", UserImageGridAdapter.this.list.get(position).userid));
            }
        });
    }

    public boolean contains(NewUser user) {
        // Membership rests on NewUser's equals.
        return list.contains(user);
    }

    public List<NewUser> getList() {
        return list;
    }

    public void add(NewUser user) {
        list.add(user);
        // Each add or remove redraws the grid at once, so several calls mean several redraws.
        notifyDataSetChanged();
    }

    public void remove(NewUser user) {
        list.remove(user);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NewUser getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The user_icon_small layout's root is itself the ImageView, which is why convertView
            // is cast below with no lookup.
            convertView = LayoutInflater.from(context).inflate(R.layout.user_icon_small, parent, false);
        }
        // A photo is set on every call, so a recycled cell never keeps another user's avatar.
        ImageLoader.getInstance().displayImage(list.get(position).photo, (ImageView) convertView, options);
        return convertView;
    }
}
