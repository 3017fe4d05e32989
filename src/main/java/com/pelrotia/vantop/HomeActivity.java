/*
 * Hosts the app's main five-tab screen and ties background services to its lifecycle: onCreate
 * sets up the tabs, the push and map SDKs and the XMPP connection, and a screen-state receiver
 * stops or restarts XMPP. The module list fetched by getServerData is saved to the "config"
 * preferences as a '#'-joined string, which the next onCreate splits back. When that list contains
 * "LeaveApproval", requestApprovalPerm loads approval flags and counts into the "approval"
 * preferences and the tab badges; while resumed, a runnable repeats it every 15 seconds. Back
 * presses, touches and activity results are routed to the current or nested fragments.
 */
package com.pelrotia.vantop;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.google.inject.Inject;
import com.igexin.sdk.PushManager;
import com.pelrotia.vantop.controllers.Controller;
import com.pelrotia.vantop.controllers.XmppController;
import com.pelrotia.vantop.information.InformationFragment;
import com.pelrotia.vantop.listener.BackPressedListener;
import com.pelrotia.vantop.listener.DispatchTouchListener;
import com.pelrotia.vantop.ui.announcement.AnnouncementListActivity;
import com.pelrotia.vantop.ui.approvals.ApprovalsFragment;
import com.pelrotia.vantop.ui.attendances.AttendancesFragment;
import com.pelrotia.vantop.ui.clockin.ClockinListFragment;
import com.pelrotia.vantop.ui.help.HelpFragment;
import com.pelrotia.vantop.ui.manages.ManageFragment;
import com.pelrotia.vantop.ui.manages.OnApprovalEvent;
import com.pelrotia.vantop.ui.messages.MessagesFragment;
import com.pelrotia.vantop.ui.messages.OnEvent;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.my.MyFragment;
import com.pelrotia.vantop.ui.organizations.OrganizationFragment;
import com.pelrotia.vantop.ui.overtime.OvertimeListFragment;
import com.pelrotia.vantop.ui.overtimeapproval.OvertimeApprovalsFragment;
import com.pelrotia.vantop.ui.profiles.ProfileFragment;
import com.pelrotia.vantop.ui.questionnaire.QuestionnaireFragment;
import com.pelrotia.vantop.ui.salaries.SalaryFragment;
import com.pelrotia.vantop.ui.settings.SettingsFragment;
import com.pelrotia.vantop.ui.share.ShareFragment;
import com.pelrotia.vantop.ui.signcard.SigncardListFragment;
import com.pelrotia.vantop.ui.signcardapproval.SigncardApprovalsFragment;
import com.pelrotia.vantop.ui.task.TaskFragment;
import com.pelrotia.vantop.ui.vacations.VacationsFragment;
import com.pelrotia.vantop.workgroups.GroupStaffsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackAndroid;
import org.json.JSONException;

import roboguice.activity.RoboFragmentActivity;
import roboguice.event.Observes;
import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

