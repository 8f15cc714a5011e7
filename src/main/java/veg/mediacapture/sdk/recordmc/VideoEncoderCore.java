package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * One H.264 stream: a surface-input encoder, and the MP4 muxer that also takes the audio that
 * AudioEncoderCore hands on. Frames go to the internal callback while streaming and into the
 * MP4 file while recording.
 */
public class VideoEncoderCore {
	public static final String TAG = "VideoEncoderCore";
	public static final int LOG_LEVEL = 2;
	MLog	Log			= new MLog(TAG, LOG_LEVEL);

	private static final String MIME_TYPE = "video/avc";
	private static final int TIMEOUT_USEC = 10000;
	// Drain tries that wait for the end of stream before giving up on it.
	private static final int EOS_TRIES = 10;

	private int mWidth;
	private MediaCaptureConfig mConfig;
	private InternalDataCallback mCallback_internal;
	private MediaCodec mEncoder;
	private Surface mInputSurface;
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private MediaMuxer mMuxer = null;
	private int mVideoTrack = -1;
	private int mAudioTrack = -1;
	private boolean mMuxerStarted = false;
	// Only AAC gives the muxer an audio track, and only from AudioEncoderCore, which never feeds the trans encoder.
	private boolean mWaitAudio;

	public VideoEncoderCore(int width, int height, int bitRate, int frameRate, int iFrameInterval,
							Context context, MediaCaptureConfig config, InternalDataCallback callback_int,
							File outputFile, boolean isSec, boolean isTrans) throws IOException {
		Log.v("=>VideoEncoderCore " + width + "x" + height + " bitRate=" + bitRate + " frameRate=" + frameRate + " isSec=" + isSec + " isTrans=" + isTrans);
		mWidth = width;
		mConfig = config;
		mCallback_internal = callback_int;
		mWaitAudio = !isTrans && config.isCaptureAudio() && config.getAudioFormat().equals("audio/mp4a-latm");

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
		mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mInputSurface = mEncoder.createInputSurface();
		mEncoder.start();

		if (mConfig.isRecording()) {
			if (outputFile == null) {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
				outputFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
						"VID_" + timeStamp + (isSec ? "_sec" : isTrans ? "_trans" : "") + ".mp4");
			}
			Log.v("=VideoEncoderCore output=" + outputFile);
			mMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		Log.v("<=VideoEncoderCore");
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	public void setBitrate(int bitrate) {
		Log.v("=setBitrate " + bitrate);
		Bundle params = new Bundle();
		params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
		mEncoder.setParameters(params);
	}

	/**
	 * Hands on all pending encoder output. With endOfStream it signals the end of input first and
	 * waits a little for the encoder to return it.
	 */
	public void drainEncoder(boolean endOfStream) {
		if (endOfStream) {
			mEncoder.signalEndOfInputStream();
		}
		ByteBuffer[] outBuffers = mEncoder.getOutputBuffers();
		int eosTries = 0;
		while (true) {
			int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream || ++eosTries >= EOS_TRIES) break;
			} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outBuffers = mEncoder.getOutputBuffers();
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = mEncoder.getOutputFormat();
				Log.i("video enc. format=" + format);
				synchronized (this) {
					if (mMuxer != null && !mMuxerStarted) {
						mVideoTrack = mMuxer.addTrack(format);
						startMuxerIfReady();
					}
				}
			} else if (index >= 0) {
				ByteBuffer data = outBuffers[index];
				if (mBufferInfo.size != 0) {
					handOn(0, data, mBufferInfo);
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
						writeSample(mVideoTrack, data, mBufferInfo);
					}
				}
				mEncoder.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
			}
		}
	}

	/** The encoded audio track's format, from AudioEncoderCore before any audio frame. */
	public synchronized void putAudioFormat(MediaFormat format) {
		Log.v("=putAudioFormat " + format);
		if (mMuxer != null && !mMuxerStarted && mAudioTrack < 0) {
			mAudioTrack = mMuxer.addTrack(format);
			startMuxerIfReady();
		}
	}

	public void putAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		handOn(1, buffer, info);
		writeSample(mAudioTrack, buffer, info);
	}

	/** While streaming, the frame's valid bytes go to the internal callback (type 0 video, 1 audio). */
	private void handOn(int type, ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (mConfig.isStreaming() && mCallback_internal != null) {
			buffer.position(info.offset);
			buffer.limit(info.offset + info.size);
			mCallback_internal.OnMediaCodecFrame(type, mWidth, buffer, info);
		}
	}

	private void startMuxerIfReady() {
		if (mVideoTrack >= 0 && (mAudioTrack >= 0 || !mWaitAudio)) {
			Log.v("=startMuxer");
			mMuxer.start();
			mMuxerStarted = true;
		}
	}

	/** Frames that come before the muxer has started are dropped. */
	private synchronized void writeSample(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
		if (mMuxerStarted && track >= 0) {
			mMuxer.writeSampleData(track, buffer, info);
		}
	}

	public synchronized void release() {
		Log.v("=>release");
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
		if (mMuxer != null) {
			if (mMuxerStarted) {
				mMuxer.stop();
			}
			mMuxer.release();
			mMuxer = null;
			mMuxerStarted = false;
		}
		Log.v("<=release");
	}
}
