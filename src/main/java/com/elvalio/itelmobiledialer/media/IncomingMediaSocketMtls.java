/*
 * Keeps one TlsConnection and one MtlsReceiver per address in
 * SIPProvider.incomingMediaSocketAddresses, and writes dummy data on each live connection at most
 * every 10 seconds while running. createReceiverAndSendDummyData connects, handshakes, starts the
 * receivers and sends the first batch. stop tears everything down and resets the timer. Framing is
 * left to TlsConnection.write, which receives the random text, the media id and the padding
 * length.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;

public final class IncomingMediaSocketMtls
{	
	SIPProvider provider;
	boolean running;
	long lastDummyTime;
	TlsConnection tlsSockets[];
	MtlsReceiver receivers[];

	public IncomingMediaSocketMtls(SIPProvider provider)
	{
		this.running = false;
		this.provider = provider;
	}

	public final void stop()
	{
		Log.w("IncomingMediaSocketMTLS", "Closing all sockets and receivers");
		running = false;
		// Both arrays are null before the first create and after stop, so each one is checked. A
		// failed close is printed and skipped so the remaining connections still close.
		for(int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++)
		{
			if(receivers != null && receivers[i] != null)
			{
				receivers[i].stopReceiver();
				receivers[i] = null;
			}
			try
			{
				if(tlsSockets != null && tlsSockets[i] != null)
				{
					tlsSockets[i].close();
					tlsSockets[i] = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		receivers = null;
		tlsSockets = null;
		lastDummyTime = 0L;
	}

	public final void createReceiverAndSendDummyData(int mediaId) throws IOException
	{
		// Returns without action when there are no addresses or when already running.
		if(SIPProvider.incomingMediaSocketAddresses.size() == 0 || running)
		{
			return;
		}
		Log.d("IncomingMediaSocketMTLS", "createReceiverAndSendDummyData() called for MediaID: " + mediaId);
		tlsSockets = new TlsConnection[SIPProvider.incomingMediaSocketAddresses.size()];
		receivers = new MtlsReceiver[SIPProvider.incomingMediaSocketAddresses.size()];
		AudioGain audioGain = AudioGain.getInstance(provider);
		int retries = 0;
		for(int i = 0; i < SIPProvider.incomingMediaSocketAddresses.size(); i++)
		{
			try{ 
				// Connecting waits up to 2000 ms, and reads time out after 20000 ms. Any exception
				// is only printed, and success is judged by isConnected() below.
				tlsSockets[i] = new TlsConnection();
				tlsSockets[i].connect(SIPProvider.incomingMediaSocketAddresses.get(i), 2000);
				tlsSockets[i].setSoTimeout(20000);
				tlsSockets[i].startHandshake();
			}catch(Exception e){
              e.printStackTrace();
			}
			
			if(tlsSockets[i].isConnected())
			{
				receivers[i] = new MtlsReceiver(provider, audioGain, provider.mediaHandler);
				receivers[i].start();
				receivers[i].setConnection(tlsSockets[i], i);
				Log.d("IncomingMediaSocketMTLS", "incomingMediaSocketAddress[i] at index: " + i + " created and a receiver is created");
				// Resetting the counter gives each index its own three attempts.
				retries = 0;
			}else{
				Log.w("IncomingMediaSocketMTLS", "incomingMediaSocketAddress[i] at index: " + i + " is not created retrying again");
				try
				{
					tlsSockets[i].close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// retry the same index, up to three attempts, then go on to the next
				if(++retries < 3)
				{
					// Repeats this index. After the third failure, the slot keeps a closed
					// connection and a null receiver.
					i--;
				}
				else
				{
					retries = 0;
				}
			}
		}
		
		// running becomes true even when no connection succeeded.
		running = true;
		lastDummyTime = 0L;
		sendDummyPackets(mediaId);
	}

	public final void sendDummyPackets(int mediaId) throws IOException
	{
		// Nothing is sent unless running, with addresses present, and 10000 ms after
		// lastDummyTime, which both stop and create reset to 0.
		if(SIPProvider.incomingMediaSocketAddresses.size() == 0 || !running || System.currentTimeMillis() - lastDummyTime < 10000L)
		{
			return;
		}
		for(TlsConnection tlsSocket : tlsSockets)
		{
			if(tlsSocket == null || tlsSocket.isClosed())
			{
				continue;
			}
			Log.w("IncomingMediaSocketMTLS", "Sending dummy packet for: " + tlsSocket);
			String s = "" + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt() + RandomUtil.randomInt();
			int randomLength;
			if(SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength)
			{
				// The padding is min + randomInt() % (max - min) when max exceeds min, and exactly
				// min otherwise. For example, min 0 and max 64 give 0 to 63 for a non-negative
				// random value.
				randomLength = SIPProvider.getConfig().dialerMinRandomLength + RandomUtil.randomInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength);
			}
			else
			{
				randomLength = SIPProvider.getConfig().dialerMinRandomLength;
			}
			// Only the random text is passed; the media id and the padding length go to write()
			// as arguments.
			tlsSocket.write(s.getBytes(), 0, s.getBytes().length, mediaId, randomLength);
		}

		// The timestamp is set only after every live connection has been written.
		lastDummyTime = System.currentTimeMillis();
	}
}
