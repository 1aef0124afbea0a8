package com.app.nycz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.nycz.Comment.Comment;
import com.app.nycz.Util.HttpUtils;

import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A fresh app-server stand-in for each test, reached through the proxy settings as the app's host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void serverUp() throws Exception {
        server = new AppServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void serverDown() {
        System.setOut(stdout);
        server.stop();
    }

    /** Runs the main looper until cond holds, while worker threads wait for the server. */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The SMS code the server printed for phone. */
    protected String smsCode(String phone) {
        Matcher m = Pattern.compile("SMS to " + phone + ": (\\d{6})").matcher(out.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** Makes a person through the server's URLs; returns the token. */
    protected String join(String phone, int age, int height, int price) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("phone", phone);
        HttpUtils.sendPost(Comment.send_msg_URL, p);
        p.put("pwd", smsCode(phone));
        String token = new JSONObject(HttpUtils.sendPost(Comment.login_URL, p)).getString("token");
        post(Comment.updateOld_URL, token, "age", age);
        post(Comment.updateHeight_URL, token, "height", height);
        post(Comment.updatePrice_URL, token, "price", price);
        return token;
    }

    protected static String post(String url, String token, String key, Object value) {
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        p.put(key, String.valueOf(value));
        return HttpUtils.sendPost(url, p);
    }
}
