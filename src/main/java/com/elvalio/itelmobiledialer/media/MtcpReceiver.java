package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads framed media from a TCP media connection and hands each packet to the jitter buffer
 * (SIPProvider.mediaHandler). The frame is IncomingMediaSocketMtcp's: a header of
 * getRtpHeaderLength() bytes, a 2-byte length (4 + packet + padding), the 2-byte media id, the
 * 2-byte padding length, the packet and the padding, all big-endian. The packet is RTP (sequence
 * at bytes 2-3, payload after 12 bytes) or, under byte-saver, the RTP header template, the
 * payload and the sequence low byte first, as MediaDataSender builds them. A receiver reads one
 * connection at a time: a connection handed over is read at once by a thread of its own, and the
 * thread of the one before ends with its pending read.
 */
public class MtcpReceiver extends Thread {

    private final PacketQueue queue;

    /** The connection read now, null when none. */
    private volatile Object connection;

    /** Counts the connections handed over: a thread reads on until the next one. */
    private volatile int handovers;

    /** True while no connection is read. */
    public volatile boolean ready = true;

    /** The session (or index) of the connection handed over last, -1 after a stop. */
    public volatile int sessionId = -1;

    /**
     * The frames stay coded here, so the gain is not applied to them.
     */
    public MtcpReceiver(SIPProvider provider, AudioGain gain, PacketQueue queue) {
        super("MediaReceiver");
        setDaemon(true);
        this.queue = queue;
    }

    /** Nothing to start: each connection handed over is read by a thread of its own. */
    @Override
    public void start() {
    }

    public void setSocket(Socket socket, int index) throws IOException {
        attach(new DataInputStream(socket.getInputStream()), index);
    }

    synchronized void attach(Object connection, int session) {
        this.connection = connection;
        sessionId = session;
        ready = false;
        int handover = ++handovers;
        new Thread(() -> readAll(connection, handover), getName()).start();
    }

    /** Stops reading the current connection. */
    public synchronized void stopReceiver() {
        connection = null;
        ready = true;
    }

    /** Reads one frame into the buffer; returns its length, -1 at the end. */
    int read(Object connection, byte[] buffer) throws IOException {
        DataInputStream in = (DataInputStream) connection;
        int header = SIPProvider.getConfig().getRtpHeaderLength();
        in.readFully(buffer, 0, header + 2);
        int length = u16(buffer, header);
        in.readFully(buffer, header + 2, length);
        return header + 2 + length;
    }

    /** Reads the connection until it ends or another is handed over. */
    private void readAll(Object current, int handover) {
        byte[] buffer = new byte[70000];
        while (connection != null && handovers == handover) {
            try {
                int length = read(current, buffer);
                if (length < 0)
                    throw new EOFException();
                receive(buffer, length);
            } catch (SocketTimeoutException e) {
                // nothing arrived; read on
            } catch (IOException e) {
                synchronized (this) {
                    if (handovers == handover)
                        stopReceiver();
                }
            }
        }
    }

    /** Puts the frame's packet into the jitter buffer unless its sequence number is there already. */
    void receive(byte[] frame, int length) {
        int header = SIPProvider.getConfig().getRtpHeaderLength();
        if (length < header + 6)
            return;
        int start = header + 6;
        int end = header + 2 + Math.min(u16(frame, header), length - header - 2) - u16(frame, header + 4);
        boolean byteSaver = SIPProvider.getConfig().byteSaver > 0;
        int from = start + (byteSaver ? header : 12), to = byteSaver ? end - 2 : end;
        if (to < from)
            return;
        int sequence = byteSaver ? (frame[end - 2] & 0xFF) | (frame[end - 1] & 0xFF) << 8 : u16(frame, start + 2);
        synchronized (queue) {
            if (!queue.isUniqueSequence(sequence))
                return;
            Packet packet = queue.enqueue();
            packet.length = Math.min(to - from, packet.data.length);
            System.arraycopy(frame, from, packet.data, 0, packet.length);
            packet.sequenceNumber = sequence;
            queue.reorder();
        }
    }

    /** One frame in the layout above, the header from the template of tcpEncodeExtension. */
    public static byte[] frame(byte[] data, int offset, int length, int mediaId, int padLength) {
        int header = SIPProvider.getConfig().getRtpHeaderLength();
        byte[] template = SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")
                ? SIPProvider.getExtendedRtpHeader() : SIPProvider.getDefaultRtpHeader();
        byte[] frame = new byte[header + 6 + length + padLength];
        System.arraycopy(template, 0, frame, 0, Math.min(header, template.length));
        for (int i = template.length; i < header; i++)
            frame[i] = (byte) RandomUtil.randomInt();
        put16(frame, header, length + 4 + padLength);
        put16(frame, header + 2, mediaId);
        put16(frame, header + 4, padLength);
        System.arraycopy(data, offset, frame, header + 6, length);
        for (int i = header + 6 + length; i < frame.length; i++)
            frame[i] = (byte) RandomUtil.randomInt();
        return frame;
    }

    static int u16(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
    }

    private static void put16(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
    }
}
