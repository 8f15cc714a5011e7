package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * One H.264 frame. flags: 4 SPS/PPS, 2 last frame before a pause.
 */
public class VideoFrame {
	public ByteBuffer framebuf;
	public int flags;
	public boolean is_key;
	public int frame_size;
	public int frame_num;
	public long pts;

	public VideoFrame() {
	}

	public VideoFrame(VideoFrame frame) {
		framebuf = frame.framebuf;
		flags = frame.flags;
		is_key = frame.is_key;
		frame_size = frame.frame_size;
		frame_num = frame.frame_num;
		pts = frame.pts;
	}
}
