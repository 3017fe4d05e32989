/*
 * Shows one overtime request, picked by task id, and lets the user act on it according to its
 * status. create stores the task id in the arguments and keeps an optional DeleteListener;
 * onActivityCreated wires the clicks and starts loadData, whose result is stored in datas and
 * rendered by inflateData. status and datas, both set from the response, decide what the right
 * button shows and what applyOperation does. applyOperation revokes a pending request, destroys a
 * refused one, or for any other status opens OvertimeCreateActivity filled from datas; revoke and
 * destroy report the task id to the listener and leave the screen.
 */
package com.pelrotia.vantop.ui.overtime;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.ApprovalAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.common.DeleteListener;
import com.pelrotia.vantop.common.PhotoShowActivity;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;

public class OvertimeDetailFragment extends ActionBarFragment {
    @InjectView(R.id.approval_list)
    ListView approvalList;
    @Inject
    Controller controller;
    @InjectView(R.id.convert_hours_txt)
    TextView convertHoursTxt;
    @InjectView(R.id.convertLeave_ll)
    LinearLayout convertLeaveLl;
    @InjectView(R.id.convert_leavecode_txt)
    TextView convertLeavecodeTxt;
    @InjectView(R.id.convert_reason_txt)
    TextView convertReasonTxt;
    /**
     * Holds the "data" entry of the detail response; it is null until loadData succeeds and is
     * read by inflateData and by the last branch of applyOperation.
     */
    Map<String, Object> datas;
    @InjectView(R.id.deduceat_num_txt)
    TextView deducEatNumTxt;
    @InjectView(R.id.explain_line)
    ImageView explain_line;
    @Inject
    ImageLoader imageLoader;
    @InjectView(R.id.isoutot_txt)
    TextView isoutotTxt;
    /**
     * Set only through create and kept in the field rather than in the arguments; it may be null,
     * which both request callbacks check.
     */
    private DeleteListener listener;
    @InjectView(R.id.overtime_num_txt)
    TextView overtimeNum;
    @InjectView(R.id.overtime_reason_txt)
    TextView overtimeReasonTxt;
    @InjectView(R.id.overtime_time_txt)
    TextView overtimeTimeTxt;
    @InjectView(R.id.overtime_type_txt)
    TextView overtimeTypeTxt;
    @InjectView(R.id.picsLl)
    View picsScrollView;
    @InjectView(R.id.picsView)
    LinearLayout picsView;
    @InjectView(R.id.right_btn)
    TextView rightBtn;
    @InjectView(R.id.shift_ll)
    LinearLayout shiftLl;
    @InjectView(R.id.shift_txt)
    TextView shiftTxt;
    @InjectView(R.id.shift_line)
    ImageView shift_line;
    @InjectView(R.id.staff_img)
    ImageView staffImg;
    @InjectView(R.id.staff_name_txt)
    TextView staffNameTxt;
    @InjectView(R.id.state_explain_txt)
    TextView stateExplainTxt;
    @InjectView(R.id.status_img)
    ImageView statusImg;
    /**
     * Approval state from the response: "0" pending, "1" adopted, "2" refused, going by the images
     * each value selects. It stays null if the response carries no status.
     */
    private String status;
    private String taskId;
    private String uid;

