/*
 * One Robolectric test of the splash screen. onKeyDown answers back with false, and the screen
 * finishes and starts HomeActivity only after the main looper has run for a full three seconds.
 */
package com.app.nycz.Activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import com.app.nycz.AppTest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class LauncherActivityTest extends AppTest {
    @Test
    public void splashSwallowsBackThenOpensHomeAfterThreeSeconds() {
        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowLooper.idleMainLooper(2900, MILLISECONDS); // setup() itself takes some of the 3 s
        assertFalse(splash.isFinishing());
        // The last 100 ms completes the 3 s (2900 + 100). At that point the screen is finishing,
        // and the next activity it started is HomeActivity.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertTrue(splash.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
