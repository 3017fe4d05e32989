/*
 * Shows one sign-card approval task and lets the approver agree to it or refuse it. create packs
 * taskId and staffNo into the arguments and stores the listener; onCreate reads the arguments
 * back, and onActivityCreated wires the clicks and fetches the detail. The detail map fills the
 * text views, the avatar and the approval history list. Agree or refuse opens a remark dialog, and
 * confirming it posts the decision as operation "Y" or "N". On success the listener is told, the
 * screen goes back, and requestApprovalPerm is called on HomeActivity.
 */
package com.pelrotia.vantop.ui.signcardapproval;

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
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.view.AlertDialog;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;

public class SigncardApprovalDetailFragment extends ActionBarFragment {
    @InjectView(R.id.staff_img)
    ImageView staffImg;
    @InjectView(R.id.staff_no_txt)
    TextView staffNoTxt;
    @InjectView(R.id.staff_name_txt)
    TextView staffNameTxt;
    @InjectView(R.id.card_number_txt)
    TextView cardNumberTxt;
    @InjectView(R.id.data_txt)
    TextView dataTxt;
    @InjectView(R.id.terminal_txt)
    TextView terminalTxt;
    @InjectView(R.id.reason_txt)
    TextView reasonTxt;
    @InjectView(R.id.remark_txt)
    TextView remarkTxt;
    @InjectView(R.id.approval_list)
    ListView approvalList;
    @InjectView(R.id.refuse_click)
    RelativeLayout refuseClick;
    @InjectView(R.id.agree_click)
    RelativeLayout agreeClick;
    @InjectView(R.id.bottom_layout)
    LinearLayout bottomLayout;
    @InjectView(R.id.status_img)
    ImageView statusImg;

    private String taskId;
    private String staffNo;
    /**
     * Detail map from the latest load; it is null until loadData succeeds, and inflateData reads
     * every field from it.
     */
    Map<String, Object> datas;
    /**
     * Held in a field rather than in the arguments bundle; only create sets it.
     */
    private SigncardApprovalsListener listener;
    /**
     * Decides whether the agree/refuse bar is visible; the status in the detail response replaces
     * it when present.
     */
    private String status;

    public static SigncardApprovalDetailFragment create(String taskId, String staffNo, SigncardApprovalsListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putString("staffNo", staffNo);

        SigncardApprovalDetailFragment fragment = new SigncardApprovalDetailFragment();
        fragment.listener = listener;
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_signcardapproval_detail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        taskId = bundle.getString("taskId");
        staffNo = bundle.getString("staffNo");
        // create puts no "status" key, so this is null until inflateData takes the status from the
        // response.
        status = bundle.getString("status");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getResources().getString(R.string.signcard_approval));
        initEvent();
        initData();
    }

    private void initEvent() {
        refuseClick.setOnClickListener(this);
        agreeClick.setOnClickListener(this);
        staffImg.setOnClickListener(this);
    }

    private void initData() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Refuse sends operation "N" and agree sends "Y", each only after the remark dialog is
        // confirmed.
        if (v == refuseClick) {
            showDialog("N");
        } else if (v == agreeClick) {
            showDialog("Y");
        } else if (v == staffImg) {
            // The avatar opens the staff member's profile, passing "org" and the staffNo from the
            // arguments.
            controller.pushFragment(ProfileFragment.newInstance("org", staffNo));
        }
    }

    /**
     * Kept as a field so the positive-button handler reads the remark text at the moment of the
     * click.
     */
    private EditText editTextInput;

    public void showDialog(final String operation) {
        AlertDialog dialog = new AlertDialog(getActivity()).builder().setTitle(getString(R.string.please_input_remark));
        editTextInput = dialog.setEditer();
        dialog.setPositiveButton(getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String inputString = editTextInput.getText().toString();
                // The remark is sent as typed, including when it is empty.
                approvalOperation(inputString, operation);
            }
        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {

            // Cancel has an empty handler, so no request is sent.
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * Posts the decision for this task and staff member with the typed remark.
     */
    private void approvalOperation(final String inputString, final String operation) {
        new NetEntityAsyncTask<Entity>(getActivity()) {
            @Override
            protected void success(Entity entity) throws Exception {
                // Shows the message text from the server's response entity.
                Toast.makeText(SigncardApprovalDetailFragment.this.getActivity(), entity._msg, Toast.LENGTH_SHORT).show();
                // The listener is absent when the fragment was built without create's argument, so
                // the list update is skipped.
                if (listener != null) {
                    listener.onApproval(taskId, staffNo);
                }
                // The listener runs first, so the list removes the row before this screen is
                // popped.
                SigncardApprovalDetailFragment.this.getActivity().onBackPressed();
                ((HomeActivity) controller.getActivity()).requestApprovalPerm();
            }

            @Override
            protected Entity doInBackground() throws Exception {
                return net().approvalSigncardOperation(taskId, inputString, staffNo, operation);
            }
        }.execute();
    }

    /**
     * Fetches the task detail by taskId and staffNo, stores its "data" map and fills the views.
     */
    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map map) throws Exception {
                datas = (Map<String, Object>) map.get("data");
                inflateData();
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().signcardApprovalDetail(taskId, staffNo);
            }
        }.execute();
    }

    /**
     * The action bar appears only for status "0"; any other value, including null, hides it.
     */
    private void setBottomLayout() {
        if ("0".equals(status)) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    private void inflateData() {
        // A response without a status keeps the value read from the arguments.
        if (datas.get("status") != null) {
            status = (String) datas.get("status");
        }
        setBottomLayout();
        staffNoTxt.setText((String) datas.get("staffNo"));
        staffNameTxt.setText((String) datas.get("staffName"));
        cardNumberTxt.setText((String) datas.get("cardNo"));
        dataTxt.setText(datas.get("date") + " " + datas.get("time"));
        terminalTxt.setText((String) datas.get("termNo"));
        reasonTxt.setText((String) datas.get("reason"));
        remarkTxt.setText((String) datas.get("remark"));
        //加载头像
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageOnFail(R.drawable.default_photo)
                .showImageForEmptyUri(R.drawable.default_photo).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Loads the avatar with memory and disk caching, power-of-two downsampling and RGB_565; an
        // empty URL or a failed load shows default_photo.
        ImageLoader.getInstance().displayImage((String) datas.get("avatarUrl"), staffImg, options);
        List<Map<String, String>> approvals = (List<Map<String, String>>) datas.get("approval");
        // The history adapter is set only when the response has at least one approval entry.
        if (!CollectionUtils.isEmpty(approvals)) {
            approvalList.setAdapter(new ApprovalAdapter(getActivity(), approvals, controller));
        }
    }
}
