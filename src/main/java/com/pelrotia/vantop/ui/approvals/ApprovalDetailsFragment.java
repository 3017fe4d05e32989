/*
 * Shows one leave request awaiting approval and lets the user agree or refuse it with an optional
 * note. The arguments carry taskId and staffNo. Once the activity exists, a request fetches the
 * details and fills the type, time row, pictures, earlier approval steps and remark. The approval
 * form appears only when the status is "0". Agree or refuse opens a confirmation dialog whose OK
 * button sends the decision with the note; on success the listener is told, the fragment pops
 * itself and the home activity rechecks approval permissions. The keyboard is hidden on touches of
 * the root view and when the view is torn down.
 */
package com.pelrotia.vantop.ui.approvals;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;
import com.pelrotia.vantop.ui.vacations.ApplyDetailsFragment;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class ApprovalDetailsFragment extends ActionBarFragment {

    @InjectView(R.id.rootView)
    View rootView;
    @InjectView(R.id.agreeButton)
    View agreeButton;
    @InjectView(R.id.refuseButton)
    View refuseButton;
    @InjectView(R.id.picsView)
    LinearLayout picsView;
    @InjectView(R.id.typeView)
    TextView typeView;
    @InjectView(R.id.applyTimesView)
    LinearLayout applyTimesView;
    @InjectView(R.id.durationSumView)
    TextView durationSumView;
    @InjectView(R.id.timeView)
    TextView timeView;
    @InjectView(R.id.remarkView)
    TextView remarkView;
    @InjectView(R.id.approvalsView)
    LinearLayout approvalsView;
    @InjectView(R.id.approvalForm)
    LinearLayout approvalForm;
    @InjectView(R.id.notesView)
    EditText notesView;
    @Inject
    InputMethodManager imManager;
    @Inject
    ImageLoader imageLoader;

    /**
     * Read from the arguments in onCreate and sent with both the detail request and the decision.
     */
    private String taskId;
    private String staffNo;
    private String staffName;

    /**
     * Held only on this instance and not in the arguments, so a fragment recreated from saved
     * state has no listener; its one call site checks for null.
     */
    ApprovalsListener listener;

    /**
     * Stores taskId and staffNo in the arguments, where onCreate reads them back.
     */
    public static ApprovalDetailsFragment create(String taskId, String staffNo, ApprovalsListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", taskId);
        bundle.putString("staffNo", staffNo);
        ApprovalDetailsFragment fragment = new ApprovalDetailsFragment();
        fragment.listener = listener;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window is resized rather than covered when the keyboard opens for the notes field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        taskId = bundle.getString("taskId");
        staffNo = bundle.getString("staffNo");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.approval_details);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        // The form stays hidden until the reply's status is "0".
        approvalForm.setVisibility(View.GONE);
        new NetMapAsyncTask<Map>(getActivity()) {

            @Override
            @SuppressLint("InflateParams")
            protected void success(Map map) throws Exception {
                setTitle((String) map.get("staffName"));
                String unit = (String) map.get("unit");
                String from = (String) map.get("from");
                String to = (String) map.get("to");
                String duration = (String) map.get("num");
                // One time row is built, from the reply's from, to, num and unit values.
                ApplyDetailsFragment.TimeViewHolder tvh = new ApplyDetailsFragment.TimeViewHolder(getLayoutInflater(null).inflate(R.layout.approval_time, null));
                tvh.setData(from, to, duration, unit);
                applyTimesView.addView(tvh.root);

                // The total reuses the same num and unit; for example, num "2" and unit "days"
                // shows "2 days".
                durationSumView.setText(duration + " " + unit);

                typeView.setText((String) map.get("desc"));
                remarkView.setText((String) map.get("remark"));
                List<String> pics = (List<String>) map.get("pics");
                if (!CollectionUtils.isEmpty(pics)) {
                    for (String pic : pics) {
                        ImageView imageView = new ImageView(getActivity());
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Each thumbnail is 90 by 70, converted to pixels by controller.getPixels,
                        // with a gap of 10 to its right.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(controller.getPixels(90), controller.getPixels(70));
                        lp.setMargins(0, 0, controller.getPixels(10), 0);
                        imageView.setLayoutParams(lp);
                        picsView.addView(imageView);
                        imageLoader.displayImage(pic, imageView);
                        // The URL is kept in the view's tag so that photoListener can open it in
                        // PhotoShowFragment.
                        imageView.setTag(pic);
                        imageView.setOnClickListener(photoListener);
                    }
                } else {
                    // With no pictures, the whole picture section, which is the parent of
                    // picsView, is hidden.
                    View picParentView = (View) picsView.getParent();
                    picParentView.setVisibility(View.GONE);
                }

                // created_at is read as any type and converted to text by the concatenation.
                timeView.setText("" + map.get("created_at"));

                List<Map<String, String>> details = (List<Map<String, String>>) map.get("details");
                if (!CollectionUtils.isEmpty(details)) {
                    int i = 0;
                    for (Map<String, String> detail : details) {
                        ApplyDetailsFragment.ApprovalViewHolder vh = new ApplyDetailsFragment.ApprovalViewHolder(getLayoutInflater(null).inflate(R.layout.approval_details_approvals, null));
                        // Steps are numbered from 1, and only the first step keeps its divider
                        // line.
                        vh.setData(i + 1, detail);
                        approvalsView.addView(vh.root);
                        if (i > 0) {
                            vh.lineView.setVisibility(View.GONE);
                        }
                        i++;
                    }
                }

                String status = (String) map.get("status");
                if ("0".equals(status)) {
                    approvalForm.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().approvalDetails(taskId, staffNo);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the root view's own touch
                // handling still runs.
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        rootView.setOnTouchListener(touchListener);
    }

    @Override
    public void onDestroyView() {
        // Done before super while getView still returns the view, whose window token the call
        // needs.
        imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped thumbnail's tag holds its URL. The photo fragment goes on the back stack,
            // so Back closes it and returns here.
            controller.ftAdd(controller.ftFadeAnimations(), PhotoShowFragment.newInstance((String) v.getTag()), null).addToBackStack(null).commit();
        }
    };

    private void setTitle(String staffName) {
        titleView.setText(staffName + getString(R.string.leave_apply));
        // Posted so it runs after layout, when the views report real widths; the title is narrowed
        // by two back-button widths, for example 720 - 2 × 96 = 624 pixels.
        getView().post(new Runnable() {
            @Override
            public void run() {
                int w = titleView.getWidth() - backButton.getWidth() * 2;
                ViewGroup.LayoutParams lp = titleView.getLayoutParams();
                assert lp != null;
                lp.width = w;
                titleView.setLayoutParams(lp);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == agreeButton) {
            approvalAction(true);
        } else if (v == refuseButton) {
            approvalAction(false);
        } else {
            // Any other click goes to the superclass.
            super.onClick(v);
        }
    }

    private void approvalAction(final boolean agree) {
        // The decision is sent only from the OK button; cancel or a tap outside closes the dialog
        // without a request.
        final Dialog dialog = new Dialog(getActivity(), R.style.Dialog);
        dialog.setContentView(R.layout.approval_confirm);
        TextView contentView = (TextView) dialog.findViewById(R.id.textView);
        contentView.setText(agree ? R.string.confirm_agree_leave_apply : R.string.confirm_refuse_leave_apply);
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NetEntityAsyncTask<Entity>(getActivity()) {
                    @Override
                    protected void success(Entity entity) throws Exception {
                        // The cast to HomeActivity requires that the host activity is a
                        // HomeActivity.
                        Toast.makeText(getActivity(), entity._msg, Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onApproval(taskId, staffNo);
                        }
                        getActivity().onBackPressed();
                        HomeActivity activity = (HomeActivity) controller.getActivity();
                        activity.requestApprovalPerm();
                    }

                    @Override
                    protected Entity doInBackground() throws Exception {
                        // The note is read when the task runs, and agree carries the button the
                        // user chose.
                        return net().approval(taskId, Strings.toString(notesView.getText()), staffNo, agree);
                    }
                }.execute();
                // The dialog closes as soon as the request starts, without waiting for the reply.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
