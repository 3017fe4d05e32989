/*
 * Shows staff members in a grid, each with avatar, nickname and delete button, and keeps a
 * caller-supplied TextView showing the member count followed by a localized unit. The delete
 * button removes matching entries from the adapter's list and calls setList, which refreshes the
 * count and redraws the grid. Avatars are loaded through the caller's AvatarController.
 */
package com.pelrotia.vantop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.models.Staff;

import java.util.Iterator;
import java.util.List;

public class UserGridAdapter extends BaseAdapter {
    private List<Staff> list;

    public List<Staff> getList() {
        return list;
    }

    /**
     * A null list leaves the count text unchanged but still notifies; a count of 0 clears the
     * text, and 3 gives "3" followed by the people string.
     */
    public void setList(List<Staff> list) {
        this.list = list;
        if(list!=null) {
            int count = getCount();
            mCountTv.setText(count == 0 ? "" : String.valueOf(count) + context.getResources().getString(R.string.people));
        }
        notifyDataSetChanged();
    }

    private Context context;
    private TextView mCountTv;
    private AvatarController avatarController;

    /**
     * Sets the count text with the same rule as setList but does not notify; mCountTv must be
     * non-null whenever the list is non-null.
     */
    public UserGridAdapter(Context _context, List<Staff> _list,TextView countTv,AvatarController _avatarController) {
        list = _list;
        context = _context;
        mCountTv=countTv;
        avatarController=_avatarController;
        if(list!=null) {
            int count = getCount();
            mCountTv.setText(count == 0 ? "" : String.valueOf(count) + context.getResources().getString(R.string.people));
        }
    }


    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Requires a non-null list and a position below its size.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_user_item, null);
            assert convertView != null;
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Captured by the delete listener so the click removes the staff this view currently
        // shows.
        final Staff staff=list.get(position);
        avatarController.setAvatarViewByUrl(staff.avatarUrl, viewHolder.ItemImage);
        viewHolder.tvName.setText(staff.nick);
        viewHolder.btnDeleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every entry whose id equals this staff's id; removing through the
                // iterator avoids ConcurrentModificationException. setList updates mCountTv.
                Iterator<Staff> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final Staff s=iterator.next();
                    // Every entry's id must be non-null, since equals is called on it.
                    if (s.id.equals(staff.id)){
                        iterator.remove();
                        // Passes the same list back, so it only refreshes the count and notifies;
                        // it runs once per matching entry.
                        setList(list);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Child views cached once per inflated row; the ids must exist in grid_user_item.
     */
    public class ViewHolder {
        ImageView ItemImage;
        ImageView btnDeleteUser;
        TextView tvName;


        public ViewHolder(View view) {
            ItemImage = (ImageView) view.findViewById(R.id.ItemImage);
            btnDeleteUser = (ImageView) view.findViewById(R.id.btn_delete_user);
            tvName = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
