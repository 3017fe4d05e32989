/*
 * Lets the user fill in an overtime application and send it, either new or prefilled from extras
 * to change one. onCreate wires the clicks and a watcher that recomputes the total hours from
 * start, end and deduction, then fill copies the extras and loadParame fetches the pick lists and
 * shows the labels of keys already set. Wheel picks leave an index as the view's tag, which picked
 * turns back into a key when submit runs; the shift and the picture come back through
 * onActivityResult. submit checks the fields in a fixed order and sends them with a
 * NetMapAsyncTask, closing on success.
 */
package com.pelrotia.vantop.ui.overtime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.controllers.MediaController;
import com.pelrotia.vantop.utils.MapUtils;
import com.pelrotia.vantop.view.DateFullDialogView;
import com.pelrotia.vantop.view.ItemPicker;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * Applies for overtime, or changes an application: OvertimeDetailFragment passes its fields as
 * extras (form "OvertimeDetailActivity", taskId, typeKey, shiftKey, date, startTime, endTime, ...).
 * The type, the convertible leave types and the approver are picked on wheels, the shift in
 * ShiftSelectActivity, the times in the date wheel dialog; one picture may be attached.
 */
@ContentView(R.layout.activity_overtime_create)
public class OvertimeCreateActivity extends ActionBarActivity {
    /** ShiftSelectActivity answers with this result code. */
    private static final int SHIFT_SELECT = 10;
    /**
     * Request code of the gallery pick; its result is used only together with RESULT_OK and
     * non-null data.
     */
    private static final int PICK_PICTURE = 11;

    @InjectView(R.id.right_btn)
    Button rightBtn;
    @InjectView(R.id.overtime_type_rl)
    View typeRl;
    @InjectView(R.id.overtime_type_txt)
    TextView typeTxt;
    @InjectView(R.id.shift_rl)
    View shiftRl;
    @InjectView(R.id.shift_txt)
    TextView shiftTxt;
    @InjectView(R.id.start_time_txt)
    TextView startTimeTxt;
    @InjectView(R.id.end_time_txt)
    TextView endTimeTxt;
    @InjectView(R.id.deduceat_num_txt)
    EditText deductEdt;
    @InjectView(R.id.overtime_num_txt)
    TextView overtimeNumTxt;
    @InjectView(R.id.approval_supervisor_txt)
    TextView approverTxt;
    @InjectView(R.id.overtime_reason_edt)
    EditText reasonEdt;
    @InjectView(R.id.isOutOt_tgbtn)
    ToggleButton outOtBtn;
    @InjectView(R.id.convert_leavecode_txt)
    TextView convertCodeTxt;
    @InjectView(R.id.convert_hours_txt)
    EditText convertHoursEdt;
    @InjectView(R.id.convert_reason_edt)
    EditText convertReasonEdt;
    @InjectView(R.id.picsView)
    ImageView picView;
    @InjectView(R.id.add_pic_img)
    View addPicImg;
    @Inject
    ImageLoader imageLoader;

