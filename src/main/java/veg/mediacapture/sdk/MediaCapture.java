/*
 * Keeps SDK-wide logging and formatting helpers and one shared audio reader. The first full
 * startAudioShare call opens an AudioRecord and a thread that reads it in a loop, and every
 * registered MediaCaptureCallback receives each read. Callbacks join through either
 * startAudioShare overload and leave through stopAudioShare. When the last one leaves, the thread
 * is stopped and the recorder released, so the next full startAudioShare opens a new one.
 */
package veg.mediacapture.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SDK-wide helpers, and the audio share: one AudioRecord whose reads go to every registered
 * MediaCaptureCallback.
 */
public class MediaCapture {
	public static final String TAG = "MediaCapture";
	/**
	 * 2 is android.util.Log.VERBOSE, so MLog passes every message through.
	 */
	public static final int LOG_LEVEL = 2;
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	private static boolean mAudioShare = false;
	private static int mAudioShare_Source = 0;
	private static AudioRecord mAudioShare_Record = null;
	private static Thread mAudioShare_Thread = null;
	private static int mAudioShare_SampleRate = 0;
	private static int mAudioShare_Channels = 0;
	private static int mAudioShare_BufferSize = 0;
	/**
	 * Copy-on-write so the reader thread can loop over it while callers add or remove callbacks
	 * without a lock; duplicates are kept, and remove drops one occurrence.
	 */
	private static final List<MediaCaptureCallback> mAudioShare_callbacks = new CopyOnWriteArrayList<>();

	/** Formats seconds as HH:MM:SS. */
	public static String get_clip_str2(long seconds) {
		// For example 3725 gives 01:02:05; 100 hours or more print with more than two digits.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}

	public static boolean isAudioShare() { return mAudioShare; }
	public static void setAudioShare(boolean audioShare) { mAudioShare = audioShare; }
	public static int getAudioShare_Source() { return mAudioShare_Source; }
	public static void setAudioShare_Source(int source) { mAudioShare_Source = source; }
	/** The running share's values; 0 when none runs. */
	public static int getAudioShare_SampleRate() { return mAudioShare_SampleRate; }
	public static int getAudioShare_Channels() { return mAudioShare_Channels; }
	public static int getAudioShare_BufferSize() { return mAudioShare_BufferSize; }

	/**
	 * Opens the shared AudioRecord and its reader thread on the first call; every call adds the
	 * callback.
	 */
	public static synchronized void startAudioShare(int source, int sampleRate, int channelConfig,
			int encoding, final int bufferSize, MediaCaptureCallback callback) {
		Log.v("=>startAudioShare source=" + source + " sampleRate=" + sampleRate + " bufferSize=" + bufferSize);
		// Later calls while a share runs keep the first call's source, rate, format and size, and
		// only add their callback.
		if (mAudioShare_Record == null) {
			final AudioRecord record = new AudioRecord(source, sampleRate, channelConfig, encoding, bufferSize);
			mAudioShare_Record = record;
			mAudioShare_SampleRate = sampleRate;
			mAudioShare_Channels = (channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
			mAudioShare_BufferSize = bufferSize;
			record.startRecording();
			mAudioShare_Thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// One direct buffer is reused for every read, so each callback must take what
					// it needs before returning.
					ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize);
					while (!Thread.interrupted()) {
						buf.clear();
						int len = record.read(buf, bufferSize);
						// Zero or negative results (error codes) are skipped and the loop reads
						// again.
						if (len <= 0) continue;
						buf.limit(len);
						// Microsecond timestamp taken after the read returns; every callback sees
						// the same value.
						long pts = System.nanoTime() / 1000;
						for (MediaCaptureCallback cb : mAudioShare_callbacks) {
							cb.OnCaptureReceiveData(buf, 1, len, pts);
						}
					}
				}
			});
			mAudioShare_Thread.start();
		}
		startAudioShare(callback);
	}

	/** Joins the share already running. */
	public static void startAudioShare(MediaCaptureCallback callback) {
		mAudioShare_callbacks.add(callback);
	}

	/** Removes the callback; the last one stops the reader thread and releases the AudioRecord. */
	public static synchronized void stopAudioShare(MediaCaptureCallback callback) {
		mAudioShare_callbacks.remove(callback);
		// Returns while other callbacks remain, or when no recorder was opened.
		if (!mAudioShare_callbacks.isEmpty() || mAudioShare_Record == null) return;
		Log.v("=>stopAudioShare release");
		mAudioShare_Thread.interrupt();
		try {
			// Waits for the reader to leave its loop before the recorder is stopped and released;
			// if this wait is interrupted, the flag is restored and release goes ahead.
			mAudioShare_Thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mAudioShare_Record.stop();
		mAudioShare_Record.release();
		mAudioShare_Record = null;
		mAudioShare_Thread = null;
		mAudioShare_SampleRate = mAudioShare_Channels = mAudioShare_BufferSize = 0;
	}
}
