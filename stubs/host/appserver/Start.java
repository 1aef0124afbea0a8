// Stand-in for the phone that hosts the app (not here): it runs the app under Robolectric the way a
// phone starts it. The app-server stand-in is the one on 127.0.0.1 at -Dappserver.port, or else a
// new, empty one; the JVM's https proxy settings lead the app's URLs to it. LauncherActivity
// starts, its 3 s pass, the home screen opens, the device hands it a location fix (-Dlat, -Dlng),
// and what the home list then shows is printed, one line a row. Not a test: the README's test command leaves it out.
package appserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.nycz.Activitys.HomeActivity;
import com.app.nycz.Activitys.LauncherActivity;
import com.app.nycz.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("appserver.port");
        if (port == null) {
            port = String.valueOf(new AppServer(0).port());
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.out.println("app server: " + System.getProperty("https.proxyHost") + ":" + System.getProperty("https.proxyPort"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        LauncherActivity splash = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "31.2304")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "121.4737")));
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(LocationManager.class)).simulateLocation(fix);
        for (int i = 0; i < 1000 && ShadowLog.getLogsForTag("My===").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = ((com.app.nycz.View.PullDownView) home.findViewById(R.id.pull_down_view)).getListView();
        System.out.println("home list: " + list.getAdapter().getCount() + " rows");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String number = row.findViewById(R.id.phone).getVisibility() == View.VISIBLE
                    ? "phone " + text(row, R.id.phone) : "[order button]";
            System.out.println(text(row, R.id.time) + " | " + text(row, R.id.distance) + " | " + text(row, R.id.price)
                    + " | " + text(row, R.id.height) + " | " + text(row, R.id.old) + " | dig " + text(row, R.id.dig)
                    + " | cai " + text(row, R.id.cai) + " | " + number);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
