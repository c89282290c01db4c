/*
 * Checks how the service learns the switch address and the signalling protocol sequence over UDP,
 * TLS or TCP, and that a UDP answer is stored and reused on the next start. Tests switch off some
 * of sw's provisioning transports, start the service as 1001 and wait until
 * SIPProvider.getConfig() stops reporting the switch IP invalid. served matches sw.log lines by
 * prefix. Two tests either drive the request threads directly or list unreachable servers to force
 * another route.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;

public class ProvisioningTest extends SwitchTestBase {

    /**
     * A prefix match, so "PROVISIONING UDP" finds any logged UDP provisioning request, whatever
     * follows it.
     */
    private boolean served(String line) {
        synchronized (sw.log) {
            return sw.log.stream().anyMatch(l -> l.startsWith(line));
        }
    }

    @Test
    public void udpAnswerSetsTheSwitchAndProtocolsAndIsKeptForTheNextStart() throws Exception {
        // The sequence TCP,TLS should become current TCP and next TLS once the answer is applied.
        newSwitch().settings.setProperty("dialerProtocolSequenceSignaling", "TCP,TLS");
        sw.start();
        startService("1001", "secret");
        waitFor(() -> !SIPProvider.getConfig().isSwitchIpInvalid(), 10000);
        assertEquals(sw.host, SIPProvider.getConfig().SWITCH_IP.toString());
        assertEquals(sw.udpPort(), SIPProvider.getConfig().SWITCH_PORT);
        assertEquals("TCP", SIPProvider.getConfig().getCurrentSignalingProtocol());
        assertEquals("TLS", SIPProvider.getConfig().getNextSignallingProtocol());
        assertTrue(served("PROVISIONING UDP type 2 user 1001"));
        // the answer is saved just after it is applied: the next start must find it whole
        waitFor(() -> {
            // A missing or half-written file throws while being read and counts as not yet saved.
            try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("STUN_INFO.dat"))) {
                return in.readObject() != null;
            } catch (Exception e) {
                return false;
            }
        }, 2000);

        service.destroy();
        service = null;
        // With the old service destroyed and the log cleared, only the new start's requests are
        // seen.
        sw.log.clear();
        restart();
        // The wait is only 2 s here, against 10 s before, since the saved answer is loaded instead
        // of asked for.
        waitFor(() -> !SIPProvider.getConfig().isSwitchIpInvalid(), 2000);
        assertEquals(sw.udpPort(), SIPProvider.getConfig().SWITCH_PORT);
        Thread.sleep(500);
        // the stopped service's last TLS/TCP requests may still arrive; the new one sends none
        assertFalse(served("PROVISIONING UDP"));
    }

    @Test
    public void tlsAnswersWhenUdpDoesNot() throws Exception {
        newSwitch().udpProvisioning = false;
        sw.tcpProvisioning = false;
        sw.start();
        startService("1001", "secret");
        waitFor(() -> !SIPProvider.getConfig().isSwitchIpInvalid(), 15000);
        assertEquals(sw.host, SIPProvider.getConfig().SWITCH_IP.toString());
        assertTrue(served("PROVISIONING TLS type 1"));
    }

    @Test
    public void tcpAnswersWithItsFraming() throws Exception {
        newSwitch().udpProvisioning = false;
        sw.tlsProvisioning = false;
        sw.start();
        startService("1001", "secret");
        waitFor(() -> !SIPProvider.getConfig().isSwitchIpInvalid(), 15000);
        assertEquals(sw.udpPort(), SIPProvider.getConfig().SWITCH_PORT);
        assertTrue(served("PROVISIONING TCP type 1"));
    }

    @Test
    public void tcpAndTlsRequestsCloseTheirConnections() throws Exception {
        newSwitch().start();
        StunManager stun = startService("1001", "secret").sipProvider.stunManager;
        // Each thread gets its own 2000-byte buffer, filled by buildStunRequest with argument 0.
        ByteArray tcpRequest = new ByteArray(2000), tlsRequest = new ByteArray(2000);
        stun.buildStunRequest(tcpRequest, 0);
        stun.buildStunRequest(tlsRequest, 0);
        TcpStunRequestThread tcp = new TcpStunRequestThread(stun, new InetSocketAddress(sw.host, 75), tcpRequest, 0);
        TlsStunRequestThread tls = new TlsStunRequestThread(stun, new InetSocketAddress(sw.host, 443), tlsRequest, 0);
        tcp.join(10000);
        tls.join(10000);
        assertTrue(tcp.socket.isClosed());
        assertTrue(tls.tlsClient.isClosed());
    }

    @Test
    public void socialPostGivesTheServerWhenTheListedOneIsSilent() throws Exception {
        newSwitch().start();
        com.elvalio.itelmobiledialer.stubs.HostRunner.settings(app, sw, "1001", "secret");
        app.getSharedPreferences("MobileDialer", 0).edit().putString("provisioning_servers", "127.1.0.1:9")
                .putString("dns_servers", "127.1.0.1:9").commit();
        restart();
        waitFor(() -> !SIPProvider.getConfig().isSwitchIpInvalid(), 30000);
        assertEquals(sw.host, SIPProvider.getConfig().SWITCH_IP.toString());
    }
}
