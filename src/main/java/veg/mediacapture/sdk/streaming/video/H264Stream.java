/*
 * Sets the recorder to H.264 and attaches an H264Packetizer, then builds the SDP media lines from
 * the port given to setDestination and the packetizer's parameter sets.
 */
package veg.mediacapture.sdk.streaming.video;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.IOException;

import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.rtp.H264Packetizer;

/**
 * Camera or screen video recorded as H.264 and sent as RTP by an H264Packetizer.
 */
public class H264Stream extends VideoStream {

	public H264Stream(Context context) throws IOException {
		super(context);
		init();
	}

	public H264Stream(int cameraID, Context context) throws IOException {
		super(cameraID, context);
		init();
	}

	private void init() throws IOException {
		setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mPacketizer = new H264Packetizer();
	}

	/** The SDP media description of the stream. */
	@Override
	public String generateSessionDescription() throws IllegalStateException, IOException {
		MP4Config config = mPacketizer.getMP4Config();
		// With no MP4Config the fmtp line ends after packetization-mode=1; with one it adds the
		// SPS and PPS, comma separated. Payload type 96 matches the one RtpSocket writes.
		return "m=video " + getDestinationPort() + " RTP/AVP 96\r\n" +
				"a=rtpmap:96 H264/90000\r\n" +
				"a=fmtp:96 packetization-mode=1" +
				(config != null ? ";sprop-parameter-sets=" + config.getB64SPS() + "," + config.getB64PPS() : "") +
				"\r\n";
	}
}
