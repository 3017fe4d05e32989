package com.pelrotia.vantop.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.igexin.sdk.PushManager;
import com.pelrotia.vantop.NetAsyncTask;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import roboguice.inject.ContextSingleton;
import roboguice.util.Ln;
import roboguice.util.Strings;

/**
 * The screen's UI controller: fragment navigation, the shared account, the locale, the tab badges
 * and small view helpers. One instance per activity; SplashActivity gets one on the Application.
 */
@ContextSingleton
public class Controller {
    /** Pushed fragments cover the whole window, tab bar included. */
    private static final int PUSH_CONTAINER = android.R.id.content;
    private static final long DOUBLE_CLICK_MS = 500;

    /** The account all screens share, so a change made on one is seen by the others. */
    @Singleton
    static class Session {
        UserAccount account;
    }

    private final Context context;
    private final PreferencesController pref;
    private final Session session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastClickTime;

    @Inject
    public Controller(Context context, PreferencesController pref, Session session) {
        this.context = context;
        this.pref = pref;
        this.session = session;
    }

    /**
     * The live account, read once from the preferences; store changes with pref().storageAccount.
     */
    public UserAccount account() {
        synchronized (session) {
            if (session.account == null) {
                session.account = pref.getAccount();
            }
            return session.account;
        }
    }

    public PreferencesController pref() {
        return pref;
    }

