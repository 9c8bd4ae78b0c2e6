/*
 * Exercises each Human call against a GsChassis running in-process and checks both the callbacks
 * that Phone records and the chassis state the calls changed. The chassis is started once and
 * kept, so its pose, tasks and points carry over from test to test, while each test gets a fresh
 * Phone inited on 10.7.5.2. All waits go through Phone's await, until and seen, which idle the
 * main looper. error 0 is reported when initialisation starts and error 1 when it is found
 * finished.
 */
package com.sydalia.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GsChassis;

/** The gs chassis, driven through Human as an app calls it, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GsTest {
    /**
     * Static because GsChassis binds fixed ports 8080 and 8089, so a second instance could not
     * start; it is never stopped, and its state is shared by all tests.
     */
    private static GsChassis chassis;
    private Phone phone;

    @Before
    public void connect() throws Exception {
        if (chassis == null) {
            chassis = new GsChassis().start();
        }
        phone = new Phone();
        // A 0 here only means init was accepted; connection and initialisation are reported later
        // through callbacks.
        assertEquals(0, phone.init("10.7.5.2"));
    }

    /**
     * Waits out initialisation, then clears the events, so later asserts see only what the test
     * itself caused.
     */
    private void initialised() throws InterruptedException {
        phone.await("error 1 ", 15);
        phone.events.clear();
    }

    @Test
    public void initLoadsTheMapInitialisesTurningAndSubscribes() throws Exception {
        assertEquals(1, phone.of("error 0 ").size());
        // The driver does its setup steps asynchronously, so the chassis fields are polled rather
        // than read once.
        phone.until(() -> GsChassis.MAP.equals(chassis.loadedMap) && "Current".equals(chassis.initPoint)
                && chassis.speedLevel == 2 && chassis.subscriptions(true) > 0 && chassis.subscriptions(false) > 0,
                5, "map, init point, speed level and subscriptions");
        // True only if the driver called cmd/initialize and not initialize_directly, since
        // GsChassis sets rotatingInit from the path.
        assertTrue(chassis.rotatingInit);
        phone.await("error 1 ", 15);
    }

    @Test
    public void initAgainOnTheSameDriverInitialisesAgain() throws Exception {
        // The driver's own checker asks after 5 s at most; let it finish.
        phone.seen("", 6000);
        initialised();
        // The no-argument init reruns initialisation on the same driver and is expected to report
        // error 0 exactly once more.
        assertEquals(0, phone.human.init());
        assertEquals(1, phone.of("error 0 ").size());
        phone.await("error 1 ", 15);
    }

    @Test
    public void positionIsReportedOnceInitialised() throws Exception {
        initialised();
        // The line splits as "location", x, y, angle, speed, a, b; x and y are compared as ints
        // because GsChassis truncates its pose to ints when it reports it.
        String[] location = phone.await("location ", 5).split(" ");
        assertEquals((int) chassis.x, Integer.parseInt(location[1]));
        assertEquals((int) chassis.y, Integer.parseInt(location[2]));
        assertEquals("0", location[5]);
    }

    @Test
    public void navigateReachesThePoint() throws Exception {
        assertEquals(0, phone.human.navigate("door", 60));
        // The test waits for both the navigate result and the error 2 that follows it before
        // reading the pose, so the drive has fully ended.
        phone.await("navigate 0 door", 10);
        phone.await("error 2 ", 5);
        double[] door = chassis.points.get("door");
        assertEquals(door[0], chassis.x, 0.01);
        assertEquals(door[1], chassis.y, 0.01);
    }

    @Test
    public void navigateRefusesEmptyAndUnknownPoints() throws Exception {
        // An empty name is refused at once with -1 and an error -2 message starting "where", while
        // an unknown name is accepted with 0 and is refused only after the chassis answers, with
        // the name in the message.
        assertEquals(-1, phone.human.navigate("", 60));
        phone.await("error -2 where", 1);
        phone.events.clear();
        assertEquals(0, phone.human.navigate("nowhere", 60));
        assertTrue(phone.await("error -2 ", 5).contains("nowhere"));
    }

    @Test
    public void walkMovesAndTurns() throws Exception {
        // Counters and the pose are read first because the chassis is shared. Six posts at 0.2
        // m/s, each worth a third of a second in GsChassis, make 6 × 0.2 / 3 = 0.4 m, and at 0.05
        // m per cell that is the 8 cells asserted.
        int posts = chassis.movePosts;
        double x = chassis.x, y = chassis.y;
        assertEquals(0, phone.human.walk("走", "前", 400));
        phone.await("walk 0", 1);
        phone.until(() -> chassis.movePosts == posts + 6, 5, "six move posts");
        assertEquals(0.2, chassis.linearSpeed, 1e-9);
        assertEquals(8, Math.hypot(chassis.x - x, chassis.y - y), 0.01);
        double angle = chassis.angle;
        // Each turn is checked against the angle before the first one: left 90, then right 30,
        // leaves a net +60.
        phone.human.walk("转", "左", 90);
        phone.until(() -> turned(angle, 90), 5, "a left turn of 90 degrees");
        phone.human.walk("转", "右", 30);
        phone.until(() -> turned(angle, 60), 5, "a right turn of 30 degrees");
    }

    /**
     * Normalises the difference into -180..180 so that wrapping past 360 still matches; for
     * example, from 350 by 90 the angle is 80, and 80 - 350 - 90 = -360 gives 0.
     */
    private static boolean turned(double from, double by) {
        return Math.abs(((chassis.angle - from - by) % 360 + 540) % 360 - 180) < 1e-6;
    }

    @Test
    public void walkRefusesAnAngleOutside0To360() throws Exception {
        // Both out-of-range angles are refused synchronously with -1 and are also reported as walk
        // -1 through the callback.
        assertEquals(-1, phone.human.walk("转", "左", 361));
        assertEquals(-1, phone.human.walk("转", "右", -1));
        assertEquals(List.of("walk -1", "walk -1"), phone.of("walk "));
    }

    @Test
    public void ctrlDrivesForTheGivenTime() throws Exception {
        int posts = chassis.movePosts;
        // One second of driving gives three move posts, a third of a second each, and the 300
        // arrives as -0.3 m/s, its sign taken from the direction argument.
        assertEquals(0, phone.human.ctrl("走", "后", 300, 1));
        phone.await("ctrl 0", 1);
        phone.until(() -> chassis.movePosts == posts + 3, 5, "three move posts");
        assertEquals(-0.3, chassis.linearSpeed, 1e-9);
    }

    @Test
    public void ctrlRefusesTooLongTooFastAndTurningTooFast() throws Exception {
        // Refused: a time of 121, a driving speed of 600, and a turning speed of 5; a turn at
        // speed 4 with a time of 0 is still accepted.
        assertEquals(-1, phone.human.ctrl("走", "前", 300, 121));
        assertEquals(-1, phone.human.ctrl("走", "前", 600, 1));
        assertEquals(-1, phone.human.ctrl("转", "左", 5, 1));
        assertEquals(0, phone.human.ctrl("转", "左", 4, 0));
        phone.until(() -> chassis.angularSpeed == 4 * 0.10471666666666667, 5, "a turn at speed 4");
        assertEquals(List.of("ctrl -1", "ctrl -1", "ctrl -1", "ctrl 0"), phone.of("ctrl "));
    }

    @Test
    public void safeCtrlSendsOneMove() throws Exception {
        int posts = chassis.movePosts;
        // safeCtrl passes both speeds through unchanged as exactly one move post.
        assertEquals(0, phone.human.safeCtrl(0.25, -0.1));
        phone.until(() -> chassis.movePosts == posts + 1, 5, "one move post");
        assertEquals(0.25, chassis.linearSpeed, 1e-9);
        assertEquals(-0.1, chassis.angularSpeed, 1e-9);
    }

    @Test
    public void stopCancelsTheNavigation() throws Exception {
        phone.human.navigate("desk", 60);
        phone.until(() -> "desk".equals(chassis.task), 5, "a task to desk");
        // After stop, no success may come within 2 s, and the pose must not have reached desk.
        assertEquals(0, phone.human.stop());
        phone.until(() -> chassis.task == null, 5, "the task cancelled");
        assertFalse(phone.seen("navigate 0", 2000));
        assertFalse(chassis.x == chassis.points.get("desk")[0] && chassis.y == chassis.points.get("desk")[1]);
    }

    @Test
    public void initByPositionMovesThePoseToThePoint() throws Exception {
        // initByPosition goes through cmd/initialize with the point's name, which sets GsChassis's
        // pose to that point.
        assertEquals(0, phone.human.initByPosition("desk"));
        double[] desk = chassis.points.get("desk");
        phone.until(() -> "desk".equals(chassis.initPoint), 5, "initialisation at desk");
        assertEquals(desk[0], chassis.x, 0.01);
        assertEquals(desk[1], chassis.y, 0.01);
        assertEquals(desk[2], chassis.angle, 0.01);
    }

    @Test
    public void positionInfoListsThePoints() throws Exception {
        // Points come back in GsChassis's insertion order (door, desk, charger), which is why
        // index 1 is desk.
        List<Position> points = phone.human.getPositionInfo();
        assertEquals(3, points.size());
        Position desk = points.get(1);
        assertEquals("desk", desk.posName);
        assertEquals(140, desk.x);
        assertEquals(120, desk.y);
        assertEquals(90, desk.angle);
    }

    @Test
    public void chargeGoesToTheChargerAndReportsCharging() throws Exception {
        // charge first navigates to the named point; GsChassis reports charging only 2 s after
        // arrival, hence the longer wait for charge true.
        assertEquals(0, phone.human.charge(GsChassis.CHARGER));
        phone.await("navigate 0 " + GsChassis.CHARGER, 10);
        phone.await("charge true 0", 15);
    }

    @Test
    public void emergencyStopCancelsAndRefusesNavigation() throws Exception {
        phone.human.navigate("door", 60);
        phone.until(() -> "door".equals(chassis.task), 5, "a task to door");
        // The button is released in finally because the chassis is shared and would refuse every
        // later move or task while it is pressed.
        chassis.pressEmergency(true);
        try {
            phone.await("error -3 ", 5);
            phone.until(() -> chassis.task == null, 5, "the task cancelled");
            phone.events.clear();
            phone.human.navigate("desk", 60);
            phone.await("error -3 急停开关被按下了...", 1);
            assertFalse(phone.seen("navigate 0", 2000));
        } finally {
            chassis.pressEmergency(false);
            phone.seen("", 1500);
        }
    }

    @Test
    public void pauseResumeCancelAndStopAllTasks() throws Exception {
        // Dipan.getObj with the Phone reaches the gs driver directly, for the pause, resume,
        // cancel and stopAllTask calls that these tests make on it.
        DipanGs gs = (DipanGs) Dipan.getObj(Dipan.DipanType.gs, phone);
        gs.navigate("desk", 60);
        phone.until(() -> "desk".equals(chassis.task), 5, "a task to desk");
        gs.pauseNavi();
        phone.until(() -> chassis.paused, 5, "the task paused");
        // GsChassis does not advance a paused task, so x must stay exactly the same over half a
        // second.
        double x = chassis.x;
        phone.seen("", 500);
        assertEquals(x, chassis.x, 0);
        gs.resumeNavi();
        phone.until(() -> !chassis.paused, 5, "the task resumed");
        gs.cancelNavi();
        phone.until(() -> chassis.task == null, 5, "the task cancelled");
        gs.navigate("door", 60);
        phone.until(() -> "door".equals(chassis.task), 5, "a task to door");
        gs.stopAllTask();
        phone.until(() -> chassis.task == null, 5, "the task stopped");
        assertFalse(phone.seen("navigate 0", 2000));
    }
}
