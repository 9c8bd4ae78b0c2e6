/*
 * Stops the chassis after a task so that the driver's reconnection attempts run out, then starts a
 * new chassis on the same port and expects the driver to connect again.
 */
package com.sydalia.robot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NjEaiChassis;

/** KeepThread of the socket chassis, with this JVM's one driver, so that each reconnection is its. */
@RunWith(RobolectricTestRunner.class)
public class NjEaiReconnectTest {

    @Test
    public void chassisBackAfterFifteenFailedAttemptsIsReconnected() throws Exception {
        NjEaiChassis chassis = new NjEaiChassis().start();
        Phone phone = new Phone();
        assertEquals(0, phone.init("192.168.3.2"));
        phone.await("error 0 ", 5);
        // The task result closes the connection, and the chassis goes away before KeepThread's
        // next check (at most 5 s), which then tries 15 times, 2 s apart.
        phone.human.walk("转", "左", 9);
        phone.await("walk 0", 5);
        chassis.stop();
        // 37 s covers the wait for the next check (at most 5 s) plus 15 attempts 2 s apart (30 s),
        // with some margin.
        phone.seen("", 37000);
        phone.events.clear();
        chassis = new NjEaiChassis().start();
        phone.await("error 0 ", 15);
        chassis.stop();
    }
}
