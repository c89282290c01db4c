/*
 * Self-starting thread that writes the request unchanged over a TlsConnection and passes the
 * result of one read into a 2000-byte buffer to processStunResponse, with the networkId captured
 * at construction. Unlike the TCP variant, it adds no header or Base64. Errors are printed, and
 * the connection is closed in finally.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;

final class TlsStunRequestThread extends Thread {
    TlsConnection tlsClient;
    final StunManager provider;
    ByteArray request;
    InetSocketAddress serverAddress;
    int stage;

    public TlsStunRequestThread(StunManager stunProvider, InetSocketAddress serverAddr, ByteArray payload, int networkId) {
        super();
        provider = stunProvider;
        request = payload;
        serverAddress = serverAddr;
        stage = networkId;
        this.start();
    }

    @Override
    public final void run() {

        try {
            tlsClient = new TlsConnection();
            tlsClient.connect(serverAddress);
            tlsClient.write(request.arr, request.offset, request.length);
            ByteArray response = new ByteArray(2000);
            // A single read; its return value is passed on as the response length.
            int readLength = tlsClient.read(response.arr);

            provider.processStunResponse(response.arr, readLength, stage);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            tlsClient.close();
        }
    }
}
