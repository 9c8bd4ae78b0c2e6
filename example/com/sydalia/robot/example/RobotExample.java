/*
 * Drives a Human end to end as an app would: init with the listener, wait for the connect report,
 * print the chassis type and address, list the points, then navigate, walk and turn one after
 * another, and stop. Every HumanListener callback goes through print, which appends it to
 * callbacks and echoes it. waitFor idles the Robolectric main looper so that posted callbacks run,
 * and it scans only the entries added since a given index. Each step saves callbacks.size() before
 * its command, so a result from an earlier step cannot end its wait.
 */
package com.sydalia.robot.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sydalia.robot.Human;
import com.sydalia.robot.HumanListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, run under Robolectric as the Android host: connect to the
 * chassis that the phone's subnet names, list its points, go to one, walk, turn, stop. Started by
 * example/run, which gives it an address on the chassis's subnet and a stand-in chassis.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotExample {
    /**
     * Every callback line in arrival order; entries are only ever appended, so an index saved
     * before a command marks where that command's callbacks begin.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    private final HumanListener listener = new HumanListener() {
        @Override
        public void onWalkResult(int result) {
            print("onWalkResult(" + result + ")");
        }

        @Override
        public void onCtrlResult(int result) {
            print("onCtrlResult(" + result + ")");
        }

        @Override
        public void onNavigateResult(int result, String posName) {
            print("onNavigateResult(" + result + ", " + posName + ")");
        }

        @Override
        public void onChargeResult(Boolean isCharging, int result) {
            print("onChargeResult(" + isCharging + ", " + result + ")");
        }

        @Override
        public void onLocation(int x, int y, int angle, int speed, int a, int b) {
            print("onLocation(" + x + ", " + y + ", " + angle + ", " + speed + ", " + a + ", " + b + ")");
        }

        @Override
        public void onError(int code, String message) {
            print("onError(" + code + ", " + message + ")");
        }
    };

    /**
     * The single sink for all six callbacks, so the printed log and the list that waitFor searches
     * always agree.
     */
    private void print(String callback) {
        callbacks.add(callback);
        System.out.println("  " + callback);
    }

    /** Lets the app's main thread run until a callback starting with prefix has come after from. */
    private void waitFor(String prefix, int from, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Callbacks that the drivers post to the main thread run only while this looper is
            // idled, so waiting without this call would never see them.
            shadowOf(Looper.getMainLooper()).idle();
            for (String c : callbacks.subList(from, callbacks.size())) {
                if (c.startsWith(prefix)) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        // A timeout only prints a note and returns, so the run goes on with the next step instead
        // of failing.
        System.out.println("  (no " + prefix + "… within " + seconds + " s)");
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Human human = new Human();

        System.out.println("init -> " + human.init(listener, context));
        // An onError(0 report marks the chassis as connected, and init's own return value only
        // tells whether the call was accepted.
        waitFor("onError(0", 0, 10);
        System.out.println("chassis: " + human.getDipanType() + " at " + human.getDipanIP());
        // The socket chassis close the connection after each task and reconnect a few seconds later.
        boolean reconnects = !"高仙底盘".equals(human.getDipanType());

        // HumanTest shows this list is null on the 192.168.31 chassis, so the printed points can
        // be null.
        List<?> points = human.getPositionInfo();
        Thread.sleep(1000);
        System.out.println("points: " + points);

        // The index is taken before the command, so the onError(0 from init cannot end this step's
        // waits.
        int from = callbacks.size();
        System.out.println("navigate(door) -> " + human.navigate("door", 60));
        waitFor("onNavigateResult(", from, 30);
        // On a socket chassis the result closes the connection, so the step also waits for the
        // next onError(0; otherwise the walk could go out before the connection is back.
        if (reconnects) {
            waitFor("onError(0", from, 20);
        }

        from = callbacks.size();
        System.out.println("walk(走, 前, 500) -> " + human.walk("走", "前", 500));
        waitFor("onWalkResult(", from, 30);
        if (reconnects) {
            waitFor("onError(0", from, 20);
        }

        from = callbacks.size();
        System.out.println("ctrl(转, 左, 3, 1) -> " + human.ctrl("转", "左", 3, 1));
        waitFor("onCtrlResult(", from, 30);
        if (reconnects) {
            waitFor("onError(0", from, 20);
        }

        // No callback is awaited after stop; the sleep and the final idle let any late callbacks
        // print before the test ends.
        System.out.println("stop -> " + human.stop());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
