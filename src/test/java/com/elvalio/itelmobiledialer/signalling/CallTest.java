/*
 * Places a call from 1001 to 1002 through the running service and checks the INVITE, ACK and BYE
 * exchange and the UDP media that follows. call() starts the service, waits for registration and
 * posts message 1 with the number to its messageHandler. Tests may first replace entries in sw.sip
 * to record messages or withhold answers. Outcomes come from regex counts over sw.log, the UDP
 * packets in sw.media and the provider's callId, mediaAddress and call screen.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.stubs.SwitchStub;

import org.junit.Test;

public class CallTest extends SwitchTestBase {

    private SIPProvider call() throws Exception {
        DialerService s = startService("1001", "secret");
        waitFor(() -> SIPProvider.registered, 15000);
        // The message is posted rather than run here, so callers wait for the INVITE to show up in
        // sw.log.
        s.messageHandler.obtainMessage(1, "1002").sendToTarget();
        return s.sipProvider;
    }

    private int count(String regex) {
        synchronized (sw.log) {
            return (int) sw.log.stream().filter(l -> l.matches(regex)).count();
        }
    }

    @Test
    public void answeredCallSendsUdpMediaUntilItEnds() throws Exception {
        newSwitch().start();
        SIPProvider p = call();
        waitFor(() -> p.getCallScreen().answered && sw.media.packets("UDP").size() > 5, 5000);
        assertEquals(sw.media.udp.getLocalSocketAddress(), p.mediaAddress);
        assertEquals(1, count("SIP INVITE sip:1002@.*"));
        waitFor(() -> count("SIP ACK .*") == 1, 2000);

        service.get().messageHandler.obtainMessage(10).sendToTarget();
        waitFor(() -> count("SIP BYE .*") == 1 && !p.getCallScreen().answered, 5000);
        // After a settling pause, two packet counts taken 500 ms apart must agree, showing that
        // media stopped with the call.
        Thread.sleep(300);
        int sent = sw.media.packets("UDP").size();
        Thread.sleep(500);
        assertEquals(sent, sw.media.packets("UDP").size());
        // The further 1.5 s leaves time for a BYE resend, which must not come because the BYE was
        // answered.
        Thread.sleep(1500);
        assertEquals("BYE answered, so not resent", 1, count("SIP BYE .*"));
    }

    @Test
    public void requestsCarryThePhonesAddressAndARefusedCallIsAcknowledgedInItsInvitesTransaction() throws Exception {
        java.util.Map<String, String> got = new java.util.concurrent.ConcurrentHashMap<>();
        newSwitch().start();
        SwitchStub.SipHandler registrar = sw.sip.get("REGISTER");
        // Wraps the existing REGISTER handler so the message is recorded and registration still
        // completes.
        sw.sip.put("REGISTER", (m, peer) -> {
            got.put("REGISTER", m);
            registrar.handle(m, peer);
        });
        sw.sip.put("INVITE", (m, peer) -> {
            got.put("INVITE", m);
            peer.send(SwitchStub.response(m, "486 Busy Here", "", ""));
        });
        sw.sip.put("ACK", (m, peer) -> got.put("ACK", m));
        SIPProvider p = call();
        waitFor(() -> got.containsKey("ACK"), 5000);
        String phone = "127.0.0.1:" + p.udpSocket.getLocalPort();
        for (String method : new String[]{"REGISTER", "INVITE"}) {
            assertTrue(SwitchStub.header(got.get(method), "Via").matches("SIP/2.0/UDP " + phone + ";branch=.*"));
            assertEquals("<sip:1001@" + phone + ">", SwitchStub.header(got.get(method), "Contact"));
        }
        // The ACK must carry the INVITE's Via, branch included, to belong to the same transaction.
        assertEquals(SwitchStub.header(got.get("INVITE"), "Via"), SwitchStub.header(got.get("ACK"), "Via"));
        waitFor(() -> p.callId == null, 2000);
    }

    @Test
    public void unansweredInviteIsResentSixTimesThenTheCallFails() throws Exception {
        // This INVITE handler answers nothing, so every INVITE goes unanswered.
        newSwitch().start().sip.put("INVITE", (m, peer) -> { });
        SIPProvider p = call();
        waitFor(() -> count("SIP INVITE .*") > 0, 5000);
        waitFor(() -> p.callId == null, 12000);
        // Six INVITEs in all are logged before callId returns to null.
        assertEquals(6, count("SIP INVITE .*"));
        assertFalse(p.getCallScreen().answered);
        assertNull(p.mediaAddress);
        assertTrue(sw.media.packets("UDP").isEmpty());
    }

    @Test
    public void callPlacedWhileTheLastOneFailsIsSent() throws Exception {
        newSwitch().start().sip.put("INVITE", (m, peer) -> { });
        SIPProvider p = call();
        waitFor(() -> count("SIP INVITE .*") == 6, 12000);
        synchronized (p) { // the failure's stopMedia waits for it: the next call is placed meanwhile
            waitFor(() -> p.callId == null, 3000);
            // placeCall runs while the test holds the provider's lock; the seventh INVITE below
            // shows that this call was not lost to the ending one.
            p.placeCall("1002", 0);
        }
        waitFor(() -> count("SIP INVITE .*") == 7, 3000);
    }
}
