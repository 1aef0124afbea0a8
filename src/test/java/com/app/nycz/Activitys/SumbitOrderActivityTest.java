/*
 * Drives the order screen's two pay buttons against the per-test app server. Each path first meets
 * an unpaid answer, which toasts pay_failed and leaves the screen open. It then takes a paid
 * answer and must close with RESULT_OK.
 */
package com.app.nycz.Activitys;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;
import com.app.nycz.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SumbitOrderActivityTest extends AppTest {
    /** The order screen for person 1, as a logged-in person 2 opens it. */
    private SumbitOrderActivity open() throws Exception {
        join("13800000001", 25, 170, 300);
        // Set after the app has started, so the order screen opens logged in as the second person,
        // whatever token the app read at start.
        Comment.token = join("13800000002", 30, 180, 100);
        return Robolectric.buildActivity(SumbitOrderActivity.class, new Intent().putExtra("did", 1)).setup().get();
    }

    /**
     * These checks are shared by both paths; the uid in the result must be the did that open()
     * passed in.
     */
    private static void paid(SumbitOrderActivity order) {
        assertTrue(toastIs(R.string.pay_success));
        assertTrue(order.isFinishing());
        assertEquals(RESULT_OK, shadowOf(order).getResultCode());
        assertEquals(1, shadowOf(order).getResultIntent().getIntExtra("uid", 0));
    }

    @Test
    public void weChatPayHandsThePrepayOrderToWeChatWhoseAnswerReachesTheReceiver() throws Exception {
        SumbitOrderActivity order = open();
        order.findViewById(R.id.pay_weichat).performClick();
        // The click does not start WeChat synchronously, so the main looper is pumped until a
        // started activity appears.
        until(() -> shadowOf(order).peekNextStartedActivity() != null);
        Intent wechat = shadowOf(order).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        // Building the started activity lets the WeChat API hand it errCode -2, the cancelled
        // answer, after which it must finish at once.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, wechat).setup().get().isFinishing());
        idle();
        assertTrue(toastIs(R.string.pay_failed)); // WeChat's stand-in answers unpaid
        assertFalse(order.isFinishing());
        // a paid answer, as WeChat's result reaches the app, sent by this test alone
        order.sendBroadcast(new Intent("wehcat_payresult_action.BROADCAST").setPackage(order.getPackageName()).putExtra("errCode", 0));
        idle();
        paid(order);
    }

    @Test
    public void alipayHandsTheOrderStringToPayTaskWhoseAnswerPayResultReads() throws Exception {
        SumbitOrderActivity order = open();
        order.findViewById(R.id.pay_alipay).performClick();
        until(() -> toastIs(R.string.pay_failed)); // PayTask's stand-in answers unpaid
        // Message 293 carries a raw Alipay answer to the screen's handler; a status of 8000, not
        // 9000, must not close the screen.
        order.updateListHandler.obtainMessage(293, "resultStatus={8000};memo={};result={}").sendToTarget();
        idle();
        assertFalse(order.isFinishing());
        // a paid answer, handed in by this test alone
        order.updateListHandler.obtainMessage(293, "resultStatus={9000};memo={};result={}").sendToTarget();
        idle();
        paid(order);
    }
}
