/*
 * Receives broadcasts from the push service and acts on the action code in their extras. One
 * action carries a byte payload, which is shown as a notification that opens SplashActivity and
 * also refreshes the launcher badge number. Several other actions carry a client id, which is
 * saved into the stored account and registered with the server on a background task. count is
 * static, so it adds up across receiver instances.
 */
package com.pelrotia.vantop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.google.inject.Inject;
import com.pelrotia.vantop.controllers.NetController;
import com.pelrotia.vantop.controllers.PreferencesController;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.utils.AppShortCutUtil;

import java.util.List;

import org.springframework.web.client.RestTemplate;

import roboguice.inject.ContextScopedProvider;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;
import roboguice.util.Strings;

public class PushReceiver extends RoboBroadcastReceiver {
    @Inject
    RestTemplate restTemplate;
    @Inject
    ContextScopedProvider<PreferencesController> prefProvider;
    /**
     * Key under which the payload text travels to SplashActivity and from there on to
     * HomeActivity.
     */
    public static final String EXTRA_NOTIFICATION_CONTENT = "payload";
    /**
     * Last registration task started by this receiver instance, so a newer client id can cancel a
     * run still in progress.
     */
    RoboAsyncTask<Void> task;

    @Override
    protected void handleReceive(Context context, Intent intent) {
        // RoboGuice's context scope takes the application, not a receiver's restricted context.
        context = context.getApplicationContext();
        Bundle bundle = intent.getExtras();
        Ln.d("Getui onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {
            case 10001: {
                // 获取透传(payload)数据
                byte[] payload = bundle.getByteArray("payload");
                if (payload != null) {
                    // Decoded with the platform default charset.
                    String content = new String(payload);
                    Ln.d("Getui Got Payload:" + content);
                    // 触发通知

                    NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses the public Notification fields and setLatestEventInfo rather than a
                    // builder; the LED colour and timing only apply together with
                    // FLAG_SHOW_LIGHTS, set below.
                    Notification notif = new Notification();

                    notif.when = System.currentTimeMillis();
                    notif.icon = R.drawable.push;
                    notif.tickerText = context.getResources().getString(R.string.app_name);
                    notif.defaults |= Notification.DEFAULT_SOUND;
                    notif.defaults |= Notification.DEFAULT_VIBRATE;
                    notif.defaults |= Notification.DEFAULT_LIGHTS;
                    // FLAG_AUTO_CANCEL removes the notification once it is tapped.
                    notif.flags |= Notification.FLAG_AUTO_CANCEL;
                    notif.ledARGB = Color.GREEN;
                    // 闪烁间隔时长（毫秒）
                    notif.ledOnMS = 300;
                    // 灭灯间隔时长（毫秒）
                    notif.ledOffMS = 1000;
                    // 设置标志位FLAG_SHOW_LIGHTS，显示灯随着时间闪烁
                    notif.flags |= Notification.FLAG_SHOW_LIGHTS;
                    // BROUGHT_TO_FRONT makes SplashActivity skip its minimum display time. The
                    // payload is forwarded as an extra; FLAG_UPDATE_CURRENT puts the newest one into
                    // the pending intent that the previous notification left.
                    Intent mIntent = new Intent(context, SplashActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    mIntent.putExtra(EXTRA_NOTIFICATION_CONTENT, content);
                    PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notif.setLatestEventInfo(context, notif.tickerText, content, mPendingIntent);
                    // Notifying with the fixed id 0 replaces the previous notification, so count
                    // is what keeps earlier payloads in the badge number.
                    count++;
                    mNotifyManager.notify(0, notif);
                    PreferencesController prefController = prefProvider.get(context);
                    UserAccount account = prefController.getAccount();
                    // The badge number is the unread total of the account's chat groups, looked up
                    // by the lowercased uid, plus the payload count; for example groups with 3 and
                    // 4 unread and a count of 2 give 9.
                    List<ChatGroup> groups = ChatGroup.findAll(account.uid.toLowerCase());
                    int num = 0;
                    for (ChatGroup group : groups) {
                        num += group.unreadNum;
                    }
                    num += count;
                    // The number is passed as a string.
                    AppShortCutUtil.addNumShortCut(context, SplashActivity.class, true, num + "", true);
                }

                break;
            }
            case 10002:
            case 10007:
            case 10008: {
                // 获取ClientID(CID)，并上传到服务器
                String cid = bundle.getString("clientid");
                Ln.d("Getui Got cid:" + cid);
                final PreferencesController prefController = prefProvider.get(context);
                final UserAccount account = prefController.getAccount();
                // The opt-out flag is passed to push as its first argument, and it lets the call
                // go ahead even when this broadcast brings no client id, using the id already
                // stored.
                final boolean isCancel = "no".equals(account.receivePush);
                if (Strings.notEmpty(cid) || isCancel) {
                    if (Strings.notEmpty(cid)) {
                        account.getuiClientId = cid;
                        prefController.storageAccount(account);
                    }
                } else {
                    // With no new id and push still enabled there is nothing to send.
                    break;
                }
                // NetController gets no context here, only the preferences and the injected
                // RestTemplate.
                final NetController netController = new NetController(null, prefController, restTemplate);
                // A still-running earlier task is cancelled first so two registrations from this
                // receiver do not overlap; a failure to cancel is only logged.
                if (task != null) {
                    try {
                        task.cancel(true);
                    } catch (Exception e) {
                        Ln.e(e);
                    }
                }
                task = new RoboAsyncTask<Void>(context) {
                    @Override
                    public Void call() throws Exception {
                        // Up to three attempts: a response whose _code is present and, wrapped in
                        // an Entity, reports no error ends the loop; a missing code, an error code
                        // or an exception moves on to the next attempt.
                        for (int i = 0; i < 3; i++) {
                            try {
                                Object code = netController.push(isCancel, account.getuiClientId).get("_code");
                                if (code != null) {
                                    Entity entity = new Entity();
                                    entity._code = (String) code;
                                    Ln.e(entity._msg);
                                    if (!entity.hasError()) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Ln.e(e);
                            }
                        }
                        return null;
                    }
                };
                task.execute();
                break;
            }

            default:
                break;
        }
    }

    public static int count = 0;
}
