/*
 * Checks HttpUtils' form encoding and its answer on an error status and on no server. It also
 * covers FileImageUpload's binary round trip through the app server, PayResult's parsing and
 * WeChat registration.
 */
package com.app.nycz.Util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Intent;

import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class UtilTest extends AppTest {
    @Test
    public void getEncodesTheQueryPostTheFormAnErrorStatusGivesItsBodyAndNoServerGivesTheFault() throws Exception {
        // An echo server on a free port answers method|raw query|body, with status 400 for
        // /refused; these plain http requests bypass the https proxy settings that AppTest sets.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                    + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/refused") ? 400 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        String url = "http://127.0.0.1:" + echo.getAddress().getPort();
        Map<String, String> p = Collections.singletonMap("k", "a b&c=中");
        // Form encoding turns a space into +, escapes & and =, and writes 中 as its three UTF-8
        // bytes; a GET sends no body.
        assertEquals("GET|k=a+b%26c%3D%E4%B8%AD|", HttpUtils.sendGet(url + "/", p));
        // A POST has no query, hence null, and its 400 answer still yields the body.
        assertEquals("POST|null|k=a+b%26c%3D%E4%B8%AD", HttpUtils.sendPost(url + "/refused", p));
        echo.stop(0);
        // With the server stopped, the connection is refused and sendPost returns the exception's
        // text instead of throwing.
        assertTrue(HttpUtils.sendPost(url + "/", p).startsWith("java.net.ConnectException"));
    }

    @Test
    public void multipartCarriesTheFieldsAndTheFileBytesAsTheServerReadsThem() throws Exception {
        // The bytes hold CR LF, -- and 0xFF, so the file must cross as raw bytes, split only on
        // the full boundary.
        byte[] bytes = {0, (byte) 0xFF, '\r', '\n', '-', '-', 'x', '\r', '\n'};
        File file = File.createTempFile("pic", ".bin");
        Files.write(file.toPath(), bytes);
        Map<String, String> p = new HashMap<>();
        p.put("token", join("13812345678", 25, 170, 300));
        p.put("lat", "0.5");
        p.put("lng", "0");
        JSONObject answer = new JSONObject(FileImageUpload.post(Comment.upload_URL, p, Collections.singletonMap("pic", file)));
        assertArrayEquals(bytes, new URL(answer.getString("imageUrl")).openStream().readAllBytes());
    }

    @Test
    public void payResultReadsEachPartBetweenItsBraces() {
        // value() keeps everything from the first { to just before the final }, so inner braces
        // and quotes survive.
        PayResult paid = new PayResult("resultStatus={9000};memo={};result={a=\"1\"&b={\"c\":2}}");
        assertEquals("9000", paid.getResultStatus());
        assertEquals("a=\"1\"&b={\"c\":2}", paid.getResult());
        // No part starts with either key, so both stay null; result={ cannot match resultStatus={.
        PayResult missing = new PayResult("memo={x}");
        assertNull(missing.getResultStatus());
        assertNull(missing.getResult());
        assertNull(new PayResult("resultStatus={9000").getResultStatus());
    }

    @Test
    public void weChatAnnouncingItselfRegistersTheAppId() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        idle();
        // The app's receiver answers WeChat's refresh broadcast with registerApp, which is logged
        // under WXAPI with the app id.
        assertEquals("registerApp " + Comment.weichat_appid, ShadowLog.getLogsForTag("WXAPI").get(0).msg);
    }
}
