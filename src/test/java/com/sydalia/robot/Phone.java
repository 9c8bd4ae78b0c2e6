/*
 * Wraps one Human and acts as its HumanListener, turning each callback into a line in events. init
 * and initForCtrl replace the phone's network interfaces with Mockito only for the length of the
 * call, so Human sees the given address; everything after that runs unaltered. The wait helpers
 * idle the Robolectric main looper in a loop with short sleeps, because callbacks are delivered
 * through it, and they match events by prefix.
 */
package com.sydalia.robot;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.mockito.MockedStatic;
import org.robolectric.RuntimeEnvironment;

/**
 * The app side of a test: a Human whose phone has one faked IPv4 address (the only thing faked),
 * and a HumanListener that records each callback as a line such as "navigate 0 door".
 */
class Phone implements HumanListener {
    final Human human = new Human();
    /**
     * Tests clear it between steps, and every lookup goes through of, which streams a snapshot of
     * the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    int init(String address) throws Exception {
        return withAddress(address, false);
    }

    int initForCtrl(String address) throws Exception {
        return withAddress(address, true);
    }

    private int withAddress(String address, boolean forCtrl) throws Exception {
        // getInetAddresses answers with a new enumeration on each call because an Enumeration can
        // be read only once.
        NetworkInterface nif = mock(NetworkInterface.class);
        InetAddress inet = InetAddress.getByName(address);
        when(nif.getInetAddresses()).thenAnswer(i -> Collections.enumeration(Collections.singletonList(inet)));
        // The static mock exists only inside try and only on this thread, so it covers the address
        // lookup in init and is gone once init returns.
        try (MockedStatic<NetworkInterface> ni = mockStatic(NetworkInterface.class)) {
            ni.when(NetworkInterface::getNetworkInterfaces)
                    .thenReturn(Collections.enumeration(Collections.singletonList(nif)));
            return forCtrl ? human.initForCtrl(this, RuntimeEnvironment.getApplication())
                    : human.init(this, RuntimeEnvironment.getApplication());
        }
    }

    /** Runs the main looper until an event starting with prefix has come, at most seconds; returns it. */
    String await(String prefix, int seconds) throws InterruptedException {
        until(() -> !of(prefix).isEmpty(), seconds, "'" + prefix + "'");
        // Returns the first match, not the newest, so tests clear events first when an earlier
        // event could also match.
        return of(prefix).get(0);
    }

    /** The events so far that start with prefix. */
    List<String> of(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Runs the main looper for ms and tells whether an event starting with prefix came. */
    boolean seen(String prefix, long ms) throws InterruptedException {
        // Always runs for the full ms, even when the event came early, so seen("", ms) serves as a
        // plain wait that keeps the looper running.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return !of(prefix).isEmpty();
    }

    /** Runs the main looper until condition holds, at most seconds. */
    void until(BooleanSupplier condition, int seconds, String what) throws InterruptedException {
        // The condition is checked before the deadline, so one check always follows the last
        // sleep, and a failure message lists every event received so far.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " within " + seconds + " s; events: " + events);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Each line is a short name followed by the arguments separated by spaces, such as "error 0 "
     * plus the message, so tests can match on a prefix.
     */
    @Override
    public void onWalkResult(int result) {
        events.add("walk " + result);
    }

    @Override
    public void onCtrlResult(int result) {
        events.add("ctrl " + result);
    }

    @Override
    public void onNavigateResult(int result, String posName) {
        events.add("navigate " + result + " " + posName);
    }

    @Override
    public void onChargeResult(Boolean isCharging, int result) {
        events.add("charge " + isCharging + " " + result);
    }

    @Override
    public void onLocation(int x, int y, int angle, int speed, int a, int b) {
        events.add("location " + x + " " + y + " " + angle + " " + speed + " " + a + " " + b);
    }

    @Override
    public void onError(int code, String message) {
        events.add("error " + code + " " + message);
    }
}
