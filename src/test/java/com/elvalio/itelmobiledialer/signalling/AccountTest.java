/*
 * Starts the dialer service against sw and checks account traffic. It covers auto-signup when no
 * credentials are given (over a UDP or a TLS signalling sequence), an AutoSignupTcpReceiver moving
 * to a socket handed over mid-read, and balance requests over TCP and TLS. Each test calls
 * newSwitch, may change its settings, and starts sw and then the service. Results are read from
 * lines in sw.log, the username in the MobileDialer preferences, the latest toast and fields of
 * the running SIPProvider.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTcpReceiver;
import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.util.ByteArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class AccountTest extends SwitchTestBase {

    /**
     * Counts exact whole-line matches rather than prefixes, so a test can assert that a request
     * was served exactly once; the lock on sw.log is held for the whole stream.
     */
    private long served(String line) {
        synchronized (sw.log) {
            return sw.log.stream().filter(l -> l.equals(line)).count();
        }
    }

    /** Without credentials the switch's auto-signup account (the next number after users.txt's) is stored and registered. */
    private void signsUpAndRegisters(String protocol) throws Exception {
        newSwitch().settings.setProperty("dialerProtocolSequenceSignaling", protocol);
        sw.start();
        // An empty username and password are what lead the service to sign up on its own.
        startService("", "");
        waitFor(() -> SIPProvider.registered, 12000);
        assertEquals("1003", app.getSharedPreferences("MobileDialer", 0).getString("username", ""));
        // Only a TLS sequence makes the expected line end in TLS; for "UDP" the test expects
        // "SIGNUP 1003 TCP".
        assertEquals(1, served("SIGNUP 1003 " + (protocol.equals("TLS") ? "TLS" : "TCP")));
        assertTrue(sw.log.contains("REGISTERED 1003"));
    }

    @Test
    public void autoSignupOverTcp() throws Exception {
        signsUpAndRegisters("UDP");
    }

    /** ... and a dead auto-signup connection (closed, as a reset leaves it) is replaced. */
    @Test
    public void autoSignupOverTls() throws Exception {
        signsUpAndRegisters("TLS");
        SIPProvider provider = service.get().sipProvider;
        TlsConnection dead = provider.autoSignupTlsConnection;
        // Closing the current connection imitates a reset. The wait passes only once the provider
        // holds another connection object that reports connected, so reopening the same object
        // would not satisfy it.
        dead.close();
        waitFor(() -> provider.autoSignupTlsConnection != dead && provider.autoSignupTlsConnection.isConnected(), 5000);
    }

    /** A socket handed over while the auto-signup receiver reads the old one is read next. */
    @Test
    public void autoSignupOverTcpReadsTheSocketItIsHandedWhileReading() throws Exception {
        newSwitch().start();
        SIPProvider provider = startService("1001", "secret").sipProvider;
        waitFor(() -> SIPProvider.registered, 12000);
        // Backlog 2 lets both client sockets connect before either is accepted, giving two
        // connected pairs outside the service.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName(sw.host));
             Socket first = new Socket(sw.host, server.getLocalPort());
             Socket second = new Socket(sw.host, server.getLocalPort());
             Socket firstPeer = server.accept();
             Socket secondPeer = server.accept()) {
            AutoSignupTcpReceiver receiver = new AutoSignupTcpReceiver(provider, "test", first);
            receiver.start();
            // The pause lets the receiver block on reading first, which never gets data, before
            // the socket is swapped.
            Thread.sleep(300);
            receiver.changeSocket(second, "test");
            DataOutputStream out = new DataOutputStream(secondPeer.getOutputStream());
            // frame length, type 6, attributes length, 0x10 "1009", 0x12 "pw"
            out.writeShort(18);
            out.write(new byte[]{0, 6, 0, 14, 0, 0x10, 0, 4, '1', '0', '0', '9', 0, 0x12, 0, 2, 'p', 'w'});
            out.flush();
            // The frame went only to the peer of second, so 1009 can be saved only if the receiver
            // moved to the new socket.
            waitFor(() -> "1009".equals(app.getSharedPreferences("MobileDialer", 0).getString("username", "")), 3000);
            receiver.shutdown();
        }
    }

    private void shown(String text) throws InterruptedException {
        waitFor(() -> ("Balance: " + text).equals(ShadowToast.getTextOfLatestToast()), 12000);
    }

    /** A reply longer than the 2000-byte buffer is refused: the balance stays. */
    private void overlongRefused(SIPProvider provider, String transport) throws InterruptedException {
        String before = provider.balance;
        // The 2100 characters exceed the 2000-byte buffer by 100.
        sw.streams.balances.setProperty("1001", "9".repeat(2100));
        provider.requestBalance();
        // The count reaching 2 shows that this second request on the transport was answered; the
        // first came from the earlier balance request.
        waitFor(() -> served("BALANCE 1001 " + transport) == 2, 3000);
        Thread.sleep(300);
        assertEquals(before, provider.balance);
    }

    @Test
    public void balanceShownOverTcpAndTlsAndOverlongRepliesRefused() throws Exception {
        newSwitch().start();
        SIPProvider provider = startService("1001", "secret").sipProvider;
        shown("12.50 USD");
        overlongRefused(provider, "TCP");

        SIPProvider.getConfig().setNextSignallingProtocol("TLS");
        sw.streams.balances.setProperty("1001", "3.00 USD");
        provider.requestBalance();
        shown("3.00 USD");
        assertEquals(1, served("BALANCE 1001 TLS"));
        overlongRefused(provider, "TLS");
    }

    @Test
    public void balanceRequestsCloseTheirConnections() throws Exception {
        newSwitch().start();
        SIPProvider provider = startService("1001", "secret").sipProvider;
        shown("12.50 USD");
        ByteArray request = new ByteArray("\0\4\0\0");
        BalanceTcpThread tcp = new BalanceTcpThread(provider, request);
        BalanceTlsThread tls = new BalanceTlsThread(provider, request);
        // Each join waits at most 10 s. The checks then require each thread to have closed its own
        // socket or TLS connection.
        tcp.join(10000);
        tls.join(10000);
        assertTrue(tcp.socket.isClosed());
        assertTrue(tls.tlsConnection.isClosed());
    }
}
