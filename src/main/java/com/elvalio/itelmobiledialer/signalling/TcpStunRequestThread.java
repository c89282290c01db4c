/*
 * Sends one request over plain TCP from a thread that starts itself in its constructor, and passes
 * the decoded reply to StunManager.processStunResponse with the networkId captured at
 * construction. The framing is a fixed header of tcpStunHeaderLength bytes followed by the Base64
 * body. The header holds getConnectBytes, random filler and, in its last two bytes, the big-endian
 * body length. The reply is read and decoded the same way.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.Base64Encoder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpStunRequestThread extends Thread {
    Socket socket;
    final StunManager provider;
    ByteArray request;
    InetSocketAddress serverAddress;
    int stage;

    public TcpStunRequestThread(StunManager stunProvider, InetSocketAddress serverAddr, ByteArray payload, int networkId) {
        super();
        provider = stunProvider;
        request = payload;
        serverAddress = serverAddr;
        stage = networkId;
        // Started last, after all fields are set, because run() uses them at once.
        this.start();
    }

    @Override
    public final void run() {

        try {
            int off = 0;
            socket = new Socket();
            // Connect waits up to 10 s and each read up to 5 s; a timeout throws, is printed, and
            // no response is processed.
            socket.connect(serverAddress, 10000);//10 sec timeout
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(5000); //5 sec read timeout
            ByteArray bytes = new ByteArray(StunManager.tcpStunHeaderLength);
            byte[] stunTcpHeader = StunManager.getConnectBytes();
            System.arraycopy(stunTcpHeader, 0, bytes.arr, 0, stunTcpHeader.length);
            // Pad the header with random bytes up to the length field
            for (int i = stunTcpHeader.length; i < StunManager.tcpStunHeaderLength - 2; i++) {
                bytes.arr[i] = (byte) (RandomUtil.randomInt() & 0xFF);
            }
            // Encodes the caller's buffer in place and replaces its length with the encoded
            // length, e.g. 300 encoded bytes write 0x01 0x2C into the last two header bytes.
            request.length = Base64Encoder.encode(request.arr, request.offset, request.length);
            bytes.arr[StunManager.tcpStunHeaderLength - 2] = (byte) ((request.length >> 8) & 0xFF);
            bytes.arr[StunManager.tcpStunHeaderLength - 1] = (byte) (request.length & 0xFF);

            bytes.length = StunManager.tcpStunHeaderLength;
            // With the header in front of the body, a single write sends the whole frame.
            request.prepend(bytes);
            socket.getOutputStream().write(
                    request.arr, request.offset, request.length);

            socket.getOutputStream().flush();

            ByteArray readByteArray = new ByteArray(2000);
            // Reads exactly the header; only its last two bytes, the body length, are used.
            while (off < StunManager.tcpStunHeaderLength) {
                off +=
                        socket.getInputStream().read(readByteArray.arr, off, StunManager.tcpStunHeaderLength - off);
            }
            int responseLength = (readByteArray.arr[StunManager.tcpStunHeaderLength - 2] & 0xff) << 8
                    | (readByteArray.arr[StunManager.tcpStunHeaderLength - 1] & 0xff);
            // Replies longer than the 2000-byte buffer get a buffer of exactly their size.
            if (responseLength > readByteArray.arr.length) {
                readByteArray = new ByteArray(responseLength);
            } else {
                readByteArray.reset();
            }
            off = 0;
            // read may return fewer bytes than asked, so it loops; -1 means the peer closed before
            // the full body arrived.
            while (off < responseLength) {
                int n = socket.getInputStream().read(readByteArray.arr, off, responseLength - off);
                if (n < 0) {
                    throw new java.io.EOFException();
                }
                off += n;
            }
            // Decodes in place from index 0, and length becomes the decoded size.
            readByteArray.length = Base64Encoder.decode(readByteArray.arr, 0, responseLength);

            provider.processStunResponse(readByteArray.arr, readByteArray.length, stage);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The socket is closed whether the exchange succeeded or not.
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
