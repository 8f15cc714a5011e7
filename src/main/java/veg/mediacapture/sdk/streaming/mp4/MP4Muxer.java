package veg.mediacapture.sdk.streaming.mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MLog;

/**
 * Writes H.264 frames into an MP4 file. The SPS and PPS (each after a start code) become the
 * track's csd-0 and csd-1; a frame with flag 2 finishes the file.
 */
public class MP4Muxer {
	public static final String TAG = "MP4Muxer";
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	private MediaMuxer mMuxer;
	private final MediaFormat mFormat;
	private int mTrack = -1;

	public MP4Muxer(String path, int width, int height) throws IOException {
		Log.v("=>MP4Muxer " + path + " " + width + "x" + height);
		mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		mFormat = MediaFormat.createVideoFormat("video/avc", width, height);
	}

	public void putSPS(ByteBuffer sps) {
		sps.rewind();
		mFormat.setByteBuffer("csd-0", sps);
	}

	public void putPPS(ByteBuffer pps) {
		pps.rewind();
		mFormat.setByteBuffer("csd-1", pps);
	}

	/** pts is in 90 kHz ticks. */
	public void putFrame(VideoFrame frame) {
		if (mMuxer == null) return;
		if (mTrack < 0) {
			mTrack = mMuxer.addTrack(mFormat);
			mMuxer.start();
		}
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		frame.framebuf.rewind();
		info.set(0, frame.framebuf.limit(), frame.pts * 1000 / 90,
				frame.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
		mMuxer.writeSampleData(mTrack, frame.framebuf, info);
		if ((frame.flags & 2) != 0) {
			Log.v("=putFrame last frame, finishing");
			mMuxer.stop();
			mMuxer.release();
			mMuxer = null;
		}
	}
}
