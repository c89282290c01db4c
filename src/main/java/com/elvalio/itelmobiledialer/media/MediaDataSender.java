/*
 * Captures microphone audio on its own thread, encodes it in 10 ms frames, builds media packets
 * and sends them over a plain UDP socket or one of several stream or bypass senders. The
 * constructor starts the thread, which sets up buffers and then waits in the paused state until
 * resumeSending() clears paused and notifies pauseLock. Each loop pass either sends one DTMF event
 * as a burst or fills one voice packet, writes its header, may reshape, duplicate or pad it, and
 * hands every packet to sendPacket(). sendPacket() picks the transport from the SIPProvider config
 * on each call. Other threads steer the loop only through volatile flags and the synchronized
 * pause and resume methods.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * One instance owns one send loop for a single SIPProvider. packetBuffer and the three
 * DatagramPackets are created inside run(), so resumeSending() and updateSocketAddresses() depend
 * on the thread having got past its setup.
 */
public final class MediaDataSender extends Thread {
	/**
	 * Read once in the constructor. When true, every frame gets the fixed 0.5 gain factor and the
	 * config's terVoiceGain is ignored.
	 */
	private boolean voiceGainEnabled;
	/**
	 * Shared by voice and DTMF packets. It grows by one per voice packet and by the step counts of
	 * each DTMF event, and only its low 16 bits are ever written into a packet.
	 */
	int sequenceNumber = 1;
	/**
	 * Number of bytes at the front of each packet that the loop replaces with a configured, built
	 * or random header. Re-read from config in run() and on every resumeSending().
	 */
	private int rtpHeaderLength;

	/**
	 * Payload bytes in the packet being built, reset at the start of each packet. With byte saver
	 * on, it also includes the 2-byte sequence trailer by the time the packet is sent.
	 */
	private int payloadLength;

	/**
	 * Count of 80-sample frames per packet, each 10 ms at 8000 Hz. It also sets the pacing target,
	 * framesPerPacket * 10 - 5 ms.
	 */
	private int framesPerPacket;
	/**
	 * 1500 bytes, allocated in run(). The header sits at 0 and the payload at payloadOffset, and
	 * the spare room holds random placement copies and duplicate trailers.
	 */
	private byte[] packetBuffer;

	/**
	 * True from the start of run() until shutdownSending(). The outer loop and the frame loop both
	 * test it, so clearing it ends the current packet early.
	 */
	private volatile boolean running = false;
	private volatile boolean byteSaverEnabled = false;
	/**
	 * Starts true, so the thread parks right after setup and records nothing until the first
	 * resumeSending().
	 */
	private volatile boolean paused = true;
	/**
	 * -1 means no event pending. Values 0 to 9 are digits, 10 is '*' and 11 is '#'. The loop
	 * clears it after each event and on every wake from pause.
	 */
	private volatile int dtmfDigit = -1;
	/**
	 * Byte size of the ringback asset, set by loadRingbackTone(). The frame loop uses it to wrap
	 * its read position.
	 */
	private int ringbackLength = 0;
	private int holdMusicLength = 0;

	/**
	 * When true, the loop still reads the microphone and keeps its pacing, but sends
	 * suspendedPacket in place of the audio.
	 */
	private volatile boolean suspended = false;

	/**
	 * Wraps packetBuffer, so whatever the loop writes there is what goes out. Its length is set
	 * just before each send.
	 */
	private volatile DatagramPacket audioPacket;
	private volatile DatagramPacket suspendedPacket;
	private volatile DatagramPacket dummyPacket;

	/**
	 * Same size as packetBuffer. run() never writes audio into it, so suspended and filler packets
	 * carry whatever it holds.
	 */
	byte[] fillerBuffer;
	/**
	 * Start of the payload in packetBuffer: rtpHeaderLength when byte saver is on, otherwise 12.
	 */
	private int payloadOffset;
	private SIPProvider sipProvider;

	private final int maxPacketSize = 1500;
	/**
	 * Each sender is created lazily on first use. In sendPacket() each stream branch stops the
	 * other two stream senders before sending.
	 */
	private MediaSocketManagerUDP socialBypassSender = null;
	private MediaSocketManagerTCP tcpSender = null;
	private SocketManager tlsSender = null;
	private ConnectionAwareSocketManager socialSender = null;

	// Audio Related Interfaces
	private AudioRecord audioRecorder;
	/**
	 * Created on each wake from pause when the platform offers it, and released on pause and on
	 * shutdown.
	 */
	private AcousticEchoCanceler echoCanceler;

	private File ringbackFile = null;
	private File holdMusicFile = null;

	private OutputStream ringbackOutput = null;
	private OutputStream holdMusicOutput = null;
	boolean forceUdp;

	/**
	 * Starts the thread before returning. run() then loads the tone assets, allocates the buffers
	 * and parks until resumeSending().
	 */
	public MediaDataSender(SIPProvider sipProvider) {
		super("MediaDataSend");
		this.sipProvider = sipProvider;
		byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
		voiceGainEnabled = AudioGain.isEnabled();
		start();
	}


	int peakValue = Integer.MIN_VALUE;


	int minValue = Integer.MAX_VALUE;

	/**
	 * Synchronized together with getDtmfDigit(), on top of the volatile field, so the key handler
	 * and the loop see one value.
	 */
	private synchronized void setDtmfDigit(int digit) {
		dtmfDigit = digit;
	}

