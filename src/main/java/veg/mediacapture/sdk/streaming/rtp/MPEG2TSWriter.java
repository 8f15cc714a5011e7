package veg.mediacapture.sdk.streaming.rtp;

/**
 * An MPEG-2 TS writer that H264Packetizer starts and stops when one is assigned.
 */
public interface MPEG2TSWriter {
	void start();
	void stop();
}
