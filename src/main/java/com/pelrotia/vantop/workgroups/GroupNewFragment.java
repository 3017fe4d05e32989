/*
 * Screen for creating a new workgroup or renaming an existing one, chosen by whether a group was
 * passed to create(). onActivityCreated fills the title and name field and opens the keyboard.
 * Pressing done checks the name, then sends an add or modify request in a background task. On
 * success it tells the listener which kind of change happened and goes back.
 */
package com.pelrotia.vantop.workgroups;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelrotia.vantop.NetEntityAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.Workgroup;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class GroupNewFragment extends ActionBarFragment {
    @InjectView(R.id.doneButton)
    TextView doneButton;
    @InjectView(R.id.cancelButton)
    TextView cancelButton;
    @InjectView(R.id.nameEdit)
    EditText editText;
    @Inject
    InputMethodManager imManager;

    private Workgroup group;

    /**
     * A null group puts the screen in create mode, and a non-null group puts it in rename mode;
     * the group travels in the arguments so it survives the fragment being recreated.
     */
    public static GroupNewFragment create(Workgroup group) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("group", group);
        GroupNewFragment fragment = new GroupNewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null)
            group = (Workgroup) arguments.getSerializable("group");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.group_new);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With ADJUST_NOTHING the forced keyboard overlays the window instead of resizing the
        // layout.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (group == null) {
            titleView.setText(R.string.new_group);
        } else {
            titleView.setText(R.string.modify_group);
            editText.setText(group.name);
        }
        // Both buttons route to this fragment's onClick, which tells them apart by identity.
        cancelButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        editText.requestFocus();
        imManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard before the views go away, since it was opened with SHOW_FORCED.
        imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            save();
        } else {
            // Any click other than done, in practice cancel, leaves the screen the same way the
            // back key would, without saving.
            getActivity().onBackPressed();
        }
    }

    public void save() {
        // Clears the previous error so a now-valid name does not keep its old message.
        editText.setError(null);
        final String name = Strings.toString(editText.getText());
        // Only a completely empty name is rejected; a name made only of spaces passes this check
        // and is sent.
        if (TextUtils.isEmpty(name)) {
            editText.setError(getString(R.string.error_field_required));
            editText.requestFocus();
            imManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        } else {
            imManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // The request runs off the UI thread, and success() is called with the returned group
            // only when it completes without an exception.
            new NetEntityAsyncTask<Workgroup>(controller.getActivity()) {
                @Override
                protected void showProgress() {
                    showProgress(getString(R.string.sending));
                }

                @Override
                protected void success(Workgroup o) throws Exception {
                    if (listener != null)
                        listener.onGroupChange(o, group == null ? GroupChangeListener.TYPE_ADD : GroupChangeListener.TYPE_MODIFY);
                    getActivity().onBackPressed();
                }

                @Override
                protected Workgroup doInBackground() throws Exception {
                    return group == null ? net().groupAdd(name) : net().groupModify(group.id, name);
                }
            }.execute();
        }
    }

    /**
     * Set by whoever opens this screen; if it stays null the change is saved but nobody is
     * notified.
     */
    GroupChangeListener listener;

}
