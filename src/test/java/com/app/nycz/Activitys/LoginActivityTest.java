/*
 * Robolectric tests of the SMS login screen and what surrounds it. They cover opening it from the
 * logged-out home screen, logging in with the texted code, keeping the token and restoring it at
 * application start, the agreement page, phone validation, the order of the login checks and the
 * resend countdown.
 */
package com.app.nycz.Activitys;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

public class LoginActivityTest extends AppTest {
    /**
     * openFromHome sets home and started, so a test can hand the login's result back to the same
     * home screen through the request that started it.
     */
    private HomeActivity home;
    private IntentForResult started;

    /** The login screen as the logged-out home screen's rent_myself_btn opens it. */
    private LoginActivity openFromHome() {
        home = home();
        tap(home.findViewById(R.id.rent_myself_btn));
        started = shadowOf(home).getNextStartedActivityForResult();
        // The tap must have started exactly one activity for result.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        // The login screen is built from the very intent home sent, so its result maps back to
        // that request.
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    }

    /**
     * Types the number, taps send, and waits for the phone_msg_success toast; the countdown test
     * treats that toast as the moment counting starts.
     */
    private void sendCode(LoginActivity login, String phone) throws Exception {
        type(login, R.id.username_text, phone);
        login.findViewById(R.id.send_msg_btn).performClick();
        until(() -> toastIs(R.string.phone_msg_success));
    }

    /**
     * A wrong code ends in error_faile and leaves the screen open. The code texted to that number
     * then finishes it with RESULT_OK, sets Comment.token and stores the same value in the TOKEN
     * preference. Handing that OK back to home costs one answer, because home reloads.
     */
    @Test
    public void theSmsCodeLogsInKeepsTheTokenAndHomeReloads() throws Exception {
        LoginActivity login = openFromHome();
        sendCode(login, "13812345678");
        type(login, R.id.password_text, "000000");
        login.findViewById(R.id.login_btn).performClick();
        until(() -> toastIs(R.string.error_faile));
        type(login, R.id.password_text, smsCode("13812345678"));
        login.findViewById(R.id.login_btn).performClick();
        until(login::isFinishing);
        assertEquals(RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(Comment.token);
        assertEquals(Comment.token, login.getSharedPreferences("TOKEN", 0).getString("TOKEN", null));
        shadowOf(home).receiveResult(started.intent, RESULT_OK, shadowOf(login).getResultIntent());
        answered(1);
    }

    /**
     * Back returns RESULT_CANCELED, and home, given that result, asks the server nothing.
     */
    @Test
    public void backReturnsCanceledAndHomeDoesNotReload() throws Exception {
        LoginActivity login = openFromHome();
        login.findViewById(R.id.back_btn).performClick();
        assertEquals(RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(home).receiveResult(started.intent, RESULT_CANCELED, shadowOf(login).getResultIntent());
        settled(0);
    }

    /**
     * Writes a token into the TOKEN preference and reruns the application's onCreate, which must
     * copy the token into Comment.token.
     */
    @Test
    public void theTokenKeptAtLoginIsRestoredAtTheAppsStart() {
        RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", 0).edit().putString("TOKEN", "kept").commit();
        Comment.token = null;
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("kept", Comment.token);
    }

    /**
     * xy_btn starts AgreeActivity. Built from that intent, its WebView must last have loaded
     * Comment.agree_URL.
     */
    @Test
    public void agreementShowsThePageAtAgreeUrl() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.xy_btn).performClick();
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        assertEquals(Comment.agree_URL, shadowOf((WebView) agree.findViewById(R.id.agree_web)).getLastLoadedUrl());
    }

    /**
     * Accepted numbers have 11 digits and begin with 13, 15 or 18. Rejected are null, empty, a 12
     * prefix, 10 or 12 digits, a letter and a leading space, so the input is not trimmed.
     */
    @Test
    public void isMobileNoWantsElevenDigitsStartingWith13Or15Or18() {
        assertTrue(LoginActivity.isMobileNO("13812345678") && LoginActivity.isMobileNO("15000000000")
                && LoginActivity.isMobileNO("18999999999"));
        for (String bad : new String[] {null, "", "12812345678", "1381234567", "138123456789", "1381234567a", " 13812345678"})
            assertFalse(bad, LoginActivity.isMobileNO(bad));
    }

    /**
     * With the agreement unticked, each attempt clears one more check. An empty phone and a 12
     * prefix fail the phone check. A 5-character code fails the code check, and a 6-character code
     * passes it and reaches the agreement warning, so only the first failure's toast is shown.
     */
    @Test
    public void checksRunPhoneThenCodeThenAgreementAndBadPhonesSendNoCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.agree_btn).performClick(); // unticked
        String[][] steps = {{"", "1"}, {"12812345678", "1"}, {"13812345678", "12345"}, {"13812345678", "123456"}};
        int[] toasts = {R.string.error_phone_msg, R.string.error_phone_msg, R.string.code_msg_fail, R.string.warn_login_agree};
        for (int i = 0; i < steps.length; i++) {
            type(login, R.id.username_text, steps[i][0]);
            type(login, R.id.password_text, steps[i][1]);
            login.findViewById(R.id.login_btn).performClick();
            assertTrue(steps[i][0], toastIs(toasts[i]));
        }
        type(login, R.id.username_text, "12812345678");
        login.findViewById(R.id.send_msg_btn).performClick();
        assertTrue(toastIs(R.string.error_phone_msg));
        // The pause gives the send button time to make any request before the test checks that no
        // code exists for the rejected number.
        Thread.sleep(200);
        assertNull(smsCode("12812345678"));
    }

    /**
     * The label starts at 60 right after sending and drops by one each second, and meanwhile the
     * button cannot be clicked. At 60 s it returns to its first text and can be clicked again.
     */
    @Test
    public void theSendButtonCountsDownSixtySecondsThenComesBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button send = login.findViewById(R.id.send_msg_btn);
        sendCode(login, "13812345678");
        assertEquals("（60s）重发", send.getText().toString());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("（59s）重发", send.getText().toString());
        assertFalse(send.isClickable());
        ShadowLooper.idleMainLooper(58, SECONDS);
        assertEquals("（1s）重发", send.getText().toString());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals("获取验证码", send.getText().toString());
        assertTrue(send.isClickable());
    }
}
