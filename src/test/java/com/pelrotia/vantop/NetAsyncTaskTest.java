/*
 * Each test runs a map task or an entity task twice against a RecordingServer, once with an error
 * code and once with code 0. The anonymous tasks set the shared succeeded and finished fields. run
 * clears those fields before each execution, then loops the main looper until finished is set.
 */
package com.pelrotia.vantop;

import com.pelrotia.vantop.models.Entity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import roboguice.activity.RoboActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The reply rule of the task bases: an error _code goes to handlerServerError (a toast of _msg),
 * never to success.
 */
@RunWith(RobolectricTestRunner.class)
public class NetAsyncTaskTest {
    private RecordingServer server;
    private RoboActivity activity;
    /**
     * Set by the tasks' callbacks and cleared by run before each task.
     */
    private boolean succeeded, finished;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        server = new RecordingServer();
        // Points the stored account at this server, so the tasks' requests reach it; the server
        // answers every path with the current reply.
        server.storeAccount(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mapTaskCallsSuccessOnlyForAnOkCode() throws Exception {
        // Any _code other than "0" counts as an error: "1" gives a toast of Denied and success is
        // not called.
        server.reply = "{\"_code\":\"1\",\"_msg\":\"Denied\"}";
        run(mapTask());
        assertFalse(succeeded);
        assertEquals("Denied", ShadowToast.getTextOfLatestToast());

        server.reply = "{\"_code\":\"0\",\"_msg\":\"\"}";
        run(mapTask());
        assertTrue(succeeded);
    }

    @Test
    public void entityTaskCallsSuccessOnlyForAnOkCode() throws Exception {
        server.reply = "{\"_code\":\"500\",\"_msg\":\"Not yours\"}";
        run(entityTask());
        assertFalse(succeeded);
        assertEquals("Not yours", ShadowToast.getTextOfLatestToast());

        server.reply = "{\"_code\":\"0\",\"_msg\":\"\"}";
        run(entityTask());
        assertTrue(succeeded);
    }

    private NetAsyncTask<?> mapTask() {
        // The request sent does not matter to the outcome, since RecordingServer answers it with
        // the set reply.
        return new NetMapAsyncTask<Map>(activity) {
            @Override
            protected Map doInBackground() throws Exception {
                return net().approvalPermNew();
            }

            @Override
            protected void success(Map map) {
                succeeded = true;
            }

            @Override
            protected void onFinally() {
                // super.onFinally runs first, so the base class's work there is done before the
                // flag lets run stop.
                super.onFinally();
                finished = true;
            }
        };
    }

    private NetAsyncTask<?> entityTask() {
        return new NetEntityAsyncTask<Entity>(activity) {
            @Override
            protected Entity doInBackground() throws Exception {
                return net().vacationApplyDelete("T1");
            }

            @Override
            protected void success(Entity entity) {
                succeeded = true;
            }

            @Override
            protected void onFinally() {
                super.onFinally();
                finished = true;
            }
        };
    }

    /**
     * Runs the task, turning the main looper until its onFinally has run.
     */
    private void run(NetAsyncTask<?> task) throws InterruptedException {
        // Both flags are cleared, so a value left from the previous run cannot pass the checks.
        succeeded = finished = false;
        task.execute();
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper where the task's
        // callbacks run; assertTrue fails if onFinally never ran.
        for (int i = 0; i < 500 && !finished; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(finished);
    }
}
