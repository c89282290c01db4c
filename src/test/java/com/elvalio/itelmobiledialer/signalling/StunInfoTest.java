/*
 * Unit tests of StunInfo on its own: how its signalling and media protocol sequences report the
 * current and next entry and shift, and what reset clears.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;

import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

public class StunInfoTest {

    @Test
    public void protocolSequencesShiftAndSettleOnTheLastEntry() {
        StunInfo info = new StunInfo();
        // An empty sequence reports UDP as current and "" as next.
        assertEquals("UDP", info.getCurrentSignalingProtocol());
        assertEquals("", info.getNextSignallingProtocol());
        info.dialerProtocolSequenceSignaling.add("TCP");
        info.dialerProtocolSequenceSignaling.add("TLS");
        assertEquals("TCP", info.getCurrentSignalingProtocol());
        assertEquals("TLS", info.getNextSignallingProtocol());
        // Shifting from TCP gives TLS; at the last entry it keeps giving TLS.
        assertEquals("TLS", info.shiftToNextSignalingProtocol());
        assertEquals("TLS", info.shiftToNextSignalingProtocol());

        info.dialerProtocolSequenceMedia.add("TLS");
        info.dialerProtocolSequenceMedia.add("TCP");
        // With media [TLS, TCP], setting next to UDP makes UDP current and leaves nothing next.
        info.setNextMediaProtocol("UDP");
        assertEquals("UDP", info.getCurrentMediaProtocol());
        assertEquals("", info.getNextMediaProtocol());
    }

    @Test
    public void resetClearsSequencesHeadersAndSwitchAddress() {
        StunInfo info = new StunInfo();
        info.HEADER = new ByteArray("HDR");
        info.RTP_HEADER = new ByteArray("RTPHDR");
        info.SWITCH_IP.append("127.0.0.1");
        info.SWITCH_PORT = 5060;
        info.switchIPInt = 7;
        info.dialerProtocolSequenceMedia.add("TCP");
        info.dialerProtocolSequenceSignaling.add("TLS");
        // The lengths follow the byte counts: "HDR" gives 3 and "RTPHDR" gives 6.
        assertEquals(3, info.getHeaderLength());
        assertEquals(6, info.getRtpHeaderLength());
        // A set IP with port 5060 passes before the reset.
        assertEquals(false, info.invalidSwitchIpAndPort());

        info.reset();
        assertEquals(0, info.getHeaderLength());
        assertEquals(0, info.getRtpHeaderLength());
        assertEquals(0, info.getFooterLength());
        assertEquals("UDP", info.getCurrentMediaProtocol());
        assertEquals("UDP", info.getCurrentSignalingProtocol());
        assertEquals(true, info.isSwitchIpInvalid());
        assertEquals(true, info.invalidSwitchIpAndPort());
        // switchIPInt survives a reset, but the port does not
        assertEquals(false, info.isSwitchIpIntInvalid());
        // The combined check fails on the cleared port alone.
        assertEquals(true, info.isSwitchIpIntAndPortInvalid());
    }
}
