/*
 * Base64-encodes the SPS and PPS once, without line breaks, as H264Stream puts them into the
 * sprop-parameter-sets of its SDP line.
 */
package veg.mediacapture.sdk.streaming.mp4;

import android.util.Base64;

/**
 * The SPS and PPS of an H.264 stream.
 */
public class MP4Config {
	private final String mSPS;
	private final String mPPS;

	public MP4Config(byte[] sps, byte[] pps) {
		mSPS = Base64.encodeToString(sps, Base64.NO_WRAP);
		mPPS = Base64.encodeToString(pps, Base64.NO_WRAP);
	}

	public String getB64SPS() {
		return mSPS;
	}

	public String getB64PPS() {
		return mPPS;
	}
}