	/**
	 * Routes one packet by the current config, tested in this order: the canSendMedia gate, the
	 * forced-UDP latch, TLS, TCP or ETI-FREE, ETI-SOCIAL, the UDP social bypass, then the plain
	 * socket. The stream branches catch and print their own exceptions. Only socket.send's
	 * IOException reaches the caller, and run() catches it there.
	 */
	private void sendPacket(DatagramSocket socket, DatagramPacket packet)
			throws IOException {
		// When media may not be sent, the packet is dropped and the loop is paused after a 10 ms
		// sleep. run() then releases the recorder at its next pass and waits for resumeSending().
		if (SIPProvider.canSendMedia == false) {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			pauseSending();
			return;
		}

		// forceUdp is set only here and never cleared. Once a fixed-port TLS setup lacks a media
		// port, every later packet skips the three stream branches below.
		if (SIPProvider.getConfig().useFixedPortMedia == 1
				&& sipProvider.mediaPort == -1
				&& SIPProvider.getConfig().useTCPforRTP
				&& SIPProvider.getConfig().getCurrentMediaProtocol()
						.equalsIgnoreCase("TLS")) {
			forceUdp = true;
		}
		if (SIPProvider.getConfig().useTCPforRTP
				&& SIPProvider.getConfig().getCurrentMediaProtocol()
						.equalsIgnoreCase("TLS") && !forceUdp) {

			try {
				// With a known media port, switchPort is called on every TLS packet, not only when
				// the port changes.
				if (SIPProvider.mediaPorts.size() > 0
						&& SIPProvider.getConfig().useTCPforRTP
						&& SIPProvider.getConfig().getCurrentMediaProtocol()
								.equalsIgnoreCase("TLS")
						&& sipProvider.mediaPort != -1) {
					try {
						sipProvider.tlsMediaManager.switchPort(sipProvider.mediaPort);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Overwrites the first rtpHeaderLength bytes of the data of whichever packet is
				// passed in, after run() has already written its header. For audioPacket that data
				// is packetBuffer; for the suspended and filler packets it is their shared buffer.
				for (int i = 0; i < rtpHeaderLength; i++) {
					packet.getData()[i] = (byte) (Math.random() * 255);
				}
				// Only tlsSender stays active in TLS mode. A sender stopped by pauseSending() is
				// resumed here before it sends.
				if (tcpSender != null && !tcpSender.isStopped())
					tcpSender.stop();

				if (socialSender != null && !socialSender.isStopped())
					socialSender.stop();

				if (tlsSender == null) {
					tlsSender = new SocketManager(sipProvider);
				}
				if (tlsSender.isStopped())
					tlsSender.resume();
				tlsSender.send(packet);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (SIPProvider.getConfig().useTCPforRTP
				&& (SIPProvider.getConfig().getCurrentMediaProtocol()
						.equalsIgnoreCase("TCP")
				|| SIPProvider.getConfig().getCurrentMediaProtocol()
						.equalsIgnoreCase("ETI-FREE")) && !forceUdp) {
			// TCP and ETI-FREE share tcpSender. The port switch below runs only for TCP.
			try {
				if (SIPProvider.mediaPorts.size() > 0
						&& SIPProvider.getConfig().useTCPforRTP
						&& SIPProvider.getConfig().getCurrentMediaProtocol()
								.equalsIgnoreCase("TCP")
						&& sipProvider.mediaPort != -1) {
					try {
						sipProvider.tcpMediaManager.switchPort(sipProvider.mediaPort);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (tlsSender != null && !tlsSender.isStopped())
					tlsSender.stop();

				if (socialSender != null && !socialSender.isStopped())
					socialSender.stop();

				if (tcpSender == null) {
					tcpSender = new MediaSocketManagerTCP(sipProvider);
				}

				if (tcpSender.isStopped())
					tcpSender.resume();

				tcpSender.send(packet);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (SIPProvider.getConfig().useTCPforRTP
				&& SIPProvider.getConfig().getCurrentMediaProtocol()
						.equalsIgnoreCase("ETI-SOCIAL") && !forceUdp) {
			// ETI-SOCIAL uses socialSender with no port switch and no header rewrite.
			try {
				if (tlsSender != null && !tlsSender.isStopped())
					tlsSender.stop();

				if (tcpSender != null && !tcpSender.isStopped())
					tcpSender.stop();

				if (socialSender == null)
					socialSender = new ConnectionAwareSocketManager(sipProvider);

				if (socialSender.isStopped())
					socialSender.resume();

				socialSender.send(packet);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (SIPProvider.getConfig().enableSocialBypass == 1
				&& SIPProvider.getConfig().socialPacketSendingLimit > 0) {

			// Reached when no stream branch applies and the bypass is enabled with a positive
			// limit. sipProvider is told after each packet.
			if (socialBypassSender == null) {
				socialBypassSender = new MediaSocketManagerUDP(sipProvider);
			}
			socialBypassSender.send2(packet);
			sipProvider.onSocialPacketSent();

		} else {
			// With a null socket the packet is silently dropped.
			if (socket != null) {

				// For extensions 101 and 105, the destination is reported to sipProvider as the
				// media peer, and for 107 as the STUN peer, on every packet.
				if (SIPProvider.getConfig().encodeExtension.toString().equals("101")
						|| SIPProvider.getConfig().encodeExtension.toString()
								.equals("105"))
					sipProvider.updateMediaPeer(packet.getAddress(), packet.getPort());

				else if (SIPProvider.getConfig().encodeExtension.toString().equals(
						"107"))
					sipProvider.updateStunPeer((InetSocketAddress) packet.getSocketAddress());

				socket.send(packet); // send the packet
			}
		}
	}

	private synchronized int getDtmfDigit() {
		return dtmfDigit;
	}

	/**
	 * Reads the whole "rbt.g729" asset, sizing the buffer from available() and filling it with one
	 * read(). On IOException it returns null and ringbackLength keeps its earlier value, and a
	 * null buffer turns off the playRingback branch in run().
	 */
	private byte[] loadRingbackTone() {
		byte ringbackBuffer[];

		try (InputStream ringbackReader = sipProvider.context.getAssets()
				.open("rbt.g729")) {

			ringbackLength = ringbackReader.available();

			ringbackBuffer = new byte[ringbackLength];

			ringbackReader.read(ringbackBuffer);

			return ringbackBuffer;

		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Same pattern for "hold_music.g729". A null result turns off the hold branch in run().
	 */
	private byte[] loadHoldMusic() {
		byte holdMusicBuffer[];

		try (InputStream holdMusicReader = sipProvider.context.getAssets()
				.open("hold_music.g729")) {
			holdMusicLength = holdMusicReader.available();

			holdMusicBuffer = new byte[holdMusicLength];
			holdMusicReader.read(holdMusicBuffer);

			return holdMusicBuffer;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Synchronized with resumeSending() so the two do not interleave. Setting paused ends the
	 * frame loop early, the partly filled packet is still sent, and the next pass releases the
	 * recorder and waits. lastActivityTime = 0 stops duration updates. socialBypassSender is not
	 * stopped here.
	 */
	public final synchronized void pauseSending() {

		paused = true;
		lastActivityTime = 0;
		if (tlsSender != null && !tlsSender.isStopped())
			tlsSender.stop();

		if (tcpSender != null && !tcpSender.isStopped())
			tcpSender.stop();

		if (socialSender != null && !socialSender.isStopped())
			socialSender.stop();

	}

	/**
	 * '*' maps to 10 and '#' to 11. Any other char is stored as its offset from '0', so '0' to '9'
	 * give 0 to 9.
	 */
	public final void setDtmfKey(char dtmfKey) {
		if (dtmfKey == '*')
			setDtmfDigit(10);
		else if (dtmfKey == '#')
			setDtmfDigit(11);
		else
			setDtmfDigit(dtmfKey - '0');
	}

	/**
	 * Re-reads the per-call config and rewrites the header bytes in packetBuffer, so header
	 * settings take effect on every resume. packetBuffer must already exist; run() allocates it at
	 * its start.
	 */
	public final synchronized void resumeSending() {
		framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
		duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;
		rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();
		byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
		// Byte saver copies RTP_HEADER to the front and puts the payload right after it. Otherwise
		// the 12-byte layout keeps bytes 0, 1 and 8 to 11 fixed, and the loop fills bytes 2 to 7
		// with sequence and timestamp on each packet.
		if (byteSaverEnabled) {
			payloadOffset = rtpHeaderLength;
			if (rtpHeaderLength > 0) {
				ByteArray rtpHeader = SIPProvider.getConfig().RTP_HEADER;
				System.arraycopy(rtpHeader.arr, rtpHeader.offset, packetBuffer, 0, rtpHeaderLength);
			}
		} else {
			payloadOffset = 12;

			packetBuffer[0] = (byte) 0x80;
			packetBuffer[1] = (byte) 0x12;
			packetBuffer[8] = (byte) 0x19;
			packetBuffer[9] = (byte) 0x2e;
			packetBuffer[10] = (byte) 0x20;
			packetBuffer[11] = (byte) 0x4d;
		}

		// The bypass sender is made only when the bypass is enabled, no sender exists yet and RTP
		// is not carried over a stream.
		if (SIPProvider.getConfig().enableSocialBypass == 1
				&& socialBypassSender == null) {
			if (!SIPProvider.getConfig().useTCPforRTP
					&& !SIPProvider.getConfig().useTCPforRTP)
				socialBypassSender = new MediaSocketManagerUDP(sipProvider);
		}

		paused = false;
		// run() tests paused under pauseLock before it waits, so a resume while it is still
		// releasing the recorder is not lost.
		synchronized (pauseLock) {
			pauseLock.notify();
		}

		try {
			sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.i("timetesting",
				"MediaDataSend resume called time: "
						+ System.currentTimeMillis());
	}

	/**
	 * Points all three packets at sipProvider.mediaAddress. DTMF packets read mediaAddress fresh
	 * on each event, and run() also resets audioPacket's address on every wake.
	 */
	public final void updateSocketAddresses() {
		audioPacket.setSocketAddress(sipProvider.mediaAddress);
		suspendedPacket.setSocketAddress(sipProvider.mediaAddress);
		dummyPacket.setSocketAddress(sipProvider.mediaAddress);
	}

	/**
	 * Acts only while running. interrupt() breaks the wait on pauseLock (the catch and finally
	 * clear paused, then the running check breaks out) or a sleep. join() waits for the loop to
	 * end, so the releases below do not race with it.
	 */
	public final void shutdownSending() {

		if (running == true) {

			running = false;
			try {
				interrupt();
				join();
			} catch (Exception e) {
			}

			// The recorder is already null if the loop released it on pause. The resulting
			// exception is swallowed.
			try {
				audioRecorder.stop();
				audioRecorder.release();
				audioRecorder = null;
			} catch (Exception e) {
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if (echoCanceler != null) {
					echoCanceler.release();
					echoCanceler = null;
				}
			}

			// The stream senders are reset rather than stopped, and the bypass sender is stopped
			// only while the bypass is enabled.
			if (SIPProvider.getConfig().enableSocialBypass == 1
					&& socialBypassSender != null) {

				socialBypassSender.stop();
			}

			if (SIPProvider.getConfig().useTCPforRTP && tlsSender != null)
				tlsSender.reset();

			if (SIPProvider.getConfig().useTCPforRTP && tcpSender != null)
				tcpSender.reset();
		}
	}

	/**
	 * Monitor for the handoff between resumeSending()'s notify and the wait in run()'s paused
	 * branch.
	 */
	private final Object pauseLock = new Object();

	/**
	 * mediaStartTime is the base for the displayed call duration, and a non-zero lastActivityTime
	 * turns the updates on.
	 */
	public final void markStartTime() {
		mediaStartTime = lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Stops duration updates and leaves mediaStartTime as it is.
	 */
	public final void resetStartTime() {
		lastActivityTime = 0;
	}

	/**
	 * Capture and pacing go on while suspended, so resumeTransmission() brings audio back without
	 * restarting the recorder.
	 */
	public final void pauseTransmission() {
		suspended = true;
	}

	public final void resumeTransmission() {
		suspended = false;
	}

	/**
	 * Extra copies sent after each audio packet, read from config at start and on each resume.
	 */
	private int duplicateCount;
	private long frameStartTime, frameEndTime, mediaStartTime, lastDurationUpdate,
			elapsed;
	private StringBuilder durationText = new StringBuilder();
	byte scratchBuffer[] = new byte[2000];
	int bytesSent = 0;

	@Override
	public final void run() {

		// Raised to urgent audio priority so the blocking reads and the sends keep their 10 ms
		// cadence.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		running = true;

		framesPerPacket = SIPProvider.getConfig().OUTGOING_FRAME_PER_PACKET;
		duplicateCount = SIPProvider.getConfig().duplicateOutgoingPacket;
		rtpHeaderLength = SIPProvider.getConfig().getRtpHeaderLength();

		// Loaded once per thread. Play positions live in run() and carry over across pauses.
		byte ringbackBuffer[] = loadRingbackTone();
		byte holdMusicBuffer[] = loadHoldMusic();

		// Same header setup as resumeSending(); both must stay in step.
		packetBuffer = new byte[maxPacketSize];
		byteSaverEnabled = SIPProvider.getConfig().byteSaver > 0;
		if (byteSaverEnabled) {
			payloadOffset = rtpHeaderLength;
			if (rtpHeaderLength > 0) {
				ByteArray rtpHeader = SIPProvider.getConfig().RTP_HEADER;
				System.arraycopy(rtpHeader.arr, rtpHeader.offset, packetBuffer, 0, rtpHeaderLength);
			}
		} else {

			payloadOffset = 12;

			packetBuffer[0] = (byte) 0x80;
			packetBuffer[1] = (byte) 0x12;
			packetBuffer[8] = (byte) 0x19;
			packetBuffer[9] = (byte) 0x2e;
			packetBuffer[10] = (byte) 0x20;
			packetBuffer[11] = (byte) 0x4d;
		}
		DatagramSocket socket;
		AudioInterface audioInterface;
		// 80 samples is 10 ms of mono audio at 8000 Hz, one frame.
		short pcmBuffer[] = new short[80];

		socket = sipProvider.mediaSocket;
		fillerBuffer = new byte[packetBuffer.length];
		audioPacket = new DatagramPacket(packetBuffer, packetBuffer.length);
		// suspendedPacket and dummyPacket share fillerBuffer; only audioPacket carries the encoded
		// audio.
		suspendedPacket = new DatagramPacket(fillerBuffer, packetBuffer.length);
		dummyPacket = new DatagramPacket(fillerBuffer, packetBuffer.length);

		audioInterface = AudioInterface.getInstance();

		// packetsPerUpdate is the number of packets in about 500 ms; 2 frames per packet gives
		// 500 / 20 = 25.
		int packetsPerUpdate = 500 / (framesPerPacket * 10), timestamp = 909000, freq = 8000;
		// Byte offsets into the tone buffers, advanced 10 per frame and kept across pauses.
		int ringbackPos = 0, holdPos = 0;

		// Guards the modulo below. For example, framesPerPacket 60 gives 500 / 600 = 0, so the
		// value falls back to 2.
		if (packetsPerUpdate <= 0) {
			packetsPerUpdate = 2;
		}

		while (running) {
			try {
				if (paused) {

					// Frees the microphone while paused; a new recorder is built on every wake.
					if (audioRecorder != null) {
						// stopping audio recorder and setting to null
						audioRecorder.stop();
						audioRecorder.release();
						audioRecorder = null;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						if (echoCanceler != null) {
							echoCanceler.release();
							echoCanceler = null;
						}
					}

					// Only stream senders are stopped while paused. UDP needs no teardown.
					if (SIPProvider.getConfig().useTCPforRTP) {
						if (tlsSender != null) {
							tlsSender.stop();
						}
						if (tcpSender != null) {
							tcpSender.stop();
						}
					}
					// The while loop rechecks paused, so a wakeup while it is still set puts the
					// thread back to wait.
					try {

						synchronized (pauseLock) {
							while (paused)
								pauseLock.wait();

						}
					} catch (Exception e) {
					} finally {
						// Runs even on interrupt, so after shutdown's interrupt the running check
						// below is reached and ends the loop.
						paused = false;
					}
					Log.i("timetesting",
							"MediaDataSend wake from wait time: "
									+ System.currentTimeMillis());
					// Re-read on every wake, so a new mediaSocket or mediaAddress set on
					// sipProvider while paused is picked up here.
					socket = sipProvider.mediaSocket;
					audioPacket.setSocketAddress(sipProvider.mediaAddress);
					// A key pressed before the resume is dropped.
					setDtmfDigit(-1);
					if (!running)
						break;
					int bufferSize;
					int audioSource;
					
					// VOICE_COMMUNICATION from API 11, plain MIC before that.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;		//android default value 7
					} else {
						audioSource = MediaRecorder.AudioSource.MIC;
					}

					
					// Eight times the platform minimum, with a floor of 1600 bytes, which is 800
					// 16-bit samples or 100 ms at 8000 Hz. A minimum of 640 gives 5120.
					bufferSize = AudioRecord
							.getMinBufferSize(freq,
									AudioFormat.CHANNEL_IN_MONO,
									AudioFormat.ENCODING_PCM_16BIT) * 8;
					
					if (bufferSize < 1600)
					{
						bufferSize = 1600;
					}

					// A second try with twice the buffer size is made only when the first recorder
					// is still uninitialized.
					if (audioRecorder == null
							|| audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
						audioRecorder = new AudioRecord(audioSource,
								freq, AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, bufferSize);
					}
					if (audioRecorder == null
							|| audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
						if (audioRecorder != null)
							audioRecorder.release();
						audioRecorder = new AudioRecord(audioSource,
								freq, AudioFormat.CHANNEL_IN_MONO,
								AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
					}

					// Bound to this recorder's session, so it is made again on every wake.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						if (AcousticEchoCanceler.isAvailable()) {
							echoCanceler = AcousticEchoCanceler
									.create(audioRecorder.getAudioSessionId());
							if (echoCanceler != null
									&& !echoCanceler.getEnabled()) {
								echoCanceler.setEnabled(true);
							}
						}
					}
					
					audioRecorder.startRecording();
					

					// The stream sender for the current protocol is resumed up front. ETI-FREE and
					// ETI-SOCIAL are resumed lazily by sendPacket().
					if (!SIPProvider.getConfig().getCurrentMediaProtocol()
							.equalsIgnoreCase("UDP")
							&& SIPProvider.getConfig().useTCPforRTP) {
						if (SIPProvider.getConfig().getCurrentMediaProtocol()
								.equalsIgnoreCase("TLS")) {
							if (tlsSender == null)
								tlsSender = new SocketManager(sipProvider);
							tlsSender.resume();
						}

						if (SIPProvider.getConfig().getCurrentMediaProtocol()
								.equalsIgnoreCase("TCP")) {
							if (tcpSender == null) {
								tcpSender = new MediaSocketManagerTCP(
										sipProvider);
							}
							tcpSender.resume();
						}
					}
				}

				if (getDtmfDigit() != -1) {
					// 16 bytes: a 12-byte header plus 4 event bytes. Every packet of one event
					// carries the current voice timestamp, since it is not advanced in this path.
					// Byte 1 depends on dtmfPayloadType.
					byte packetArray[] = new byte[4 * 4];
					DatagramPacket dtmfPacket = new DatagramPacket(packetArray,
							packetArray.length);

					dtmfPacket.setSocketAddress(sipProvider.mediaAddress);

					packetArray[4] = (byte) ((timestamp >> 24) & 0xff);
					packetArray[5] = (byte) ((timestamp >> 16) & 0xff);
					packetArray[6] = (byte) ((timestamp >> 8) & 0xff);
					packetArray[7] = (byte) (timestamp & 0xff);

					packetArray[0] = (byte) 0x80;
					if (sipProvider.dtmfPayloadType == 96) {

						packetArray[1] = (byte) 0xe0;

					} else {
						packetArray[1] = (byte) 0xe5;
					}

					packetArray[8] = (byte) 0x19;
					packetArray[9] = (byte) 0x2e;
					packetArray[10] = (byte) 0x20;
					packetArray[11] = (byte) 0x4d;

					int dtmfStep = 1;

					// Sends back-to-back with no pacing until result[0] is not positive. For digit
					// 0 that is 13 packets: steps 1 to 3 share sequence S, steps 4 to 10 take S+1
					// to S+7, and steps 11 to 13 share S+8. Voice then resumes at S+9.
					do {
						int result[] = prepareNextDTMF(packetArray, dtmfStep, sequenceNumber);
						Log.d("DTMF", "prepareNextDTMF result: result[0]:"
								+ result[0] + " result[1]:" + result[1]
								+ " result[2]:" + result[2]);

						// The sequence number returned here is stored back in the field and
						// written to the header, so each packet carries its step's number.
						dtmfStep = result[1];
						sequenceNumber = result[2];
						packetArray[2] = (byte) ((sequenceNumber >> 8) & 0xff);
						packetArray[3] = (byte) (sequenceNumber & 0xff);

						if (result[0] > 0) {
							sendPacket(socket, dtmfPacket);
							Log.d("DTMF", "Sending DTMF");

						} else
							break;
					} while (true);
					setDtmfDigit(-1);
					// voice packets carry on after the end packets' number
					sequenceNumber++;
					// Skips the voice packet for this pass, so the timestamp does not advance for
					// the DTMF burst.
					continue;
				}
				frameStartTime = System.currentTimeMillis();
				payloadLength = 0;
				int frameNum = 0;
				frameLoop:
				for (; frameNum < framesPerPacket && running && paused == false; frameNum++) {
					// Blocks until 80 samples are available. This blocking is what mainly paces
					// the loop.
					audioRecorder.read(pcmBuffer, 0, 80);

					if (voiceGainEnabled) {
						AudioGain.apply(pcmBuffer, 0.5d);
					} else if (SIPProvider.getConfig().terVoiceGain > 1) {
						AudioGain.apply(pcmBuffer,
								SIPProvider.getConfig().terVoiceGain);
					}

					// Ringback bytes replace the encoder output when playRingback is set and the
					// asset loaded, or when isValidSigning returns 0. With a 1000-byte asset the
					// offsets run 0, 10, up to 990, then back to 0.
					if ((sipProvider.playRingback && ringbackBuffer != null)
							|| sipProvider
									.isValidSigning(sipProvider.getCallScreen()) == 0) {
						System.arraycopy(ringbackBuffer, ringbackPos,
								packetBuffer, payloadOffset + payloadLength,
								10);
						if (ringbackPos < (ringbackLength - 10))
							ringbackPos += 10;
						else
							ringbackPos = 0;

						payloadLength += 10;
					} else {
						// Hold music uses the same 10-bytes-per-frame copy and wrap as ringback.
						if (sipProvider.onHold && holdMusicBuffer != null) {
							System.arraycopy(holdMusicBuffer, holdPos,
									packetBuffer, payloadOffset + payloadLength,
									10);
							if (holdPos < (holdMusicLength - 10))
								holdPos += 10;
							else
								holdPos = 0;

							payloadLength += 10;
						} else {
							// Writes at the current payload end and returns the bytes written. A
							// return of 0 or 2 closes the packet, and the ++frameNum counts the
							// current frame because break skips the loop's own increment, so the
							// timestamp still covers it.
							int encodeResult = audioInterface.encode(pcmBuffer,
									packetBuffer, payloadOffset + payloadLength);

							switch (encodeResult) {
							case 0:
								// nothing encoded: count the frame and close this packet
								++frameNum;
								break frameLoop;

							case 10:
								payloadLength += 10;
								break;
							case 2:
								// short frame: count it and close this packet
								payloadLength += 2;
								++frameNum;
								break frameLoop;

							// The outer catch prints this and drops the packet; the next pass
							// starts a fresh one.
							default:
								throw new RuntimeException(
										"Unknown value returned by AudioInterface.encode");
							}
						}
					}
				}

				frameEndTime = System.currentTimeMillis();
				// The target is framesPerPacket * 10 - 5 ms. With 2 frames and 4 ms spent, it
				// sleeps 11 ms.
				if ((frameEndTime - frameStartTime) < (framesPerPacket * 10 - 5)) {
					try {
						Thread.sleep(framesPerPacket
								* 10
								- 5
								- (frameEndTime - frameStartTime));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Counts the payload only, before the sequence trailer is added.
				SIPProvider.sentPayloadBytes += payloadLength;
				// Byte saver appends the sequence as a 2-byte trailer, low byte first, and sends
				// no timestamp. Otherwise the sequence goes big-endian into bytes 2 to 3 and the
				// timestamp into bytes 4 to 7.
				if (byteSaverEnabled) {
					packetBuffer[rtpHeaderLength + payloadLength] = (byte) (sequenceNumber & 0xFF);
					packetBuffer[rtpHeaderLength + payloadLength + 1] = (byte) ((sequenceNumber >> 8) & 0xFF);
					payloadLength += 2;
				} else {
					packetBuffer[2] = (byte) ((sequenceNumber >> 8) & 0xff);
					packetBuffer[3] = (byte) (sequenceNumber & 0xff);

					packetBuffer[4] = (byte) ((timestamp >> 24) & 0xff);
					packetBuffer[5] = (byte) ((timestamp >> 16) & 0xff);
					packetBuffer[6] = (byte) ((timestamp >> 8) & 0xff);
					packetBuffer[7] = (byte) (timestamp & 0xff);
				}
				this.sequenceNumber++;

				// 80 samples per frame, so a full 2-frame packet adds 160.
				timestamp += frameNum * 80; // increase
											// timestamp

				if (lastActivityTime > 0
						&& (sequenceNumber % packetsPerUpdate == 0 || ((System
								.currentTimeMillis() - lastDurationUpdate) > 500))) {
					// Runs only after markStartTime(), when the sequence number is a multiple of
					// packetsPerUpdate or 500 ms have passed since the last update.
					lastDurationUpdate = System.currentTimeMillis();
					// For example, 3,725,000 ms formats as "1:02:05" and 75,000 ms as "01:15". The
					// hour field appears only above one hour.
					if ((lastDurationUpdate - mediaStartTime) > 500) {
						durationText.setLength(0);
						elapsed = lastDurationUpdate - mediaStartTime;
						if (elapsed > (1000 * 60 * 60)) {
							durationText.append(elapsed / (1000 * 60 * 60));
							durationText.append(':');
							elapsed = elapsed % (1000 * 60 * 60);
						}
						if (elapsed > (1000 * 60)) {
							if (elapsed / (1000 * 60) < 10)
								durationText.append('0');
							durationText.append(elapsed / (1000 * 60));
							durationText.append(':');
							elapsed = elapsed % (1000 * 60);
						} else {
							durationText.append("00:");
						}
						if (elapsed / 1000 < 10)
							durationText.append('0');
						durationText.append(elapsed / 1000);
						sipProvider.getCallScreen().setDuration(durationText.toString());

					}
				}
				// Keeps the packet size and pace of the stream but sends fillerBuffer's bytes
				// instead of the audio.
				if (suspended) {
					int packetSize = payloadOffset + payloadLength;
					suspendedPacket.setLength(packetSize);
					sendPacket(socket, suspendedPacket);

				} else {
					// With useOneByteSequence set, the last byte is dropped. Under byte saver that
					// is the high byte of the sequence trailer.
					int packetSize = payloadOffset + payloadLength;
					if (SIPProvider.getConfig().useOneByteSequence != 0) {
						packetSize--;
					}

					// Shifts the packet right by one, copies byte 1 into byte 0, stores the length
					// into byte 2, then copies the last two bytes to a random spot further on and
					// ends the packet there. Example: size 32 becomes 33, byte 2 = 30, and bytes
					// 31 to 32 go to 33 + r % 457. With r % 457 = 10 they land at 43 to 44, byte
					// 31 is zeroed and the size becomes 45. Bytes 33 to 42 keep whatever the
					// buffer held.
					if (SIPProvider.getConfig().randomOutgoingPacket == true) {
						System.arraycopy(packetBuffer, 0, packetBuffer, 1,
								packetSize);
						packetBuffer[0] = packetBuffer[2];

						packetBuffer[2] = (byte) ((packetSize - 2) & 0xff);
						packetSize++;

						int curPos = packetSize - 2;

						int nextPos = packetSize + RandomUtil.randomInt()
								% (490 - packetSize);

						packetBuffer[nextPos++] = packetBuffer[curPos++];
						packetBuffer[nextPos++] = packetBuffer[curPos++];

						packetBuffer[packetBuffer[2] + 1] = 0;

						packetSize = nextPos;
					}
					if (rtpHeaderLength > 3 && !SIPProvider.getConfig().useTCPforRTP)
						packetBuffer[3] = (byte) sequenceNumber;

					// Listed extensions build their own header in customHeader. It is padded with random
					// bytes up to rtpHeaderLength, and only that many bytes are copied in. With
					// any other extension the header bytes are simply random on every packet.
					if (!SIPProvider.getConfig().encodeExtension.isEmpty()
							&& (SIPProvider.getConfig().encodeExtension.toString()
									.equals("102")
									|| SIPProvider.getConfig().encodeExtension
											.toString().equals("103")
									|| SIPProvider.getConfig().encodeExtension
											.toString().equals("104")
									|| SIPProvider.getConfig().encodeExtension
											.toString().equals("105")
									|| SIPProvider.getConfig().encodeExtension
											.toString().equals("106")
									|| SIPProvider.getConfig().encodeExtension
											.toString().equals("107") || SIPProvider
									.getConfig().encodeExtension.toString()
									.equals("100")))
					{
						// Only the 102 builder is given a length: packetSize - rtpHeaderLength,
						// the payload plus any trailer. The 100 and 107 headers are copied
						// straight from RTP_HEADER.
						byte customHeader[] = new byte[500];
						int len = 0;
						if (SIPProvider.getConfig().encodeExtension.toString().equals(
								"100")
								|| SIPProvider.getConfig().encodeExtension.toString()
										.equals("107")) {

							byte stunHdr[] = SIPProvider.getConfig().RTP_HEADER
									.getBytes();
							System.arraycopy(stunHdr, 0, customHeader, 0,
									rtpHeaderLength);
							len = rtpHeaderLength;

						} else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("103"))
							len = SIPProvider.buildHeader103(customHeader);
						else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("104"))
							len = SIPProvider.buildHeader104(customHeader);
						else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("105"))
							len = SIPProvider.buildHeader105(customHeader);
						else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("106"))
							len = SIPProvider.buildHeader106(customHeader);
						else
							len = SIPProvider.buildHeader102(customHeader, packetSize - rtpHeaderLength);

						if (len < rtpHeaderLength) {
							for (; len < rtpHeaderLength;) {
								customHeader[len++] = (byte) (Math.random() * 255);

							}
						}
						System.arraycopy(customHeader, 0, packetBuffer, 0,
								rtpHeaderLength);
						// These write a big-endian length into bytes 2 to 3. For a 60-byte packet,
						// 102 writes 40 (0x00, 0x28) and 105 or 107 write 56 (0x00, 0x38).
						if (SIPProvider.getConfig().encodeExtension.toString().equals(
								"102")) {
							// adding rest of packet length
							if (rtpHeaderLength > 4) {
								packetBuffer[2] = (byte) (((packetSize - 20) >> 8) & 0xff);
								packetBuffer[3] = (byte) ((packetSize - 20) & 0xff);

							}
						} else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("105")) {
							if (rtpHeaderLength > 5) {
								packetBuffer[2] = (byte) (((packetSize - 4) >> 8) & 0xff);
								packetBuffer[3] = (byte) ((packetSize - 4) & 0xff);

							}
						} else if (SIPProvider.getConfig().encodeExtension.toString()
								.equals("107")) {
							if (rtpHeaderLength > 4) {
								packetBuffer[2] = (byte) (((packetSize - 4) >> 8) & 0xff);
								packetBuffer[3] = (byte) ((packetSize - 4) & 0xff);

							}
						}

					} else
						for (int i = 0; i < rtpHeaderLength; i++)
							packetBuffer[i] = (byte) (Math.random() * 255);

					// XOR comes last, so it covers the header and any reshaping. With key 0x5A a
					// byte 0x12 becomes 0x48, and XOR with the same key gives it back. With
					// rtpHeaderLength 0, byte 0 is not replaced and the first payload byte serves
					// as the key.
					if (SIPProvider.getConfig().useXorRTP != 0) {
						if (rtpHeaderLength > 0)
							packetBuffer[0] = (byte) (Math.random() * 255);// first byte holds the XOR key
						for (int i = 1; i < packetSize; i++)
							packetBuffer[i] = (byte) ((packetBuffer[i] ^ packetBuffer[0]) & 0xff);
					}

					// Set only after every reshaping step, since the random placement and the
					// dropped byte change packetSize.
					audioPacket.setLength(packetSize);

					sendPacket(socket, audioPacket);
					// Each copy gets a fresh trailer of randomInt() % 3 + 2 bytes, which is 2 to 4
					// for a non-negative value. The trailer counts up to 255 at the end, so with 3
					// bytes it reads 253, 254, 255.
					if (duplicateCount != 0) {
						for (int k = 0; k < duplicateCount; k++) {
							if (suspended) {
								sendPacket(socket, suspendedPacket);
							} else {
								int randomByteLength = RandomUtil.randomInt() % 3
										+ 2;
								int lastByte = packetBuffer[packetSize - 1] & 0xFF;
								// Rerolls when the packet's last byte would extend the run. If the
								// packet ended with 252 before a 3-byte trailer, the run counted
								// back from 255 would be 4 long, not 3.
								while (255 - randomByteLength == lastByte) {
									randomByteLength = RandomUtil.randomInt() % 3
											+ 2;
								}

								audioPacket.setLength(packetSize
										+ randomByteLength);

								for (int m = randomByteLength - 1, l = 0; m >= 0; m--, l++) {
									packetBuffer[packetSize + m] = (byte) (255 - l);
								}

								sendPacket(socket, audioPacket);
							}
						}
					}
					// Sent when nextInt() % 10 is below 2. The random data goes into a new array,
					// after which dummyPacket no longer shares fillerBuffer with suspendedPacket.
					if (SIPProvider.getConfig().sendDummyBigFrame != 0
							&& (RandomUtil.randomInt() % 10) < 2) {
						// sending some dummy data to make packet big

						int minVal = SIPProvider.getConfig().sendDummyBigFrame;
						// The minimum size comes from the config value, with up to 199 random
						// bytes added when randomInt() is non-negative.
						int dummyPacketSize = minVal
								+ (RandomUtil.randomInt() % 200);

						ByteArray dummyData = new ByteArray(dummyPacketSize);

						for (int k = 0; k < dummyPacketSize; k++) {
							dummyData.appendByte(RandomUtil.randomInt());

						}

						dummyPacket.setData(dummyData.arr);
						dummyPacket.setLength(dummyPacketSize);

						sendPacket(socket, dummyPacket);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static int defaultSendCount;

	// Fills bytes 12..15 (event, end flag, duration) for the current DTMF digit
	// and step; returns {send flag, next step, sequence number}.
	private int[] prepareNextDTMF(byte[] packetArray, int dtmfStep, int sequenceNumber) {
		// For each digit, steps 1 to 3 write the same bytes with no sequence bump, each middle
		// step raises bytes 14 to 15 and bumps the sequence, and the last three steps set byte 13
		// to 0x80 and share one number. Digits 6 to 9 end after step 10, digit 3 after 12, digit 0
		// after 13 and the rest after 11.
		switch (getDtmfDigit()) {
		case 0:
			if (dtmfStep > 13) {

				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x00;
				sequenceNumber++;
				break;
			case 10:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0xa0;
				sequenceNumber++;
				break;
			// Step 11 bumps the sequence once and falls into 12 and 13, which write the same end
			// packet.
			case 11:
				sequenceNumber++;
			case 12:
			case 13:
				packetArray[12] = (byte) 0;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 6;
				packetArray[15] = (byte) 0x40;
				break;
			// Steps below 1 return -1, which also ends run()'s loop, since it needs result[0] > 0.
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 1:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 1;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x00;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 2:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 2;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0xb0;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 3:
			if (dtmfStep > 12) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x00;
				sequenceNumber++;
				break;
			// Digit 3 has one more middle step than 1, 2, 4 and 5, so its end packets start at
			// step 10.
			case 10:
				sequenceNumber++;
			case 11:
			case 12:
				packetArray[12] = (byte) 3;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x50;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 4:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 4;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x00;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;

		case 5:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 5;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 5;
				packetArray[15] = (byte) 0x00;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;

		case 6:
			if (dtmfStep > 10) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			// Digits 6 to 9 have one fewer middle step, so their end packets start at step 8.
			case 8:
				sequenceNumber++;
			case 9:
			case 10:
				packetArray[12] = (byte) 6;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x10;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 7:
			if (dtmfStep > 10) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				sequenceNumber++;
			case 9:
			case 10:
				packetArray[12] = (byte) 7;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x10;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 8:
			if (dtmfStep > 10) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				sequenceNumber++;
			case 9:
			case 10:
				packetArray[12] = (byte) 8;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 9:
			if (dtmfStep > 10) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				sequenceNumber++;
			case 9:
			case 10:
				packetArray[12] = (byte) 9;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x10;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		// '*' has the same step layout as '#' and digits 1, 2, 4 and 5.
		case 10:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 10;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0xb0;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;
		case 11:
			if (dtmfStep > 11) {
				return new int[] { 0, dtmfStep, sequenceNumber };
			}
			switch (dtmfStep) {
			case 1:
			case 2:
			case 3:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0x40;
				break;
			case 4:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 1;
				packetArray[15] = (byte) 0xe0;
				sequenceNumber++;
				break;
			case 5:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 2;
				packetArray[15] = (byte) 0x80;
				sequenceNumber++;
				break;
			case 6:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0x20;
				sequenceNumber++;
				break;
			case 7:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 3;
				packetArray[15] = (byte) 0xc0;
				sequenceNumber++;
				break;
			case 8:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0x60;
				sequenceNumber++;
				break;
			case 9:
				sequenceNumber++;
			case 10:
			case 11:
				packetArray[12] = (byte) 11;
				packetArray[13] = (byte) 0x80;
				packetArray[14] = (byte) 4;
				packetArray[15] = (byte) 0xb0;
				break;
			default:

				return new int[] { -1, dtmfStep, sequenceNumber };
			}
			break;

		}

		// Reached only after a step wrote bytes 12 to 15; the next call handles the following
		// step.
		dtmfStep++;

		return new int[] { 1, dtmfStep, sequenceNumber };

	}

	/**
	 * Zero means duration updates are off. markStartTime() sets it, and pauseSending() and
	 * resetStartTime() clear it.
	 */
	private volatile long lastActivityTime = 0;
}
