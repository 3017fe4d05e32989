/*
 * Shows one overtime request and lets the current user agree to it or refuse it. The task id and
 * staff number are stored as arguments at creation. Once the activity is ready, the user's uid is
 * read and the detail is requested. The returned "data" map then fills the views: the bottom bar
 * driven by status, the optional shift, attachment and convert-to-leave sections, and the approval
 * chain. The agree or refuse call sends the uid and the level found in that chain, so it relies on
 * the detail having loaded. After a successful call the listener is told, this screen is popped
 * and the home activity re-checks approval permission.
 */
package com.pelrotia.vantop.ui.overtimeapproval;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.ApprovalAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.view.AlertDialog;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;

public class OvertimeApprovalDetailFragment extends ActionBarFragment {

    @InjectView(R.id.staff_img)
    ImageView staffImg;
    @InjectView(R.id.staff_name_txt)
    TextView staffNameTxt;
    @InjectView(R.id.overtime_type_txt)
    TextView overtimeTypeTxt;
    @InjectView(R.id.shift_txt)
    TextView shiftTxt;
    @InjectView(R.id.shift_ll)
    LinearLayout shiftLl;
    @InjectView(R.id.shift_line)
    ImageView shift_line;
    @InjectView(R.id.overtime_time_txt)
    TextView overtimeTimeTxt;
    @InjectView(R.id.overtime_num_txt)
    TextView overtimeNum;
    @InjectView(R.id.deduceat_num_txt)
    TextView deducEatNumTxt;
    @InjectView(R.id.isoutot_txt)
    TextView isoutotTxt;
    @InjectView(R.id.overtime_reason_txt)
    TextView overtimeReasonTxt;
    @InjectView(R.id.picsLl)
    View picsScrollView;
    @InjectView(R.id.picsView)
    LinearLayout picsView;
    @InjectView(R.id.convertLeave_ll)
    LinearLayout convertLeaveLl;
    @InjectView(R.id.convert_leavecode_txt)
    TextView convertLeavecodeTxt;
    @InjectView(R.id.convert_hours_txt)
    TextView convertHoursTxt;
    @InjectView(R.id.convert_reason_txt)
    TextView convertReasonTxt;
    @InjectView(R.id.approval_list)
    ListView approvalList;
    @InjectView(R.id.refuse_click)
    RelativeLayout refuseClick;
    @InjectView(R.id.agree_click)
    RelativeLayout agreeClick;
    @InjectView(R.id.status_img)
    ImageView statusImg;
    @InjectView(R.id.state_explain_txt)
    TextView stateExplainTxt;
    @InjectView(R.id.bottom_layout)
    LinearLayout bottomLayout;
    @InjectView(R.id.explain_line)
    ImageView explain_line;

    private String taskId;
    private String staffNo;
    /**
     * Holds the response's "data" map; it is null until the detail request succeeds and is read
     * only by inflateData.
     */
    private Map<String, Object> datas;
    /**
     * Starts empty and is replaced by the account uid in initData, before either request is made.
     */
    private String uid = "";
    /**
     * Kept as a field so the dialog's OK handler can read the remark typed into the editor that
     * showDialog created.
     */
    private EditText editTextInput;
    /**
     * Set only by create and not saved in the arguments, so a fragment rebuilt from its arguments
     * alone has no listener; approvalOperation checks for null.
     */
    private OvertimeApprovalsListener listener;
    /**
     * Stays null when no approval entry matches the uid; with several matches the last one found
     * wins.
     */
    private String level;//当前登录的人在流程中的level，传给审批的接口使用
    @Inject
    ImageLoader imageLoader;
    /**
     * The detail response can also give "0", which means still pending and shows the agree and
     * refuse buttons.
     */
    private String status;//1通过，2拒绝

