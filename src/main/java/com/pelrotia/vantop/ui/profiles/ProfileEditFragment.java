/*
 * Lets the user edit their profile: it loads fixed and dynamic fields from the server, shows them,
 * sends the edits back and replaces the avatar. loadData fills fieldMap with every field keyed by
 * id and records the server order of the dynamic fields in dynamicIds. loadDataView then binds
 * seven fixed fields to EditTexts in the layout and inflates one row for each dynamic field. Each
 * EditText is tagged with its field id. Typing, the picker callback and the date window all write
 * back into the matching fieldMap entry, so fieldMap is the single state that the done button
 * turns into the form it posts. The avatar flow goes chooser, then crop (request codes 0 and 1),
 * then upload of the cropped bitmap (code 2); profileListener is told about both kinds of success.
 */
package com.pelrotia.vantop.ui.profiles;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.PickerDateWindow;
import com.pelrotia.vantop.PickerItemNameFragment;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.listener.PickerListener;
import com.pelrotia.vantop.models.IItemName;
import com.pelrotia.vantop.models.ProfileField;
import com.pelrotia.vantop.models.ProfilePickerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import roboguice.inject.InjectView;

public class ProfileEditFragment extends ActionBarFragment implements PickerListener {
    @InjectView(R.id.profile_edit_avatar)
    ImageView avatarView;
    @InjectView(R.id.profile_edit_dynamicView)
    LinearLayout dynamicView;
    @InjectView(R.id.actionbar_right)
    Button doneButton;
    @Inject
    LayoutInflater inflater;
    @Inject
    AvatarController avatarController;
    @Inject
    InputMethodManager imManager;
    @InjectView(R.id.profileEdit_birthLabel)
    TextView birthLabel;
    @InjectView(R.id.profileEdit_nameLabel)
    TextView nameLabel;
    @InjectView(R.id.profileEdit_mobileLabel)
    TextView mobileLabel;
    @InjectView(R.id.profileEdit_emailLabel)
    TextView emailLabel;
    @InjectView(R.id.profileEdit_staffNoLabel)
    TextView staffNoLabel;
    @InjectView(R.id.profileEdit_genderLabel)
    TextView genderLabel;
    @InjectView(R.id.profileEdit_posLabel)
    TextView posLabel;
    @InjectView(R.id.profileEdit_genderEditText)
    EditText genderEditText;
    @InjectView(R.id.profileEdit_posEditText)
    EditText posEditText;
    @InjectView(R.id.profileEdit_birthEditText)
    EditText birthEditText;
    @InjectView(R.id.profileEdit_mobileEditText)
    EditText mobileEditText;
    @InjectView(R.id.profileEdit_emailEditText)
    EditText emailEditText;
    @InjectView(R.id.profileEdit_nameEditText)
    EditText nameEditText;
    @InjectView(R.id.profileEdit_staffNoEditText)
    EditText staffNoEditText;
    private String avatar;
    /**
     * Holds both fixed and dynamic fields keyed by id; onClick builds the submitted form only from
     * these entries.
     */
    private Map<String, ProfileField> fieldMap = new HashMap<String, ProfileField>(0);
    /**
     * Keeps the order of the server's "fields" list, which the HashMap alone would lose; fixed
     * fields are not listed here.
     */
    private List<String> dynamicIds = new ArrayList<String>(0);
    private ProfileListener profileListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the keyboard shrink the window so that lower fields can still be
        // reached while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.profile_edit);
    }

    protected void loadData() {
        new NetMapAsyncTask<Map>(getActivity()) {

            @Override
            protected void success(Map dataMap) throws Exception {
                avatar = (String) dataMap.get("avatar_b64");
                Map<String, Map<String, Object>> idMap = (Map<String, Map<String, Object>>) dataMap.get("fixedFields");
                // Both collections are emptied before refilling so that a reload does not keep
                // fields from an earlier response.
                fieldMap.clear();
                dynamicIds.clear();
                // Fixed fields go only into fieldMap, because initFixedView binds them to layout
                // views by their known ids.
                for (Map<String, Object> item : idMap.values()) {
                    ProfileField field = ProfileField.build(item);
                    fieldMap.put(field.id, field);
                }
                List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) dataMap.get("fields");
                for (Map<String, Object> map : fieldMaps) {
                    ProfileField field = ProfileField.build(map);
                    // A dynamic field whose id matches a fixed field replaces that entry in
                    // fieldMap.
                    fieldMap.put(field.id, field);
                    dynamicIds.add(field.id);
                }
                loadDataView();
            }

            @Override
            public Map doInBackground() throws Exception {
                return net().profileEdit();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    protected void loadDataView() {
        initFixedView();
        int size = dynamicIds.size();
        for (int i = 0; i < size; i++) {
            String id = dynamicIds.get(i);
            ProfileField field = fieldMap.get(id);
            View itemView = inflater.inflate(R.layout.profile_edit_item, null);
            assert itemView != null;
            TextView fieldLabelView = (TextView) itemView.findViewById(R.id.profileEdit_item_title);
            EditText fieldView = (EditText) itemView.findViewById(R.id.profileEdit_item_edit);

            fieldLabelView.setText(field.name);
            initEditView(fieldView, field);
            // Background and margins are applied to the container that holds the title. Because
            // the row was inflated without a root, its layout params are built here.
            LinearLayout parentView = (LinearLayout) fieldLabelView.getParent();
            assert parentView != null;
            // With density 2, the side margins are 20px and the negative top margin is -4px.
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            float density = getResources().getDisplayMetrics().density;
            // The last-row check comes first, so a single dynamic row (size 1) gets the bottom
            // style. With density 2 the first row gets a top margin of 30px, and later rows use
            // the negative top margin to overlap the row above.
            if (i == size - 1) {
                parentView.setBackgroundResource(R.drawable.cell_bottom_gray_nostate);
                layout.setMargins((int) (10 * density), -(int) (2 * density), (int) (10 * density), (int) (10 * density));
            } else if (i == 0) {
                parentView.setBackgroundResource(R.drawable.cell_top_gray_nostate);
                layout.setMargins((int) (10 * density), (int) (15 * density), (int) (10 * density), 0);
            } else {
                parentView.setBackgroundResource(R.drawable.cell_gray_nostate);
                layout.setMargins((int) (10 * density), -(int) (2 * density), (int) (10 * density), 0);
            }
            parentView.setLayoutParams(layout);

            // Text is set after initEditView attached the watcher, so setText fires
            // afterTextChanged, which writes the same content back into the field.
            setEditView(fieldView, field);
            dynamicView.addView(itemView);
        }

        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.my_profile_info);
        loadData();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initEditView(final EditText fieldView, final ProfileField field) {
        // The tag is how the watcher finds the field and how the picker callbacks find this view
        // again through findViewWithTag.
        fieldView.setTag(field.id);
        // Disabled fields take no input. Enabled "S" and "D" fields are not focusable, so a tap
        // reaches the click listener instead of opening the keyboard.
        if (!field.status) {
            fieldView.setEnabled(false);
        } else if ("S".equals(field.type) || "D".equals(field.type)) {
            fieldView.setFocusable(false);
        }

        // "N" and "P" both use the phone keypad; "E" uses the email text variant.
        if ("N".equals(field.type)) {
            fieldView.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("E".equals(field.type)) {
            fieldView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        } else if ("P".equals(field.type)) {
            fieldView.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if ("id_number".equals(field.id)) {
            // Input for the id_number field is capped at 20 characters.
            fieldView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }

        fieldView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // The field is looked up through the view's tag, so the update lands on whatever
                // entry fieldMap holds for that id at typing time.
                String fieldId = (String) fieldView.getTag();
                ProfileField field = fieldMap.get(fieldId);
                field.content = str;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        fieldView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (field.status) {
                    if ("S".equals(field.type) || "D".equals(field.type)) {
                        // The keyboard is hidden and focus moves to the parent so the tapped field
                        // does not stay focused while a picker is open.
                        imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                        final View fieldParentView = (View) v.getParent();
                        assert fieldParentView != null;
                        fieldParentView.requestFocus();
                        if ("S".equals(field.type)) {
                            if (field.spec != null) {
                                final ArrayList<ProfilePickerItem> items = new ArrayList<ProfilePickerItem>(0);
                                // Picker items come from the spec entries as key and value. pos is
                                // -1 when there is no current selection, which leaves selectedList
                                // empty.
                                for (Map.Entry<String, String> entry : field.spec.entrySet()) {
                                    items.add(new ProfilePickerItem(entry.getKey(), entry.getValue()));
                                }
                                final ArrayList<Integer> selectedList = new ArrayList<Integer>(0);
                                int pos = items.indexOf(field.selectedItem);
                                if (pos >= 0) {
                                    selectedList.add(pos);
                                }
                                final PickerItemNameFragment fragment = PickerItemNameFragment.newInstance(items, false, selectedList);
                                // The field id in the arguments is what onPickerItemName reads to
                                // find the field when the picker returns.
                                fragment.getArguments().putString("fieldId", field.id);
                                fragment.setListener(ProfileEditFragment.this);
                                controller.pushFragment(fragment);

                            }
                        } else if ("D".equals(field.type)) {
                            // The date window opens at the field's current content. OK stores the
                            // picked date and shows it in the EditText found by the field's tag.
                            final PickerDateWindow pickerDate = new PickerDateWindow(getActivity(), field.content);
                            pickerDate.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    field.content = pickerDate.getDate();
                                    EditText birthEditView = (EditText) getView().findViewWithTag(field.id);
                                    if (birthEditView != null) {
                                        birthEditView.setText(field.content);
                                    }
                                    pickerDate.dismiss();
                                }
                            });
                            pickerDate.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                        }
                    }
                }
            }
        });
    }

    private void setEditView(EditText fieldView, ProfileField field) {
        fieldView.setText(field.content);
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            final MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
            // Only enabled fields are sent. "S" fields send the selected item's id rather than the
            // shown text, and are omitted when nothing is selected. Other fields send their
            // content, using set so there is a single value per id.
            for (ProfileField field : fieldMap.values()) {
                if (field.status) {
                    if ("S".equals(field.type)) {
                        if (field.selectedItem != null) {
                            formData.add(field.id, field.selectedItem.id);
                        }
                    } else {
                        formData.set(field.id, field.content);
                    }
                }
            }

            new NetMapAsyncTask<Map>(getActivity()) {

                @Override
                protected void showProgress() {
                    // The progress text shows the "sending" string instead of the default one.
                    showProgress(getString(R.string.sending));
                }

                @Override
                protected Map doInBackground() throws Exception {
                    return net().modifyProfile(formData);
                }

                @Override
                protected void success(Map map) throws Exception {
                    Toast.makeText(getActivity(), R.string.modify_success, Toast.LENGTH_SHORT).show();
                    if (profileListener != null) {
                        // The listener, if any, receives the server's response map.
                        profileListener.onProfileModifySuccess(map);
                    }
                }
            }.execute();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public <T extends IItemName> void onPickerItemName(Bundle params, ArrayList<T> selectedList) {
        // The field id put into the picker's arguments comes back in params; an unknown id is
        // ignored.
        String id = params.getString("fieldId");
        ProfileField field = fieldMap.get(id);
        if (field != null) {
            // Only the first selected item is used. Its content becomes the field's text, and
            // setText also fires the watcher, which stores the same value again.
            field.selectedItem = (ProfilePickerItem) selectedList.get(0);
            field.content = field.selectedItem.content;
            View v = getView().findViewWithTag(field.id);
            if (v != null) {
                EditText editView = (EditText) v;
                editView.setText(field.content);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 crops the URI returned in data, code 1 crops
        // AvatarController.imageCaptureUri, and code 2 receives the cropped bitmap under the
        // "data" extra.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 0:
                    AvatarController.crop(this, data.getData(), null);
                    break;
                case 1:
                    AvatarController.crop(this, AvatarController.imageCaptureUri, null);
                    break;
                case 2:
                    Bundle extras = data.getExtras();

                    if (extras != null) {
                        final Bitmap photo = extras.getParcelable("data");
                        if(photo != null) {
                            new NetMapAsyncTask<Map>(getActivity()) {

                                @Override
                                protected void showProgress() {
                                    showProgress(getString(R.string.sending));
                                }

                                @Override
                                public Map doInBackground() throws Exception {
                                    return net().uploadAvatar(photo);
                                }

                                @Override
                                protected void success(Map map) throws Exception {
                                    // The uploaded avatar's base64 from the response replaces the
                                    // cached one and the shown image. The listener also gets
                                    // avatar_big_url.
                                    avatar = (String) map.get("avatar_b64");
                                    AvatarController.setAvatarView(avatar, avatarView);
                                    if (profileListener != null) {
                                        profileListener.onProfileAvatarModifySuccess(avatar, (String) map.get("avatar_big_url"));
                                    }
                                }
                            }.execute();
                        }


                        // The temporary capture file is deleted once the crop result arrives,
                        // whether or not an upload started. The upload uses the in-memory bitmap,
                        // not this file.
                        if (AvatarController.imageCaptureUri != null) {
                            File f = new File(AvatarController.imageCaptureUri.getPath());
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }

                    break;

            }
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden before super.onDestroyView, while getView still returns the view
        // whose window token is needed.
        imManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();

    }

    public void setProfileListener(ProfileListener profileListener) {
        // A null listener is allowed; both success callbacks check for it.
        this.profileListener = profileListener;
    }

    private void initFixedView() {
        // Every one of these seven ids must exist in fieldMap, because each field is dereferenced
        // without a null check.
        final ProfileField nameField = fieldMap.get("staff_name");
        final ProfileField staffNoField = fieldMap.get("staff_no");
        final ProfileField genderField = fieldMap.get("sex");
        final ProfileField posField = fieldMap.get("position");
        final ProfileField birthField = fieldMap.get("date_of_birth");
        final ProfileField mobileField = fieldMap.get("mobile_phone");
        final ProfileField emailField = fieldMap.get("e_mail");
        nameLabel.setText(nameField.name);
        initEditView(nameEditText, nameField);
        staffNoLabel.setText(staffNoField.name);
        initEditView(staffNoEditText, staffNoField);
        genderLabel.setText(genderField.name);
        initEditView(genderEditText, genderField);
        posLabel.setText(posField.name);
        initEditView(posEditText, posField);
        birthLabel.setText(birthField.name);
        initEditView(birthEditText, birthField);
        mobileLabel.setText(mobileField.name);
        initEditView(mobileEditText, mobileField);
        emailLabel.setText(emailField.name);
        initEditView(emailEditText, emailField);

        final View avatarParentView = (View) avatarView.getParent();
        assert avatarParentView != null;
        // Only ACTION_UP opens the avatar chooser. Returning true for the other actions keeps the
        // gesture coming to this listener until the finger lifts.
        avatarParentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AvatarController.choose(ProfileEditFragment.this);
                    return false;
                }
                return true;
            }
        });

        // Contents are set after every initEditView call, so each watcher is already attached when
        // the text arrives.
        setEditView(nameEditText, nameField);
        setEditView(staffNoEditText, staffNoField);
        setEditView(genderEditText, genderField);
        setEditView(posEditText, posField);
        setEditView(birthEditText, birthField);
        setEditView(mobileEditText, mobileField);
        setEditView(emailEditText, emailField);

        // The avatar shown is the base64 value loaded in loadData.
        AvatarController.setAvatarView(avatar, avatarView);
    }


}