    /**
     * Start and end are written and parsed in this pattern, so chars 0 to 9 are the date and chars
     * from 11 on are the time, which submit relies on when it cuts them apart.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Key to label maps; they start empty, so a click before loadParame finishes opens an empty
     * wheel, and a shift click does nothing.
     */
    Map<String, String> types = new HashMap<>(), shifts = new HashMap<>(), leaveCodes = new HashMap<>();
    /** Staff number to name, nearest manager first. */
    final Map<String, String> approvers = new LinkedHashMap<>();
    /**
     * Keys of the application, empty for a new one; an empty taskId is what overtimeApply gets for
     * a new application.
     */
    private String taskId = "", typeKey = "", shiftKey = "", convertCode = "", approverNo = "";
    /**
     * The picked picture, null until one is decoded; handed to overtimeApply as it is.
     */
    private Bitmap pic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.overtime_apply);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.submit);
        // Each of these goes to onClick, which tells them apart by identity.
        for (View view : new View[]{rightBtn, typeRl, shiftRl, startTimeTxt, endTimeTxt, approverTxt, convertCodeTxt, addPicImg}) {
            view.setOnClickListener(this);
        }
        TextWatcher hoursWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Example: 18:00 to 21:30 less 0.5 gives 3.5 - 0.5 = 3, shown as "3" and the hour
            // word; "0.##" drops trailing zeros and keeps at most two decimals, so 1.3333 shows as
            // "1.33".
            public void afterTextChanged(Editable s) {
                Double hours = hours();
                overtimeNumTxt.setText(hours == null ? "" : new DecimalFormat("0.##").format(hours) + getString(R.string.hour));
            }
        };
        // The watchers are added before fill runs, so the prefilled times and deduction already
        // show a total.
        startTimeTxt.addTextChangedListener(hoursWatcher);
        endTimeTxt.addTextChangedListener(hoursWatcher);
        deductEdt.addTextChangedListener(hoursWatcher);
        Bundle extras = getIntent().getExtras();
        // Only extras marked with this form value prefill; any other start is a new application.
        if (extras != null && "OvertimeDetailActivity".equals(extras.getString("form"))) {
            fill(extras);
        }
        // Runs after fill so the labels can be looked up for the keys fill set.
        loadParame();
    }

    /** The application to change, as OvertimeDetailFragment passes it. */
    private void fill(Bundle extras) {
        taskId = Strings.toString(extras.getString("taskId"));
        typeKey = Strings.toString(extras.getString("typeKey"));
        shiftKey = Strings.toString(extras.getString("shiftKey"));
        convertCode = Strings.toString(extras.getString("convertLeaveCodeKey"));
        approverNo = Strings.toString(extras.getString("approvalStaffNo"));
        String date = extras.getString("date");
        startTimeTxt.setText(date + " " + extras.getString("startTime"));
        // An end before the start is on the next day.
        Calendar end = calendar(date + " " + extras.getString("endTime"));
        // Compares the "HH:mm" strings as text, which orders zero-padded times correctly. Example:
        // start "22:00", end "02:00" puts the end on the next day, giving 4 hours; equal times
        // also move the end a day, giving 24.
        if (end != null && extras.getString("endTime").compareTo(extras.getString("startTime")) <= 0) {
            end.add(Calendar.DAY_OF_MONTH, 1);
        }
        // An end that does not parse leaves the field empty.
        endTimeTxt.setText(end == null ? "" : format.format(end.getTime()));
        deductEdt.setText(extras.getString("deductHours"));
        reasonEdt.setText(extras.getString("remark"));
        outOtBtn.setChecked(extras.getBoolean("isOutOt"));
        convertHoursEdt.setText(extras.getString("convertHours"));
        convertReasonEdt.setText(extras.getString("convertRemark"));
        // The stored picture is only shown by URL; pic stays null, so no bitmap is sent unless a
        // new one is picked.
        if (Strings.notEmpty(extras.getString("pic"))) {
            imageLoader.displayImage(extras.getString("pic"), picView);
        }
    }

    /** The types, shifts, convertible leave types and approvers to pick from. */
    private void loadParame() {
        new NetMapAsyncTask<Map<String, Object>>(this) {
            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                return net().overtimeTypeParame();
            }

            @Override
            protected void success(Map<String, Object> map) throws Exception {
                // Replaces the empty maps with the server's; "data" holds the overtime types.
                types = (Map<String, String>) map.get("data");
                shifts = (Map<String, String>) map.get("shifts");
                leaveCodes = (Map<String, String>) map.get("leaveCodes");
                // Cleared first so a second load does not keep old approvers; the LinkedHashMap
                // keeps the server's order.
                approvers.clear();
                for (Map<String, String> staff : (List<Map<String, String>>) map.get("supers")) {
                    approvers.put(staff.get("staff_no"), staff.get("staff_name"));
                }
                // With one approver only, that one is taken.
                if (approvers.size() == 1) {
                    // The sole key is preselected, so submit passes without a pick.
                    approverNo = MapUtils.getMapKeys(approvers).get(0);
                }
                typeTxt.setText(Strings.toString(types.get(typeKey)));
                shiftTxt.setText(Strings.toString(shifts.get(shiftKey)));
                convertCodeTxt.setText(Strings.toString(leaveCodes.get(convertCode)));
                // With no approvers the hint text shows in place of a name.
                approverTxt.setText(approvers.isEmpty() ? getString(R.string.overtime_approver_not) : Strings.toString(approvers.get(approverNo)));
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == typeRl) {
            pick(typeTxt, types, typeKey);
        } else if (view == convertCodeTxt) {
            pick(convertCodeTxt, leaveCodes, convertCode);
        } else if (view == approverTxt) {
            pick(approverTxt, approvers, approverNo);
        } else if (view == shiftRl && !shifts.isEmpty()) {
            ArrayList<Map<String, String>> values = new ArrayList<>();
            for (Map.Entry<String, String> shift : shifts.entrySet()) {
                Map<String, String> value = new HashMap<>();
                value.put("shiftKey", shift.getKey());
                value.put("shiftValue", shift.getValue());
                values.add(value);
            }
            Intent intent = new Intent(this, ShiftSelectActivity.class);
            intent.putExtra("shiftValues", values);
            intent.putExtra("shiftKey", shiftKey);
            startActivityForResult(intent, SHIFT_SELECT);
        } else if (view == startTimeTxt || view == endTimeTxt) {
            // The dialog opens at the field's time, or now when the text is empty or does not
            // parse, and writes back into the view, which fires the hours watcher.
            Calendar calendar = calendar(((TextView) view).getText().toString());
            new DateFullDialogView(this, (TextView) view, "full", "ymdhm", calendar == null ? Calendar.getInstance() : calendar,
                    getResources().getColor(R.color.text_black)).show(view);
        } else if (view == addPicImg) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_PICTURE);
        } else if (view == rightBtn) {
            submit();
        }
    }

    /** A wheel of the map's labels, starting at the chosen key; it leaves the chosen index as the view's tag. */
    private void pick(TextView view, Map<String, String> map, String key) {
        // An earlier pick's tag wins over the key; a key not in the map gives -1, raised to 0, so
        // the wheel opens at the first entry.
        int index = view.getTag() != null ? (Integer) view.getTag() : Math.max(0, MapUtils.getMapKeys(map).indexOf(key));
        new ItemPicker(this, view, MapUtils.getMapValues(map), index).showItemPicker();
    }

    /** The key the picker left on the view, else the one given. */
    private static String picked(TextView view, Map<String, String> map, String key) {
        // Example: tag 2 gives the third of MapUtils.getMapKeys(map); with no tag the key from
        // fill or loadParame stands.
        return view.getTag() != null ? MapUtils.getMapKeys(map).get((Integer) view.getTag()) : key;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The shift answer is told apart by its result code; selectIndex is taken as a position in
        // MapUtils.getMapKeys(shifts).
        if (resultCode == SHIFT_SELECT && data != null) {
            shiftKey = MapUtils.getMapKeys(shifts).get(data.getIntExtra("selectIndex", 0));
            shiftTxt.setText(shifts.get(shiftKey));
        } else if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            // A null path leaves the picture as it was; a failed decode is logged and also keeps
            // the old one.
            String path = MediaController.queryImagePath(this, data.getData());
            try {
                if (path != null) {
                    pic = MediaController.decodedDefaultImage(this, path);
                    picView.setImageBitmap(pic);
                }
            } catch (Exception e) {
                Ln.e(e);
            }
        }
    }

    /**
     * Null for any text not in the format, including empty text.
     */
    private Calendar calendar(String text) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(text));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /** The hours from start to end less the deducted hours, or null while a time is missing. */
    private Double hours() {
        Calendar start = calendar(startTimeTxt.getText().toString()), end = calendar(endTimeTxt.getText().toString());
        if (start == null || end == null) {
            return null;
        }
        String deduct = deductEdt.getText().toString().trim();
        try {
            // 3600000 ms make an hour. An empty deduction counts as 0; one that is not a number
            // gives null, which submit reports as an end time error. The result can be zero or
            // negative, which submit rejects.
            return (end.getTimeInMillis() - start.getTimeInMillis()) / 3600000.0 - (deduct.isEmpty() ? 0 : Double.parseDouble(deduct));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void submit() {
        // Keys are read at submit time, from the picks or from the preset values.
        final String type = picked(typeTxt, types, typeKey), code = picked(convertCodeTxt, leaveCodes, convertCode),
                approver = picked(approverTxt, approvers, approverNo);
        final String start = startTimeTxt.getText().toString(), end = endTimeTxt.getText().toString();
        final String convertHours = convertHoursEdt.getText().toString().trim();
        Double hours = hours();
        // The first failing check sets the message; later ones are not tried.
        String error = null;
        if (TextUtils.isEmpty(type)) {
            error = getString(R.string.please_select) + getString(R.string.overtime_type);
        } else if (calendar(start) == null) {
            error = getString(R.string.please_start_time);
        } else if (calendar(end) == null || hours == null || hours <= 0) {
            error = getString(R.string.please_end_time);
        } else if (TextUtils.isEmpty(approver)) {
            error = getString(R.string.overtime_approver_not);
        } else if (Strings.notEmpty(code) && !(hours >= parse(convertHours) && parse(convertHours) > 0)) {
            error = getString(R.string.convert_hours_error);
        }
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        new NetMapAsyncTask<Map>(this) {
            @Override
            protected Map doInBackground() throws Exception {
                // Only the start date is sent; the end gives only its time, so an end on the next
                // day arrives earlier than the start, the case fill turns back into the next day.
                // Convert hours go only with a code.
                return net().overtimeApply(taskId, type, shiftKey, start.substring(0, 10), start.substring(11), end.substring(11),
                        deductEdt.getText().toString().trim(), reasonEdt.getText().toString(), outOtBtn.isChecked(), code,
                        Strings.notEmpty(code) ? convertHours : "", convertReasonEdt.getText().toString(), approver, pic);
            }

            @Override
            protected void showProgress() {
                // Shows the submitting text as the progress message.
                super.showProgress(getString(R.string.submiting));
            }

            @Override
            protected void success(Map map) throws Exception {
                Toast.makeText(context, getString(R.string.overtime_apply_success), Toast.LENGTH_SHORT).show();
                // Closes the form after the toast; no result is set for the caller.
                finish();
            }
        }.execute();
    }

    /**
     * -1 for text that is not a number, including empty text, so the convert check fails on it.
     */
    private static double parse(String number) {
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