    /**
     * Builds the fragment with taskId and staffNo as arguments for onCreate to read back, and the
     * listener kept directly on the instance.
     */
    public static OvertimeApprovalDetailFragment create(String taskId,String staffNo,OvertimeApprovalsListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putString("staffNo", staffNo);
        OvertimeApprovalDetailFragment frag = new OvertimeApprovalDetailFragment();
        frag.listener = listener;
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_overtimeapproval_detail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        taskId = bundle.getString("taskId");
        staffNo = bundle.getString("staffNo");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initData runs last because it reads the uid that the detail request is sent with.
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getResources().getString(R.string.overtime_approval));
        initEvent();
        initData();
    }

    private void initEvent() {
        refuseClick.setOnClickListener(this);
        agreeClick.setOnClickListener(this);
        staffImg.setOnClickListener(this);
    }

    private void initData() {
        UserAccount account = controller.account();
        uid = account.uid;
        // The uid must be set before loadData, since the background request sends it.
        loadData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == refuseClick) {
            showDialog("N");
        } else if (v == agreeClick) {
            showDialog("Y");
        } else if (v == staffImg) {
            controller.pushFragment(ProfileFragment.newInstance("org", staffNo));
        }
    }

    /**
     * Asks for a remark and starts the approval call with the given operation only on OK; cancel
     * does nothing, so no request is sent.
     */
    public void showDialog(final String operation) {
        AlertDialog dialog = new AlertDialog(getActivity()).builder().setTitle(getString(R.string.please_input_remark));
        editTextInput = dialog.setEditer();
        dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputString = editTextInput.getText().toString();
                approvalOperation(inputString, operation);
            }
        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * Posts the decision with the remark, the uid and the level found in inflateData. On success
     * it shows the server message, lets the listener drop the row before the screen is left, pops
     * this screen with a back press and asks HomeActivity to refresh the approval permission.
     */
    private void approvalOperation(final String inputString, final String operation) {
        new NetEntityAsyncTask<Entity>(getActivity()) {

            @Override
            protected void success(Entity entity) throws Exception {
                Toast.makeText(getActivity(), entity._msg, Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onApproval(taskId, staffNo);
                }
                getActivity().onBackPressed();
                ((HomeActivity) controller.getActivity()).requestApprovalPerm();
            }

            @Override
            protected Entity doInBackground() throws Exception {
                return net().approvalOvertimeOperation(taskId, inputString, staffNo, operation, uid, level);
            }
        }.execute();
    }

    /**
     * Requests the detail for taskId as seen by uid; the response's "data" entry becomes datas and
     * inflateData draws it.
     */
    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {

            @Override
            protected void success(Map<String, Object> stringObjectMap) throws Exception {
                datas = (Map<String, Object>) stringObjectMap.get("data");
                inflateData();
            }

            @Override
            protected Map<String, Object> doInBackground() throws Exception {
                return net().overtimeApprovalDetail(taskId, uid);
            }
        }.execute();
    }

    //bottom operate button
    private void setBottomLayout() {
        // A null status, or any value other than "0", "1" or "2", leaves the bar and the state
        // text as the layout defines them.
        if ("0".equals(status)) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else if ("1".equals(status) || "2".equals(status)) {
            bottomLayout.setVisibility(View.GONE);
            if ("1".equals(status)) {
                stateExplainTxt.setText(getResources().getString(R.string.adopt));
            } else {
                stateExplainTxt.setText(getResources().getString(R.string.refuse));
            }
        }
    }

    private void inflateData() {
        // status is replaced only when the response has one, so otherwise setBottomLayout sees the
        // value it held before.
        if (datas.get("status") != null) {
            status = (String) datas.get("status");
        }
        setBottomLayout();
        staffNameTxt.setText((String) datas.get("staffName"));
        overtimeTypeTxt.setText((String) datas.get("typeValue"));
        // The shift row and its divider are only ever shown here, never hidden, so with the flag
        // false they stay as the layout sets them.
        if ((Boolean) datas.get("shiftVisiable")) {
            shiftLl.setVisibility(View.VISIBLE);
            shift_line.setVisibility(View.VISIBLE);
            shiftTxt.setText((String) datas.get("shiftValue"));
        }
        overtimeTimeTxt.setText(datas.get("date") + " " + datas.get("time"));
        // Hour counts arrive as strings and get the hour suffix appended.
        overtimeNum.setText((String) datas.get("overtimeNum") + getString(R.string.hour));
        deducEatNumTxt.setText((String) datas.get("deductHours") + getString(R.string.hour));
        // A missing isOutOt entry counts as no.
        if (datas.get("isOutOt") != null && (Boolean) datas.get("isOutOt")) {
            isoutotTxt.setText(getString(R.string.yes));
        } else {
            isoutotTxt.setText(getString(R.string.no));
        }
        overtimeReasonTxt.setText((String) datas.get("remark"));
        // Like the shift row, the convert-to-leave block is only made visible here, and its three
        // texts are filled only when the flag is true.
        if ((Boolean) datas.get("convertLeaveVisiable")) {
            convertLeaveLl.setVisibility(View.VISIBLE);
            convertLeavecodeTxt.setText((String) datas.get("convertLeaveCodeValue"));
            convertHoursTxt.setText((String) datas.get("convertHours"));
            convertReasonTxt.setText((String) datas.get("convertRemark"));
        }

        // Avatar images are cached in memory and on disk, decoded at power-of-two sample sizes in
        // RGB_565, and fall back to the default photo for a failed load or an empty URL.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnFail(R.drawable.default_photo)
                .showImageForEmptyUri(R.drawable.default_photo)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage((String) datas.get("avatarUrl"), staffImg, displayOptions);

        // At most one attachment is shown, since pic is a single URL; the strip and its divider
        // appear only when the flag is true and the URL is non-null and non-empty.
        String pic = (String) datas.get("pic");
        if ((Boolean) datas.get("picVisiable")) {
            if (pic != null) {
                if (!"".equals(pic)) {
                    picsScrollView.setVisibility(View.VISIBLE);
                    explain_line.setVisibility(View.VISIBLE);
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    // The thumbnail is 90 by 70 with a right margin of 10, each passed through
                    // controller.getPixels.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(controller.getPixels(90), controller.getPixels(70));
                    lp.setMargins(0, 0, controller.getPixels(10), 0);
                    imageView.setLayoutParams(lp);
                    picsView.addView(imageView);
                    imageLoader.displayImage(pic, imageView);
                    // The URL goes into the tag so photoListener can open the full picture.
                    imageView.setTag(pic);
                    imageView.setOnClickListener(photoListener);
                }
            }
        }
        // Each chain entry is matched on staffNo against the uid to find this user's level.
        List<Map<String, String>> approvals = (List<Map<String, String>>) datas.get("approval");
        for (Map<String, String> approval : approvals) {
            if (uid.equals(approval.get("staffNo"))) {
                //找当前的人的level
                level = approval.get("level");
            }
        }
        if ("0".equals(status)) {
            // The pending text names the last entry of the approval list as the approver being
            // waited on; with no entry it names none.
            if (!approvals.isEmpty() && approvals.get(approvals.size() - 1).get("staffName") != null) {
                stateExplainTxt.setText(getString(R.string.wait) + approvals.get(approvals.size() - 1).get("staffName") + getString(R.string.approval));
            } else {//如果最后一级审批人为空则不显示
                stateExplainTxt.setText(getString(R.string.wait) + getString(R.string.approval));
            }
        }
        // CollectionUtils.isEmpty is true for null or empty, so an empty chain leaves the list
        // without an adapter.
        if (!CollectionUtils.isEmpty(approvals)) {
            approvalList.setAdapter(new ApprovalAdapter(getActivity(), approvals, controller));
        }
    }
    /**
     * Opens the tagged URL in a PhotoShowFragment, added with fade animations and put on the back
     * stack, so back returns to this detail.
     */
    View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            controller.ftAdd(controller.ftFadeAnimations(), PhotoShowFragment.newInstance((String) v.getTag()), null).addToBackStack(null).commit();

        }
    };
}
