/*
 * Checks what Human does where no chassis answers: the address check in init, which driver the
 * subnet picks, the disconnect report, the calls the socket driver answers without a chassis, the
 * need for a Looper, and error -4 on failed HTTP requests. Each test builds its own Phone.
 */
package com.sydalia.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that need no chassis; robot.host points every driver at loopback, where none listens. */
@RunWith(RobolectricTestRunner.class)
public class HumanTest {

    @Test
    public void initRefusesAnAddressOnNoChassisSubnetAndLoopbackOnly() throws Exception {
        Phone phone = new Phone();
        // Neither address is on a known subnet, and stop after a failed init also returns -1.
        assertEquals(-1, phone.init("192.168.7.20"));
        assertEquals(-1, phone.init("127.0.0.1"));
        assertEquals(-1, phone.human.stop());
    }

    @Test
    public void thirdPartOfTheAddressPicksTheChassis() throws Exception {
        // Worked cases: the third octet 5, 3 or 31 picks the type, and each type comes with its
        // fixed chassis address.
        String[][] cases = {
            {"10.7.5.2", "高仙底盘", "10.7.5.88"},
            {"192.168.3.2", "南江底盘", "192.168.3.5"},
            {"192.168.31.2", "EAI底盘", "192.168.31.200"},
        };
        for (String[] c : cases) {
            Phone phone = new Phone();
            assertEquals(c[0], 0, phone.init(c[0]));
            assertEquals(c[1], phone.human.getDipanType());
            assertEquals(c[2], phone.human.getDipanIP());
        }
    }

    @Test
    public void socketChassisReportsDisconnectedWhenNothingListens() throws Exception {
        Phone phone = new Phone();
        phone.init("192.168.3.2");
        phone.await("error -1 ", 5);
    }

    @Test
    public void socketChassisDoesNotSupportPointsOrCharging() throws Exception {
        Phone phone = new Phone();
        phone.init("192.168.31.2");
        // On this subnet, initByPosition and charge still return 0, while getPositionInfo returns
        // null.
        assertEquals(0, phone.human.initByPosition("door"));
        assertEquals(null, phone.human.getPositionInfo());
        assertEquals(0, phone.human.charge("charger"));
    }

    @Test
    public void initOnAThreadWithoutLooperFails() throws Exception {
        // Each driver builds its Handler on the calling thread, which throws there.
        int[] re = new int[2];
        Thread app = new Thread(() -> {
            try {
                re[0] = new Phone().init("10.7.5.2");
                re[1] = new Phone().initForCtrl("192.168.3.2");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        app.start();
        app.join();
        assertArrayEquals(new int[] {-1, -1}, re);
    }

    @Test
    public void failedRequestsReportHttpError() throws Exception {
        Phone phone = new Phone();
        phone.init("10.7.5.2");
        DipanGs gs = (DipanGs) Dipan.getObj(Dipan.DipanType.gs, phone);
        gs.pauseNavi();
        // Nothing listens, so pauseNavi's request fails and is reported as error -4 with the
        // call's name.
        assertTrue(phone.await("error -4 pauseNavi", 5).contains("网络请求错误"));
        // A drive whose move post fails ends there.
        phone.human.ctrl("走", "前", 100, 1);
        // The wait of 1.5 s covers the whole one-second drive, so any further failed posts would
        // have shown up.
        phone.seen("", 1500);
        assertEquals(1, phone.of("error -4 ctrlMove").size());
    }
}
