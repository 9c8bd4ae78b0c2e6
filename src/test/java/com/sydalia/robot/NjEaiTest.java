/*
 * Checks the socket driver through Human against NjEaiChassis, which keeps every JSON frame it
 * read in received, so tests assert on the frames sent as well as on Phone's callbacks. The
 * chassis is static and shared, so drivers from earlier tests stay connected to it and its frames
 * pile up. Each test first waits for error 0, the connection report. last and frames search
 * received by cmd.
 */
package com.sydalia.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NjEaiChassis;

/** The nj chassis (eai shares the driver), driven through Human, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class NjEaiTest {
    private static NjEaiChassis chassis;
    private Phone phone;

    @Before
    public void connect() throws Exception {
        if (chassis == null) {
            chassis = new NjEaiChassis().start();
        }
        phone = new Phone();
        assertEquals(0, phone.init("192.168.3.2"));
        phone.await("error 0 ", 5);
    }

    /** The last frame the chassis read with that cmd. */
    private JSONObject last(String cmd) {
        // Searches from the end so the newest matching frame wins, and returns null when none
        // matches.
        for (int i = chassis.received.size() - 1; i >= 0; i--) {
            if (cmd.equals(chassis.received.get(i).optString("cmd"))) {
                return chassis.received.get(i);
            }
        }
        return null;
    }

    @Test
    public void droppedConnectionIsRestored() throws Exception {
        phone.events.clear();
        // drop closes the connection from the chassis side; error 0 then marks a reconnection,
        // though not necessarily this driver's.
        chassis.drop();
        phone.await("error 0 ", 30);
        // The driver's own connection is back once a command gets through; other drivers of
        // earlier tests may have reconnected first.
        long end = System.currentTimeMillis() + 30000;
        // The walk is repeated until its result arrives or 30 s pass, each try waiting 3 s while
        // idling the looper.
        do {
            phone.human.walk("转", "左", 9);
        } while (!phone.seen("walk 0", 3000) && System.currentTimeMillis() < end);
        phone.await("walk 0", 1);
    }

    @Test
    public void navigateReachesThePoint() throws Exception {
        assertEquals(0, phone.human.navigate("door", 60));
        phone.await("navigate 0 door", 10);
        // The point goes out in map_x as "logic_" plus its name.
        assertEquals("logic_door", last("goto").getJSONObject("param").getString("map_x"));
        assertEquals(5000, chassis.x, 0);
    }

    @Test
    public void commandRightAfterATaskResultGoesOut() throws Exception {
        phone.human.navigate("door", 60);
        phone.await("navigate 0 door", 10);
        phone.human.walk("走", "前", 100);
        phone.await("walk 0", 3);
    }

    @Test
    public void navigateLongerThanTimerSecAlsoTimesOut() throws Exception {
        // With a time of 0 the success navigate 0 desk is still reported, and is first, while
        // navigate -1 desk follows it.
        phone.human.navigate("desk", 0);
        phone.await("navigate -1 desk", 10);
        assertEquals(0, phone.of("navigate ").indexOf("navigate 0 desk"));
    }

    @Test
    public void locationFramesReachOnLocation() throws Exception {
        phone.human.navigate("charger", 60);
        phone.await("navigate 0 charger", 10);
        // The chassis's location frame at the charger comes through onLocation as x 1000, y 5000,
        // angle 180, with the other three values 0.
        assertTrue(phone.of("location ").contains("location 1000 5000 180 0 0 0"));
    }

    @Test
    public void walkSendsAnActFrame() throws Exception {
        // The distance, the direction (as "back") and a zero rotation all travel as strings in the
        // act frame's param.
        assertEquals(0, phone.human.walk("走", "后", 300));
        phone.await("walk 0", 10);
        JSONObject param = last("act").getJSONObject("param");
        assertEquals("300", param.getString("foot_mm"));
        assertEquals("back", param.getString("foot_dir"));
        assertEquals("0", param.getString("rot_angle"));
    }

    @Test
    public void ctrlSendsASpeedOutside0To6As4() throws Exception {
        // The speed 9 goes out as the string "4", while the direction and the time pass through.
        assertEquals(0, phone.human.ctrl("转", "右", 9, 1));
        phone.await("ctrl 0", 10);
        JSONObject param = last("ctrl").getJSONObject("param");
        assertEquals("4", param.getString("rot_v"));
        assertEquals("right", param.getString("rot_dir"));
        assertEquals("1", param.getString("timer"));
    }

    @Test
    public void safeCtrlSetsTheSpeeds() throws Exception {
        assertEquals(0, phone.human.safeCtrl(0.3, -0.2));
        phone.until(() -> chassis.linear == 0.3 && chassis.angular == -0.2, 5, "the speeds set");
    }

    @Test
    public void stopSendsRunWithZeros() throws Exception {
        // linear is set first so the wait means something: only the run frame sent by stop brings
        // it back to 0.
        chassis.linear = 0.5;
        assertEquals(0, phone.human.stop());
        phone.until(() -> chassis.linear == 0, 5, "the chassis stopped");
        JSONObject param = last("run").getJSONObject("param");
        for (String key : new String[] {"map_x", "map_y", "map_jd", "x", "y", "jd", "vx", "vy"}) {
            assertEquals(key, "0", param.getString(key));
        }
    }

    /** Frames read with that cmd and, for goto, that point. */
    private long frames(String cmd, String point) {
        // With point null every frame of that cmd counts; otherwise only frames whose map_x is
        // "logic_" plus point.
        return chassis.received.stream().filter(f -> cmd.equals(f.optString("cmd"))
                && (point == null || f.optJSONObject("param").optString("map_x").equals("logic_" + point))).count();
    }

    @Test
    public void fourFailedResultsEndTheRetriesOnly() throws Exception {
        // A walk of no known type carries no direction, which the chassis refuses.
        long acts = frames("act", null);
        phone.human.walk("跳", "前", 100);
        // Counted relative to acts because frames from earlier tests remain in received; the
        // refused walk goes out four times in all.
        phone.until(() -> frames("act", null) == acts + 4, 10, "four act frames");
        // The fifth send, a second after the fourth failure, is the one dropped.
        phone.seen("", 3000);
        assertEquals(acts + 4, frames("act", null));
        // A valid walk afterwards still succeeds, so only the retries end, not the connection.
        phone.human.walk("走", "前", 100);
        phone.await("walk 0", 5);
    }

    @Test
    public void navigateToAnUnknownPointReportsAnInvalidAddress() throws Exception {
        phone.human.navigate("nowhere", 60);
        phone.await("error -2 ", 5);
        phone.human.walk("转", "左", 9);
        phone.await("walk 0", 5);
        // The unknown point is sent exactly once, and no navigate result of any kind comes.
        assertEquals(1, frames("goto", "nowhere"));
        assertEquals(List.of(), phone.of("navigate "));
    }

    @Test
    public void frameLengthIsSentLowByteFirst() throws Exception {
        // A name this long makes the body longer than 255 bytes, so both length bytes count.
        String name = "p".repeat(300);
        phone.human.navigate(name, 60);
        // The frame counts only once the chassis has parsed the whole body, which needs the two
        // length bytes read in the order they were sent.
        phone.until(() -> frames("goto", name) > 0, 5, "the goto frame read whole");
    }
}
