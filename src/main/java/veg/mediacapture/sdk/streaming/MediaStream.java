package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.rtp.AbstractPacketizer;

/**
 * A stream recorded with MediaRecorder; while it streams, its packetizer sends what the recorder
 * writes, as the recorder writes it.
 */
public abstract class MediaStream {
	protected static final String TAG = "MediaStream";
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG, LOG_LEVEL);
	// How long a read at the end of the recorder's file waits before it looks again.
	private static final int WAIT_MS = 10;

	protected Context mContext;
	protected MediaCaptureConfig mConfig;
	protected MediaRecorder mMediaRecorder;
	protected AbstractPacketizer mPacketizer = null;
	protected int mode = 0;
	protected boolean mModeDefaultWasUsed = false;
	protected MediaStreamCallback media_callback = null;
	private volatile boolean mStreaming = false;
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
			// The recorder is still writing the file: at its end a read waits for the next bytes
			// while the stream is streaming. The packetizer's stop() closes it, which ends the wait.
			mPacketizer.setInputStream(new FileInputStream(mFileName) {
				@Override public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				@Override public int read(byte[] b, int off, int len) throws IOException {
					int n;
					while ((n = super.read(b, off, len)) < 0 && mStreaming) {
						try {
							Thread.sleep(WAIT_MS);
						} catch (InterruptedException e) {
							throw new InterruptedIOException();
						}
					}
					return n;
				}
			});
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
