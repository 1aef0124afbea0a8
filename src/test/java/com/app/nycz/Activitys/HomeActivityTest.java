/*
 * Robolectric tests of the home list screen. They drive it through location fixes, the sort
 * buttons, end-of-list and pull-down gestures, the back key, and direct calls to getListResponse,
 * onRefresh, onMore and onActivityResult. They check rows, icons and toasts, and how many server
 * answers each step causes, counted from the value answers() gives before the step.
 */
package com.app.nycz.Activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.app.nycz.AppTest;
import com.app.nycz.Comment.Comment;
import com.app.nycz.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeActivityTest extends AppTest {
    /**
     * The two people are placed at 0 and 0.1 and the fix is at 0.001, so they are 0.001° (about
     * 111 m) and 0.099° (about 11 km) away. Row 0 is the later of the two, so the default order
     * puts the newest first.
     */
    @Test
    public void locationFixLoadsPageOneShowingEachPerson() throws Exception {
        upload(join("13800000001", 25, 170, 300), 0, 0);
        upload(join("15900001111", 31, 182, 88), 0.1, 0);
        HomeActivity home = home(0.001, 0);
        assertEquals(2, list(home).getAdapter().getCount());
        View newest = row(home, 0);
        assertEquals("11km|88元/小时|182cm|31岁|0|0", text(newest, R.id.distance) + "|" + text(newest, R.id.price) + "|"
                + text(newest, R.id.height) + "|" + text(newest, R.id.old) + "|" + text(newest, R.id.dig) + "|" + text(newest, R.id.cai));
        // Until someone has paid, a row shows its call button and keeps the number itself
        // invisible.
        assertEquals(View.VISIBLE, newest.findViewById(R.id.call).getVisibility());
        assertEquals(View.INVISIBLE, newest.findViewById(R.id.phone).getVisibility());
        assertEquals("111m", text(row(home, 1), R.id.distance));
    }

    /**
     * With the GPS provider off before the screen starts, it warns with noGPS and no server answer
     * follows.
     */
    @Test
    public void noLocationProviderToastsAndLoadsNothing() throws Exception {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home();
        assertTrue(toastIs(R.string.noGPS));
        settled(0);
    }

    /**
     * Turning the provider off after start, then letting the main looper run, must open the system
     * location settings and toast warn_message.
     */
    @Test
    public void disabledProviderOpensLocationSettings() {
        HomeActivity home = home();
        shadowOf(home.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(toastIs(R.string.warn_message));
    }

    /**
     * The 25-year-old stands on the fix and the 35-year-old is 0.1 away. Time order (the default)
     * puts the later 35 first, and distance order puts 25 first. Each tap must cost exactly one
     * more answer and swap the two select/unselect icons.
     */
    @Test
    public void sortButtonsSwitchIconsAndReloadInThatOrder() throws Exception {
        upload(join("13800000001", 25, 170, 300), 0, 0);
        upload(join("13800000002", 35, 170, 300), 0.1, 0);
        HomeActivity home = home(0, 0);
        assertEquals("35岁", text(row(home, 0), R.id.old));
        int n = answers();
        tap(home.findViewById(R.id.sort_distance_btn));
        settled(n + 1);
        assertEquals(2, list(home).getAdapter().getCount());
        assertEquals(R.mipmap.ic_sort_distance_select, image(home.getWindow().getDecorView(), R.id.sort_distance_img));
        assertEquals(R.mipmap.ic_sort_time_unselect, image(home.getWindow().getDecorView(), R.id.sort_time_img));
        assertEquals("25岁", text(row(home, 0), R.id.old));
        tap(home.findViewById(R.id.sort_time_btn));
        answered(n + 2);
        assertEquals(R.mipmap.ic_sort_time_select, image(home.getWindow().getDecorView(), R.id.sort_time_img));
        assertEquals("35岁", text(row(home, 0), R.id.old));
    }

    /**
     * Of the 21 people, the first page holds 20. Selecting row 19 reaches the end, and
     * PullDownView's auto fetch brings in the 21st. A 22nd person then joins and tops a refreshed
     * list that is back to 20 rows.
     */
    @Test
    public void scrollingToTheEndLoadsMoreAndPullingDownRefreshes() throws Exception {
        for (int i = 0; i < 21; i++) join("138000000" + (10 + i), 20 + i, 160, 100);
        HomeActivity home = home(0, 0);
        ListView list = list(home);
        assertEquals(20, list.getAdapter().getCount());
        int n = answers();
        list.setSelection(19);
        answered(n + 1);
        assertEquals(21, list.getAdapter().getCount());

        join("13900000001", 50, 150, 10);
        list.setSelection(0);
        // PullDownView counts a pull only when the list is at its top, so the test waits until row
        // 0 is the first visible one.
        until(() -> list.getFirstVisiblePosition() == 0);
        pull(list);
        answered(n + 2);
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("50岁", text(row(home, 0), R.id.old));
    }

    /**
     * A drag from y 10 to y 300 is 290 px, past the 120 px that PullDownView needs, so the release
     * asks for a refresh.
     */
    private static void pull(ListView list) {
        touch(list, MotionEvent.ACTION_DOWN, 10);
        touch(list, MotionEvent.ACTION_MOVE, 300);
        touch(list, MotionEvent.ACTION_UP, 300);
    }

    /**
     * A refresh under an expired token ends in the error toast. The second pull is still answered,
     * so the refusal left PullDownView out of its busy state, in which it ignores touches.
     */
    @Test
    public void aRefusedRefreshToastsAndTheListCanBePulledAgain() throws Exception {
        HomeActivity home = home();
        Comment.token = "expired";
        pull(list(home));
        answered(1);
        assertTrue(toastIs(R.string.error));
        pull(list(home));
        answered(2);
    }

    /**
     * The first dialog's negative button keeps the screen. A second back opens a new dialog, and
     * its positive button finishes the screen.
     */
    @Test
    public void backAsksBeforeExiting() {
        HomeActivity home = home();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    /**
     * Code 0x123 replaces the list and 0x125 appends: 2 rows, then 1 more, give 3. An empty 0x125
     * response leaves 3, and the next one reaches 4. After onRefresh, a 0x124 response replaces
     * everything with its single row, whose phone reads 1385.
     */
    @Test
    public void pageOneReplacesLaterPagesAppendAndEmptyPagesKeepTheList() throws Exception {
        HomeActivity home = home();
        home.getListResponse(page(3, 1, 2), 0x123);
        home.getListResponse(page(3, 3), 0x125);
        assertEquals(3, list(home).getAdapter().getCount());
        home.getListResponse(page(3), 0x125);
        home.getListResponse(page(4, 4), 0x125);
        assertEquals(4, list(home).getAdapter().getCount()); // the empty page did not move on the page
        home.onRefresh();
        answered(1);
        home.getListResponse(page(4, 5), 0x124);
        assertEquals("138" + 5, text(row(home, 0), R.id.phone));
        assertEquals(1, list(home).getAdapter().getCount());
    }

    /**
     * After a first page whose reported total equals its two rows, onMore sends nothing. Once a
     * response reports a total of 3, the same call sends one request.
     */
    @Test
    public void moreIsAskedForOnlyWhileTotalCountIsLarger() throws Exception {
        HomeActivity home = home();
        home.getListResponse(page(2, 1, 2), 0x123);
        home.onMore();
        settled(0);
        home.getListResponse(page(3), 0x125);
        home.onMore();
        answered(1);
    }

    /**
     * Only the RESULT_OK carrying uid 2 reveals a number, and only on the row with that uid (row
     * 1). The cancelled result for uid 1 changes nothing.
     */
    @Test
    public void aPaidResultMarksOnlyTheRowWhoseUidMatches() throws Exception {
        HomeActivity home = home();
        home.getListResponse(page(3, 1, 2, 3), 0x123);
        home.onActivityResult(0x124, android.app.Activity.RESULT_CANCELED, new android.content.Intent().putExtra("uid", 1));
        home.onActivityResult(0x124, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("uid", 2));
        for (int i = 0; i < 3; i++)
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row(home, i).findViewById(R.id.phone).getVisibility());
    }
}
