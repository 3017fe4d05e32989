/*
 * Builds a dialog pinned to the bottom edge whose content LinearLayout holds an optional title on
 * top, the action buttons in the order they were added, and a cancel button that stays last. The
 * constructor adds the cancel button before anything else. Every later button goes in just before
 * the last child, so cancel stays at the bottom.
 */
package com.pelrotia.vantop;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet at the bottom of the screen: a title, action rows and a cancel row. A row runs its
 * listener, then closes the sheet.
 */
public class ActionSheet extends Dialog {
    /**
     * The layout's container; once the constructor returns, its last child is the cancel row.
     */
    private final LinearLayout content;

    public ActionSheet(Context context) {
        super(context, R.style.ActionSheetStyle);
        setContentView(R.layout.actionsheet_container);
        getWindow().setGravity(Gravity.BOTTOM);
        // Full screen width; the height wraps the rows.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content = (LinearLayout) findViewById(R.id.actionsheet_container_content);
        // Added first so that the insert-before-last rule in addRow keeps it at the bottom; with a
        // null listener it only dismisses.
        addRow(context.getString(android.R.string.cancel), null);
    }

    /**
     * Puts a TextView at index 0 of the content instead of setting the window title; each call
     * adds one more view above the rest.
     */
    public void setTitle(String title) {
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);
        content.addView(titleView, 0);
    }

    /**
     * Adds a row above the cancel row.
     */
    public void addAction(String title, View.OnClickListener listener) {
        addRow(title, listener);
    }

    private void addRow(String title, final View.OnClickListener listener) {
        Button row = new Button(getContext());
        row.setText(title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs after the listener and also when there is none, so any row closes the
                // sheet.
                dismiss();
            }
        });
        // Inserts before the current last child. With title and cancel present (2 children) a new
        // row goes to index 1; during the constructor the count is 0, so max(-1, 0) gives 0.
        content.addView(row, Math.max(content.getChildCount() - 1, 0));
    }
}
