/*
 * Sets up the host and both devices before the activity is built, so they are already in the
 * scanner's range when onCreate starts the two searches, then turns the looper until isOver.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInMonitor;
import standin.StandInScale;

/**
 * Starts ExampleActivity on Robolectric, the host, with Bluetooth on, the location permission
 * granted and the stand-in scale and monitor in range, and turns the main looper until the
 * weigh-in and the record sync are over. Not a test: it asserts nothing. Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The scale shows 725, read as 72.5 kg, then six body values in tenths or as given.
        new StandInScale(app, "C4:7C:8D:6A:3B:01", "-01", -58, StandInScale.UNIT_KG, 725,
                new int[]{725, 215, 85, 553, 172, 1650});
        // Three readings of month, day, hour, minute, second, systolic, diastolic and pulse.
        new StandInMonitor(app, "C4:7C:8D:6A:3B:02", "-01", -64, new int[]{12, 14, 8, 30, 5, 118, 76, 70},
                new int[]{12, 15, 7, 55, 12, 150, 85, 80}, new int[]{12, 15, 21, 45, 59, 165, 102, 91});
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // At most 1200 turns of 50 ms: each moves the looper's clock and also sleeps as long in
        // real time; the loop stops early once both flows are over and asserts nothing if they
        // never end.
        for (int t = 0; t < 60000 && !activity.isOver(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
