package com.sydalia.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NjEaiChassis;

/**
 * Failed task results of the socket chassis. A failed navigation leaves the driver's static
 * navigate flag set, so these run in a JVM of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class NjEaiFailureTest {
    private static NjEaiChassis chassis;
    private Phone phone;

    @Before
    public void connect() throws Exception {
        if (chassis == null) {
            chassis = new NjEaiChassis().start();
        }
        phone = new Phone();
        assertEquals(0, phone.init("192.168.31.2"));
        phone.await("error 0 ", 5);
    }

    /** Frames read with that cmd and, for goto, that point. */
    private long frames(String cmd, String point) {
        return chassis.received.stream().filter(f -> cmd.equals(f.optString("cmd"))
                && (point == null || f.optJSONObject("param").optString("map_x").equals("logic_" + point))).count();
    }

    @Test
    public void fourFailedResultsDropEveryLaterCommand() throws Exception {
        phone.human.navigate("nowhere", 60);
        phone.until(() -> frames("goto", "nowhere") == 4, 10, "four goto frames");
        // Long enough for KeepThread to have reconnected after the last failure closed the socket.
        phone.seen("", 8000);
        long acts = frames("act", null);
        phone.human.walk("走", "前", 100);
        assertFalse(phone.seen("walk 0", 2000));
        assertEquals(acts, frames("act", null));
        assertEquals(4, frames("goto", "nowhere"));
    }

    @Test
    public void frameLengthIsSentLowByteFirst() throws Exception {
        // A name this long makes the body longer than 255 bytes, so both length bytes count.
        String name = "p".repeat(300);
        phone.human.navigate(name, 60);
        phone.until(() -> frames("goto", name) > 0, 5, "the goto frame read whole");
    }
}
