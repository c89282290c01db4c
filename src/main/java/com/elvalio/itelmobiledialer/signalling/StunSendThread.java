/*
 * Keeps sending discovery requests while StunManager reports the switch IP invalid, the SIP
 * provider is active, requestInProgress is set and switchIpSet is false. Each pass sends UDP
 * bursts to every server in serverList, starting at a random one, using STUN or provisioning
 * requests according to networkId. It then sends TLS bursts to port 443 and TCP bursts to port 75
 * through self-starting threads that feed processStunResponse. It may also query DNS and start an
 * IpLookupTask, and it ends in mode 2 after reloading stun info. On exit it notifies provider.lock
 * and ProviderUtil, then clears requestInProgress.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ProviderUtil;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;

final class StunSendThread extends Thread {
    /**
     * Number of copies sent to each server per transport; the copy index is passed to the request
     * builders.
     */
    int burstSize = 8;
    final StunManager provider;

    StunSendThread(StunManager stunManager) {
        super("StunSend");
        provider = stunManager;
        setDaemon(true);
    }

    /**
     * Clears stunResolved and sends one payload built from the fallback domain name to the first
     * dnsRetryCount serverAddresses, 250 ms apart. fallbackIndex advances cyclically, e.g. 0, 1,
     * 2, 0 for dnsRetryCount 3. With no UDP socket, nothing is sent but the pauses still happen.
     */
    private void sendToDnsServers() {
        ByteArray sendArray;
        provider.stunResolved = false;
        sendArray = new ByteArray();
        StunManager.appendDomainName(sendArray, provider.getFallbackDomain());
        provider.fallbackIndex = (provider.fallbackIndex + 1) % provider.dnsRetryCount;
        DatagramPacket packet = new DatagramPacket(sendArray.arr,
                sendArray.offset, sendArray.length);
        int server = 0;
        while (server < provider.dnsRetryCount) {
            Log.i("adf", "devuser testing dns send " + server );
            packet.setSocketAddress(provider.serverAddresses[server]);
            try {
                if (provider.sipProvider.udpSocket != null)
                    provider.sipProvider.udpSocket.send(packet);
                Thread.sleep(250);
            } catch (Exception e) {
                Log.i("adf", "devuser testing dns send 1 " + e.getMessage());
            }
            ++server;
        }
    }

    @Override
    public final void run() {
        // Returns before requestInProgress is set and before the lock is notified.
        if (StunManager.instance == null || provider.sipProvider.udpSocket == null) {
            return;
        }
        provider.requestInProgress = true;
        while (((StunManager.instance.isSwitchIpInvalid()) && (provider.sipProvider.active))
                && (provider.requestInProgress) && (!provider.switchIpSet)) {
            // Also leaves without notifying the lock.
            if (SIPProvider.isStopped()) {
                return;
            }

            provider.sipProvider.setStunState(1);


            // In mode 2, the server list is reloaded under mode 1 and then mode 2 is restored, the
            // same steps IpLookupTask.onPostExecute takes.
            if (provider.networkId == 2) {
                provider.networkId = 1;
                provider.loadServerList();
                provider.setNetworkId(2);
            }

            if (!SIPProvider.isStopped()) {
                // Starting at a random index and advancing modulo the size visits each server
                // once, e.g. size 4 starting at 2 gives 2, 3, 0, 1.
                int serv = RandomUtil.randomInt() % provider.serverList.size();
                for (int loop = 0; loop < provider.serverList.size(); ++loop) {
                    // Server
                    int copy = 0;
                    while (copy < burstSize) {
                        // Copy
                        byte[] copyData;
                        // Mode 1 builds STUN requests and any other mode builds provisioning
                        // requests; the bytes are copied into an exact-size array for the packet.
                        if (provider.networkId == 1) {
                            ByteArray request = new ByteArray(2000);
                            provider.buildStunRequest(request, copy);
                            copyData = new byte[request.length];
                            System.arraycopy(request.arr, request.offset, copyData, 0, copyData.length);
                        } else {
                            ByteArray request = new ByteArray(2000);
                            provider.buildProvisioningRequest(request, copy);
                            copyData = new byte[request.length];
                            System.arraycopy(request.arr, request.offset, copyData, 0, copyData.length);
                        }

                        DatagramPacket packet = new DatagramPacket(copyData, copyData.length);

                        // The counters are updated even when the socket is null or the send fails.
                        packet.setSocketAddress(((ServerEntry) provider.serverList.get(serv)).address);
                        ((ServerEntry) provider.serverList.get(serv)).sendCount++;
                        ((ServerEntry) provider.serverList.get(serv)).lastSentTime = System.currentTimeMillis();
                        try {
                            if (provider.sipProvider.udpSocket != null) {
                                provider.sipProvider.udpSocket.send(packet);
                                Log.i("STUNProvider", "Provisioning request sent to:  " + ((ServerEntry) provider.serverList.get(serv)).address + " from port: " + provider.sipProvider.udpSocket.getLocalPort());
                            }

                            // 50 ms between copies and 500 ms between servers, so with 8 copies
                            // and 4 servers the UDP pass takes about 4 × (8 × 50 + 500) = 3.6 s.
                            Thread.sleep(50);

                        } catch (Exception e) {
                        }
                        ++copy;
                    }
                    serv = (serv + 1) % provider.serverList.size();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // serv has come full circle, so the TLS/TCP pass starts at the same server the UDP
                // pass did.
                provider.setNetworkId(1);
                for (int loop = 0; loop < provider.serverList.size(); ++loop) {
                    // Server: TLS on port 443
                    for (int copy = 0; copy < burstSize; copy++){
                        ByteArray request = new ByteArray(2000);
                        provider.networkId = 1;
                        provider.buildStunRequest(request, copy);
                        ((ServerEntry) provider.serverList.get(serv)).sendCount++;
                        ((ServerEntry) provider.serverList.get(serv)).lastSentTime = System.currentTimeMillis();
                        try {
                            // The thread starts in its constructor and is not awaited; any
                            // response reaches processStunResponse asynchronously. Only the
                            // entry's IP is reused, with port 443.
                            new TlsStunRequestThread(provider, new InetSocketAddress(((ServerEntry) provider.serverList.get(serv)).address.getAddress(), 443), request, provider.networkId);
                            Log.w("STUNProvider", "Provisioning request sent to:  " + ((ServerEntry) provider.serverList.get(serv)).address + " Using tls from port: " + provider.sipProvider.udpSocket.getLocalPort());
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        // TCP on port 75
                        for (int copy = 0; copy < burstSize; copy++){
                        ByteArray request = new ByteArray(2000);
                        provider.networkId = 1;
                        provider.buildStunRequest(request, copy);
                        ((ServerEntry) provider.serverList.get(serv)).sendCount++;
                        ((ServerEntry) provider.serverList.get(serv)).lastSentTime = System.currentTimeMillis();
                        try {
                            // Same burst over plain TCP to the entry's IP on port 75, with the
                            // request Base64-framed by TcpStunRequestThread.
                            new TcpStunRequestThread(provider, new InetSocketAddress(((ServerEntry) provider.serverList.get(serv)).address.getAddress(), 75), request, provider.networkId);
                            Log.w("STUNProvider", "Provisioning request sent to:  " + ((ServerEntry) provider.serverList.get(serv)).address + " Using tls from port: " + provider.sipProvider.udpSocket.getLocalPort());
                            Thread.sleep(50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    serv = (serv + 1) % provider.serverList.size();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                // Checked after the TCP/TLS bursts, which set mode 1; asynchronous responses may
                // already have updated the switch data by now.
                if (provider.networkId == 1 && StunManager.instance.isSwitchIpIntAndPortInvalid())
                    provider.loadStunInfoOrFallback();

                // DNS queries and the IP lookup run only while no switch IP is set and the dialer
                // type is neither of the two listed types.
                if ((!provider.switchIpSet) && !((SIPProvider.dialerType == SIPProvider.DialerType.TEST) ||
                        (SIPProvider.dialerType == SIPProvider.DialerType.AIRTEL))) {
                    sendToDnsServers();
                    try {
                        new IpLookupTask(provider).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Ensures the pass ends in mode 2, so the next pass takes the reload branch at its
            // start.
            if (provider.networkId == 1) {
                Log.i("adfs", "changing to stunMode 2 ");
                provider.setNetworkId(2);
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }

            // Runs before the loop condition is checked again, so loaded stun info can end the
            // loop.
            provider.loadStunInfoOrFallback();
        }
        synchronized (provider.lock) {
            // notify wakes a single thread waiting on provider.lock, not all of them.
            provider.lock.notify();
            ProviderUtil.notifyStunDone();
        }
        provider.requestInProgress = false;
    }
}
