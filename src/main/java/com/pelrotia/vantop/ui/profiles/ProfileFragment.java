/*
 * Shows a staff member's profile fetched from the server and offers actions on it. onCreate reads
 * the caller tag and staff id from the arguments, and falls back to the signed-in account's uid
 * when the id is empty. onActivityCreated calls loadData, whose background task fetches the
 * profile and hands the map to setData. setData rebuilds fieldMap and dynamicIds, then fills the
 * fixed labels and the dynamic rows; the same path runs again when the edit screen reports a save
 * through ProfileListener. The from value decides which controls appear: null gives an edit
 * button, "org" gives a popup menu for chat, saving to contacts and adding to a group, and "group"
 * or "org" can show email and call buttons.
 */
package com.pelrotia.vantop.ui.profiles;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.controllers.AvatarController;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.models.ProfileField;
import com.pelrotia.vantop.models.Staff;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.PhotoShowFragment;
import com.pelrotia.vantop.ui.messages.UsersMessagesFragment;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.belbezo.android.ProgressHUD;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.Strings;

public class ProfileFragment extends ActionBarFragment implements ProfileListener {

    @InjectView(R.id.actionbar_right)
    Button editButton;
    @InjectView(R.id.profile_org_menu)
    View menuView;
    @InjectView(R.id.profile_org_menu_send)
    View menuSendView;
    @InjectView(R.id.profile_org_menu_contacts)
    View menuContactsView;
    @InjectView(R.id.profile_org_menu_team)
    View menuTeamView;

    @InjectView(R.id.profile_avatar)
    ImageView avatarView;
    @InjectView(R.id.profile_emailButton)
    ImageButton emailButton;
    @InjectView(R.id.profile_mobileButton)
    ImageButton mobileButton;


    @InjectView(R.id.profile_nameLabel)
    TextView nameLabel;
    @InjectView(R.id.profile_StaffNoLabel)
    TextView staffNoLabel;
    @InjectView(R.id.profile_genderLabel)
    TextView genderLabel;
    @InjectView(R.id.profile_posLabel)
    TextView posLabel;

    @InjectView(R.id.profile_ageLabel)
    TextView ageLabel;
    @InjectView(R.id.profile_birthLabel)
    TextView birthLabel;
    @InjectView(R.id.profile_mobileLabel)
    TextView mobileLabel;
    @InjectView(R.id.profile_emailLabel)
    TextView emailLabel;

    @InjectView(R.id.profile_dynamic)
    LinearLayout dynamicView;

    /**
     * Every profile field keyed by its id, from both the fixed and the dynamic lists; a dynamic
     * field with the same id as a fixed one replaces it because it is put later.
     */
    private Map<String, ProfileField> fieldMap = new HashMap<String, ProfileField>(0);
    /**
     * Ids of the dynamic fields in the order the server sent them; setDynamicContent renders one
     * row for each.
     */
    private List<String> dynamicIds = new ArrayList<String>(0);
    private boolean hasXmpp;
    /**
     * Caller tag taken from the arguments; null enables the edit button, "org" enables the popup
     * menu, and "group" or "org" allow the email and call buttons.
     */
    private String from;
    private String staffId;
    /**
     * Lowercased staff number, used as the login of the Staff passed to the chat screen.
     */
    private String login;
    /**
     * avatar holds the avatar_b64 value shown in the avatar view; avatarBigUrl, when present, is
     * opened full size on tap.
     */
    private String avatar, avatarBigUrl;

    /**
     * Packs from and id into the arguments that onCreate reads back; a null or empty id shows the
     * signed-in user's own profile.
     */
    public static ProfileFragment newInstance(String from, String id) {
        ProfileFragment profileFragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("from", from);
        args.putString("id", id);
        profileFragment.setArguments(args);
        return profileFragment;
    }

