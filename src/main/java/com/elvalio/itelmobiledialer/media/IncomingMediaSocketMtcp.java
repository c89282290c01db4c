/*
 * Opens one TCP connection per address in SIPProvider.incomingMediaSocketAddresses, hands each one
 * to an MtcpReceiver thread, and writes padded dummy packets on them at most once every 10
 * seconds. createReceiverAndSendDummyData fills the socket and receiver arrays, sets running and
 * sends the first batch. Later calls to sendDummyPackets repeat the batch while running is true.
 * stop closes everything and clears the state so a later create call can start again. Both arrays
 * are indexed in step with the shared address list, so that list must keep its size between create
 * and stop.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.Socket;

public final class IncomingMediaSocketMtcp
{
	/**
	 * Time of the last dummy batch in ms. A value of 0 lets the next send pass the 10-second
	 * check.
	 */
	long lastDummyTime;
	Socket sockets[];
	MtcpReceiver receivers[];
	SIPProvider provider;
	boolean running;
	/**
	 * Reused for every dummy packet. Header length + 6 + text length + padding must fit in its
	 * 2000 bytes.
	 */
	byte dummyBuffer[];

	public IncomingMediaSocketMtcp(SIPProvider provider)
	{
		running = false;
		dummyBuffer = new byte[2000];
		this.provider = provider;
	}

	public final void stop()
	{
		Log.w("IncomingMediaSocketMTCP", "Closing all sockets and receivers");
		running = false;
		// The loop bound comes from the address list, not from the arrays, and both arrays are
		// null before the first create, so each array and element is checked before use.
		for(int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++)
		{
			if(receivers != null && receivers[i] != null)
			{
				receivers[i].stopReceiver();
				receivers[i] = null;
			}
			try
			{
				if(sockets != null && sockets[i] != null)
				{
					sockets[i].close();
					sockets[i] = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		receivers = null;
		sockets = null;
		lastDummyTime = 0L;
	}

	public final void createReceiverAndSendDummyData(int mediaId) throws IOException
	{
		// A second call before stop returns here and keeps the existing connections.
		if(SIPProvider.incomingMediaSocketAddresses.size() == 0 || running)
		{
			return;
		}
		Log.d("IncomingMediaSocketMTCP", "createReceiverAndSendDummyData() called for MediaID: " + mediaId);
		sockets = new Socket[SIPProvider.incomingMediaSocketAddresses.size()];
		receivers = new MtcpReceiver[SIPProvider.incomingMediaSocketAddresses.size()];
		AudioGain audioGain = AudioGain.getInstance(provider);
		int retries = 0;
		for(int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++)
		{
			try
			{
				sockets[i] = new Socket();
				// Connecting waits at most 2000 ms. After that, reads time out at 20000 ms, and
				// TCP_NODELAY sends small packets at once.
				sockets[i].connect(SIPProvider.incomingMediaSocketAddresses.get(i), 2000);
				sockets[i].setSoTimeout(20000);
				sockets[i].setTcpNoDelay(true);
				receivers[i] = new MtcpReceiver(provider, audioGain, provider.mediaHandler);
				receivers[i].start();
				receivers[i].setSocket(sockets[i], i);
				Log.d("IncomingMediaSocketMTCP", "incomingMediaSocketAddress[i] at index: " + i + " created and a receiver is created");
				// A success resets the counter, so each index gets its own three attempts.
				retries = 0;
			}
			catch(Exception e)
			{
				Log.w("IncomingMediaSocketMTCP", "incomingMediaSocketAddress[i] at index: " + i + " is not created retrying again");
                 e.printStackTrace();
				try
				{
					sockets[i].close();
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
				}

				// retry the same index, up to three attempts, then go on to the next
				if(++retries < 3)
				{
					// i-- cancels the loop's i++ so the same index is tried again. For example,
					// after the third failure at index 1, sockets[1] stays closed, receivers[1]
					// stays null, and the loop goes on to index 2.
					i--;
				}
				else
				{
					retries = 0;
				}
			}
		}
		
		// running is set even if every connection failed, and sendDummyPackets then skips the
		// closed sockets.
		running = true;
		lastDummyTime = 0L;
		sendDummyPackets(mediaId);
	}

	public final void sendDummyPackets(int mediaId) throws IOException
	{
		// A batch goes out only while running, with addresses present, and at least 10000 ms after
		// the last batch. For example, a call made 4 s after the previous batch sends nothing.
		if(SIPProvider.incomingMediaSocketAddresses.size() == 0 || !running || System.currentTimeMillis() - lastDummyTime < 10000L)
		{
			return;
		}
		for(Socket socket : sockets)
		{
			if(socket == null || socket.isClosed())
			{
				continue;
			}
			Log.w("IncomingMediaSocketMTCP", "Sending dummy packet for: " + socket);
			// Five random ints are joined as decimal text, so the text length varies from packet
			// to packet.
			String s = "" + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt();
			byte template[];
			// The extended header is used only when tcpEncodeExtension is non-empty and its string
			// form equals "102".
			if(SIPProvider.getConfig().tcpEncodeExtension.isEmpty() || !SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102"))
			{
				template = SIPProvider.getDefaultRtpHeader();
			}
			else
			{
			template = SIPProvider.getExtendedRtpHeader();
			}
			
			// The first min(template.length, header length) bytes come from the template, and any
			// remaining header bytes are random.
			if(SIPProvider.getConfig().getRtpHeaderLength() > 0)
			{
				System.arraycopy(template, 0, dummyBuffer, 0, template.length > SIPProvider.getConfig().getRtpHeaderLength() ? SIPProvider.getConfig().getRtpHeaderLength() : template.length);
				for(int i = template.length; i < SIPProvider.getConfig().getRtpHeaderLength(); i++)
				{
					dummyBuffer[i] = (byte)(RandomUtil.randomInt() & 0xff);
				}

			}

			int randomLength;
			if(SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength)
			{
				// When max exceeds min, the padding is min + randomInt() % (max - min). For
				// example, min 10 and max 20 give 10 to 19 when the random value is non-negative.
				randomLength = SIPProvider.getConfig().dialerMinRandomLength + RandomUtil.randomInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength);
			}
			else
			{
				randomLength = SIPProvider.getConfig().dialerMinRandomLength;
			}
			int textLength = s.getBytes().length;
			// After the header come three big-endian 16-bit fields: text length + 4 + padding, the
			// media id, and the padding length. For example, 45 text bytes with 30 padding give
			// 79, written as 0x00 0x4F.
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength()] = (byte)(textLength + 4 + randomLength >> 8 & 0xff);
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 1] = (byte)(textLength + 4 + randomLength & 0xff);
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 2] = (byte)(mediaId >> 8 & 0xff);
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 3] = (byte)(mediaId & 0xff);
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 4] = (byte)(randomLength >> 8 & 0xff);
			dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 5] = (byte)(randomLength & 0xff);
			System.arraycopy(s.getBytes(), 0, dummyBuffer, SIPProvider.getConfig().getRtpHeaderLength() + 6, textLength);
			for(int i = 0; i < randomLength; i++)
			{
				dummyBuffer[SIPProvider.getConfig().getRtpHeaderLength() + 6 + textLength + i] = (byte)(RandomUtil.randomInt() & 0xff);
			}

			// Bytes written are header + 6 + text + padding, with one write and one flush per
			// socket.
			int length = SIPProvider.getConfig().getRtpHeaderLength() + 6 + s.getBytes().length + randomLength;
			socket.getOutputStream().write(dummyBuffer, 0, length);
			socket.getOutputStream().flush();
		}

		lastDummyTime = System.currentTimeMillis();
	}
}
