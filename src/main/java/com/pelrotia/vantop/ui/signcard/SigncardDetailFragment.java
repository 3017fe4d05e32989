/*
 * Shows one sign-card application, fetched by task id, and lets the user withdraw or delete it.
 * create puts the task id in the arguments, which onCreate reads, and keeps the listener in a
 * field. After the activity is created, signcardDetail is requested and its "data" map fills the
 * views. The status picks the badge and the action button. The button sends signccardApplyDelete,
 * passes the task id to the listener and goes back.
 */
package com.pelrotia.vantop.ui.signcard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.adapter.ApprovalAdapter;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.common.DeleteListener;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.inject.InjectView;

public class SigncardDetailFragment extends ActionBarFragment {
    @InjectView(R.id.status_img)
    ImageView statusImg;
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
    @InjectView(R.id.terminal_txt)
    TextView terminalTxt;
    @InjectView(R.id.reason_txt)
    TextView reasonTxt;
    @InjectView(R.id.remark_txt)
    TextView remarkTxt;
    @InjectView(R.id.approval_list)
    ListView approvalList;
    @Inject
    Controller controller;
    /**
     * The "data" object of the detail reply; it is set before inflateData reads it.
     */
    Map<String, Object> datas;
    private String taskId;
    private String status;
    private String uid;
    @InjectView(R.id.right_btn)
    TextView rightBtn;
    private DeleteListener listener;

    /**
     * The listener may be null; onClick checks it before use.
     */
    public static SigncardDetailFragment create(String id, DeleteListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", id);
        SigncardDetailFragment signcardDetailFragment = new SigncardDetailFragment();
        signcardDetailFragment.listener = listener;
        signcardDetailFragment.setArguments(bundle);
        return signcardDetailFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createContentView(R.layout.fragment_signcard_detail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskId = getArguments().getString("taskId");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getResources().getString(R.string.signcard_detail));
        initEvent();
        initData();
    }


    private void initEvent() {
        rightBtn.setOnClickListener(this);
        staffImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the avatar adds a ProfileFragment with fade animations and puts it on
                // the back stack.
                controller.ftAdd(controller.ftFadeAnimations(), new ProfileFragment(), null).addToBackStack(null).commit();
            }
        });
    }

    private void initData() {
        loadData();
    }

    private void setStatusImg() {
        // The avatar comes from the logged-in account, while the name and number shown come from
        // the application data.
        UserAccount account = controller.account();
        AvatarController.setAvatarView(account.avatar, staffImg);
        uid = account.uid;
        String language = account.getLanguage();
        // Status "0" shows the button labelled revoke, "2" labelled delete, and "1" no button,
        // each with its own badge; other languages or statuses leave the badge and button
        // unchanged.
        if ("zh".equals(language)) {
            if ("0".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.revoke));
                rightBtn.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.approvaling_img);
            } else if ("1".equals(status)) {
                statusImg.setImageResource(R.drawable.approval_adopted);
            } else if ("2".equals(status)) {

                rightBtn.setText(getResources().getString(R.string.delete));
                rightBtn.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.approval_refused);
            }
        } else if ("en".equals(language)) {

            if ("0".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.revoke));
                rightBtn.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.approvaling_img_en);
            } else if ("1".equals(status)) {
                statusImg.setImageResource(R.drawable.approval_adopted_en);
            } else if ("2".equals(status)) {
                rightBtn.setText(getResources().getString(R.string.delete));
                rightBtn.setVisibility(View.VISIBLE);
                statusImg.setImageResource(R.drawable.approval_refused_en);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Both button labels send the same delete request for taskId.
        if (view == rightBtn) {
            new NetEntityAsyncTask<Entity>(getActivity()) {
                @Override
                protected void success(Entity entity) throws Exception {
                    if (listener != null) {
                        listener.onDelete(taskId);
                    }
                    // Runs after the listener gets taskId; going back leaves this screen.
                    getActivity().onBackPressed();

                }

                @Override
                protected Entity doInBackground() throws Exception {
                    return net().signccardApplyDelete(taskId);
                }
            }.execute();
        }
    }

    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map result) throws Exception {
                datas = ((Map) result.get("data"));
                inflateData();
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().signcardDetail(taskId);
            }
        }.execute();
    }

    private void inflateData() {
        // Status is replaced only when present; otherwise it keeps its previous value, which is
        // null on first load, so no badge or button is shown.
        if (datas.get("status") != null)
            status = ((String) datas.get("status"));
        setStatusImg();
        staffNoTxt.setText((String) datas.get("staffNo"));
        staffNameTxt.setText((String) datas.get("staffName"));
        cardNumberTxt.setText((String) datas.get("cardNo"));
        // Date and time are joined with a space; through string concatenation a missing key shows
        // as the text "null".
        dataTxt.setText(datas.get("date") + " " + datas.get("time"));
        terminalTxt.setText((String) datas.get("termNo"));
        reasonTxt.setText((String) datas.get("reason"));
        remarkTxt.setText((String) datas.get("remark"));
        List<Map<String, String>> list = (List<Map<String, String>>) datas.get("approval");
        // CollectionUtils.isEmpty is also true for null, so the adapter is attached only when
        // approval entries exist.
        if (!CollectionUtils.isEmpty(list)) {
            approvalList.setAdapter(new ApprovalAdapter(getActivity(), list, controller));
        }
    }
}
