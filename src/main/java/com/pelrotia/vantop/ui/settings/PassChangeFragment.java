/*
 * Checks the three password fields in a fixed order and sends only a complete, matching entry to
 * the server through a NetMapAsyncTask. The first failing field gets the error and the focus, and
 * the check stops there, so at most one field shows an error at a time. On success the new
 * password is written into the stored account, a message is toasted and the screen closes by the
 * back action.
 */
package com.pelrotia.vantop.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrotia.vantop.NetMapAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.base.ActionBarFragment;
import com.pelrotia.vantop.models.UserAccount;

import java.util.Map;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * Changes the login password: the current one, the new one twice.
 */
public class PassChangeFragment extends ActionBarFragment {

    @InjectView(R.id.origin_pass)
    EditText originPass;
    @InjectView(R.id.new_pass)
    EditText newPass;
    @InjectView(R.id.confirm_pass)
    EditText confirmPass;
    @InjectView(R.id.actionbar_right)
    Button rightBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(R.layout.pass_change);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText(R.string.password_change);
        rightBtn.setText(R.string.submit);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == rightBtn) {
            submit();
        } else {
            super.onClick(view);
        }
    }

    private void submit() {
        // Errors from an earlier attempt are cleared first, so only the current attempt's failure
        // stays marked.
        originPass.setError(null);
        newPass.setError(null);
        confirmPass.setError(null);
        final String origin = Strings.toString(originPass.getText());
        final String pass = Strings.toString(newPass.getText());
        // The current password is checked before the new one; with both empty, only originPass is
        // marked.
        EditText errorView = TextUtils.isEmpty(origin) ? originPass : TextUtils.isEmpty(pass) ? newPass : null;
        if (errorView != null) {
            errorView.setError(getString(R.string.error_field_required));
            errorView.requestFocus();
            return;
        }
        // The confirmation needs no empty check of its own, since it must equal a non-empty new
        // password; for example, new "abc" with a confirmation of "ab" or an empty one fails here.
        // Both are compared as typed, without trimming.
        if (!pass.equals(Strings.toString(confirmPass.getText()))) {
            confirmPass.setError(getString(R.string.error_field_confirm_pass));
            confirmPass.requestFocus();
            return;
        }
        // origin and pass are final so the anonymous task can send them and then store pass after
        // success.
        new NetMapAsyncTask<Map>(getActivity()) {
            @Override
            protected Map doInBackground() throws Exception {
                return net().modifyPassword(origin, pass);
            }

            @Override
            protected void success(Map map) throws Exception {
                // The login screen fills in the stored password when it is remembered.
                UserAccount account = controller.account();
                account.pwd = pass;
                controller.pref().storageAccount(account);
                String msg = Strings.toString(map.get("_msg"));
                // An empty server message falls back to the app's own modify_success text.
                Toast.makeText(context, Strings.isEmpty(msg) ? getString(R.string.modify_success) : msg, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }.execute();
    }
}