@ContentView(R.layout.main)
public class HomeActivity extends RoboFragmentActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Module names enabled on the server, first read back from preferences in onCreate and later
     * replaced by getServerData's result; the approval poll checks it for "LeaveApproval" each
     * time it runs.
     */
    private ArrayList<String> serverList;

    @Inject
    Controller controller;
    /**
     * True when the activity was started with the "locale" extra; then it opens on the manage tab
     * and skips push setup in both onCreate and onResume.
     */
    @InjectExtra(optional = true, value = "locale")
    boolean fromLocale;
    @Inject
    Handler handler;
    @Inject
    NotificationManager notificationManager;
    @Inject
    XmppController xmpp;

    private BroadcastReceiver receiver;
    private SmackAndroid smackAndroid;
    @InjectView(android.R.id.tabhost)
    private FragmentTabHost tabHost;
    /**
     * Runs OnEvent posts from handleEvent on the thread that created the activity; only NEW events
     * recount the chat groups of the logged-in XMPP user to refresh the messages badge.
     */
    private Handler eventHandler = new Handler() {
        public void handleMessage(final Message msg) {
            OnEvent event=(OnEvent)msg.obj;
            assert event!=null;
            if(event.type == OnEvent.EventType.NEW){
                controller.updateMessagesBarNum(ChatGroup.findAll(xmpp.getLogname()));
            }
        }
    };
    /**
     * Time of the last back press made with an empty back stack, compared by onBackPressed for the
     * two-press exit.
     */
    private long exitTime = 0;
    /**
     * Approval poll built in onCreate, scheduled 300 ms after each onResume and removed in
     * onPause.
     */
    private Runnable runnable;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        String stored = sp.getString("serverList", "");
        serverList = new ArrayList<String>();
        // An empty stored string splits into one empty entry, so a first launch gets a one-element
        // list that does not contain "LeaveApproval" and requests no approvals here.
        String[] modules = stored.split("#");
        for (String s : modules) {
            serverList.add(s);
        }
        if (serverList != null) {
            if (serverList.contains("LeaveApproval")) {
                requestApprovalPerm();
            }
        }
        SDKInitializer.initialize(this.getApplicationContext());
        controller.setLocale(null);
        // Tabs must exist before the setCurrentTab calls below; the back-stack listener re-marks
        // the top fragment as visible after every push or pop.
        initTabBar();
        controller.fm().addOnBackStackChangedListener(this);
        // Coming from a locale change opens the manage tab (index 3) and leaves push alone;
        // otherwise the task tab opens and any push payload in the launching intent is handled.
        if (fromLocale) {
            tabHost.setCurrentTab(3);
        } else {
            tabHost.setCurrentTab(0);
            PushManager.getInstance().initialize(getApplicationContext());
            receivePush();
        }
        // Smack's Android support is set up before the XMPP controller is initialized and started,
        // and is released in onDestroy.
        smackAndroid = SmackAndroid.init(this);
        xmpp.init();
        // The receiver stops XMPP when the screen goes off or the home key closes system dialogs,
        // and restarts it when the user unlocks; onDestroy unregisters it.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(receiver, filter);
        xmpp.startXmpp();
        controller.updateMessagesBarNum(ChatGroup.findAll(xmpp.getLogname()));
        // Clears every notification this app has shown once the main screen is open.
        notificationManager.cancelAll();
        // Only built here; onResume schedules it and onPause removes it.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (serverList != null) {
                    if (serverList.contains("LeaveApproval")) {
                        requestApprovalPerm();
                    }
                }
                // Reposts itself, so the approval request repeats every 15 seconds until onPause
                // removes the callback.
                handler.postDelayed(this, 15 * 1000);
            }
        };
        controller.upgrade(false);
        // Refreshes the module list; its result calls requestApprovalPerm again when LeaveApproval
        // is present.
        getServerData();
    }

    public ArrayList<String> getserverList() {
        return serverList;
    }

    /**
     * Maps the clicked view's tag to a fragment pushed through the controller, or to
     * AnnouncementListActivity for "announcement". Clicks the controller reports as fast double
     * clicks, and tags not listed, do nothing.
     */
    public void onMenuClick(final View view) {
        if (!controller.isFastDoubleClick()) {
            Object tag = view.getTag();
            if ("my_profile".equals(tag)) {
                controller.pushFragment(new ProfileFragment());
            } else if ("my_salary".equals(tag)) {
                controller.pushFragment(new SalaryFragment());
            } else if ("my_work_group".equals(tag)) {
                controller.pushFragment(new GroupStaffsFragment());
            } else if ("my_messages".equals(tag)) {
                // Only the messages fragment is pushed with a tag, its simple class name.
                controller.pushFragment(new MessagesFragment(), MessagesFragment.class.getSimpleName());
            } else if ("organization".equals(tag)) {
                controller.pushFragment(new OrganizationFragment());
            } else if ("information".equals(tag)) {
                controller.pushFragment(new InformationFragment());
            } else if ("settings".equals(tag)) {
                controller.pushFragment(new SettingsFragment());
            } else if ("my_approval".equals(tag)) {
                controller.pushFragment(new ApprovalsFragment());
            } else if ("my_attendance".equals(tag)) {
                controller.pushFragment(new AttendancesFragment());
            } else if ("my_vacation".equals(tag)) {
                controller.pushFragment(new VacationsFragment());
            } else if ("announcement".equals(tag)) {
                startActivity(new Intent(this, AnnouncementListActivity.class));
            } else if ("overtime".equals(tag)) {
                controller.pushFragment(new OvertimeListFragment());
            } else if ("overtimeapproval".equals(tag)) {
                controller.pushFragment(new OvertimeApprovalsFragment());
            } else if ("signcard".equals(tag)) {
                controller.pushFragment(new SigncardListFragment());
            } else if ("signcardapproval".equals(tag)) {
                controller.pushFragment(new SigncardApprovalsFragment());
            } else if ("clockin".equals(tag)) {
                controller.pushFragment(new ClockinListFragment());
            } else if ("share".equals(tag)) {
                controller.pushFragment(new ShareFragment());
            } else if ("help".equals(tag)) {
                controller.pushFragment(new HelpFragment());
            } else if ("questionnaire".equals(tag)) {
                controller.pushFragment(new QuestionnaireFragment());
            }
        }
    }

    /**
     * Returns true as soon as any network reported by ConnectivityManager is CONNECTED; returns
     * false when the service or its list is null or none is connected.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, a press more than 2000 ms after the last one only records the
        // time; a closer one exits. For example, presses at 10000 and 11500 ms differ by 1500 and
        // kill the process, while 10000 and 12500 differ by 2500 and just restart the window.
        if (controller.fm().getBackStackEntryCount() == 0) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        } else {
            Fragment fragment = controller.fragment();
            // A fragment implementing BackPressedListener takes the press itself; others get the
            // default pop of the back stack.
            if (fragment instanceof BackPressedListener) {
                BackPressedListener listener = (BackPressedListener) fragment;
                listener.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Lets a DispatchTouchListener fragment reach the default touch dispatch, since the override
     * below would otherwise hand the event straight back to that fragment.
     */
    public boolean ondispatchTouchEventFragmetn(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Lets a BackPressedListener fragment ask for default back handling without re-entering the
     * override above.
     */
    public void onBackPressedFragmetn() {
        super.onBackPressed();
    }

    /**
     * When the current fragment implements DispatchTouchListener it takes over all touch dispatch
     * for the window and its result is returned as is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Fragment fragment = controller.fragment();
        boolean handled;
        if (fragment instanceof DispatchTouchListener) {
            DispatchTouchListener listener = (DispatchTouchListener) fragment;
            handled = listener.dispatchTouchEvent(ev);
        } else {
            handled = super.dispatchTouchEvent(ev);
        }
        return handled;
    }

    /**
     * Undoes onCreate's registrations: the back-stack listener, the receiver, the XMPP connection
     * and Smack.
     */
    @Override
    protected void onDestroy() {
        controller.fm().removeOnBackStackChangedListener(this);
        controller.setFragmentUserVisibleHint(false);
        unregisterReceiver(receiver);
        xmpp.stopXmpp();
        smackAndroid.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackStackChanged() {
        // Each push or pop re-marks the now current fragment as visible to the user.
        controller.setFragmentUserVisibleHint(true);
    }

    @Override
    protected void onResume() {
        // Resets PushReceiver.count to zero, restarts XMPP and, unless opened from a locale
        // change, push, then schedules the approval poll.
        PushReceiver.count = 0;
        controller.setLocale(null);
        controller.setFragmentUserVisibleHint(true);
        if (!fromLocale) {
            controller.startPush();
        }
        xmpp.startXmpp();
        super.onResume();
        handler.postDelayed(runnable, 300);
    }

    @Override
    protected void onPause() {
        // Hides the fragment and removes the poll so no approval request is posted while paused.
        controller.setFragmentUserVisibleHint(false);
        handler.removeCallbacks(runnable);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Keeps XMPP running when the stop comes from moving to another screen while the app stays
        // in the foreground; stops it only when the app is no longer foreground.
        if (!isAppOnForeground()) {
            xmpp.stopXmpp();
        }
        super.onStop();
    }


    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes receivePush read the payload of this new intent instead of the one that
        // first started the activity.
        setIntent(intent);
        receivePush();
    }

    private void receivePush() {
        // Without a stored account uid the user is logged out; otherwise a non-empty "payload"
        // extra opens the messages screen.
        if (Strings.isEmpty(controller.pref().getAccount().uid)) {
            controller.logout();
        } else {
            String content = getIntent().getStringExtra("payload");
            if (Strings.notEmpty(content)) {
                controller.navigationToMessageFragment();
            }
        }
    }

    /**
     * Scans running processes for this package at foreground importance, or the media process at
     * foreground or service importance; returns false when the process list is null.
     */
    public boolean isAppOnForeground() {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if ((appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) || (appProcess.processName.equals("android.process.media") && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE))) {
                return true;
            }
        }
        return false;
    }


    private void initTabBar() {
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        // Tab order fixes the indices used by setCurrentTab elsewhere in this class: 0 task, 1
        // messages, 2 self-help, 3 manage, 4 settings.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec("task").setIndicator(getIndicator(tabWidget, R.drawable.task_tab_bg, R.string.todo_task)), TaskFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("messages").setIndicator(getIndicator(tabWidget, R.drawable.messages_tab_bg, R.string.messages)), MessagesFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("my").setIndicator(getIndicator(tabWidget, R.drawable.self_help_tab_bg, R.string.self_help)), MyFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("manage").setIndicator(getIndicator(tabWidget, R.drawable.manage_tab_bg, R.string.manage)), ManageFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(getIndicator(tabWidget, R.drawable.my_tab_bg, R.string.my)), SettingsFragment.class, null);
    }

    private View getIndicator(final TabWidget tabWidget, final int resIcon, final int resTitle) {
        // Inflated against the tab widget for its layout parameters but not attached; the tab host
        // adds it.
        View view = getLayoutInflater().inflate(R.layout.tab_indicator, tabWidget, false);
        assert view != null;
        ImageView icon = (ImageView) view.findViewById(R.id.tabbarIcon);
        icon.setBackgroundResource(resIcon);
        TextView tv = (TextView) view.findViewById(R.id.tabBarTitle);
        tv.setText(resTitle);
        // The tab using my_tab_bg never shows a count badge.
        if (resIcon == R.drawable.my_tab_bg) {
            View im = view.findViewById(R.id.msgNum);
            im.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        // Once a MessagesFragment attaches, this activity stops observing OnEvent, so handleEvent
        // no longer refreshes the messages badge.
        if (fragment instanceof MessagesFragment) {
            eventManager.unregisterObserver(this, OnEvent.class);
        }
    }

    public FragmentTabHost getTabHost() {
        return tabHost;
    }

    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_USER_PRESENT:
                    xmpp.startXmpp();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    xmpp.stopXmpp();
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    String reason = intent.getStringExtra("reason");
                    // Only a close-system-dialogs broadcast whose "reason" extra is "homekey"
                    // stops XMPP; other reasons leave it running.
                    if (reason != null && reason.equals("homekey")) {
                        xmpp.stopXmpp();
                    }
                    break;
            }
        }
    }

    /**
     * RoboGuice observer; passes the event as the message object to eventHandler, which handles it
     * on the main thread.
     */
    void handleEvent(@Observes OnEvent event) {
        eventHandler.sendMessage(eventHandler.obtainMessage(0, event));
    }

    NetAsyncTask task;

    /**
     * Requests approval flags and counts per module key: CAR for signcard, ATT for overtime, LEA
     * for vacation and TASK for task. Counts arrive as strings and are parsed with
     * Integer.valueOf.
     */
    public void requestApprovalPerm() {
        if (task != null) task.cancel();
        // Starting the request cancels the one still in flight; getServerData has its own field, so
        // the poll leaves the module list request running.
        task = new NetSilentAsyncTask<Map>(this) {
            @SuppressWarnings("unchecked")
            @Override
            protected void onSuccess(final Map data) throws Exception {
                if (data != null) {
                    // The response is only used when handlerServerError returns true.
                    if (handlerServerError(data)) {
                        boolean hasSigncard = false;
                        boolean hasOvertime = false;
                        boolean hasVacation = false;
                        boolean hasTask = false;
                        int total = 0;
                        Map<String, Object> signcardMap = (Map<String, Object>) data.get("CAR");
                        Map<String, Object> overtimeMap = (Map<String, Object>) data.get("ATT");
                        Map<String, Object> vacationMap = (Map<String, Object>) data.get("LEA");
                        Map<String, Object> taskMap = (Map<String, Object>) data.get("TASK");
                        if (signcardMap != null) {
                            hasSigncard = (Boolean) signcardMap.get("hasSubordinates");
                        }
                        if (overtimeMap != null) {
                            hasOvertime = (Boolean) overtimeMap.get("hasSubordinates");
                        }
                        if (vacationMap != null) {
                            hasVacation = (Boolean) vacationMap.get("hasSubordinates");
                        }
                        if (taskMap != null) {
                            hasTask = (Boolean) taskMap.get("hasSubordinates");
                        }
                        // The task count goes to badge 0 only when the user has task subordinates;
                        // otherwise a zero task count switches to the self-help tab (index 2).
                        if (hasTask) {
                            if (taskMap != null) {
                                controller.updateBarNum(0, Integer.valueOf((String) taskMap.get("count")));
                            }
                        } else if (taskMap != null) {
                            int taskCount = Integer.valueOf((String) taskMap.get("count"));
                            if (taskCount == 0) {
                                tabHost.setCurrentTab(2);
                            }
                        }
                        // total sums counts only of modules with subordinates. For example, CAR 2
                        // with subordinates, ATT 5 without and LEA 1 with give 3.
                        if (signcardMap != null && hasSigncard) {
                            total = total + Integer.valueOf((String) signcardMap.get("count"));
                        }
                        if (overtimeMap != null && hasOvertime) {
                            total = total + Integer.valueOf((String) overtimeMap.get("count"));
                        }
                        if (vacationMap != null && hasVacation) {
                            total = total + Integer.valueOf((String) vacationMap.get("count"));
                        }
                        // Each module present stores its own flag and count. Every call repeats
                        // badge 3 with the same total and fires OnApprovalEvent, so one response
                        // can fire up to three events.
                        if (signcardMap != null) {
                            if (hasSigncard) {
                                setApproval("hasSigncard", true, "signcardCount", Integer.valueOf((String) signcardMap.get("count")), total);
                            } else {
                                setApproval("hasSigncard", false, "signcardCount", 0, total);
                            }
                        }
                        if (overtimeMap != null) {
                            if (hasOvertime) {
                                setApproval("hasoVertime", true, "overtimeCount", Integer.valueOf((String) overtimeMap.get("count")), total);
                            } else {
                                setApproval("hasoVertime", false, "overtimeCount", 0, total);
                            }
                        }
                        if (vacationMap != null) {
                            if (hasVacation) {
                                setApproval("hasVacation", true, "vacationCount", Integer.valueOf((String) vacationMap.get("count")), total);
                            } else {
                                setApproval("hasVacation", false, "vacationCount", 0, total);
                            }
                        }
                    }
                }
            }

            @Override
            protected Map doInBackground() throws Exception {
                return net().approvalPermNew();
            }
        };
        task.execute();
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so listeners of
     * the OnApprovalEvent fired below already read the new values.
     */
    private void setApproval(String hasPermName, boolean hasPerm, String numName, int num, int total) {
        SharedPreferences sp = this.getSharedPreferences("approval", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(hasPermName, hasPerm);
        editor.putInt(numName, num);
        editor.apply();
        controller.updateBarNum(3, total);
        eventManager.fire(new OnApprovalEvent());
    }


    NetAsyncTask serverTask;

    /**
     * Cancels a pending module request, then wraps the list from moduleControl in a map under
     * "moduleControl", which success hands to parseList.
     */
    public void getServerData() {
        if (serverTask != null) {
            serverTask.cancel();
        }
        serverTask = new NetMapAsyncTask<Map>(HomeActivity.this) {
            @Override
            protected Map<String, List> doInBackground() throws Exception {
                List<String> list = net().moduleControl();
                Map<String, List> map = new HashMap<>();
                map.put("moduleControl", list);
                return map;
            }

            @Override
            protected void success(final Map result) throws Exception {
                // Replaces the list read from preferences, so the poll in runnable follows the
                // server's answer from now on.
                serverList = (ArrayList<String>) result.get("moduleControl");
                parseList(serverList);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                afterAnim = false;
            }
        };
        serverTask.execute();
    }

    /**
     * Notifies the refresh listener first, requests approvals when LeaveApproval is enabled, then
     * saves the list joined with '#' for onCreate to split. For example, [A, B, C] is stored as
     * "A#B#C". commit writes synchronously.
     */
    public void parseList(ArrayList<String> list) throws JSONException {
        if (listener != null) {
            listener.onRefreshRequest(list);
        }
        if (list != null) {
            if (list.contains("LeaveApproval")) {
                requestApprovalPerm();
            }
        }
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            if (i == list.size() - 1) {
                bf.append(list.get(i));
            } else {
                bf.append(list.get(i) + "#");
            }
        }
        SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putString("serverList", bf.toString()).commit();
    }

    /**
     * Holds a single listener; each setOnRefreshListener call replaces the previous one.
     */
    private OnRefreshListener listener;

    public interface OnRefreshListener {
        public void onRefreshRequest(ArrayList<String> list);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        FragmentManager fm = getSupportFragmentManager();
        // The support library sends a fragment's request code as ((index + 1) << 16) plus the
        // 16-bit code. For example, 0x20005 gives fragment position 1 and request 5. Codes with
        // zero upper bits are ignored, and super is not called.
        int fragIndex = requestCode >> 16;
        if (fragIndex != 0) {
            fragIndex--; // 得到fragment的index
            int f_size;
            if (fm.getFragments() != null) {
                f_size = fm.getFragments().size();
                if (fragIndex < 0 || fragIndex >= f_size) {
                    return;
                }
                Fragment frag = fm.getFragments().get(fragIndex);
                if (frag != null) {
                    handleResult(frag, requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Passes the lower 16 bits of the request code to the fragment, then recurses into every
     * non-null child fragment so nested fragments receive the same result.
     */
    private void handleResult(final Fragment frag, int requestCode, int resultCode, Intent data) {
        frag.onActivityResult(requestCode & 0xffff, resultCode, data);
        List<Fragment> frags = frag.getChildFragmentManager().getFragments();
        if (frags != null) {
            for (Fragment f : frags) {
                if (f != null) {
                    handleResult(f, requestCode, resultCode, data);
                }
            }
        }
    }
}