    /**
     * Example: create("T1", l) returns a fragment whose onCreate reads "T1" back from its
     * arguments and whose revoke or destroy calls l.onDelete("T1").
     */
    public static OvertimeDetailFragment create(String taskId, DeleteListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        OvertimeDetailFragment fragment = new OvertimeDetailFragment();
        fragment.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_overtime_detail);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the id from the arguments rather than a field lets a fragment that the system
        // recreates still find its task.
        taskId = getArguments().getString("taskId");
    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getResources().getString(R.string.overtime_detail));
        initEvent();
        initData();
    }

    private void initEvent() {
        rightBtn.setOnClickListener(this);
        // Tapping the staff picture adds a ProfileFragment on the back stack, so going back
        // returns to this detail.
        staffImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.ftAdd(controller.ftFadeAnimations(), new ProfileFragment(), null).addToBackStack(null).commit();
            }
        });
    }

    private void initData() {
        loadData();
    }

    /**
     * Must run after status is set. The avatar comes from the signed-in account, not from the
     * detail data. The button is always made visible; its text and status image follow status,
     * with separate image sets for "zh" and "en". Any other language, or a status outside "0" to
     * "2", leaves the text and image unchanged. For "0" the explain text is left to inflateData,
     * which names the awaited approver.
     */
    private void setStatusImg() {
        UserAccount account = controller.account();
        AvatarController.setAvatarView(account.avatar, staffImg);
        String language = account.getLanguage();
        uid = account.uid;
        rightBtn.setVisibility(View.VISIBLE);
        if ("zh".equals(language)) {
            if ("0".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.revoke));
                statusImg.setImageResource(R.drawable.approvaling_img);
            } else if ("1".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.change));
                stateExplainTxt.setText(getResources().getString(R.string.adopt));
                statusImg.setImageResource(R.drawable.approval_adopted);
            } else if ("2".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.delete));
                stateExplainTxt.setText(getResources().getString(R.string.refuse));
                statusImg.setImageResource(R.drawable.approval_refused);
            }
        } else if ("en".equals(language)) {
            if ("0".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.revoke));
                statusImg.setImageResource(R.drawable.approvaling_img_en);
            } else if ("1".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.change));
                stateExplainTxt.setText(getResources().getString(R.string.adopt));
                statusImg.setImageResource(R.drawable.approval_adopted_en);
            } else if ("2".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.delete));
                stateExplainTxt.setText(getResources().getString(R.string.refuse));
                statusImg.setImageResource(R.drawable.approval_refused_en);
            }
        }
    }

    public void onClick(View view) {
        // super.onClick runs first for the base handlers; only the right button goes on to
        // applyOperation.
        super.onClick(view);
        if (view == rightBtn) {
            applyOperation();
        }
    }

    private void applyOperation() {
        // A pending request is revoked through overtimeApplyBackout; on success the listener is
        // given the task id and the screen is left via onBackPressed.
        if ("0".equals(status)) {
            new NetEntityAsyncTask<Entity>(getActivity()) {
                protected Entity doInBackground() throws Exception {
                    return net().overtimeApplyBackout(taskId);
                }

                protected void success(Entity result) throws Exception {
                    if (listener != null) {
                        listener.onDelete(taskId);
                    }
                    getActivity().onBackPressed();
                }
            }.execute();
        } else if ("2".equals(status)) {
            // A refused request is deleted through overtimeApplyDestro, and its success is handled
            // the same way as a revoke.
            new NetEntityAsyncTask<Entity>(getActivity()) {
                protected Entity doInBackground() throws Exception {
                    return net().overtimeApplyDestro(taskId);
                }

                protected void success(Entity result) throws Exception {
                    if (listener != null) {
                        listener.onDelete(taskId);
                    }
                    getActivity().onBackPressed();
                }
            }.execute();
        } else {
            // Any other status, adopted included, opens the create screen filled for a change.
            // Every value is copied from datas, so this branch needs a loaded response; only the
            // first approval entry's staffNo is passed.
            Intent intent = new Intent(getActivity(), OvertimeCreateActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("form", "OvertimeDetailActivity");
            mBundle.putString("taskId", (String) datas.get("taskId"));
            mBundle.putString("typeKey", (String) datas.get("typeKey"));
            mBundle.putString("shiftKey", (String) datas.get("shiftKey"));
            mBundle.putString("date", (String) datas.get("date"));
            mBundle.putString("startTime", (String) datas.get("startTime"));
            mBundle.putString("endTime", (String) datas.get("endTime"));
            mBundle.putString("deductHours", (String) datas.get("deductHours"));
            mBundle.putString("remark", (String) datas.get("remark"));
            // A missing "isOutOt" is passed as no, as it is shown.
            mBundle.putBoolean("isOutOt", Boolean.TRUE.equals(datas.get("isOutOt")));
            mBundle.putString("convertHours", (String) datas.get("convertHours"));
            mBundle.putString("convertLeaveCodeKey", (String) datas.get("convertLeaveCodeKey"));
            mBundle.putString("convertRemark", (String) datas.get("convertRemark"));
            mBundle.putString("pic", (String) datas.get("pic"));
            List<Map<String, String>> approvals = (List) datas.get("approval");
            if (approvals != null && approvals.size() > 0) {
                mBundle.putString("approvalStaffNo", approvals.get(0).get("staffNo"));
            }
            intent.putExtras(mBundle);
            startActivity(intent);
            controller.removeFragment("tag_OvertimeDetailFragment");
        }
    }

    private void loadData() {
        // The response map nests the detail fields under "data"; datas is assigned before
        // inflateData so the rendering and the later button action both see it.
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            protected Map<String, Object> doInBackground() throws Exception {
                return net().overtimeDetail(taskId);
            }

            protected void success(Map<String, Object> maps) throws Exception {
                datas = (Map) maps.get("data");
                inflateData();
            }
        }.execute();
    }

    private void inflateData() {
        // status is only overwritten when the response carries one, and setStatusImg follows so
        // the button and image match it. The shiftVisiable, convertLeaveVisiable and picVisiable
        // flags are unboxed directly, so each must be present as a Boolean.
        if (datas.get("status") != null) {
            status = (String) datas.get("status");
        }
        setStatusImg();
        staffNameTxt.setText((String) datas.get("staffName"));
        overtimeTypeTxt.setText((String) datas.get("typeValue"));
        if (((Boolean) datas.get("shiftVisiable")).booleanValue()) {
            shiftLl.setVisibility(View.VISIBLE);
            shift_line.setVisibility(View.VISIBLE);
            shiftTxt.setText((String) datas.get("shiftValue"));
        }
        // String.valueOf turns a missing date or time into the text "null"; with date "D" and time
        // "T" the line reads "D T".
        overtimeTimeTxt.setText(new StringBuilder(String.valueOf(datas.get("date"))).append(" ").append(datas.get("time")).toString());
        // The hour text is appended to the raw string, so an overtimeNum of "2.5" shows as "2.5"
        // followed by the hour text; deductHours below is shown the same way.
        overtimeNum.setText(new StringBuilder(String.valueOf((String) datas.get("overtimeNum"))).append(getString(R.string.hour)).toString());
        deducEatNumTxt.setText(new StringBuilder(String.valueOf((String) datas.get("deductHours"))).append(getString(R.string.hour)).toString());
        if (datas.get("isOutOt") == null || !((Boolean) datas.get("isOutOt")).booleanValue()) {
            isoutotTxt.setText(getString(R.string.no));
        } else {
            isoutotTxt.setText(getString(R.string.yes));
        }
        overtimeReasonTxt.setText((String) datas.get("remark"));
        if (((Boolean) datas.get("convertLeaveVisiable")).booleanValue()) {
            convertLeaveLl.setVisibility(View.VISIBLE);
            convertLeavecodeTxt.setText((String) datas.get("convertLeaveCodeValue"));
            convertHoursTxt.setText((String) datas.get("convertHours"));
            convertReasonTxt.setText((String) datas.get("convertRemark"));
        }
        String pic = (String) datas.get("pic");
        // At most one picture is shown: a single ImageView whose size comes from
        // controller.getPixels for 90 by 70 and whose right margin comes from it for 10. Its URL
        // is stored in the view's tag for photoListener.
        if (((Boolean) datas.get("picVisiable")).booleanValue() && pic != null && !"".equals(pic)) {
            picsScrollView.setVisibility(View.VISIBLE);
            explain_line.setVisibility(View.VISIBLE);
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(controller.getPixels(90.0f), controller.getPixels(70.0f));
            layoutParams.setMargins(0, 0, controller.getPixels(10.0f), 0);
            imageView.setLayoutParams(layoutParams);
            picsView.addView(imageView);
            imageLoader.displayImage(pic, imageView);
            imageView.setTag(pic);
            imageView.setOnClickListener(photoListener);
        }
        List<Map<String, String>> approvals = (List) datas.get("approval");
        if ("0".equals(status)) {
            // For a pending request, the last approval entry names who is awaited. Without an entry
            // or its staff name, the text reads wait plus approval.
            if (!CollectionUtils.isEmpty(approvals) && approvals.get(approvals.size() - 1).get("staffName") != null) {
                stateExplainTxt.setText(new StringBuilder(String.valueOf(getString(R.string.wait))).append(approvals.get(approvals.size() - 1).get("staffName")).append(getString(R.string.approval)).toString());
            } else {
                stateExplainTxt.setText(new StringBuilder(String.valueOf(getString(R.string.wait))).append(getString(R.string.approval)).toString());
            }
        }
        // The approval list gets an adapter only when there are entries; with none, no adapter is
        // set.
        if (!CollectionUtils.isEmpty(approvals)) {
            approvalList.setAdapter(new ApprovalAdapter(getActivity(), approvals, controller));
        }
    }

    /**
     * Opens the photo viewer for the tapped picture, taking its URL from the tag that inflateData
     * set on the view.
     */
    View.OnClickListener photoListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PhotoShowActivity.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("url", (String) v.getTag());
            intent.putExtras(mBundle);
            startActivity(intent);
        }
    };
}
