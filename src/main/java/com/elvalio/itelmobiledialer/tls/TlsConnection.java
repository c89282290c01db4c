package com.elvalio.itelmobiledialer.tls;

import com.elvalio.itelmobiledialer.media.MtcpReceiver;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One TLS connection to the switch. The switch's certificate is not checked: TLS only carries the
 * switch's own framed traffic, so that it passes where only port 443 is open.
 */
public class TlsConnection {

    private SSLSocket socket;

    private int timeout;

    private volatile boolean expired;

    public TlsConnection() {
    }

    public void connect(InetSocketAddress address) throws IOException {
        connect(address, 10000);
    }

    /**
     * Opens the connection; the handshake runs at startHandshake() or at the first read or write.
     */
    public void connect(InetSocketAddress address, int connectTimeout) throws IOException {
        Socket plain = new Socket();
        plain.connect(address, connectTimeout);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            socket = (SSLSocket) context.getSocketFactory().createSocket(plain, address.getHostString(), address.getPort(), true);
        } catch (GeneralSecurityException e) {
            plain.close();
            throw new IOException(e);
        }
        socket.setSoTimeout(timeout);
    }

    public void startHandshake() throws IOException {
        socket.startHandshake();
    }

    public void setSoTimeout(int millis) throws IOException {
        timeout = millis;
        if (socket != null)
            socket.setSoTimeout(millis);
    }

    /**
     * One read: the bytes the switch sent, up to the buffer's size (one TLS record's data at most,
     * so a frame written in one write() is read in one read()). Callers take each read as a
     * message, so the end of the stream is an EOFException, not -1.
     */
    public int read(byte[] buffer) throws IOException {
        try {
            int n = socket.getInputStream().read(buffer);
            if (n < 0)
                throw new EOFException("connection closed by the peer");
            return n;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            expired = true;
            throw e;
        }
    }

    /** True once its reads have ended: the peer closed it or a read failed. */
    public boolean isExpired() {
        return expired;
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        socket.getOutputStream().write(data, offset, length);
        socket.getOutputStream().flush();
    }

    /**
     * Writes the data as one media frame (MtcpReceiver.frame): header, length, media id, padding
     * length, the data and padLength random bytes.
     */
    public void write(byte[] data, int offset, int length, int mediaId, int padLength) throws IOException {
        byte[] frame = MtcpReceiver.frame(data, offset, length, mediaId, padLength);
        write(frame, 0, frame.length);
    }

    public boolean isTcpNoDelay() throws IOException {
        return socket.getTcpNoDelay();
    }

    public void enableTcpNoDelay() throws IOException {
        socket.setTcpNoDelay(true);
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean isClosed() {
        return socket == null || socket.isClosed();
    }

    public SocketAddress getRemoteAddress() {
        return socket == null ? null : socket.getRemoteSocketAddress();
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