    /**
     * Supplies the log name used to build the chat group opened from the menu.
     */
    @Inject
    XmppController xmpp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            from = args.getString("from");
            staffId = args.getString("id");
        }
        // A missing or empty id falls back to the signed-in account, so the fragment then shows
        // the user's own profile.
        if (Strings.isEmpty(staffId)) {
            staffId = controller.account().uid;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.profile);
    }

    /**
     * Expects the keys avatar_b64, avatar_big_url, hasXmpp, fixedFields (a map of field maps) and
     * fields (a list of field maps). Both collections are cleared first, so a rerun from the edit
     * screen leaves no stale fields.
     */
    private void setData(Map dataMap) {
        avatar = (String) dataMap.get("avatar_b64");
        avatarBigUrl = (String) dataMap.get("avatar_big_url");
        // Going through toString accepts either a Boolean or a string; Boolean.valueOf ignores
        // case and gives false for anything other than "true".
        hasXmpp = Boolean.valueOf(dataMap.get("hasXmpp").toString());

        Map<String, Map<String, Object>> idMap = (Map<String, Map<String, Object>>) dataMap.get("fixedFields");
        fieldMap.clear();
        dynamicIds.clear();

        for (Map<String, Object> item : idMap.values()) {
            ProfileField field = ProfileField.build(item);
            fieldMap.put(field.id, field);
        }
        // The fixed fields must include staff_no. Its content lowercased becomes the login, e.g.
        // "AB12" gives "ab12".
        ProfileField staffNoField = fieldMap.get("staff_no");
        login = staffNoField.content.toLowerCase();
        List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) dataMap.get("fields");
        // Dynamic fields also go into fieldMap, but only their ids are listed for the dynamic
        // rows.
        for (Map<String, Object> map : fieldMaps) {
            ProfileField field = ProfileField.build(map);
            fieldMap.put(field.id, field);
            dynamicIds.add(field.id);
        }
        setConstantLabel();
        setDynamicContent();
    }

    /**
     * Fetches the profile for staffId off the main thread. On success it runs setData, and if the
     * profile belongs to the signed-in user it saves the new avatar into the stored account.
     */
    protected void loadData() {
        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected void success(Map map) throws Exception {
                setData(map);
                // 头像更新本地
                UserAccount uacc = controller.account();
                if (uacc.uid.equals(staffId)) {
                    uacc.avatar = avatar;
                    controller.pref().storageAccount(uacc);
                }
            }

            @Override
            public Map doInBackground() throws Exception {
                return net().profile(staffId);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = true;
            }
        }.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.my_profile_info);
        // Own-profile mode shows the archive icon on the right action-bar button; for "org",
        // setConstantLabel swaps in the more icon instead.
        if (from == null) {
            editButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.wg_top_archives_icon), null);
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this);
        }
        // Runs after the views are injected, because setData writes straight into them.
        loadData();
    }

    @SuppressLint("InflateParams")
    private void setDynamicContent() {
        // Old rows are removed first, so repeated setData calls do not pile up duplicate rows.
        dynamicView.removeAllViews();
        LayoutInflater inflater = getLayoutInflater(null);
        for (String id : dynamicIds) {
            ProfileField field = fieldMap.get(id);

            View v = inflater.inflate(R.layout.profile_item, null);
            assert v != null;

            TextView titleTextView = (TextView) v.findViewById(R.id.profile_item_title);
            TextView contextTextView = (TextView) v.findViewById(R.id.profile_item_content);

            // Each row shows the field name followed by ": " as its title, with the field content
            // beside it.
            titleTextView.setText(field.name + ": ");
            contextTextView.setText(field.content);
            dynamicView.addView(v);
        }
    }

    /**
     * Each fixed label reads "name: content", e.g. a name field with name "Name" and content "Li"
     * shows "Name: Li". All eight fixed ids must be present in fieldMap.
     */
    private void setConstantLabel() {
        ProfileField nameField = fieldMap.get("staff_name");
        nameLabel.setText(nameField.name + ": " + nameField.content);
        ProfileField staffNoField = fieldMap.get("staff_no");
        staffNoLabel.setText(staffNoField.name + ": " + staffNoField.content);
        ProfileField genderField = fieldMap.get("sex");
        genderLabel.setText(genderField.name + ": " + genderField.content);
        ProfileField positionField = fieldMap.get("position");
        posLabel.setText(positionField.name + ": " + positionField.content);

        ProfileField ageField = fieldMap.get("age");
        ageLabel.setText(ageField.name + ": " + ageField.content);
        ProfileField birthField = fieldMap.get("date_of_birth");
        birthLabel.setText(birthField.name + ": " + birthField.content);
        ProfileField mobileField = fieldMap.get("mobile_phone");
        mobileLabel.setText(mobileField.name + ": " + mobileField.content);
        ProfileField emailField = fieldMap.get("e_mail");
        emailLabel.setText(emailField.name + ": " + emailField.content);

        AvatarController.setAvatarView(avatar, avatarView);
        avatarView.setOnClickListener(this);
        // Email and call buttons appear only for group or org callers, and only when the field has
        // content and its status flag is true.
        if ("group".equals(from) || "org".equals(from)) {
            if ("org".equals(from)) {
                editButton.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources()
                        .getDrawable(R.drawable.wg_xx_top_more), null);
                editButton.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(this);

                menuView.setOnClickListener(this);
                menuSendView.setOnClickListener(this);
                menuContactsView.setOnClickListener(this);
                menuTeamView.setOnClickListener(this);
            }

            if (!Strings.isEmpty(emailField.content) && emailField.status) {
                emailButton.setVisibility(View.VISIBLE);
                emailButton.setOnClickListener(this);
            }
            if (!Strings.isEmpty(mobileField.content) && mobileField.status) {
                mobileButton.setVisibility(View.VISIBLE);
                mobileButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Fades the menu from opaque to transparent over 200 ms; visibility is set to GONE right after
     * starting the animation.
     */
    private void hideMenu() {
        // 创建一个AlphaAnimation动画对象
        AlphaAnimation localAlphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        // 设置动画的持续时间 单位亳秒
        localAlphaAnimation.setDuration(200L);
        menuView.startAnimation(localAlphaAnimation);
        menuView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Ignores a click that follows the previous one too closely.
        if (controller.isFastDoubleClick()) {
            return;
        }
        // In org mode the right button toggles the popup menu with a 200 ms fade. Otherwise it
        // opens the edit screen, but only once data has loaded, and registers this fragment as the
        // listener so saves come back through onProfileModifySuccess.
        if (v == editButton) {
            if ("org".equals(from)) {
                if (menuView.getVisibility() == View.VISIBLE) {
                    hideMenu();
                } else {
                    AlphaAnimation localAlphaAnimation = new AlphaAnimation(0.0F, 1.0F);
                    localAlphaAnimation.setDuration(200L);
                    menuView.startAnimation(localAlphaAnimation);

                    menuView.setVisibility(View.VISIBLE);
                }
            } else {
                // 跳转个人资料编辑页面
                if (fieldMap.size() > 0) {
                    ProfileEditFragment fragment = new ProfileEditFragment();
                    fragment.setProfileListener(ProfileFragment.this);
                    controller.pushFragment(fragment);
                }
            }
        } else if (v == avatarView) {
            PhotoShowFragment photoShowFragment;
            // Without a big URL, the bitmap currently shown in the avatar view is passed to the
            // viewer instead, cast from its BitmapDrawable.
            if (Strings.isEmpty(avatarBigUrl)) {
                BitmapDrawable drawable = (BitmapDrawable) avatarView.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                photoShowFragment = PhotoShowFragment.create(bitmap);
            } else {
                photoShowFragment = PhotoShowFragment.newInstance(avatarBigUrl);
            }
            // The viewer is added with fade animations and put on the back stack, so Back closes
            // it.
            controller.ftAdd(controller.ftFadeAnimations(),photoShowFragment, null).addToBackStack(null).commit();
        } else if (v == emailButton) {
            try {
                ProfileField emailField = fieldMap.get("e_mail");
                Intent email = new Intent(Intent.ACTION_SENDTO);
                // Builds a mailto address from the e_mail content, with a fixed subject and an
                // empty body.
                email.setData(Uri.parse("mailto:" + emailField.content));
                email.putExtra(Intent.EXTRA_SUBJECT, "信息");
                email.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(email);
            } catch (ActivityNotFoundException e) {
                Ln.e(e);
                Toast.makeText(getActivity(), "Sorry, we couldn't find any app for sending emails!",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == mobileButton) {
            try {
                ProfileField field = fieldMap.get("mobile_phone");
                // ACTION_CALL places the call directly instead of opening the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + field.content));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Ln.e(ex);
                Toast.makeText(getActivity(), "Sorry, we couldn't find any app to place a phone call!",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == menuView) {
            hideMenu();
        } else if (v == menuSendView) {
            ProfileField nameField = fieldMap.get("staff_name");
            // Without an XMPP account, chat cannot start, so the user gets a toast naming the
            // staff member.
            if (!hasXmpp) {
                Toast.makeText(getActivity(), nameField.content + getString(R.string.no_xmpp_account),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The staff id, login, name and avatar are wrapped in a Staff and turned into a
                // chat group for the signed-in XMPP log name.
                Staff staff = new Staff(this.staffId, login, nameField.content, avatar);
                controller.pushUserMessagesFragment(UsersMessagesFragment.newInstance(ChatGroup.fromStaff(staff,
                        xmpp.getLogname()), null));
            }
        } else if (v == menuContactsView) {
            saveContact();
        } else if (v == menuTeamView) {
            // Hides the menu, then sends a groupStaffsAdd request for this one staff id, showing a
            // sending progress message and a success toast.
            hideMenu();
            new NetMapAsyncTask<Map>(getActivity()) {
                @Override
                protected void showProgress() {
                    showProgress(getString(R.string.sending));
                }

                @Override
                protected void success(Map map) throws Exception {
                    Toast.makeText(context, getString(R.string.operation_success), Toast.LENGTH_SHORT).show();
                }

                @Override
                public Map doInBackground() throws Exception {
                    return net().groupStaffsAdd("", Collections.singletonList(staffId));
                }
            }.execute();
        } else
            super.onClick(v);
    }

    /**
     * Stops at once when the name is empty. It inserts an empty raw contact to get its id, then
     * one Data row each for name, mobile, email and photo, all linked to that id. Phone and email
     * are skipped when empty, and the photo when the avatar view has no drawable. Any exception
     * shows a failure toast, and rows already inserted stay in place. The progress dialog is
     * dismissed in finally on both paths.
     */
    private void saveContact() {
        ProfileField staffNameField = fieldMap.get("staff_name");
        String name = staffNameField.content;
        if (Strings.isEmpty(name)) {
            return;
        }

        ProgressHUD dialog = ProgressHUD.show(getActivity(), getString(R.string.saving), true, false, null);
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues();
            // insert into raw_contacts table
            Uri rawContactUri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values);
            // The new raw contact id is the trailing number of the returned URI; every later row
            // uses it.
            long rawContactId = ContentUris.parseId(rawContactUri);
            values.clear();

            // insert name
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
            values.put("data2", name);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);

            // insert phone number
            ProfileField mobileField = fieldMap.get("mobile_phone");
            String mobile = mobileField.content;
            if (!Strings.isEmpty(mobile)) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/phone_v2");
                values.put("data1", mobile);
                values.put("data2", 2);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }

            // insert email
            ProfileField emailField = fieldMap.get("e_mail");
            String email = emailField.content;
            if (!Strings.isEmpty(email)) {
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/email_v2");
                values.put("data1", email);
                values.put("data2", 2);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }

            // insert avatar
            BitmapDrawable drawable = (BitmapDrawable) avatarView.getDrawable();
            if (drawable != null) {
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The avatar is stored as a JPEG at quality 100, written into column data15.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                values.clear();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/photo");
                values.put("data15", out.toByteArray());
                // is_super_primary set to 1 makes this photo the contact's default one.
                values.put("is_super_primary", 1);
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
            // The menu is hidden only after every insert has succeeded.
            hideMenu();
            Toast.makeText(getActivity(), getString(R.string.operation_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Ln.e(e);
            Toast.makeText(getActivity(), getString(R.string.operation_failure), Toast.LENGTH_SHORT).show();
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * The edit screen passes a map of the same shape that loadData receives, so the whole view is
     * rebuilt from it.
     */
    @Override
    public void onProfileModifySuccess(Map dataMap) {
        setData(dataMap);
    }

    /**
     * Writes the new avatar into the signed-in account without checking staffId, unlike loadData,
     * then redraws the avatar view.
     */
    @Override
    public void onProfileAvatarModifySuccess(String avatarUrl, String avatarBigUrl) {
        this.avatar = avatarUrl;
        this.avatarBigUrl = avatarBigUrl;
        // 更新本地信息
        UserAccount uacc = controller.account();
        uacc.avatar = avatar;
        controller.pref().storageAccount(uacc);
        AvatarController.setAvatarView(uacc.avatar, avatarView);
    }
}
