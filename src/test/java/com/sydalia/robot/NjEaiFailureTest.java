package com.sydalia.robot;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NjEaiChassis;

/**
 * Failed task results of the socket chassis, and the frame length.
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
    public void fourFailedResultsEndTheRetriesOnly() throws Exception {
        // A walk of no known type carries no direction, which the chassis refuses.
        long acts = frames("act", null);
        phone.human.walk("跳", "前", 100);
        phone.until(() -> frames("act", null) == acts + 4, 10, "four act frames");
        // The fifth send, a second after the fourth failure, is the one dropped.
        phone.seen("", 3000);
        assertEquals(acts + 4, frames("act", null));
        phone.human.walk("走", "前", 100);
        phone.await("walk 0", 5);
    }

    @Test
    public void navigateToAnUnknownPointReportsAnInvalidAddress() throws Exception {
        phone.human.navigate("nowhere", 60);
        phone.await("error -2 ", 5);
        phone.human.walk("转", "左", 9);
        phone.await("walk 0", 5);
        assertEquals(1, frames("goto", "nowhere"));
        assertEquals(List.of(), phone.of("navigate "));
    }

    @Test
    public void frameLengthIsSentLowByteFirst() throws Exception {
        // A name this long makes the body longer than 255 bytes, so both length bytes count.
        String name = "p".repeat(300);
        phone.human.navigate(name, 60);
        phone.until(() -> frames("goto", name) > 0, 5, "the goto frame read whole");
    }
}
