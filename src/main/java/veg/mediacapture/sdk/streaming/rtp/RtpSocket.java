package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Sends RTP packets (RFC 3550): version 2, payload type 96, a random SSRC. The packetizer writes
 * the payload after the 12-byte header of the shared buffer.
 */
public class RtpSocket {
	public static final int MTU = 1500;
	private static final int PAYLOAD_TYPE = 96;

	private final DatagramSocket mSocket;
	private final byte[] mBuffer = new byte[MTU];
	private final DatagramPacket mPacket = new DatagramPacket(mBuffer, MTU);
	private int mSeq;
	private boolean mMarker = false;

	public RtpSocket() throws IOException {
		mSocket = new DatagramSocket();
		Random random = new Random();
		mSeq = random.nextInt(0x10000);
		mBuffer[0] = (byte) 0x80;
		setLong(random.nextInt(), 8, 12);
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	public void setDestination(InetAddress dest, int dport) {
		mPacket.setAddress(dest);
		mPacket.setPort(dport);
	}

	/** The 32-bit RTP timestamp of the next packets. */
	public void updateTimestamp(long timestamp) {
		setLong(timestamp, 4, 8);
	}

	/** Sets the marker bit on the next packet only. */
	public void markNextPacket() {
		mMarker = true;
	}

	/** Sends the first length bytes of the buffer, header included. */
	public void send(int length) throws IOException {
		mSeq = (mSeq + 1) & 0xFFFF;
		setLong(mSeq, 2, 4);
		mBuffer[1] = (byte) (mMarker ? 0x80 | PAYLOAD_TYPE : PAYLOAD_TYPE);
		mMarker = false;
		mPacket.setLength(length);
		mSocket.send(mPacket);
	}

	public void close() {
		mSocket.close();
	}

	private void setLong(long n, int begin, int end) {
		for (end--; end >= begin; end--) {
			mBuffer[end] = (byte) n;
			n >>= 8;
		}
	}
}
