/*
 * Lays out a flat list as consecutive groups and gives each position a cap state (top, bottom,
 * middle or single item) that picks its background, top margin and header visibility. setItemState
 * walks the group sizes reported by numberOfRowsInSection and numberOfSectionsInRow and fills
 * itemState by position; items left over after the last group form one trailing group. getView
 * reads that state, lets the subclass fill the content through setContentView, and asks
 * getHeaderIndexForPosition which group a first item belongs to before calling setHeaderView. The
 * constructor runs setItemState, so subclass overrides of the two count methods run before the
 * subclass's own fields are assigned, and dataSource must already be non-null when the group count
 * is above zero.
 */
package com.pelrotia.vantop.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelrotia.vantop.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GroupListViewAdapter<T, K> extends BaseAdapter {

    protected List<T> dataSource;
    protected List<K> headerDataSource;
    protected Context context;

    /**
     * Cap-state codes stored in itemState; getView and bgRes switch on the literals 1 to 4, so
     * these values must not change.
     */
    final Integer TOP_CAP = 1;
    final Integer BOTTOM_CAP = 2;
    final Integer NO_CAP = 3;
    final Integer TOP_AND_BOTTOM = 4;

    /**
     * Keys are 0-based adapter positions; setItemState overwrites entries but never removes them.
     */
    Map<Integer, Integer> itemState;

    @SuppressLint("UseSparseArrays")
    public GroupListViewAdapter(List<T> data, List<K> headerData, Context context) {
        dataSource = data;
        headerDataSource = headerData;
        this.context = context;
        itemState = new HashMap<Integer, Integer>();
        setItemState();
    }

    /**
     * Returns the number of groups; setItemState and getHeaderIndexForPosition both loop over this
     * count.
     */
    public abstract int numberOfRowsInSection();

    /**
     * Size of the group at rowIndex; a size of 0 places no positions.
     */
    public abstract int numberOfSectionsInRow(int rowIndex);

    /**
     * Called on every bind before the background and margins are applied, so those settings win
     * over anything set here.
     */
    public abstract void setContentView(View contentView, int pos);

    /**
     * Must return a new view containing ids group_item_content and group_item_sectionHeader;
     * getView looks both up once and caches them in the tag.
     */
    public abstract View getListItemView();

    /**
     * Called only for a group's first item, and pos is the group index, not the list position; the
     * default does nothing.
     */
    public void setHeaderView(View headerView, int pos) {

    }

    @Override
    public int getCount() {
        return this.dataSource == null ? 0 : this.dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    public static class ViewHolder {
        public View headerView;
        public View contentView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = getListItemView();
            viewHolder = new ViewHolder();
            viewHolder.contentView = convertView.findViewById(R.id.group_item_content);
            viewHolder.headerView = convertView.findViewById(R.id.group_item_sectionHeader);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Every position needs a state here, since unboxing a missing entry throws
        // NullPointerException; changes to dataSource must therefore go through
        // notifyDataSetChanged.
        int currentState = itemState.get(position);

        setContentView(viewHolder.contentView, position);

        LinearLayout.LayoutParams param;
        // New params on each bind keep a recycled view from carrying over the previous row's
        // margin; at density 2.0 the overlap below is -(int)4.0 = -4 px.
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Overlap adjacent cells so their borders do not double up
        param.setMargins(0, -(int) (context.getResources().getDisplayMetrics().density * 2), 0, 0);
        viewHolder.contentView.setBackgroundResource(bgRes(currentState, viewHolder.contentView, position));
        // States 1 and 4 open a group, so they get a zero top margin and no overlap with the row
        // above; 2 and 3 keep the negative margin.
        switch (currentState) {
            case 1:
                viewHolder.headerView.setVisibility(View.VISIBLE);
                param.setMargins(0, 0, 0, 0);
                viewHolder.contentView.setLayoutParams(param);

                break;
            case 2:
                viewHolder.contentView.setLayoutParams(param);
                viewHolder.headerView.setVisibility(View.GONE);
                break;
            case 3:
                viewHolder.headerView.setVisibility(View.GONE);
                viewHolder.contentView.setLayoutParams(param);
                break;
            case 4:
                viewHolder.headerView.setVisibility(View.VISIBLE);
                param.setMargins(0, 0, 0, 0);
                viewHolder.contentView.setLayoutParams(param);
                break;
        }
        // Only TOP_CAP gets header content; the header that case 4 made visible is hidden again
        // here.
        if (currentState == 1) {
            setHeaderView(viewHolder.headerView, getHeaderIndexForPosition(position));
        } else {
            viewHolder.headerView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Unknown states fall back to cell_gray; subclasses may override, and this version ignores
     * contentView and pos.
     */
    protected int bgRes(int currentState, View contentView, int pos) {
        int bgResource = R.drawable.cell_gray;

        switch (currentState) {
            case 1:
                bgResource = R.drawable.cell_top_gray;
                break;
            case 2:
                bgResource = R.drawable.cell_bottom_gray;
                break;
            case 3:
                bgResource = R.drawable.cell_gray;
                break;
            case 4:
                bgResource = R.drawable.cell_top_bottom_gray;
                break;
        }


        return bgResource;
    }

    // Assigns each position a cap state depending on where it sits within its group
    public void setItemState() {
        // heightKey is the next position to assign and ends as the number of positions placed.
        Integer heightKey = 0;
        Integer rowCount = numberOfRowsInSection();
        if (rowCount == 0) {
            return;
        }
        for (int i = 0; i < rowCount; i++) {
            Integer groupSize = numberOfSectionsInRow(i);
            for (int j = 0; j < groupSize; j++) {
                // Cuts a group short when the list runs out: for sizes 3 and 4 with 5 items,
                // positions 0 to 4 get TOP, NO, BOTTOM, TOP, NO, and the fix below turns position
                // 4 into TOP_AND_BOTTOM.
                if (heightKey == this.dataSource.size()) {
                    break;
                }
                if (j == 0 && groupSize == 1) {
                    this.itemState.put(heightKey++, TOP_AND_BOTTOM);
                } else if (j == 0) {
                    this.itemState.put(heightKey++, TOP_CAP);
                } else if (j == groupSize - 1) {
                    this.itemState.put(heightKey++, BOTTOM_CAP);
                } else {
                    this.itemState.put(heightKey++, NO_CAP);
                }
            }
        }
        // Is -1 when nothing was placed; it is only read when heightKey is above zero.
        Integer lastHeightKey = heightKey - 1;

        // A last state of TOP_CAP or NO_CAP becomes TOP_AND_BOTTOM; topAndBottom4last then being
        // false keeps the trailing group from opening with TOP_CAP. With no item placed by the
        // groups (an empty list), there is no last state to close.
        int currentStateTop = heightKey == 0 ? TOP_AND_BOTTOM : this.itemState.get(lastHeightKey);
        boolean topAndBottom4last = true;

        if (currentStateTop != TOP_CAP && currentStateTop != NO_CAP) {
            topAndBottom4last = true;
        } else {
            this.itemState.put(lastHeightKey, TOP_AND_BOTTOM);
            topAndBottom4last = false;
        }


        // Items not covered by any group form one trailing group
        Integer lastOfKey = this.dataSource.size() - heightKey;
        // Also returns when the groups covered every item, so the trailing loop runs only for
        // leftovers.
        if (heightKey >= this.dataSource.size()) {
            return;
        }
        // With groups of size 2 and 5 items, leftover count 3 gives positions 2, 3 and 4 TOP, NO,
        // BOTTOM; when topAndBottom4last is false the first leftover gets NO_CAP unless it is the
        // only one.
        for (int k = 0; k < lastOfKey; k++) {
            if (lastOfKey == 1) {
                this.itemState.put(heightKey++, TOP_AND_BOTTOM);
            } else if (k == 0 && topAndBottom4last) {
                this.itemState.put(heightKey++, TOP_CAP);
            } else if (k == lastOfKey - 1) {
                this.itemState.put(heightKey++, BOTTOM_CAP);
            } else {
                this.itemState.put(heightKey++, NO_CAP);
            }
        }

    }

    /**
     * Adds group sizes until the running total passes pos: with sizes 2 and 3, pos 3 gives totals
     * 2 and then 5, so it returns 1; a pos beyond all groups returns the group count.
     */
    private int getHeaderIndexForPosition(int pos) {
        int headerCount = numberOfRowsInSection();
        int currentCount = 0;
        int i = 0;
        for (; i < headerCount; i++) {
            currentCount += numberOfSectionsInRow(i);
            if (currentCount > pos)
                break;
        }

        return i;
    }

    @Override
    public void notifyDataSetChanged() {
        // States are rebuilt before the list is told to redraw, so the following getView calls
        // read fresh entries.
        setItemState();
        super.notifyDataSetChanged();
    }
}
