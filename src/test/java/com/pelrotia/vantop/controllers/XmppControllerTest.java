package com.pelrotia.vantop.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.pelrotia.vantop.Module;
import com.pelrotia.vantop.models.UserAccount;
import com.pelrotia.vantop.ui.messages.OnEvent;
import com.pelrotia.vantop.ui.messages.models.ChatGroup;
import com.pelrotia.vantop.ui.messages.models.ChatMessage;

import hrserver.HrServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.RestTemplate;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;
import roboguice.activity.RoboFragmentActivity;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

/**
 * Chat against the real prosody that .ci/run starts (stubs/xmpp/prosody.sh), with the accounts
 * that the HR stand-in hands out at login.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppControllerTest {
    private final HrServer server = new HrServer();
    private XmppController xmpp;
    private XMPPTCPConnection wang;

    @After
    public void tearDown() throws Exception {
        xmpp.stopXmpp();
        wang.disconnect();
        server.stop();
    }

    @Test
    public void messagesTravelBothWaysAndAreStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActiveAndroid.initialize(app);
        PreferencesController pref = new PreferencesController(app);
        UserAccount settings = new UserAccount();
        settings.serverAddress = "127.0.0.1";
        settings.serverPort = String.valueOf(server.start(0));
        settings.customerCode = "DEMO";
        pref.storageAccount(settings);
        NetController net = new NetController(null, pref, Module.generRestTemplate(app, new RestTemplate()));
        UserAccount w = net.login("wang", "wang123", "false");
        UserAccount chen = net.login("chen", "chen123", "false");
        chen.serverAddress = settings.serverAddress;
        chen.serverPort = settings.serverPort;
        pref.storageAccount(chen);

        ConnectionConfiguration config = new ConnectionConfiguration(w.xmppIp, w.xmppPort, w.xmppIp);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        wang = new XMPPTCPConnection(config);
        wang.connect();
        wang.login(w.uid.toLowerCase(), w.xmppPwd, "test");
        PacketCollector inbox = wang.createPacketCollector(new PacketTypeFilter(Message.class));
        String text = "hello " + System.nanoTime();
        Message hello = new Message(chen.uid.toLowerCase() + "@" + w.xmppIp, Message.Type.chat);
        hello.setBody(text);
        wang.sendPacket(hello);

        RoboFragmentActivity activity = Robolectric.buildActivity(RoboFragmentActivity.class).setup().get();
        xmpp = RoboGuice.getInjector(activity).getInstance(XmppController.class);
        final BlockingQueue<OnEvent> events = new LinkedBlockingQueue<OnEvent>();
        RoboGuice.getInjector(activity).getInstance(EventManager.class).registerObserver(OnEvent.class, new EventListener<OnEvent>() {
            @Override
            public void onEvent(OnEvent event) {
                events.add(event);
            }
        });
        xmpp.init();
        xmpp.startXmpp();

        // an earlier run may have left messages for chen on the server
        OnEvent event;
        do {
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no message arrived", event);
            assertEquals(OnEvent.EventType.NEW, event.type);
        } while (!text.equals(event.group.getContent(app.getResources())));
        ChatGroup group = null;
        for (ChatGroup stored : ChatGroup.findAll("e1001")) {
            group = "e1002".equals(stored.name) ? stored : group;
        }
        assertEquals(event.group.getId(), group.getId());
        assertEquals(text, group.getContent(app.getResources()));
        assertTrue(group.unreadNum > 0);

        xmpp.send(group, new ChatMessage("e1001", ChatMessage.TEXT, "hi wang", System.currentTimeMillis()));
        Message reply = (Message) inbox.nextResult(20000);
        assertNotNull(reply);
        assertEquals("hi wang", reply.getBody());
        assertEquals("e1001@127.0.0.1", reply.getFrom().split("/")[0]);
    }
}
