/*
 * Sends one balance request packet to the provider's balance server over a new TCP socket on a
 * background thread, and hands the single reply to the provider. The constructor fills the
 * thread's own 2000-byte buffer from the given packet and then starts the thread. run() frames the
 * outgoing packet as the configured header bytes, a two-byte big-endian length, then the payload.
 * It reads a reply with the same layout and passes only the payload to handleReceivedPacket with
 * the balance server address. Any failure is printed, and the socket is closed in every case.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

final class BalanceTcpThread extends Thread {

	final SIPProvider provider;
	Socket socket;
	ByteArray packet = new ByteArray(2000);

	public BalanceTcpThread(SIPProvider provider, ByteArray packet) {
		super();
		this.provider = provider;
		this.packet.copy(packet);
		// Called last, so the new thread sees provider and packet already set.
		start();
	}

	@Override
	public final void run() {
		try {
			socket = new Socket();
			// Gives up after 10 seconds if the server does not accept the connection. The 5-second
			// read timeout below makes a stalled reply throw instead of blocking forever.
			socket.connect(provider.balanceServerAddress, 10000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(5000);
			// Room for the configured header plus two length bytes.
			ByteArray headerPacket = new ByteArray(SIPProvider.getConfig()
					.getHeaderLength() + 2);
			byte[] header = null;
			// A tcpEncodeExtension of "102" selects the alternate header bytes; an empty or other
			// value uses the normal ones.
			if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty()
					&& SIPProvider.getConfig().tcpEncodeExtension.toString().equals(
							"102"))
				header = SIPProvider.getAlternateTcpHeaders();
			else
				header = SIPProvider.getTcpHeaders();
			if (SIPProvider.getConfig().getHeaderLength() > 0) {
				// Copies no more than the configured header length, so a longer header is cut
				// short.
				System.arraycopy(
						header,
						0,
						headerPacket.arr,
						0,
						header.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider
								.getConfig().getHeaderLength() : header.length);
				// pad a short header with random bytes
				for (int i = header.length; i < SIPProvider.getConfig()
						.getHeaderLength(); i++) {
					// Example: a configured length of 8 with a 5-byte header fills indices 5 to 7
					// with random bytes.
					headerPacket.arr[i] = (byte) (RandomUtil.randomInt() & 0xff);
				}
			}
			// two-byte big-endian payload length after the header
			headerPacket.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((packet.length >> 8) & 0xFF);
			// Example: a 300-byte payload gives 0x01 then 0x2C, since 1*256 + 44 = 300.
			headerPacket.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (packet.length & 0xFF);
			headerPacket.length = SIPProvider.getConfig().getHeaderLength() + 2;

			// After prepending, packet.length includes the header and length bytes, so the log
			// below reports the full frame size.
			packet.prepend(headerPacket);
			socket.getOutputStream().write(packet.arr, packet.offset,
					packet.length);
			socket.getOutputStream().flush();
			Log.i("SIPProvider", "Balance Packet sent using TCP length "
					+ packet.length);

			ByteArray data = new ByteArray(2000);
			int count = 0;
			do {
				// read may return fewer bytes than asked for, so the loop repeats until the whole
				// header and length prefix has arrived.
				int read = socket.getInputStream().read(
						data.arr,
						count,
						(SIPProvider.getConfig().getHeaderLength() + 2) - count);
				if (read < 0)
					throw new EOFException();
				count += read;
			} while (count < SIPProvider.getConfig().getHeaderLength() + 2);
			// The reply length is decoded with the same big-endian layout; the reply's header
			// bytes are read but never checked.
			int length = ((data.arr[SIPProvider.getConfig().getHeaderLength()] & 0xFF) << 8)
					| (data.arr[SIPProvider.getConfig().getHeaderLength() + 1] & 0x0FF);
			// Resets the buffer so the payload is read from index 0, over the header bytes.
			data.reset();
			// The two length bytes can encode up to 65535, more than the 2000-byte buffer holds,
			// so larger values are rejected before reading.
			if (length > data.arr.length)
				throw new IOException("Balance packet length " + length
						+ " exceeds buffer size " + data.arr.length);
			count = 0;
			while (count < length) {
				int read = socket.getInputStream().read(data.arr, count,
						length - count);
				if (read < 0)
					throw new EOFException();
				count += read;
			}
			data.length = length;
			Log.i("SIPProvider", "Balance Packet read using TCP length "
					+ data.length);
			provider.handleReceivedPacket(data, provider.balanceServerAddress);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
