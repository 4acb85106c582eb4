/*
 * Base for the SDK's Bluetooth tests: setUpHost runs before each test, and listener gives a proxy
 * whose calls land in two parallel lists that events, args and runUntil read. A test starts the
 * SDK, waits with runUntil for a callback by name, then asserts on events and args.
 */
package com.branoro.mwellness.bluetoothcommunicationsdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An app's Activity on Robolectric's Bluetooth LE host, with Bluetooth on and the location
 * permission granted, and a listener that records each callback with its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BleHostTest {

    protected Activity activity;
    protected BluetoothAdapter adapter;
    private final List<String> names = new ArrayList<>();
    private final List<Object[]> arguments = new ArrayList<>();

    @Before
    public void setUpHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @SuppressWarnings("unchecked")
    protected <T> T listener(Class<T> type) {
        // Every interface method, Object's included, goes through this handler and returns null,
        // which suits void callbacks; one with a primitive result would throw on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Callbacks may come on other threads than the test's; one lock over both lists keeps
            // each name at the same index as its arguments.
            synchronized (names) {
                names.add(method.getName());
                arguments.add(args);
            }
            return null;
        });
    }

    /** The callbacks so far, by name, in order. */
    protected List<String> events() {
        synchronized (names) {
            return new ArrayList<>(names);
        }
    }

    /** The arguments of the n-th callback of that name. */
    protected Object[] args(String name, int n) {
        synchronized (names) {
            for (int i = 0; i < names.size(); i++) {
                // n counts down only on matching names because && short-circuits: for events a, b,
                // a, args("a", 1) passes over index 0 and returns index 2.
                if (names.get(i).equals(name) && n-- == 0) {
                    return arguments.get(i);
                }
            }
        }
        throw new AssertionError("no " + name + " in " + events());
    }

    protected void runUntil(String name, long millis) throws InterruptedException {
        runUntil(name, 1, millis);
    }

    /** Turns the main looper with the real clock until the callback has come that often or the time is up. */
    protected void runUntil(String name, int times, long millis) throws InterruptedException {
        // Stops without failing when time is up, leaving the caller's assertions to report the
        // missing callback; each 50 ms step advances the looper clock and real time alike.
        for (long t = 0; t < millis && Collections.frequency(events(), name) < times; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
