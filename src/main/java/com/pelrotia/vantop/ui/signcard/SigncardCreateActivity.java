/*
 * Form for submitting a sign-card request. onCreate shows the submit button, wires the rows and
 * fetches signcardParame, which supplies the staff number, card number, and the terminal and
 * reason option maps. The terminal and reason rows open ItemPicker over the map values, and the
 * picker keeps the chosen index in the row's tag. On submit, each stored index is turned back into
 * a map key, and the date, keys and remark are sent to signCardSubmit; the activity closes on
 * success.
 */
package com.pelrotia.vantop.ui.signcard;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.utils.MapUtils;
import com.pelrotia.vantop.view.DateFullDialogView;
import com.pelrotia.vantop.view.ItemPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * 补卡申请
 */

@ContentView(R.layout.activity_signcard_create)
public class SigncardCreateActivity extends ActionBarActivity {
    @InjectView(R.id.staff_img)
    ImageView staffImg;
    @InjectView(R.id.staff_name_txt)
    TextView staffNameTxt;
    @InjectView(R.id.staff_no_txt)
    TextView staffNoTxt;
    @InjectView(R.id.card_number_txt)
    TextView cardNumberTxt;
    @InjectView(R.id.data_txt)
    TextView dataTxt;
    @InjectView(R.id.time_rl)
    RelativeLayout timeRl;
    @InjectView(R.id.terminal_txt)
    TextView terminalTxt;
    @InjectView(R.id.terminal_rl)
    RelativeLayout terminalRl;
    @InjectView(R.id.reason_txt)
    TextView reasonTxt;
    @InjectView(R.id.reason_rl)
    RelativeLayout reasonRl;
    @InjectView(R.id.remark_edt)
    TextView remarkEdt;
    @InjectView(R.id.right_btn)
    Button rightBtn;
    /**
     * Option maps from the parameter reply: the picker shows getMapValues, and submit indexes
     * getMapKeys by the same position, so both helpers must yield entries in matching order.
     */
    private Map<String, String> terminalValues;
    private Map<String, String> reasonValues;
    /**
     * Filled from the parameter reply; termNo and reason stay empty if the user never picks them.
     */
    private String cardNo = "";
    private String termNo = "";
    private String reason = "";
    private String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getResources().getString(R.string.signcard_apply));
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(getString(R.string.submit));
        initEvent();
        initData();

    }

    private void initEvent() {
        timeRl.setOnClickListener(this);
        terminalRl.setOnClickListener(this);
        reasonRl.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
    }


    private void initData() {
        UserAccount account = controller.account();
        staffNameTxt.setText(account.nick());
        AvatarController.setAvatarView(account.avatar, staffImg);
        getAttendancesParame();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == timeRl) {
            hideKeyboard();
            showDateDialogview(dataTxt);
        } else if (view == terminalRl) {
            hideKeyboard();
            // Reopens the picker at the previous choice, or at the first entry when nothing has
            // been chosen yet.
            int select_intex = 0;
            if (terminalTxt.getTag() != null) {
                select_intex = (int) terminalTxt.getTag();
            }
            new ItemPicker(this, terminalTxt, MapUtils.getMapValues(terminalValues), select_intex).showItemPicker();
        } else if (view == reasonRl) {
            hideKeyboard();
            int select_intex = 0;
            if (reasonTxt.getTag() != null) {
                select_intex = (int) reasonTxt.getTag();
            }
            new ItemPicker(this, reasonTxt, MapUtils.getMapValues(reasonValues), select_intex).showItemPicker();
        } else if (view == rightBtn) {
            submitSigncardData();
        }
    }

    private void submitSigncardData() {
        data = dataTxt.getText().toString();
        // A date row still showing the please-select text means no time was chosen, so submission
        // stops with a toast; terminal, reason and remark are optional.
        if (getString(R.string.please_select).equals(data)) {
            Toast.makeText(this, getString(R.string.please_pickerTime), Toast.LENGTH_SHORT).show();
            return;
        }
        // The picker stores the selected index as the view's tag
        if (reasonTxt.getTag() != null) {
            // For example, choosing the second reason stores tag 1, and reason becomes the second
            // key of reasonValues.
            reason = MapUtils.getMapKeys(reasonValues).get((int) reasonTxt.getTag());
        }
        if (terminalTxt.getTag() != null) {
            termNo = MapUtils.getMapKeys(terminalValues).get((int) terminalTxt.getTag());
        }
        new NetMapAsyncTask<Map<String, Object>>(this) {

            @Override
            protected void success(Map map) throws Exception {
                Toast.makeText(context, getString(R.string.signcard_apply_success), Toast.LENGTH_SHORT).show();
                // The activity closes only after a successful reply.
                finish();
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().signCardSubmit(cardNo, data, termNo, reason, remarkEdt.getText().toString());
            }

            @Override
            protected void showProgress() {
                super.showProgress(getString(R.string.submiting));
            }
        }.execute();
    }


    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the remark field before a date or item picker opens.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(remarkEdt.getWindowToken(), 0);
        }
    }

    /**
     * Presets the dialog from the row's text in "yyyy-MM-dd HH:mm" form; empty or unparsable text,
     * such as the prompt, falls back to the current time.
     */
    public void showDateDialogview(TextView textView) {
        String dateS = textView.getText().toString();
        Calendar calendar = null;
        if (!TextUtils.isEmpty(dateS)) {
            SimpleDateFormat datef = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date date1 = datef.parse(dateS);
                calendar = Calendar.getInstance();
                calendar.setTime(date1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if(calendar==null){
            calendar=  Calendar.getInstance();
        }
        // The dialog writes the chosen value back into textView, and submitSigncardData reads it
        // from there.
        new DateFullDialogView(this, textView, "full", "ymdhm", calendar, getResources().getColor(R.color.text_black)).show(textView);
    }

    private void getAttendancesParame() {
        new NetMapAsyncTask<Map<String, Object>>(this) {

            @Override
            protected void success(Map<String, Object> data) throws Exception {
                staffNoTxt.setText((String) data.get("staffNo"));
                cardNumberTxt.setText((String) data.get("cardNo"));
                cardNo = (String) data.get("cardNo");
                // The termNo and reason entries are objects, each holding a "values" map of
                // options.
                Map<String, Object> terminalObj = (Map) data.get("termNo");
                terminalValues = (Map<String, String>) terminalObj.get("values");

                Map<String, Object> reasonObj = (Map) data.get("reason");
                reasonValues = (Map<String, String>) reasonObj.get("values");
            }

            @Override
            public Map<String, Object> doInBackground() throws Exception {
                return net().signcardParame();
            }
        }.execute();
    }
}
