package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.rtp.AbstractPacketizer;

/**
 * A stream recorded with MediaRecorder; while it streams, its packetizer sends what the recorder
 * writes.
 */
public abstract class MediaStream {
	protected static final String TAG = "MediaStream";
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	protected Context mContext;
	protected MediaCaptureConfig mConfig;
	protected MediaRecorder mMediaRecorder;
	protected AbstractPacketizer mPacketizer = null;
	protected int mode = 0;
	protected boolean mModeDefaultWasUsed = false;
	protected MediaStreamCallback media_callback = null;
	private boolean mStreaming = false;
	private String mFileName = null;
	private int mDestinationPort = 0;

	public MediaStream(Context context) {
		mContext = context;
		mMediaRecorder = new MediaRecorder();
	}

	public void setCallback(MediaStreamCallback callback) {
		media_callback = callback;
		if (mPacketizer != null) mPacketizer.setCallback(callback);
	}

	public void setDestination(InetAddress dest, int dport) {
		mDestinationPort = dport;
		if (mPacketizer != null) mPacketizer.setDestination(dest, dport);
	}

	public int getDestinationPort() {
		return mDestinationPort;
	}

	public AbstractPacketizer getPacketizer() {
		return mPacketizer;
	}

	public boolean isStreaming() {
		return mStreaming;
	}

	public void prepare(String file_name) throws IllegalStateException, IOException {
		Log.v("=>prepare " + file_name);
		mFileName = file_name;
		mMediaRecorder.setOutputFile(file_name);
		mMediaRecorder.prepare();
	}

	/** Starts recording and, with a packetizer, sends what the recorder writes. */
	public synchronized void start() throws IllegalStateException, IOException {
		Log.v("=>start");
		mMediaRecorder.start();
		mStreaming = true;
		Session.clipStarted();
		if (mPacketizer != null) {
			mPacketizer.setInputStream(new FileInputStream(mFileName));
			mPacketizer.start(SystemClock.elapsedRealtime());
		}
	}

	public synchronized void stop() {
		if (!mStreaming) return;
		Log.v("=>stop");
		if (mPacketizer != null) mPacketizer.stop();
		try {
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			Log.e("MediaRecorder stop failed: " + e.getMessage());
		}
		mStreaming = false;
		Session.clipStopped();
	}

	public void release() {
		mMediaRecorder.release();
	}

	public abstract String generateSessionDescription() throws IllegalStateException, IOException;
}
