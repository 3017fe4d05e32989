/*
 * Shows the login form and runs the login against the server configured on the controller's
 * account. The form is pre-filled from that account when its remember flag is set. The login
 * button and Enter released in the password field both call login(). login() first checks that
 * server settings exist, then checks both fields, then runs a background network login. On success
 * it copies the returned profile into the controller's account, stores it through pref(), saves
 * the user_model list to the "config" preferences and moves to HomeActivity.
 */
package com.pelrotia.vantop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.controllers.NetController;
import com.pelrotia.vantop.models.UserAccount;

import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

@ContentView(R.layout.login)
public class LoginActivity extends RoboActivity {

    @Inject InputMethodManager imManager;
    /**
     * login() reads account() for the server settings, and a successful login sets fields on the
     * account it returns before storing it through pref().
     */
    @Inject Controller controller;

    @InjectView(R.id.user) EditText userView;
    @InjectView(R.id.pass) EditText passView;
    @InjectView(R.id.remPassCheck) CheckBox remPassCheck;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        controller.setLocale(null);

        getWindow().setBackgroundDrawableResource(R.drawable.wg_dl_background);

        passView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                    KeyEvent event) {
                boolean isOk = true;
                // Only the release of Enter logs in, so one press triggers one login; key-down and
                // every other key return false and go on to default handling.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    login();
                } else {
                    isOk = false;
                }

                return isOk;
            }
        });

        UserAccount acc = controller.account();
        // The checkbox mirrors the stored flag, and the credentials are filled in only when it was
        // set.
        remPassCheck.setChecked(acc.remember);
        if(acc.remember){
            userView.setText(acc.logname);
            passView.setText(acc.pwd);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; the view is ignored.
     */
    public void loginButtonClick(View view) {
        login();
    }

    public void login() {

        final UserAccount acc = controller.account();
        // If the customer code, server address or port is missing, the server settings screen
        // opens and neither the fields nor the network are touched.
        if(TextUtils.isEmpty(acc.customerCode) || TextUtils.isEmpty(acc.serverAddress)
                || TextUtils.isEmpty(acc.serverPort)){
            serverSettingsClick(null);
            return;
        }
        // Reset errors.
        userView.setError(null);
        passView.setError(null);

        // Store values at the time of the login attempt.
        final String user = Strings.toString(userView.getText());
        final String pass = Strings.toString(passView.getText());

        boolean cancel = false;
        EditText focusView = null;

        // Only one field gets an error, and the user name is checked before the password.
        if (TextUtils.isEmpty(user)) {
            cancel = true;
            focusView = userView;
        } else if (TextUtils.isEmpty(pass)) {
            cancel = true;
            focusView = passView;
        }

        if(cancel){
            focusView.setError(getString(R.string.error_field_required));
            focusView.requestFocus();
            // SHOW_FORCED brings the keyboard up on the field that needs input.
            imManager.showSoftInput(focusView, InputMethodManager.SHOW_FORCED);
        } else {
            // The keyboard is hidden before the progress display and network call start.
            imManager.hideSoftInputFromWindow(userView.getWindowToken(), 0);
            new NetEntityAsyncTask<UserAccount>(this) {
                @Override
                protected void showProgress() {
                    showProgress(getString(R.string.logining_server));
                }

                @Override
                public UserAccount doInBackground() throws Exception {
                    // login() takes the https choice as text: "1" when the account's https flag is
                    // set, "0" otherwise.
                    String http="0";
                    if(controller.account().https){
                        http = "1";
                    }
                    NetController netController = net();
                    // The net controller's rest template is replaced with one built by Module from
                    // the current one before each login call.
                    netController.setRestTemplate(Module.generRestTemplate(context, netController.getRestTemplate()));
                    return netController.login(user, pass, http);
                }

                @Override
                protected void success(UserAccount acc) throws Exception {
                    // A reply without a uid counts as a failed login: nothing is stored and the
                    // screen stays open.
                    if (!TextUtils.isEmpty(acc.uid)) {

                        UserAccount uacc = controller.account();
                        // Typed credentials and the checkbox state go onto the controller's
                        // account alongside the profile fields from the reply, not onto the
                        // returned object.
                        uacc.logname = user;
                        uacc.pwd = pass;
                        uacc.remember = remPassCheck.isChecked();

                        uacc.uid = acc.uid;
                        uacc.companyName = acc.companyName;
                        uacc.informationUrl = acc.informationUrl;
                        uacc.nick = acc.nick;
                        uacc.avatar = acc.avatar;
                        uacc.xmppIp = acc.xmppIp;
                        uacc.xmppPort = acc.xmppPort;
                        uacc.xmppPwd = acc.xmppPwd;

                        saveUserModel(acc);

                        // Persisted only after every field is set, so the stored account holds
                        // this login's data.
                        controller.pref().storageAccount(uacc);

                        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                        // The two flags are distinct single bits, so + gives the same value as |;
                        // finish() takes the login screen off the stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                + Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }.execute();
        }
    }

    /**
     * Joins the user_model entries with '#', for example [a, b, c] becomes "a#b#c". It writes an
     * empty string when the list is null or empty.
     */
    private void saveUserModel(UserAccount acc) {
        StringBuffer bf = new StringBuffer();
        if (acc.user_model != null) {
            List<String> list = acc.user_model;
            for (int i = 0; i < list.size(); i++) {
                if (i == list.size() - 1)
                    bf.append(list.get(i));
                else
                    bf.append(list.get(i) + "#");
            }
        }
        SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        // commit() writes synchronously before the home screen starts.
        sp.edit().putString("serverList", bf.toString()).commit();
    }

    public void serverSettingsClick(View view) {
        // The double-click check keeps a quick second tap from opening the settings screen twice.
        if(!controller.isFastDoubleClick()){
        	startActivity(new Intent(this, ServerSettingsActivity.class));
        }
    }

}
