package com.pelrotia.vantop.controllers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.view.ItemPicker;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Popup menus, date and time pickers on the screen's activity. Their OK runs the caller's listener with the
 * picker itself as the dialog: a DatePickerDialog, or a TimeSelectDialog.
 */
public class PickerController {
    private final Context context;

    @Inject
    public PickerController(Context context) {
        this.context = context;
    }

    /**
     * A focusable popup of the layout that closes on an outside touch; the one ItemPicker builds.
     */
    public PopupWindow picker(int layoutRes) {
        return new ItemPicker(context, null, null, 0).picker(layoutRes);
    }

    /**
     * Picks a date, starting today, in the given locale (null: the screen's).
     */
    public void pickerDate(DialogInterface.OnClickListener listener, Locale locale) {
        Context pickerContext = context;
        if (locale != null) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(locale);
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, context.getApplicationInfo().theme);
            wrapper.applyOverrideConfiguration(config);
            pickerContext = wrapper;
        }
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(pickerContext, null, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, pickerContext.getString(android.R.string.ok), listener);
        dialog.show();
    }

    /**
     * Picks an hour and minute, starting now.
     */
    public void pickerTime(DialogInterface.OnClickListener listener) {
        new TimeSelectDialog(context, listener).show();
    }

    /**
     * Hour and minute wheels (layout time_wheel_view); hour and minute hold the pick.
     */
    public static class TimeSelectDialog extends Dialog implements View.OnClickListener {
        public int hour, minute;
        private final DialogInterface.OnClickListener listener;
        private final WheelView hourWheel, minuteWheel;
        private final View okButton;

        TimeSelectDialog(Context context, DialogInterface.OnClickListener listener) {
            super(context);
            this.listener = listener;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.time_wheel_view);
            ((TextView) findViewById(R.id.tv_dialog_title)).setText(R.string.pickerTime);
            hourWheel = (WheelView) findViewById(R.id.wheel_hour);
            minuteWheel = (WheelView) findViewById(R.id.wheel_minute);
            hourWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 23));
            minuteWheel.setViewAdapter(new NumericWheelAdapter(context, 0, 59));
            Calendar now = Calendar.getInstance();
            hourWheel.setCurrentItem(now.get(Calendar.HOUR_OF_DAY));
            minuteWheel.setCurrentItem(now.get(Calendar.MINUTE));
            okButton = findViewById(R.id.wheel_ok);
            okButton.setOnClickListener(this);
            findViewById(R.id.wheel_cancel).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == okButton) {
                hour = hourWheel.getCurrentItem();
                minute = minuteWheel.getCurrentItem();
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        }
    }
}
