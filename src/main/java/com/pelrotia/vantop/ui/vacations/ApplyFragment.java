/*
 * Builds a form for applying for a vacation type, or for editing an existing application when a
 * task id is passed in. The create factories pack the arguments, onCreate unpacks them, and
 * onActivityCreated wires the views, fills them from the existing application if there is one, and
 * calls loadData. loadData fetches the server rules for the current type code and stores them in
 * fields that the done-button checks read later. Each change to dates, times, the all-day switch
 * or the type calls requestDuration, which asks the server for the duration. The form then sends
 * the fields and at most one picture through net().apply, fires OnApplyedEvent and pops the back
 * stack.
 */
package com.pelrotia.vantop.ui.vacations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.NetSilentAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.MediaController;
import com.pelrotia.vantop.controllers.PickerController;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.Vacation;
import com.pelrotia.vantop.ui.approvals.ApprovalStaffsFragment;
import com.pelrotia.vantop.ui.approvals.ApprovalStaffsListener;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

import roboguice.event.EventManager;
import roboguice.inject.ContextScopedProvider;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class ApplyFragment extends ActionBarFragment implements ApprovalStaffsListener, CompoundButton.OnCheckedChangeListener, SearchStaffsListener {
    /**
     * Request codes passed to startActivityForResult by the photo menu and matched again in
     * onActivityResult.
     */
    private static final int PHOTOACTION_ALBUM = 0;
    private static final int PHOTOACTION_CAMERA = 1;

    /**
     * The type being applied for. showCodes overwrites its code, desc and unit in place, so later
     * loadData, requestDuration and submit calls all use the newly chosen code.
     */
    private Vacation vacation;
    @InjectView(R.id.startDateView)
    TextView startDateView;
    @InjectView(R.id.startTimeView)
    TextView startTimeView;
    @InjectView(R.id.endDateView)
    TextView endDateView;
    @InjectView(R.id.endTimeView)
    TextView endTimeView;
    @InjectView(R.id.durationSumView)
    TextView durationSumView;
    @InjectView(R.id.allSwitch)
    ToggleButton allDaySwitch;
    @InjectView(R.id.photoButton)
    View photoButton;
    @InjectView(R.id.nameView)
    TextView nameView;
    @InjectView(R.id.ccAddButton)
    View ccAddButton;
    @InjectView(R.id.ccView)
    TextView ccView;
    @InjectView(R.id.remarkView)
    TextView remarkView;
    @InjectView(R.id.actionbar_right)
    Button doneButton;
    @Inject
    EventManager eventManager;
    @Inject
    ContextScopedProvider<PickerController> pickerProvider;
    @Inject
    InputMethodManager imManager;
    @InjectView(R.id.typeView)
    TextView typeView;
    @InjectView(R.id.unitView)
    TextView unitView;
    @InjectView(R.id.notesView)
    EditText notesView;
    @InjectView(R.id.picsView)
    LinearLayout picsView;
    @Inject
    ImageLoader imageLoader;
    @InjectView(R.id.rootView)
    View rootView;
    @InjectView(R.id.originContainer)
    View originContainer;
    @InjectView(R.id.headerView)
    View headerView;
    @InjectView(R.id.selectTypeViewContainer)
    View selectTypeViewContainer;
    @InjectView(R.id.selectTypeView)
    TextView selectTypeView;
    @InjectView(R.id.originTypeView)
    TextView originTypeView;
    @InjectView(R.id.picContainer)
    View picContainer;
    @InjectView(R.id.originDurationSumView)
    TextView originDurationSumView;
    @InjectView(R.id.statusView)
    TextView statusView;
    @InjectView(R.id.timeView)
    TextView timeView;
    @InjectView(R.id.originRemarkView)
    TextView originRemarkView;

    @InjectView(R.id.applyTimesView)
    LinearLayout applyTimesView;

    /**
     * Approvers from the "supers" entry of the loadData response. With exactly one entry it is
     * picked automatically; with more, tapping nameView opens a list to choose from.
     */
    private List<Map<String, String>> approvalStaffs;
    /**
     * When true, the duration field is editable and submit enforces durationMin; when false, only
     * the server-computed duration is used.
     */
    private boolean isDurationModify;
    private float durationMin;
    /**
     * noteRequire, ccRequire and picRequire are set by loadData and read only by the submit checks
     * in onClick.
     */
    private boolean noteRequire;
    private boolean ccRequire;
    private boolean picRequire;
    /**
     * Type list loaded on demand and cached. Null means it has not been fetched yet, so onClick
     * fetches it on the first tap.
     */
    private List<Map<String, String>> codes;
    /**
     * Approver chosen for the current type. Submit is blocked while this is null, and its
     * "staff_no" value is what gets sent.
     */
    private Map<String, String> approvalStaff;
    /**
     * A non-empty value switches the form to edit mode; it is also passed unchanged to
     * net().apply, so it is null for a new application.
     */
    private String taskId;
    /**
     * from through createdAt describe the existing application. They are used only to fill the
     * form in edit mode, and picUrl is cleared after it is shown once.
     */
    private String from;
    private String to;
    private String duration;
    private String remark;
    private String picUrl;
    private String status;
    private String createdAt;

    /**
     * Factory for edit mode. The string arguments become bundle entries that onCreate reads back
     * by the same keys.
     */
    public static ApplyFragment create(Vacation vacation, String taskId, String from, String to, String duration, String remark, String picUrl, String status, String createdAt) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("vacation", vacation);
        bundle.putString("taskId", taskId);
        bundle.putString("from", from);
        bundle.putString("to", to);
        bundle.putString("duration", duration);
        bundle.putString("remark", remark);
        bundle.putString("picUrl", picUrl);
        bundle.putString("status", status);
        bundle.putString("createdAt", createdAt);
        ApplyFragment fragment = new ApplyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Factory for a new application. Only the vacation is stored, so Bundle.getString returns null
     * for every other key and taskId stays empty, which selects the new-application layout.
     */
    public static ApplyFragment create(Vacation vacation) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("vacation", vacation);
        ApplyFragment fragment = new ApplyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set by one of the create factories; a fragment built without
        // them has a null bundle here.
        Bundle bundle = getArguments();
        vacation = (Vacation) bundle.getSerializable("vacation");
        taskId = bundle.getString("taskId");
        from = bundle.getString("from");
        to = bundle.getString("to");
        duration = bundle.getString("duration");
        remark = bundle.getString("remark");
        picUrl = bundle.getString("picUrl");
        status = bundle.getString("status");
        createdAt = bundle.getString("createdAt");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.apply);
    }

    /**
     * Wires the listeners and fills the form. The time views start hidden, and they are shown only
     * when the all-day switch is turned off.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(getString(R.string.leave_apply1));
        doneButton.setOnClickListener(this);
        typeView.setText(vacation.desc);
        allDaySwitch.setOnCheckedChangeListener(this);
        photoButton.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        startTimeView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        ccAddButton.setOnClickListener(this);
        startTimeView.setVisibility(View.GONE);
        endTimeView.setVisibility(View.GONE);
        // On release of Enter, hides the soft keyboard and consumes the key, so the single-line
        // fields close the keyboard instead of acting on the key.
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        };
        durationSumView.setOnKeyListener(keyListener);
        remarkView.setOnKeyListener(keyListener);
        unitView.setText(vacation.unit);
        // Returns false so the touch is not consumed; tapping empty space closes the keyboard but
        // does not block normal handling.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        };
        rootView.setOnTouchListener(touchListener);

        // Edit mode hides the header, shows the original application read-only, lets the user
        // change the type, and fills the editable fields from the old values.
        if (Strings.notEmpty(taskId)) {
            headerView.setVisibility(View.GONE);
            selectTypeView.setText(vacation.desc);
            selectTypeView.setOnClickListener(this);
            originTypeView.setText(vacation.desc);

            // Reuses the time row from the details screen to show the original from/to range with
            // its duration and unit.
            ApplyDetailsFragment.TimeViewHolder viewHolder = new ApplyDetailsFragment.TimeViewHolder(getLayoutInflater(null).inflate(R.layout.approval_time, null));
            viewHolder.setData(from, to, duration, vacation.unit);
            applyTimesView.addView(viewHolder.root);

            originDurationSumView.setText(duration + " " + vacation.unit);
            statusView.setText(AppliesAdapter.getStatusResId(status));
            timeView.setText(createdAt);
            originRemarkView.setText(remark);

            // A value made of a date, a space and a time splits into two parts. The time part
            // fills startTimeView, and the switch is turned off so the time views appear. A
            // date-only value leaves one part and keeps all-day mode.
            String[] fromTime = from.split(" ");
            startDateView.setText(fromTime[0]);
            if (fromTime.length == 2) {
                startTimeView.setText(fromTime[1]);
                allDaySwitch.setChecked(false);
            }

            String[] toTime = to.split(" ");
            endDateView.setText(toTime[0]);
            // Only the time text is set here; the all-day state was already chosen from the start
            // value above.
            if (toTime.length == 2) {
                endTimeView.setText(toTime[1]);
            }

            // The original duration is shown first, and requestDuration then replaces it with the
            // server's figure if that call succeeds.
            durationSumView.setText(duration);
            notesView.setText(remark);
            requestDuration();
        } else {
            originContainer.setVisibility(View.GONE);
            selectTypeViewContainer.setVisibility(View.GONE);
        }

        // Runs in both modes, because the rules and approvers depend on vacation.code.
        loadData();
    }

    /**
     * Fetches the list of types, caches it in codes, then opens the picker. Later taps reuse the
     * cache.
     */
    private void loadCodesData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map<String, Object> map) throws Exception {
                codes = (List<Map<String, String>>) map.get("data");
                showCodes();
            }

            @Override
            public Map<String, Object> doInBackground() throws Exception {
                return net().vacationTypes();
            }
        }.execute();
    }

    /**
     * Lists each type by its "desc". Choosing one hides the done button until loadData has fetched
     * the new type's rules and shown it again, so the form cannot be sent under the old rules.
     */
    private void showCodes() {
        String[] strCodes = new String[codes.size()];
        for (int i = 0; i < strCodes.length; i++) {
            strCodes[i] = codes.get(i).get("desc");
        }
        new AlertDialog.Builder(getActivity(), R.style.PickerDialog)
                .setTitle(getString(R.string.select))
                .setItems(strCodes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doneButton.setVisibility(View.INVISIBLE);
                        Map<String, String> type = codes.get(which);
                        vacation.code = type.get("code");
                        vacation.desc = type.get("desc");
                        vacation.unit = type.get("unit");
                        unitView.setText(vacation.unit);
                        selectTypeView.setText(vacation.desc);
                        loadData();
                        requestDuration();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Fetches the rules for vacation.code. If the type is disabled, it shows a toast and leaves
     * the screen. Otherwise it stores the rule flags, shows or hides the picture area, resets and
     * offers the approvers, and finally shows the done button.
     */
    private void loadData() {
        new NetMapAsyncTask<Map<String, Object>>(getActivity()) {
            @Override
            protected void success(Map<String, Object> map) throws Exception {
                boolean enable = (boolean) map.get("enable");
                if (!enable) {
                    showToast(getString(R.string.apply_disable));
                    getActivity().onBackPressed();
                } else {
                    isDurationModify = (boolean) map.get("isDurationModify");
                    // Going through String.valueOf accepts either a number or a string in the
                    // response, so 0.5 and "0.5" both give 0.5f.
                    durationMin = Float.valueOf(String.valueOf(map.get("durationMin")));
                    noteRequire = (boolean) map.get("noteRequire");
                    ccRequire = (boolean) map.get("ccRequire");
                    picRequire = (boolean) map.get("picRequire");
                    String remark = (String) map.get("leave_remark");
                    approvalStaffs = (List<Map<String, String>>) map.get("supers");
                    boolean picShow = (boolean) map.get("picShow");

                    durationSumView.setEnabled(isDurationModify);

                    if (!picShow) {
                        picContainer.setVisibility(View.GONE);
                    } else {
                        picContainer.setVisibility(View.VISIBLE);
                        // An existing picture is shown only if pictures are enabled for this type, and
                        // only once: a later type's rules keep the picture the user picked or deleted.
                        if (Strings.notEmpty(picUrl)) {
                            addImageView(null, picUrl);
                            picUrl = null;
                        }
                    }
                    remarkView.setText(remark);
                    // The approver chosen for the type loaded before is dropped.
                    approvalStaff = null;
                    nameView.setText(null);
                    // An empty or absent approver list leaves approvalStaff null, so submit stops
                    // with the select-approver toast.
                    if (!CollectionUtils.isEmpty(approvalStaffs)) {
                        if (approvalStaffs.size() == 1) {
                            // With one approver there is nothing to choose; the compound drawables
                            // are cleared and nameView gets no click listener here.
                            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            approvalStaff = approvalStaffs.get(0);
                            nameView.setText(approvalStaff.get("staff_name"));
                        } else {
                            nameView.setOnClickListener(ApplyFragment.this);
                        }
                    }
                    doneButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public Map<String, Object> doInBackground() throws Exception {
                return net().applyNew(vacation.code);
            }
        }.execute();
    }

    /**
     * Shows a popup with album and camera buttons below photoButton. The camera path puts its
     * target file in the static AvatarController.imageCaptureUri, which onActivityResult reads and
     * then clears.
     */
    private void menuShow() {
        final PopupWindow popup = pickerProvider.get(getActivity()).picker(R.layout.apply_photo_menu);
        View contentView = popup.getContentView();
        contentView.findViewById(R.id.albumButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PHOTOACTION_ALBUM);
                popup.dismiss();
            }
        });
        contentView.findViewById(R.id.takeButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file name comes from the current time in milliseconds, so each capture gets
                // a new file in external storage.
                AvatarController.imageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, AvatarController.imageCaptureUri);
                startActivityForResult(intentCamera, PHOTOACTION_CAMERA);
                popup.dismiss();
            }
        });
        // Measuring with unspecified sizes gives the content width before the popup is shown. The
        // x offset is minus that width plus 25 getPixels units, so the menu opens to the left of
        // the button.
        contentView.measure(0, 0);
        popup.setHeight(controller.getPixels(90));
        popup.showAsDropDown(photoButton, -contentView.getMeasuredWidth() + controller.getPixels(25), controller.getPixels(5));
    }

    /**
     * Cancelled results skip decoding. Either way, any pending capture file is deleted afterwards,
     * because a decoded bitmap is already held in memory.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case PHOTOACTION_ALBUM:
                    // The album result is resolved to a file path and decoded; an unresolved path
                    // or a decode failure adds no picture.
                    String imagePath = MediaController.queryImagePath(getActivity(), data.getData());
                    if (imagePath != null) {
                        try {
                            Bitmap bitmap = MediaController.decodedDefaultImage(getActivity(), imagePath);
                            addImageView(bitmap, null);
                        } catch (IOException e) {
                            Ln.e(e);
                        }
                    }
                    break;
                case PHOTOACTION_CAMERA:
                    try {
                        Bitmap bitmap = MediaController.decodedDefaultImage(getActivity(), AvatarController.imageCaptureUri.getPath());
                        addImageView(bitmap, null);
                    } catch (Exception e) {
                        Ln.e(e);
                    }
                    break;
            }
        }
        // This also runs after an album pick, so a capture file left from an earlier camera
        // attempt is removed too.
        if (AvatarController.imageCaptureUri != null) {
            File f = new File(AvatarController.imageCaptureUri.getPath());
            if (f.exists()) {
                f.delete();
            }
            AvatarController.imageCaptureUri = null;
        }
    }

    /**
     * Does nothing unless a bitmap or a non-empty url is given. Otherwise it clears picsView
     * first, so it holds at most one picture, which is the only one submit reads. A bitmap takes
     * priority over the url.
     */
    private void addImageView(Bitmap bitmap, String url) {
        if (bitmap != null || Strings.notEmpty(url)) {
            picsView.removeAllViews();
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(controller.getPixels(90), controller.getPixels(70));
            lp.setMargins(0, 0, controller.getPixels(10), 0);
            imageView.setLayoutParams(lp);
            imageView.setLongClickable(true);
            picsView.addView(imageView);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageLoader.displayImage(url, imageView);
            }
            imageView.setOnClickListener(photoListener);
            imageView.setOnLongClickListener(photoLongListener);
        }
    }

    View.OnClickListener photoListener = new View.OnClickListener() {
        public void onClick(View v) {
            ImageView imageView = (ImageView) v;
            // Opens the picture full screen. The cast assumes the image view holds a
            // BitmapDrawable.
            controller.ftAdd(controller.ftFadeAnimations(), PhotoShowFragment.create(((BitmapDrawable) imageView.getDrawable()).getBitmap()), null)
                    .addToBackStack(null).commit();
        }
    };

    /**
     * After confirmation, removes the long-pressed image. picsView is then empty, so no picture is
     * sent and picRequire blocks submit. Returning false leaves the long click unconsumed.
     */
    View.OnLongClickListener photoLongListener = new View.OnLongClickListener() {
        public boolean onLongClick(final View v) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.confirm_delete))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            picsView.removeView(v);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
            return false;
        }
    };

    @Override
    public void onDestroyView() {
        // Hides the keyboard while getView still returns the view, before the base class tears it
        // down.
        imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    /**
     * Callback from ApprovalStaffsFragment; the chosen staff map replaces any earlier pick.
     */
    @Override
    public void onApprovalStaffsSelect(Map<String, String> staff) {
        approvalStaff = staff;
        nameView.setText(staff.get("staff_name"));
    }

    /**
     * Appends each picked staff email, followed by ';', to the text already in ccView. Two picked
     * staff with emails add two entries, each ending in ';'. Staff without an email are skipped,
     * and repeats are not filtered.
     */
    @Override
    public void onSearchStaffsSelect(Collection<Staff> staffs) {
        String emails = Strings.toString(ccView.getText());
        for (Staff staff : staffs) {
            if (Strings.notEmpty(staff.email)) {
                emails = emails + staff.email;
                emails = emails + ";";
            }
        }
        ccView.setText(emails);
    }

    /**
     * Checked means all-day, so the time views are hidden. The duration is requested again because
     * the time arguments become empty strings.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            startTimeView.setVisibility(View.GONE);
            endTimeView.setVisibility(View.GONE);
        } else {
            startTimeView.setVisibility(View.VISIBLE);
            endTimeView.setVisibility(View.VISIBLE);
        }
        requestDuration();
    }

    /**
     * Holds only the latest duration request; a new request cancels the previous one so an older
     * answer does not overwrite a newer one.
     */
    private NetSilentAsyncTask durationTask;

    /**
     * Needs both dates; if either is empty, nothing is sent. Times are sent as empty strings in
     * all-day mode or when not yet picked.
     */
    private void requestDuration() {
        final String startDate = Strings.toString(startDateView.getText());
        final String startTime = allDaySwitch.isChecked() ? "" : Strings.toString(startTimeView.getText());
        final String endDate = Strings.toString(endDateView.getText());
        final String endTime = allDaySwitch.isChecked() ? "" : Strings.toString(endTimeView.getText());
        if (!Strings.isEmpty(startDate) && !Strings.isEmpty(endDate)) {
            if (durationTask != null) {
                durationTask.cancel();
                durationTask = null;
            }
            durationTask = new NetSilentAsyncTask<Map>(getActivity()) {

                @Override
                protected void onSuccess(Map map) throws Exception {
                    // The duration field is updated only when a response arrived and
                    // handlerServerError(map) returns true.
                    if (null != map && handlerServerError(map)) {
                        durationSumView.setText(Strings.toString(map.get("duration")));
                    }

                }

                @Override
                protected Map doInBackground() throws Exception {
                    return net().appliesDuration(vacation.code, startDate, startTime, endDate, endTime);
                }
            };
            durationTask.execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the form stays
            // reachable above it.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    private void showToast(String content) {
        Toast.makeText(getActivity(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes every click registered in onActivityCreated, loadData and menu setup to its handler
     * by comparing the view instance.
     */
    @Override
    public void onClick(View view) {
        if (view == nameView) {
            // Only multiple-approver lists reach here, because loadData sets this listener only in
            // that case; the picker reports back through onApprovalStaffsSelect.
            if (!CollectionUtils.isEmpty(approvalStaffs)) {
                ApprovalStaffsFragment fragment = ApprovalStaffsFragment.create(approvalStaffs);
                fragment.listener = ApplyFragment.this;
                controller.pushFragment(fragment);
            }
        } else if (view == selectTypeView) {
            if (codes == null) {
                loadCodesData();
            } else {
                showCodes();
            }
        } else if (view == ccAddButton) {
            SearchStaffsFragment fragment = new SearchStaffsFragment();
            fragment.listener = ApplyFragment.this;
            controller.pushFragment(fragment);
        } else if (view == photoButton) {
            menuShow();
        } else if (view == doneButton) {
            // Reads the whole form. Unit is "D" when the all-day switch is on and "T" when it is
            // off. The checks run in order and stop at the first failure with a toast, so only one
            // message is shown at a time.
            final String startDate = Strings.toString(startDateView.getText());
            final String startTime = allDaySwitch.isChecked() ? "" : Strings.toString(startTimeView.getText());
            final String endDate = Strings.toString(endDateView.getText());
            final String endTime = allDaySwitch.isChecked() ? "" : Strings.toString(endTimeView.getText());
            final String duration = Strings.toString(durationSumView.getText());
            final String note = Strings.toString(notesView.getText());
            final String cc = Strings.toString(ccView.getText());
            final String unit = allDaySwitch.isChecked() ? "D" : "T";
            if (Strings.isEmpty(startDate)) {
                showToast(getString(R.string.please_select) + getString(R.string.startTime));
            } else if (Strings.isEmpty(endDate)) {
                showToast(getString(R.string.please_select) + getString(R.string.endTime));
            } else if (Strings.isEmpty(duration)) {
                showToast(getString(R.string.please_input) + getString(R.string.duration));
            } else if (isDurationModify && Float.valueOf(duration) < durationMin) {
                showToast(getString(R.string.duration_min_tip) + durationMin);
            } else if (noteRequire && Strings.isEmpty(note)) {
                showToast(getString(R.string.please_input) + getString(R.string.remark));
            } else if (ccRequire && Strings.isEmpty(cc)) {
                showToast(getString(R.string.please_input) + getString(R.string.cc));
            } else if (approvalStaff == null) {
                showToast(getString(R.string.please_select_approver));
            } else if (picRequire && picsView.getChildCount() == 0) {
                showToast(getString(R.string.please_select) + getString(R.string.picture));
            } else {
                // Sends the application with a progress message. On success it fires
                // OnApplyedEvent and pops back to and including back-stack entry id 1.
                new NetEntityAsyncTask<Entity>(getActivity()) {

                    @Override
                    protected void showProgress() {
                        showProgress(getString(R.string.sending));
                    }

                    @Override
                    protected void success(Entity entity) throws Exception {
                        eventManager.fire(new OnApplyedEvent());
                        controller.fm().popBackStackImmediate(1, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    @Override
                    public Entity doInBackground() throws Exception {
                        // The bitmap is taken from the single image in picsView; with no image,
                        // pic stays null and no picture is sent.
                        Bitmap pic = null;
                        if (picsView.getChildCount() == 1) {
                            ImageView imageView = (ImageView) picsView.getChildAt(0);
                            pic = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        }
                        return net().apply(taskId, vacation.code, unit, startDate, startTime, endDate, endTime, duration, approvalStaff.get("staff_no"), note, cc, pic);
                    }


                }.execute();
            }
        } else if (view == startDateView || view == endDateView) {
            // Date picker shared by both date views; the captured view decides which one is
            // filled. The month from DatePicker is zero-based, hence the +1, and every field is
            // zero-padded, so month index 0 becomes "01".
            pickerProvider.get(getActivity()).pickerDate(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DatePickerDialog pickerDialog = (DatePickerDialog) dialog;
                    DatePicker picker = pickerDialog.getDatePicker();
                    String dateText = String.format("%d-%02d-%02d", picker.getYear(), (picker.getMonth() + 1), picker.getDayOfMonth());
                    if (view == startDateView) {
                        startDateView.setText(dateText);
                    } else {
                        endDateView.setText(dateText);
                    }
                    requestDuration();
                }
            }, controller.account().locale);
        } else if (view == startTimeView || view == endTimeView) {
            // Time picker for both time views. Hour 9 and minute 5 format as "09:05", and every
            // pick requests the duration again.
            pickerProvider.get(getActivity()).pickerTime(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PickerController.TimeSelectDialog pickerDialog = (PickerController.TimeSelectDialog) dialog;
                    String timeText = String.format("%02d:%02d", pickerDialog.hour, pickerDialog.minute);
                    if (view == startTimeView) {
                        startTimeView.setText(timeText);
                    } else {
                        endTimeView.setText(timeText);
                    }
                    requestDuration();
                }
            });
        } else {
            // Clicks not handled above, such as the action bar's own buttons, go to
            // ActionBarFragment.
            super.onClick(view);
        }
    }
}
