/*
 * A single shared instance holds the MediaCaptureConfig; AbstractPacketizer's constructor reads
 * the reference once, so a later setConfig does not reach packetizers already built.
 */
package veg.mediacapture.sdk.streaming;

import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * Holds the config that the streams and packetizers read.
 */
public class SessionBuilder {
	private static final SessionBuilder sInstance = new SessionBuilder();
	private MediaCaptureConfig mConfig = new MediaCaptureConfig();

	public static SessionBuilder getInstance() {
		return sInstance;
	}

	public MediaCaptureConfig getConfig() {
		return mConfig;
	}

	public void setConfig(MediaCaptureConfig config) {
		mConfig = config;
	}
}
