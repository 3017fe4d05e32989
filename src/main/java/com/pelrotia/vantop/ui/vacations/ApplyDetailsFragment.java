/*
 * Shows one leave application, identified by the taskId placed in the arguments by create, and
 * lets the user withdraw or change it. When the activity is created, it fetches net().applyDetails
 * and fills in the header, the time period, the total, status, creation time and remark. It also
 * builds a strip of photo thumbnails and one row per approver. The response fields are stored in
 * the fragment so the click handlers can use them. Undo asks for confirmation, calls
 * vacationApplyDelete, fires OnApplyDestroyEvent and goes back. Change pushes ApplyFragment with
 * the stored values, and its button is only made visible here after those values are set.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.NumberController;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.Vacation;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.event.EventManager;
import roboguice.inject.InjectView;

public class ApplyDetailsFragment extends ActionBarFragment {

	/**
	 * Supplies taskId through the arguments Bundle; onCreate reads it back with getArguments, so
	 * an instance built without this factory has no arguments to read.
	 */
	public static ApplyDetailsFragment create(String taskId) {
		Bundle extras = new Bundle();
		extras.putString("taskId", taskId);

		ApplyDetailsFragment result = new ApplyDetailsFragment();
		result.setArguments(extras);
		return result;
	}

	@InjectView(R.id.headerTypeView) TextView headerView;

	@InjectView(R.id.durationSumView) TextView durationSumView;

	@InjectView(R.id.statusView) TextView statusView;
	@InjectView(R.id.timeView) TextView timeView;
	@InjectView(R.id.remarkView) TextView remarkView;
	@InjectView(R.id.picsView) LinearLayout picsView;
	@InjectView(R.id.picsScrollView)
	View picsScrollView;

	@InjectView(R.id.applyTimesView) LinearLayout applyTimesView;
	@InjectView(R.id.approvalsView) LinearLayout approvalsView;
	@InjectView(R.id.changeButton)
	View changeButton;
	@InjectView(R.id.undoButton)
	View undoButton;

	@Inject ImageLoader imageLoader;
	@Inject EventManager eventManager;

	private String taskId;
	private String remark;
	private String picUrl;
	private String from;
	private String to;
	private String duration;
	private String status;
	private String createdAt;

	/**
	 * Filled from the response and handed to ApplyFragment when the user changes the application.
	 */
	private Vacation vacation = new Vacation();
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		taskId = getArguments().getString("taskId");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createContentView(R.layout.apply_details);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		titleView.setText(getString(R.string.leave_apply1));
		undoButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);

		new NetMapAsyncTask<Map>(getActivity()) {
			@Override @SuppressLint("InflateParams")
			protected void success(Map application) throws Exception {
				vacation.code = (String) application.get("code");
				vacation.desc = (String) application.get("desc");
				vacation.unitCode = (String) application.get("unitCode");
				vacation.unit = (String) application.get("unit");
				from = (String) application.get("from");
				to = (String) application.get("to");
				duration = (String) application.get("num");
				remark = (String) application.get("remark");
				status = (String) application.get("status");
				createdAt = (String) application.get("created_at");

				headerView.setText(vacation.desc);

				// Only one time row is added, for the single from/to period of the application.
				TimeViewHolder timeHolder = new TimeViewHolder(ApplyDetailsFragment.this.getLayoutInflater(null).inflate(R.layout.approval_time, null));
				timeHolder.setData(from, to, duration, vacation.unit);
				applyTimesView.addView(timeHolder.root);

				durationSumView.setText(duration + " " + vacation.unit);
				statusView.setText(AppliesAdapter.getStatusResId(status));
				timeView.setText(createdAt);
				remarkView.setText(remark);
				// The first photo URL is kept in picUrl for the change screen; it stays null when
				// there are no photos.
				List<String> picUrlList = (List<String>) application.get("pics");
				if (!CollectionUtils.isEmpty(picUrlList)){
					picUrl = picUrlList.get(0);
					picsScrollView.setVisibility(View.VISIBLE);
					// The loop variable hides the field of the same name, so the field keeps the
					// first URL while every URL gets a thumbnail.
					for (String picUrl:picUrlList
					     ) {
						ImageView view = new ImageView(ApplyDetailsFragment.this.getActivity());
						view.setScaleType(ImageView.ScaleType.FIT_XY);
						// Each thumbnail is 90 by 70 with a 10-unit gap on its right, converted
						// through controller.getPixels.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(controller.getPixels(90),controller.getPixels(70));
						layoutParams.setMargins(0,0,controller.getPixels(10),0);
						view.setLayoutParams(layoutParams);
						picsView.addView(view);
						imageLoader.displayImage(picUrl, view);
						// The URL is stored in the view's tag so photoListener knows which image
						// to open.
						view.setTag(picUrl);
						view.setOnClickListener(photoListener);
					}
				}

				List<Map<String, String>> approvals = (List<Map<String, String>>) application.get("details");
				if (!CollectionUtils.isEmpty(approvals)) {
					// level is pre-incremented, so approvers are numbered from 1. Example: with
					// three approvers the levels are 1, 2 and 3, and only the first row keeps its
					// top line.
					int level = 0;
					for (Map<String, String> approval : approvals) {
						ApprovalViewHolder approvalHolder = new ApprovalViewHolder(ApplyDetailsFragment.this.getLayoutInflater(null).inflate(R.layout.approval_details_approvals, null));
						approvalHolder.setData(++level, approval);
						approvalsView.addView(approvalHolder.root);

						if (level > 1) {
							approvalHolder.lineView.setVisibility(View.GONE);
						}
					}
				}
				// Both flags must be present as Booleans because they are unboxed directly; the
				// buttons are only ever made visible here, never hidden.
				if ((boolean) application.get("canUndo")) {
					undoButton.setVisibility(View.VISIBLE);
				}
				if ((boolean) application.get("canChange")) {
					changeButton.setVisibility(View.VISIBLE);
				}

			}

			@Override protected Map doInBackground() throws Exception {
				return net().applyDetails(taskId);
			}

			@Override protected void onPreExecute() throws Exception {
				super.onPreExecute();
				afterAnim=true;
			}
		}.execute();
	}
	/**
	 * Opens the tapped photo, taken from the view tag, in a PhotoShowFragment added with fade
	 * animations and put on the back stack so Back closes it.
	 */
	View.OnClickListener photoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			controller.ftAdd(controller.ftFadeAnimations(), PhotoShowFragment.newInstance((String) view.getTag()), null)
					.addToBackStack(null).commit();

		}
	};
	/**
	 * Handles the undo and change buttons; every other click goes to the base fragment.
	 */
	@Override
	public void onClick(View v) {
		if (v == undoButton) {
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.confirm_undo))
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							// The dialog is dismissed first, then the delete request runs in the
							// background.
							dialog.dismiss();
							new NetEntityAsyncTask<Entity>(getActivity()) {
								@Override
								protected void success(Entity result) throws Exception {
									// The event carries the deleted taskId and is fired through
									// the injected EventManager before the screen is left with a
									// simulated Back press.
									eventManager.fire(new OnApplyDestroyEvent(taskId));
									ApplyDetailsFragment.this.getActivity().onBackPressed();
								}

								@Override
								protected Entity doInBackground() throws Exception {
									return net().vacationApplyDelete(taskId);
								}
							}.execute();
						}
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		} else if (v == changeButton) {
			// Passes the values stored by the details load; picUrl is the first photo URL or null.
			controller.pushFragment(ApplyFragment.create(vacation,taskId, from,to,duration,remark,picUrl,status,createdAt));
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Binds one approval_time row showing the start, end and duration of the application.
	 */
	public static class TimeViewHolder {
		public final View root;
		public final TextView beginTimeView;
		public final TextView endTimeView;
		public final TextView durationView;

		public TimeViewHolder(View v) {
			beginTimeView = (TextView) v.findViewById(R.id.beginTimeView);
			endTimeView = (TextView) v.findViewById(R.id.endTimeView);
			durationView = (TextView) v.findViewById(R.id.durationView);

			this.root = v;
		}

		/**
		 * Start and end are prefixed with localized labels; duration and unit are joined with a
		 * space.
		 */
		public void setData(String begin, String end, String duration, String unit) {
			beginTimeView.setText(root.getContext().getString(R.string.start) + " " + begin);
			endTimeView.setText(root.getContext().getString(R.string.end) + " " + end);
			durationView.setText(duration + " " + unit);
		}
	}

	/**
	 * Binds one approver row; lineView is the top separator, which the details load hides for
	 * every row after the first.
	 */
	public static class ApprovalViewHolder {
		public final View root;
		public final TextView staffTitleView;
		public final TextView staffView;
		public final TextView timeView;
		public final TextView notesView;
		public final TextView statusView;
		public final View lineView;

		public ApprovalViewHolder(View v) {
			staffTitleView = (TextView) v.findViewById(R.id.approvalStaffTitle);
			staffView = (TextView) v.findViewById(R.id.approvalStaff);
			timeView = (TextView) v.findViewById(R.id.approvalTime);
			notesView = (TextView) v.findViewById(R.id.approvalNotes);
			statusView = (TextView) v.findViewById(R.id.approvalStatus);
			lineView = v.findViewById(R.id.approvalTopLine);

			this.root = v;
		}

		public void setData(int level, Map<String, String> data) {
			// The level is passed through NumberController.arabToIndex and formatted into the
			// approval_leval string.
			staffTitleView.setText(root.getContext().getString(R.string.approval_leval, NumberController.arabToIndex(level)));
			staffView.setText(data.get("staff_name"));
			timeView.setText(data.get("approved_date"));
			notesView.setText(data.get("remark"));

			// The approver's status is mapped with getApproveStatusResId, so unknown or missing
			// values show as pending.
			statusView.setText(AppliesAdapter.getApproveStatusResId(data.get("status")));
		}
	}

}
