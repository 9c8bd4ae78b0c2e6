/*
 * Checks initForCtrl on each kind of driver, with a chassis started inside the test and stopped in
 * finally so its ports are freed. For gs it expects an in-place initialisation ("Current", no
 * rotation), speed level 1 and only a navigation_status subscription, unlike init in GsTest, which
 * sets level 2 and also subscribes to device_status.
 */
package com.sydalia.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GsChassis;
import standin.NjEaiChassis;

/**
 * initForCtrl, in a JVM of its own: the gs driver keeps "initialised" in a static field, and an
 * initialisation already found finished is not reported again.
 */
@RunWith(RobolectricTestRunner.class)
public class InitForCtrlTest {

    @Test
    public void gsInitialisesInPlaceAtSpeedLevel1() throws Exception {
        GsChassis chassis = new GsChassis().start();
        try {
            Phone phone = new Phone();
            assertEquals(0, phone.initForCtrl("10.7.5.2"));
            assertEquals(1, phone.of("error 0 ").size());
            phone.await("error 1 ", 15);
            assertEquals("Current", chassis.initPoint);
            assertFalse(chassis.rotatingInit);
            assertEquals(1, chassis.speedLevel);
            assertEquals(1, chassis.subscriptions(true));
            assertEquals(0, chassis.subscriptions(false));
        } finally {
            chassis.stop();
        }
    }

    @Test
    public void socketChassisConnects() throws Exception {
        NjEaiChassis chassis = new NjEaiChassis().start();
        try {
            Phone phone = new Phone();
            assertEquals(0, phone.initForCtrl("192.168.31.2"));
            phone.await("error 0 ", 5);
            // A single connection shows that initForCtrl opened the socket once and did not retry.
            assertEquals(1, chassis.connections);
        } finally {
            chassis.stop();
        }
    }
}
