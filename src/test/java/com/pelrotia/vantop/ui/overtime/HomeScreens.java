package com.pelrotia.vantop.ui.overtime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrotia.vantop.AppSetup;
import com.pelrotia.vantop.HomeActivity;
import com.pelrotia.vantop.R;
import com.pelrotia.vantop.controllers.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hrserver.HrServer;

import kankan.wheel.widget.WheelView;
import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the overtime and sign-card tests do on the home screen: open a menu item of a tab, tap a
 * row, turn a popup's wheels, answer a dialog, follow a started activity.
 */
public class HomeScreens {

    public static Controller controller(Activity activity) {
        return RoboGuice.getInjector(activity).getInstance(Controller.class);
    }

    /** Taps the tab, then its menu item with this tag; returns the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T open(HomeActivity home, int tab, String tag) {
        home.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.tabcontent).findViewWithTag(tag).performClick();
        ShadowLooper.idleMainLooper();
        return (T) controller(home).fragment();
    }

    /** Waits for the screen the app shows next, of this type. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T next(Activity activity, Class<T> type) throws InterruptedException {
        AppSetup.waitFor(() -> type.isInstance(controller(activity).fragment()));
        return (T) controller(activity).fragment();
    }

    /** The page of this type among the screen's pager pages. */
    public static <T> T page(Fragment screen, Class<T> type) {
        return type.cast(screen.getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError(type)));
    }

    /** Waits for the row of this application and taps it. */
    public static void tap(ListView rows, String taskId) throws InterruptedException {
        AppSetup.waitFor(() -> row(rows, taskId) >= 0);
        int position = row(rows, taskId);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list's pull-to-refresh header row (id -1), which opens nothing. */
    public static void tapHeader(ListView rows) {
        rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
    }

    public static int row(ListView rows, String taskId) {
        for (int i = rows.getHeaderViewsCount(); i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            if (taskId.equals(((Map<?, ?>) rows.getItemAtPosition(i)).get("taskId"))) {
                return i;
            }
        }
        return -1;
    }

    /** Passes the "data" of the stand-in's replies to this method through the edit (a server that sends less). */
    @SuppressWarnings("unchecked")
    public static void editReplies(HrServer server, String method, Consumer<Map<String, Object>> edit) {
        Map<String, HrServer.Api> apis = ReflectionHelpers.getField(server, "apis");
        HrServer.Api api = apis.get(method);
        apis.put(method, r -> {
            Map<String, Object> reply = (Map<String, Object>) api.call(r);
            edit.accept((Map<String, Object>) reply.get("data"));
            return reply;
        });
    }

    /**
     * Keeps the stand-in's answer to the first request of this API back, while it serves the others
     * (as a busier server may): the latch drops to 1 when that request comes in, and counting it
     * down once more sends the answer.
     */
    public static CountDownLatch hold(HrServer server, String api) {
        CountDownLatch latch = new CountDownLatch(2);
        AtomicBoolean first = new AtomicBoolean(true);
        HttpServer http = ReflectionHelpers.getField(server, "http");
        http.removeContext("/");
        http.createContext("/", exchange -> {
            Runnable answer = () -> ReflectionHelpers.callInstanceMethod(server, "handle",
                    ReflectionHelpers.ClassParameter.from(HttpExchange.class, exchange));
            if (!exchange.getRequestURI().getPath().equals("/api/" + api) || !first.getAndSet(false)) {
                answer.run();
                return;
            }
            latch.countDown();
            new Thread(() -> {
                try {
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                answer.run();
            }).start();
        });
        return latch;
    }

    /** The activity the given one started, created as the system would. */
    public static <T extends Activity> T start(Class<T> type, Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Turns wheels of the open popup (wheel id, index, ...) and presses its button. */
    public static void wheel(int buttonId, int... wheelsAndIndexes) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        View content = popup.getContentView();
        for (int i = 0; i < wheelsAndIndexes.length; i += 2) {
            ((WheelView) content.findViewById(wheelsAndIndexes[i])).setCurrentItem(wheelsAndIndexes[i + 1]);
        }
        content.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types the remark into the open dialog and presses OK. */
    public static void remark(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_msg)).setText(text);
        dialog.findViewById(R.id.btn_pos).performClick();
        ShadowLooper.idleMainLooper();
    }
}
