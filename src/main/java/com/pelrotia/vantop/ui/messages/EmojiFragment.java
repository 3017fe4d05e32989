/*
 * Builds the emoji keyboard pages in the constructor from two parallel tables, a name list and a
 * drawable array, matched by index. onViewCreated adds one dot per page, sets a pager whose pages
 * are grids of those cells, and dims every dot but the one for page. Clicks are passed on with the
 * cell's position, which the caller turns into a cell through emojis and page. The static
 * getEmojiContent needs no instance: it scans a text for bracketed word codes and puts a picture
 * span over each code found in the name list.
 */
package com.pelrotia.vantop.ui.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelrotia.vantop.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * The emoji keyboard: pages of emoji, each written in the text as its code, "[name]"; the last cell
 * of a page (text "") deletes. getEmojiContent shows the codes of a text as their pictures.
 */
public class EmojiFragment extends RoboFragment {
    /**
     * Index i in this list goes with IMAGES[i], so both tables must keep the same order and the
     * same length.
     */
    private static final List<String> NAMES = Arrays.asList("weixiao", "haha", "ku", "han", "zan", "ok",
            "woshou", "meigui", "hongxin", "xinsui", "taiyang", "yueliang", "kafei", "dangao", "liwu", "pijiu",
            "shuijiao", "fanu", "haixiu", "zaijian");
    private static final int[] IMAGES = {R.drawable.emoji_weixiao, R.drawable.emoji_haha, R.drawable.emoji_ku,
            R.drawable.emoji_han, R.drawable.emoji_zan, R.drawable.emoji_ok, R.drawable.emoji_woshou,
            R.drawable.emoji_meigui, R.drawable.emoji_hongxin, R.drawable.emoji_xinsui, R.drawable.emoji_taiyang,
            R.drawable.emoji_yueliang, R.drawable.emoji_kafei, R.drawable.emoji_dangao, R.drawable.emoji_liwu,
            R.drawable.emoji_pijiu, R.drawable.emoji_shuijiao, R.drawable.emoji_fanu, R.drawable.emoji_haixiu,
            R.drawable.emoji_zaijian};
    /**
     * With 20 names and a page size of 20, the constructor makes one page of 21 cells: the 20
     * emoji and the delete cell.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Matches "[", one or more word characters, then "]", and captures the word; "[a b]" and "[]"
     * never match.
     */
    private static final Pattern CODE = Pattern.compile("\\[(\\w+)\\]");

    @InjectView(R.id.emojiViewPager)
    ViewPager viewPager;
    @InjectView(R.id.points)
    LinearLayout points;

    /**
     * The pages; each cell has the "text" to write and the "image".
     */
    public List<List<Map<String, Object>>> emojis = new ArrayList<List<Map<String, Object>>>();
    /**
     * The page shown.
     */
    public int page;
    private AdapterView.OnItemClickListener listener;

    public EmojiFragment() {
        // Steps in page-sized blocks: names 0 to 19 go to page 0, names 20 to 39 would go to page
        // 1, and each page ends with its own delete cell.
        for (int i = 0; i < NAMES.size(); i += PAGE_SIZE) {
            List<Map<String, Object>> cells = new ArrayList<Map<String, Object>>();
            for (int j = i; j < Math.min(i + PAGE_SIZE, NAMES.size()); j++) {
                cells.add(cell("[" + NAMES.get(j) + "]", IMAGES[j]));
            }
            // Empty text marks the delete cell; the chat screen's click handler tells it apart
            // from an emoji by that empty text.
            cells.add(cell("", R.drawable.emoji_del));
            emojis.add(cells);
        }
    }

    private static Map<String, Object> cell(String text, int image) {
        Map<String, Object> cell = new HashMap<String, Object>();
        cell.put("text", text);
        cell.put("image", image);
        return cell;
    }

    /**
     * Called with the position of the cell on the page shown.
     */
    public void setListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_emoji, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One dot per page, added in page order, so a dot's index equals its page index for
        // showPoint.
        for (int i = 0; i < emojis.size(); i++) {
            ImageView point = new ImageView(getActivity());
            point.setImageResource(R.drawable.emoji_point);
            point.setPadding(4, 0, 4, 0);
            points.addView(point);
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return emojis.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page is the grid view itself, which is why instantiateItem returns the view
                // it has just added.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GridView grid = (GridView) LayoutInflater.from(container.getContext())
                        .inflate(R.layout.message_emoji_page, container, false);
                // Resource id 0 is never inflated because getView is overridden; each cell shows
                // only its image.
                grid.setAdapter(new ArrayAdapter<Map<String, Object>>(container.getContext(), 0, emojis.get(position)) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled cell view is reused and only its picture is changed.
                        ImageView image = (ImageView) (convertView != null ? convertView
                                : LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_page_item, parent, false));
                        image.setImageResource((Integer) getItem(position).get("image"));
                        return image;
                    }
                });
                grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // With no listener set, clicks are dropped. The position passed on counts
                        // within the grid, not across pages.
                        if (listener != null) {
                            listener.onItemClick(parent, view, position, id);
                        }
                    }
                });
                container.addView(grid);
                return grid;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                page = position;
                showPoint();
            }
        });
        // Restores the page held in the field and marks its dot directly, without waiting for a
        // page change.
        viewPager.setCurrentItem(page);
        showPoint();
    }

    private void showPoint() {
        for (int i = 0; i < points.getChildCount(); i++) {
            // The dot of the shown page is fully opaque and the others are at 30%.
            points.getChildAt(i).setAlpha(i == page ? 1f : 0.3f);
        }
    }

    /**
     * The text with each known emoji code shown as its picture, at the size of the text.
     */
    public static CharSequence getEmojiContent(Context context, String text) {
        SpannableString content = new SpannableString(text);
        // 20dp in pixels: on a display of density 2 each picture is 40 by 40.
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            // An unknown code such as "[foo]" stays as text; a known one such as "[haha]" gets a
            // span over its whole bracketed range.
            int index = NAMES.indexOf(matcher.group(1));
            if (index >= 0) {
                // Each match gets its own drawable instance with its own bounds.
                Drawable image = context.getResources().getDrawable(IMAGES[index]);
                image.setBounds(0, 0, size, size);
                content.setSpan(new ImageSpan(image), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return content;
    }
}
