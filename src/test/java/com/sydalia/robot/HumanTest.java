package com.sydalia.robot;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HumanTest {

    /** Human.init with the phone's only IPv4 address faked; no other part is faked. */
    static int initWithAddress(Human human, HumanListener lsn, String address) throws Exception {
        NetworkInterface nif = mock(NetworkInterface.class);
        InetAddress inet = InetAddress.getByName(address);
        when(nif.getInetAddresses()).thenAnswer(i -> Collections.enumeration(Collections.singletonList(inet)));
        try (MockedStatic<NetworkInterface> ni = mockStatic(NetworkInterface.class)) {
            ni.when(NetworkInterface::getNetworkInterfaces)
                    .thenReturn(Collections.enumeration(Collections.singletonList(nif)));
            return human.init(lsn, RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void initRefusesAnAddressOnNoChassisSubnetAndLoopbackOnly() throws Exception {
        Human human = new Human();
        assertEquals(-1, initWithAddress(human, mock(HumanListener.class), "192.168.7.20"));
        assertEquals(-1, initWithAddress(human, mock(HumanListener.class), "127.0.0.1"));
        assertEquals(-1, human.stop());
    }
}
