/*
 * Holds what every packetizer shares: an RtpSocket and its send buffer, the input stream to read,
 * the callback, and optional H.264 parameter sets and MP4 muxers for subclasses to use.
 * MediaStream hands in the input stream just before start, while setDestination and setCallback
 * can come at any time and pass straight through to the socket or field.
 */
package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStreamCallback;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxer;

/**
 * Base of the packetizers: reads a stream and sends it as RTP through an RtpSocket.
 */
public abstract class AbstractPacketizer {
	protected RtpSocket socket;
	protected InputStream is = null;
	protected byte[] buffer;
	protected long ts = 0;				// ms
	protected int m_state = 0;			// 0 stopped, 1 paused, 2 playing
	protected MediaStreamCallback media_callback = null;
	protected MediaCaptureConfig mConfigMain;
	protected MP4Config mconfig = null;
	protected MP4Muxer mp4muxHRV = null;
	protected MP4Muxer mp4muxLRV = null;
	protected int mbitrate = 0;

	public AbstractPacketizer() throws IOException {
		socket = new RtpSocket();
		// The socket's own array: payload written here after the 12-byte RTP header is exactly
		// what send transmits.
		buffer = socket.getBuffer();
		mConfigMain = SessionBuilder.getInstance().getConfig();
	}

	public void setInputStream(InputStream is) {
		this.is = is;
	}

	public void setDestination(InetAddress dest, int dport) {
		socket.setDestination(dest, dport);
	}

	public void setCallback(MediaStreamCallback callback) {
		media_callback = callback;
	}

	public void setMP4Config(MP4Config config) {
		mconfig = config;
	}

	public MP4Config getMP4Config() {
		return mconfig;
	}

	public void setMuxers(MP4Muxer hrv, MP4Muxer lrv) {
		mp4muxHRV = hrv;
		mp4muxLRV = lrv;
	}

	public abstract void start(long ms_start_time) throws IOException;

	public abstract void stop();

	/**
	 * length counts the 12-byte header, so a payload of n bytes goes out with send(12 + n).
	 */
	protected void send(int length) throws IOException {
		socket.send(length);
	}
}
