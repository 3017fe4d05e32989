/*
 * Feeds a list view of voice clips from a list the caller keeps. Bubble widths are fixed once from
 * the screen width, and getView sizes, labels and tags a row on every call, so a recycled row
 * keeps nothing from its last clip.
 */
package com.pelrotia.vantop.common.record;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrotia.vantop.R;
import com.pelrotia.vantop.common.internal.Recorder;

import java.util.List;

/**
 * The voice clips of a post: a bubble as long as the clip, its seconds and a delete button that
 * carries its Recorder as tag.
 */
public class RecorderAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Recorder> data;
    private final View.OnClickListener deleteListener;
    private final int minWidth;
    private final int maxWidth;

    public RecorderAdapter(Context context, List<Recorder> data, View.OnClickListener deleteListener) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.deleteListener = deleteListener;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Bubbles run from 16% to 60% of the screen width: on a 1080 px screen, 172 to 648 px.
        minWidth = (int) (metrics.widthPixels * 0.16f);
        maxWidth = (int) (metrics.widthPixels * 0.6f);
    }

    /** The live list of clips. */
    public List<Recorder> getData() {
        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Recorder getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_layout, parent, false);
        }
        Recorder recorder = data.get(position);
        // Rounded to whole seconds, so a 2.35 s clip shows as 2".
        int seconds = Math.round(recorder.getTime());
        ((TextView) convertView.findViewById(R.id.recorder_time)).setText(seconds + "\"");
        // The bubble grows with the clip up to a minute.
        View length = convertView.findViewById(R.id.recorder_length);
        // Multiplying before dividing keeps the integer division from dropping to zero: a 15 s
        // clip on that 1080 px screen gets 172 + 476 * 15 / 60 = 291 px, and anything from 60 s on
        // gets the maximum.
        length.getLayoutParams().width = minWidth + (maxWidth - minWidth) * Math.min(seconds, 60) / 60;
        View delete = convertView.findViewById(R.id.btn_voice_delete);
        // The listener finds which clip to delete through this tag, not the row position.
        delete.setTag(recorder);
        delete.setOnClickListener(deleteListener);
        return convertView;
    }
}
