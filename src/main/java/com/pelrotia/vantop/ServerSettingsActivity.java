/*
 * Edits the server connection kept in the user account: customer code, address, port and whether
 * HTTPS is used. The two checkboxes behave as a pair of radio buttons. A private "config"
 * preferences file remembers the last port typed for each scheme, so switching schemes swaps the
 * port field. save validates the three fields, writes them back through the controller and closes
 * the screen; it runs from the done button or from the Enter key in the port field.
 */
package com.pelrotia.vantop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.inject.Inject;
import com.pelrotia.vantop.base.ActionBarActivity;
import com.pelrotia.vantop.models.UserAccount;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

@ContentView(R.layout.server_settings)
public class ServerSettingsActivity extends ActionBarActivity {
    @InjectView(R.id.cb_https)
    CheckBox cbHttps;
    @InjectView(R.id.cb_http)
    CheckBox cbHttp;
    @InjectView(R.id.actionbar_right)
    Button doneButton;
    @InjectView(R.id.company_code)
    EditText codeView;
    @InjectView(R.id.server_address)
    EditText addressView;
    @InjectView(R.id.server_port)
    EditText portView;
    @Inject
    InputMethodManager imManager;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Keys in the config file; HTTPS_STATE records whether HTTPS has been chosen before, so the
     * 443 default is only offered the first time.
     */
    private static final String HTTPS_PORT = "https_port";
    private static final String HTTP_PORT = "http_port";
    private static final String HTTPS_STATE = "http_state";
    private static final String DEFAULT_HTTPS_PORT = "443";
    /**
     * Loaded from HTTPS_STATE in onCreate; once it is true, switching to HTTPS restores the saved
     * HTTPS port instead of 443.
     */
    private boolean http_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
        cbHttp.setOnClickListener(this);
        cbHttps.setOnClickListener(this);
        titleView.setText(R.string.server_settings);
        portView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release triggers save, so a single press saves once rather than on
                // both down and up.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    save();
                    return true;
                }
                return false;
            }
        });
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();
        http_state = sp.getBoolean(HTTPS_STATE, false);
        codeView.requestFocus();
        // The fields start from the stored account, not from the config file; the checkbox pair
        // mirrors acc.https.
        UserAccount acc = controller.account();
        codeView.setText(acc.customerCode);
        addressView.setText(acc.serverAddress);
        portView.setText(acc.serverPort);
        if (acc.https) {
            cbHttps.setChecked(true);
            cbHttp.setChecked(false);
        } else {
            cbHttps.setChecked(false);
            cbHttp.setChecked(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == doneButton)
            save();
        else if (view == cbHttp) {
            // A CheckBox has already toggled itself when onClick runs, so checked means the user
            // just switched to HTTP. Unchecked means the selected box was tapped again, and it is
            // re-checked so that exactly one box stays on.
            if (cbHttp.isChecked()) {
                cbHttp.setChecked(true);
                cbHttps.setChecked(false);
                // The port in the field belongs to HTTPS, so it is stored under HTTPS_PORT before
                // the last HTTP port, or an empty string, is loaded.
                editor.putString(HTTPS_PORT, portView.getText().toString());
                editor.commit();
                portView.setText(sp.getString(HTTP_PORT, ""));
            } else {
                cbHttp.setChecked(true);
                cbHttps.setChecked(false);
            }
        } else if (view == cbHttps) {
            if (cbHttps.isChecked()) {
                cbHttps.setChecked(true);
                cbHttp.setChecked(false);
                editor.putString(HTTP_PORT, portView.getText().toString());
                editor.commit();
                portView.setText(sp.getString(HTTPS_PORT, ""));
                // First switch to HTTPS: with 8080 in the field, HTTP_PORT becomes 8080 and the
                // field shows 443 instead of the empty saved HTTPS port; later switches show
                // whatever was saved last.
                if (!http_state) {
                    portView.setText(DEFAULT_HTTPS_PORT);
                    http_state = true;
                    editor.putBoolean(HTTPS_STATE, true);
                    editor.commit();
                }
            } else {
                cbHttps.setChecked(true);
                cbHttp.setChecked(false);
            }
        } else
            super.onClick(view);

    }

    public void save() {
        // Reset errors.
        codeView.setError(null);
        addressView.setError(null);
        portView.setError(null);

        // Store values at the time of the save attempt.
        String code = Strings.toString(codeView.getText());
        String address = Strings.toString(addressView.getText());
        String port = Strings.toString(portView.getText());

        boolean cancel = false;
        EditText focusView = null;
        // Checks run in form order and stop at the first empty field, so only that field gets the
        // error and focus.
        if (TextUtils.isEmpty(code)) {
            focusView = codeView;
            cancel = true;
        } else if (TextUtils.isEmpty(address)) {
            focusView = addressView;
            cancel = true;
        } else if (TextUtils.isEmpty(port)) {
            focusView = portView;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the first form field with an error.
            focusView.setError(getString(R.string.error_field_required));
            focusView.requestFocus();
            imManager.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
        } else {
            imManager.hideSoftInputFromWindow(codeView.getWindowToken(), 0);

            UserAccount acc = controller.account();
            acc.customerCode = code;
            acc.serverAddress = address;
            // The scheme comes from the HTTPS box; the port text is saved as typed, with no
            // numeric check.
            acc.https = cbHttps.isChecked();
            acc.serverPort = port;
            controller.pref().storageAccount(acc);
            // Also stores the saved port under the current scheme's key, so the next switch of
            // scheme restores it.
            if (cbHttp.isChecked())
                editor.putString(HTTP_PORT, Strings.toString(portView.getText()));
            else
                editor.putString(HTTPS_PORT, Strings.toString(portView.getText()));
            editor.commit();
            finish();
        }
    }
}
