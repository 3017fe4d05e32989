/*
 * Checks what NetController puts on the wire by pointing it at a RecordingServer, which records
 * the method, path, query, headers and body of each request and answers with a preset reply. setUp
 * has the server store an account for the app, then builds the controller from the app's
 * preferences and RestTemplate. tearDown stops the server, so each test starts with a fresh server
 * and account.
 */
package com.pelrotia.vantop.controllers;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.pelrotia.vantop.Module;
import com.pelrotia.vantop.RecordingServer;
import com.pelrotia.vantop.models.Entity;
import com.pelrotia.vantop.models.UserAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.RestTemplate;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The wire rules of NetController: paths, query parameters, headers, multipart parts.
 */
@RunWith(RobolectricTestRunner.class)
public class NetControllerTest {
    private RecordingServer server;
    private NetController net;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new RecordingServer();
        server.storeAccount(app);
        net = new NetController(null, new PreferencesController(app), Module.generRestTemplate(app, new RestTemplate()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getSendsEncodedParametersAndAccountHeaders() {
        server.reply = "{\"_code\":\"0\",\"_msg\":\"\",\"hasMore\":true}";
        // The task id holds a space, an ampersand and an equals sign, which must be encoded for
        // the server to read it back whole; the null staff number arrives as an empty parameter.
        Map reply = net.approvals(true, "T 1&2=3", null);
        assertEquals("GET", server.method);
        assertEquals("/api/approvals", server.path);
        assertEquals("true", server.query.get("approved"));
        assertEquals("T 1&2=3", server.query.get("lastTaskId"));
        assertEquals("", server.query.get("lastStaffNo"));
        // uid and customerCode come from the account that the server stored, E1 and C1.
        assertEquals("E1", server.headers.getFirst("uid"));
        assertEquals("C1", server.headers.getFirst("customerCode"));
        assertEquals("en", server.headers.getFirst("lang"));
        assertEquals("2.0.0", server.headers.getFirst("version"));
        assertEquals("application/json", server.headers.getFirst("Accept"));
        // Gson parses the JSON reply into a LinkedTreeMap, so the JSON true comes back as a
        // Boolean.
        assertTrue(reply instanceof LinkedTreeMap);
        assertEquals(true, reply.get("hasMore"));
    }

    @Test
    public void loginPostsToPersonalLoginAndReadsTheAccount() {
        server.reply = "{\"_code\":\"0\",\"_msg\":\"\",\"staff_no\":\"E1\",\"name\":{\"ch_name\":\"Chen\"}}";
        // The credentials travel as query parameters of a POST, and the reply's staff_no and
        // nested ch_name fill uid and the nickname.
        UserAccount account = net.login("chen", "pw", "0");
        assertEquals("POST", server.method);
        assertEquals("/personal/login", server.path);
        assertEquals("chen", server.query.get("user"));
        assertEquals("pw", server.query.get("pass"));
        assertEquals("E1", account.uid);
        assertEquals("Chen", account.nickname());
    }

    @Test
    public void picturesAndTextGoAsUtf8MultipartParts() {
        Bitmap pic = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The task id is null, one text value is non-ASCII, and a 4 by 4 bitmap goes as the
        // picture.
        Entity entity = net.apply(null, "AL", "D", "2024-05-06", "", "2024-05-06", "", "1", "E2", "\u5e74\u5047", "", pic);
        assertFalse(entity.hasError());
        assertEquals("POST", server.method);
        assertEquals("/api/apply", server.path);
        assertTrue(server.headers.getFirst("Content-Type").startsWith("multipart/form-data"));
        String body = new String(server.body, StandardCharsets.UTF_8);
        assertTrue(body.contains("name=\"taskId\""));
        // A part's value follows a blank line and ends with CRLF, so matching CRLF CRLF AL CRLF
        // finds the value of the code part.
        assertTrue(body.contains("name=\"code\"") && body.contains("\r\n\r\nAL\r\n"));
        // The non-ASCII text matches as written only if it was sent as UTF-8, the charset the body
        // is decoded with.
        assertTrue(body.contains("\r\n\r\n\u5e74\u5047\r\n"));
        // The bitmap goes as a file part named pic, with the file name pic.jpg.
        assertTrue(body.contains("name=\"pic\"; filename=\"pic.jpg\""));
    }
}
