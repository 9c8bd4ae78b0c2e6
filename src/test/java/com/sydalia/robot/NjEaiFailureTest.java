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

    private long frames(String cmd) {
        return chassis.received.stream().filter(f -> cmd.equals(f.optString("cmd"))).count();
    }

    @Test
    public void fourFailedResultsDropEveryLaterCommand() throws Exception {
        int connections = chassis.connections;
        long gotos = frames("goto");
        phone.human.navigate("nowhere", 60);
        phone.until(() -> chassis.connections > connections, 30, "a new connection after the failures");
        assertEquals(4, frames("goto") - gotos);
        long acts = frames("act");
        phone.human.walk("走", "前", 100);
        assertFalse(phone.seen("walk 0", 2000));
        assertEquals(acts, frames("act"));
    }

    @Test
    public void frameLengthIsSentLowByteFirst() throws Exception {
        // A name this long makes the body longer than 255 bytes, so both length bytes count.
        String name = "p".repeat(300);
        long gotos = frames("goto");
        phone.human.navigate(name, 60);
        phone.until(() -> frames("goto") > gotos, 5, "the goto frame read");
        String mapX = chassis.received.get(chassis.received.size() - 1).getJSONObject("param").getString("map_x");
        assertEquals("logic_" + name, mapX);
    }
}
