package com.app.nycz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.nycz.Activitys.HomeActivity;
import com.app.nycz.Comment.Comment;
import com.app.nycz.Util.FileImageUpload;
import com.app.nycz.Util.HttpUtils;
import com.app.nycz.View.PullDownView;

import appserver.AppServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A fresh app-server stand-in for each test, reached through the proxy settings as the app's host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private AppServer server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void serverUp() throws Exception {
        server = new AppServer(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        stdout = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void serverDown() {
        System.setOut(stdout);
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds, while worker threads wait for the server. */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** How many answers the activities have logged under "My===". */
    public static int answers() {
        return ShadowLog.getLogsForTag("My===").size();
    }

    /** Runs the main looper until the screens have logged n answers. */
    public static void answered(int n) throws InterruptedException {
        until(() -> answers() >= n);
    }

    /** Waits for late answers, then checks there are just n. */
    public static void settled(int n) throws InterruptedException {
        Thread.sleep(200);
        idle();
        assertEquals(n, answers());
    }

    /** The home screen before any location fix. */
    protected static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The home screen after the device's location fix, with its first answer in. */
    protected HomeActivity home(double lat, double lng) throws Exception {
        HomeActivity home = home();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        int before = answers();
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(fix);
        answered(before + 1);
        return home;
    }

    protected static ListView list(HomeActivity home) {
        return ((PullDownView) home.findViewById(R.id.pull_down_view)).getListView();
    }

    /** Row i of the home list, bound by its adapter. */
    protected static View row(HomeActivity home, int i) {
        return list(home).getAdapter().getView(i, null, list(home));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The resource an ImageView's picture was made from. */
    protected static int image(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static boolean toastIs(int string) {
        return RuntimeEnvironment.getApplication().getString(string).equals(ShadowToast.getTextOfLatestToast());
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** A finger put down on v and lifted: down, move, up. */
    protected static void tap(View v) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            touch(v, action, 0);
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

    /** A home list answer: one row a uid, whose distance, dig and cai counts are the uid too. */
    protected static String page(int totalCount, int... uids) throws Exception {
        JSONArray items = new JSONArray();
        for (int uid : uids)
            items.put(new JSONObject().put("isPay", 0).put("digNum", 0).put("imgs", new JSONArray())
                    .put("user", new JSONObject().put("uid", uid).put("age", 20).put("height", 170).put("price", 100)
                            .put("phone", "138" + uid).put("distance", uid).put("createDate", "2026-12-17")
                            .put("digCount", uid).put("buryCount", uid)));
        return new JSONObject().put("totalCount", totalCount).put("item", items).toString();
    }

    /** Sets a person's place as an upload does; returns the server's answer. */
    protected static String upload(String token, double lat, double lng) throws Exception {
        File pic = File.createTempFile("pic", ".png");
        Files.write(pic.toPath(), new byte[] {1, 2, 3});
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        p.put("lat", String.valueOf(lat));
        p.put("lng", String.valueOf(lng));
        return FileImageUpload.post(Comment.upload_URL, p, Collections.singletonMap("pic", pic));
    }

    protected static String post(String url, String token, String key, Object value) {
        Map<String, String> p = new HashMap<>();
        p.put("token", token);
        p.put(key, String.valueOf(value));
        return HttpUtils.sendPost(url, p);
    }
}
