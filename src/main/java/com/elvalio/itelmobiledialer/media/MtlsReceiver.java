package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.TlsConnection;

import java.io.IOException;

/**
 * MtcpReceiver on a TLS connection: IncomingMediaSocketMtls's connections, and the TLS and
 * ETI-SOCIAL media connections, which their managers hand over by session. Each read is one TLS
 * record, which carries one frame.
 */
public class MtlsReceiver extends MtcpReceiver {

    public MtlsReceiver(SIPProvider provider, AudioGain gain, PacketQueue queue) {
        super(provider, gain, queue);
    }

    public void setConnection(TlsConnection connection, int session) {
        attach(connection, session);
    }

    @Override
    int read(Object connection, byte[] buffer) throws IOException {
        return ((TlsConnection) connection).read(buffer);
    }
}