    /**
     * Applies the locale to this context's resources; null means the account's locale, else the
     * system one.
     */
    public void setLocale(Locale locale) {
        if (locale == null) {
            locale = account().locale;
        }
        if (locale == null) {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * The action bar (back button, title, right button) with the layout inflated below it.
     */
    public View createActionBar(int layoutResID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View bar = inflater.inflate(R.layout.actionbar, null);
        inflater.inflate(layoutResID, (ViewGroup) bar.findViewById(R.id.actionbar_content), true);
        // The right button's default text ("Done") gives way to an icon that a screen puts there.
        final TextView right = (TextView) bar.findViewById(R.id.actionbar_right);
        right.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                boolean icon = right.getCompoundDrawables()[2] != null
                        && context.getString(R.string.finish).contentEquals(right.getText());
                if (icon) {
                    right.setText("");
                }
                return !icon;
            }
        });
        return bar;
    }

    public Activity getActivity() {
        return (Activity) context;
    }

    public FragmentManager fm() {
        return ((FragmentActivity) context).getSupportFragmentManager();
    }

    /**
     * The top pushed fragment, else the current tab's.
     */
    public Fragment fragment() {
        Fragment fragment = fm().findFragmentById(PUSH_CONTAINER);
        // A popped fragment is still found while its exit animation runs.
        return fragment != null && !fragment.isRemoving() ? fragment : fm().findFragmentById(R.id.tabcontent);
    }

    public void setFragmentUserVisibleHint(boolean visible) {
        Fragment fragment = fragment();
        if (fragment != null) {
            fragment.setUserVisibleHint(visible);
        }
    }

    public int getPixels(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public boolean isFastDoubleClick() {
        return isFastDoubleClick(DOUBLE_CLICK_MS);
    }

    /**
     * True when a click was let through less than ms ago; a click let through starts a new
     * interval.
     */
    public boolean isFastDoubleClick(long ms) {
        long now = SystemClock.uptimeMillis();
        if (lastClickTime > 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public void pushFragment(Fragment fragment) {
        pushFragment(fragment, null);
    }

    /**
     * Slides the fragment in over the screen; back pops it. The screen it covers is told it is out
     * of view (back tells the one shown again that it is in view).
     */
    public void pushFragment(Fragment fragment, String tag) {
        setFragmentUserVisibleHint(false);
        FragmentTransaction ft = fm().beginTransaction()
                .setCustomAnimations(R.anim.slide_right_in, 0, 0, R.anim.slide_right_out);
        ftAdd(ft, fragment, tag).addToBackStack(tag).commit();
    }

    /**
     * Opens a chat from the messages tab: back from it leads to the chat list.
     */
    public void pushUserMessagesFragment(Fragment fragment) {
        navigationToMessageFragment();
        pushFragment(fragment);
    }

    /**
     * Pops every pushed screen and selects the messages tab.
     */
    public void navigationToMessageFragment() {
        fm().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        TabHost tabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            tabHost.setCurrentTab(1);
        }
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        fm().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    /**
     * Pops the fragment pushed with this tag, and what was pushed above it.
     */
    public void removeFragment(String tag) {
        fm().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Removes the container's fragment after the current call, e.g. from onDestroyView.
     */
    public void removeFragmentByHandler(final int containerId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = fm().findFragmentById(containerId);
                if (fragment != null && !getActivity().isDestroyed()) {
                    fm().beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
            }
        });
    }

    public FragmentTransaction ftFadeAnimations() {
        return fm().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Adds the fragment over the screen, where pushFragment puts its fragments.
     */
    public FragmentTransaction ftAdd(FragmentTransaction ft, Fragment fragment, String tag) {
        return ft.add(PUSH_CONTAINER, fragment, tag);
    }

    public void textViewRightDrawable(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0);
    }

    /**
     * Shows num on the badge of the home screen's tab (0 task ... 4 settings); 0 hides it.
     */
    public void updateBarNum(int tab, int num) {
        TabHost tabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
        View tabView = tabHost == null ? null : tabHost.getTabWidget().getChildTabViewAt(tab);
        if (tabView != null) {
            TextView numView = (TextView) tabView.findViewById(R.id.msgNum);
            numView.setText(num > 99 ? "99+" : String.valueOf(num));
            numView.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the unread messages of all chats on the messages tab.
     */
    public void updateMessagesBarNum(List<ChatGroup> groups) {
        int num = 0;
        for (ChatGroup group : groups) {
            num += group.unreadNum;
        }
        updateBarNum(1, num);
    }

    /**
     * Starts the push service unless the user turned push off; it hands its client id to
     * PushReceiver, which registers it with the server.
     */
    public void startPush() {
        if (!"no".equals(account().receivePush)) {
            PushManager.getInstance().initialize(context.getApplicationContext());
        }
    }

    public void enablePushService() {
        setReceivePush("yes");
        startPush();
    }

    /**
     * Turns push off; the caller tells the server.
     */
    public void disablePushService() {
        setReceivePush("no");
    }

    private void setReceivePush(String receivePush) {
        UserAccount acc = account();
        acc.receivePush = receivePush;
        pref.storageAccount(acc);
    }

    /**
     * Forgets the login (the server settings and a remembered name stay) and starts the app
     * again, which leads to the login screen.
     */
    public void logout() {
        UserAccount acc = account();
        acc.uid = null;
        pref.storageAccount(acc);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        getActivity().finish();
    }

    public void logoutDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.log_out)
                .setMessage(R.string.app_logout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Asks the server for the newest version ("api/upgrade": version, url) and offers to
     * download it when it is newer than this one. Only a manual check shows progress, errors and
     * "no update".
     */
    public void upgrade(final boolean manual) {
        new NetAsyncTask<Entity>(context) {
            @Override
            protected Entity doInBackground() throws Exception {
                return net().get("api/upgrade");
            }

            @Override
            protected void showProgress() {
                if (manual) {
                    super.showProgress();
                }
            }

            @Override
            protected void onThrowable(Throwable t) throws RuntimeException {
                if (manual) {
                    super.onThrowable(t);
                } else {
                    Ln.e(t);
                }
            }

            @Override
            protected void onSuccess(Entity entity) throws Exception {
                if (entity.hasError()) {
                    if (manual) {
                        handlerServerError(entity);
                    }
                    return;
                }
                JSONObject reply = new JSONObject(entity.responce);
                String version = reply.optString("version");
                if (compareVersions(version, context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName) > 0) {
                    offerUpdate(version, reply.optString("url"));
                } else if (manual) {
                    Toast.makeText(context, R.string.app_no_new_update, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Compares dotted version numbers part by part, e.g. "1.10" is newer than "1.9".
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = versionPart(x, i) - versionPart(y, i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void offerUpdate(String version, final String url) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.newUpdateAvailable)
                .setMessage(context.getString(R.string.version_info, version))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download(url);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Downloads the APK (a path is on the company server) and hands it to the installer.
     */
    private void download(final String url) {
        new NetAsyncTask<String>(context) {
            @Override
            protected void showProgress() {
                showProgress(context.getString(R.string.downloading));
            }

            @Override
            protected String doInBackground() throws Exception {
                return net().download(url.contains("://") ? url : account().getUrl(url), "apk", getActivity());
            }

            @Override
            protected void onSuccess(String path) throws Exception {
                if (path == null) {
                    Toast.makeText(context, R.string.update_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(context, R.string.download_success, Toast.LENGTH_SHORT).show();
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        }.execute();
    }

    /**
     * Asks for the salary password; the listener gets a view whose tag is the password.
     */
    public void pwdVerify(final View.OnClickListener listener) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(context)
                .setTitle(R.string.password_verification)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        input.setTag(Strings.toString(input.getText()));
                        listener.onClick(input);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
