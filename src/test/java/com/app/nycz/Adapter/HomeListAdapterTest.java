/*
 * Checks what the home list's rows do: dig and cai votes against the app server, the order button,
 * a phone call behind a confirm dialog, and how distances and counts are written. Tests using
 * home(lat, lng) get their rows from the server after people join. The others feed getListResponse
 * a page() answer with code 0x123, one row per uid.
 */
package com.app.nycz.Adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.app.nycz.Activitys.HomeActivity;
import com.app.nycz.Activitys.LoginActivity;
import com.app.nycz.Activitys.SumbitOrderActivity;
import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeListAdapterTest extends AppTest {
    /**
     * Taps through touch events rather than performClick; row() binds a fresh view on each call,
     * so reads after a vote see the adapter's current data.
     */
    private static void vote(HomeActivity home, int row, int button) {
        tap(row(home, row).findViewById(button));
    }

    @Test
    public void aVoteOpensLoginWhenLoggedOutCountsWhenLoggedInAndARepeatOnlyToasts() throws Exception {
        join("13800000001", 25, 170, 300);
        HomeActivity home = home(0, 0);
        // With no token set, a dig starts LoginActivity instead of voting.
        vote(home, 0, R.id.dig_btn);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        Comment.token = join("13800000002", 30, 180, 100);
        // settled(n + 1) then demands exactly one new logged answer, the vote's.
        int n = answers();
        vote(home, 0, R.id.dig_btn);
        settled(n + 1);
        assertEquals("1", text(row(home, 0), R.id.dig));
        assertEquals(R.mipmap.ic_dig_press, image(row(home, 0), R.id.digImg));
        // A second dig on the voted row toasts dig_success.
        vote(home, 0, R.id.dig_btn);
        assertTrue(toastIs(R.string.dig_success));
    }

    @Test
    public void caiCountsAndLightsCaiARefusedVoteToastsAndRepeatsToastByTheVoteCast() throws Exception {
        join("13800000001", 25, 170, 300);
        Comment.token = join("13800000002", 30, 180, 100);
        HomeActivity home = home(0, 0);
        vote(home, 1, R.id.cai_btn);
        // Two answers: the home screen's first load and the cai.
        settled(2);
        assertEquals("0 1", text(row(home, 1), R.id.dig) + " " + text(row(home, 1), R.id.cai));
        assertEquals(R.mipmap.ic_cai_press, image(row(home, 1), R.id.caiImg));
        assertEquals(R.mipmap.ic_dig, image(row(home, 1), R.id.digImg));
        // A dig after a cai toasts cai_success, the message of the vote already cast.
        vote(home, 1, R.id.dig_btn);
        assertTrue(toastIs(R.string.cai_success));
        // The server refuses an unknown token, so the dig toasts error_faile and row 0 keeps its
        // count of 0.
        Comment.token = "expired";
        home.dig(0);
        until(() -> toastIs(R.string.error_faile));
        assertEquals("0", text(row(home, 0), R.id.dig));
    }

    @Test
    public void theOrderButtonOpensLoginOrTheOrderScreenForThatPerson() throws Exception {
        HomeActivity home = home();
        home.getListResponse(page(1, 7), 0x123);
        row(home, 0).findViewById(R.id.call).performClick();
        IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        // Logged out, the order button asks for a result under code 291; class and code are
        // compared as one string.
        assertEquals(LoginActivity.class.getName() + " 291", login.intent.getComponent().getClassName() + " " + login.requestCode);
        // With a token set, the next click asks for the order screen under 292, carrying the row's
        // uid as did.
        Comment.token = "t";
        row(home, 0).findViewById(R.id.call).performClick();
        IntentForResult order = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SumbitOrderActivity.class.getName() + " 292", order.intent.getComponent().getClassName() + " " + order.requestCode);
        assertEquals(7, order.intent.getIntExtra("did", 0));
    }

    @Test
    public void aShownNumberIsCalledOnlyAfterConfirming() throws Exception {
        HomeActivity home = home();
        home.getListResponse(page(1, 7), 0x123);
        Comment.token = "t";
        row(home, 0).findViewById(R.id.call).performClick();
        IntentForResult order = shadowOf(home).getNextStartedActivityForResult();
        // Returning RESULT_OK with uid 7 to the order request marks the row as paid, so a phone
        // click then shows its number, "138" + 7 = 1387.
        shadowOf(home).receiveResult(order.intent, Activity.RESULT_OK, new Intent().putExtra("uid", 7)); // paid
        // Clears the order start so the null check below sees only what the dialog caused.
        shadowOf(home).clearNextStartedActivities();
        row(home, 0).findViewById(R.id.phone).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("1387"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        row(home, 0).findViewById(R.id.phone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:1387", call.getAction() + " " + call.getData());
    }

    @Test
    public void distanceAndCountsAreFormattedAtTheirEdges() throws Exception {
        HomeActivity home = home();
        // Each uid sets its row's distance and both counts. Below 1000 the distance reads in m,
        // else in whole km cut down (1999 gives 1km, 99999 gives 99km). Counts below 10000 read as
        // they are, counts below 100000 as 万 with one decimal (99999 gives 10.0万), and larger
        // counts as whole 万 (150000 gives 15万).
        home.getListResponse(page(8, 999, 1000, 1999, 9999, 10000, 99999, 100000, 150000), 0x123);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 8; i++)
            shown.append(text(row(home, i), R.id.distance)).append(' ').append(text(row(home, i), R.id.dig)).append(' ')
                    .append(text(row(home, i), R.id.cai)).append(',');
        assertEquals("999m 999 999,1km 1000 1000,1km 1999 1999,9km 9999 9999,10km 1.0万 1.0万,"
                + "99km 10.0万 10.0万,100km 10万 10万,150km 15万 15万,", shown.toString());
    }
}
