package veg.mediacapture.sdk.streaming;

import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * Handed in by the caller of a stream or packetizer.
 */
public interface MediaStreamCallback {
	void OnMediaFrameVideo(VideoFrame frame);
	void OnUpdateDuration(long ms, boolean b);
	void OnCameraDied();
}
