/*
 * Builds one equal-width title per TabInfo and draws a marker under them. The marker is placed
 * from the pager's scroll offset once one is known, and from the current tab otherwise. init has
 * to run first, as it sets the tabs and the pager that taps and drawing use. Whoever drives the
 * pager passes its scroll offset to onScrolled and its new page to onSwitched. A tap only calls
 * setCurrentItem; the selected title changes when onSwitched or setCurrentTab is called.
 */
package com.pelrotia.vantop.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrotia.vantop.R;

import java.util.List;

/**
 * The tab strip above a ViewPager: one title per TabInfo, the current one selected, and a footer
 * line whose marker follows the pager as it scrolls. Tapping a title turns the pager to it.
 */
public class TitleIndicator extends LinearLayout implements View.OnClickListener {

    private final float titlePadding;
    private final float clipPadding;
    private final ColorStateList textColor;
    private final float textSizeNormal;
    private final float textSizeSelected;
    private final float footerLineHeight;
    private final float footerTriangleHeight;
    private final Paint footerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    private List<TabInfo> tabs;
    private ViewPager pager;
    private int currentTab;
    /** The pager's scroll offset as onScrolled last gave it; -1 before the first scroll. */
    private int scrollX = -1;

    public TitleIndicator(Context context) {
        this(context, null);
    }

    public TitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleIndicator);
        titlePadding = a.getDimension(R.styleable.TitleIndicator_titlePadding, 10 * density);
        clipPadding = a.getDimension(R.styleable.TitleIndicator_clipPadding, 0);
        ColorStateList colors = a.getColorStateList(R.styleable.TitleIndicator_textColor);
        textColor = colors != null ? colors : getResources().getColorStateList(R.color.tab_indicator_text);
        textSizeNormal = a.getDimension(R.styleable.TitleIndicator_textSizeNormal, 15 * density);
        // With no selected size set, selection changes only the colour.
        textSizeSelected = a.getDimension(R.styleable.TitleIndicator_textSizeSelected, textSizeNormal);
        footerLineHeight = a.getDimension(R.styleable.TitleIndicator_footerLineHeight, 2 * density);
        // The footer takes the text colour of the selected state unless a footer colour is set.
        footerPaint.setColor(a.getColor(R.styleable.TitleIndicator_footerColor, textColor.getColorForState(SELECTED_STATE_SET, 0)));
        // 0 draws no triangle.
        footerTriangleHeight = a.getDimension(R.styleable.TitleIndicator_footerTriangleHeight, 0);
        a.recycle();
    }

    /**
     * One title for each tab, startPos selected; a tap on a title turns pager to it.
     */
    public void init(int startPos, List<TabInfo> tabs, ViewPager pager) {
        this.tabs = tabs;
        this.pager = pager;
        // Clears earlier titles, so init can run again with other tabs.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tabs.size(); i++) {
            View tab = inflater.inflate(R.layout.title_flow_indicator, this, false);
            TextView title = (TextView) tab.findViewById(R.id.tab_title);
            title.setText(tabs.get(i).getName());
            title.setTextColor(textColor);
            title.setPadding((int) titlePadding, (int) titlePadding, (int) titlePadding, (int) titlePadding);
            // The tag is the index that onClick turns the pager to.
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Width 0 and weight 1 give every title the same width, the getWidth() / count that
            // dispatchDraw uses for the marker.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Until the next onScrolled, the marker is placed by the current tab.
        scrollX = -1;
        setCurrentTab(startPos);
    }

    @Override
    public void onClick(View v) {
        pager.setCurrentItem((Integer) v.getTag());
    }

    /**
     * scrollX is the pager's offset, (page width + margin) * page + the drag within the page.
     */
    public void onScrolled(int scrollX) {
        this.scrollX = scrollX;
        invalidate();
    }

    public void onSwitched(int position) {
        setCurrentTab(position);
    }

    public void setCurrentTab(int position) {
        currentTab = position;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            // The sizes are in pixels, as getDimension gave them, hence COMPLEX_UNIT_PX below.
            tab.setSelected(i == position);
            ((TextView) tab.findViewById(R.id.tab_title)).setTextSize(TypedValue.COMPLEX_UNIT_PX, i == position ? textSizeSelected : textSizeNormal);
        }
        invalidate();
    }

    /**
     * Retitles the tab whose TabInfo has the id given.
     */
    public void updateTitle(int id, String title) {
        // Before init there are no tabs and nothing changes; every tab with that id is retitled,
        // in its TabInfo and in its view.
        for (int i = 0; tabs != null && i < tabs.size(); i++) {
            if (tabs.get(i).getId() == id) {
                tabs.get(i).setName(title);
                ((TextView) getChildAt(i).findViewById(R.id.tab_title)).setText(title);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = getChildCount();
        // With no titles there is no marker, and the division below is never reached.
        if (count == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / count;
        float pageWidth = pager == null ? 0 : pager.getWidth() + pager.getPageMargin();
        // An indicator 1080 wide with 3 tabs gives tabWidth 360. A pager 1080 wide with no margin,
        // at scrollX 1620 (halfway between pages 1 and 2), puts the marker at 1620 / 1080 * 360 =
        // 540. A page width of 0, or no scroll yet, falls back to currentTab * 360.
        float left = scrollX < 0 || pageWidth == 0 ? currentTab * tabWidth : scrollX / pageWidth * tabWidth;
        float bottom = getHeight();
        // clipPadding narrows the line by that much on each side; the line lies along the bottom
        // edge.
        canvas.drawRect(left + clipPadding, bottom - footerLineHeight, left + tabWidth - clipPadding, bottom, footerPaint);
        if (footerTriangleHeight > 0) {
            float center = left + tabWidth / 2;
            float top = bottom - footerLineHeight;
            path.reset();
            // A triangle on top of the line, centred on the marker, its base twice its height and
            // its point upward.
            path.moveTo(center - footerTriangleHeight, top);
            path.lineTo(center + footerTriangleHeight, top);
            path.lineTo(center, top - footerTriangleHeight);
            path.close();
            canvas.drawPath(path, footerPaint);
        }
    }
}
