package veg.mediacapture.sdk.streaming;

import android.os.SystemClock;

/**
 * Times the running clip; MediaStream marks its start and stop.
 */
public class Session {
	private static long sClipStart = -1;	// elapsedRealtime in ms, -1 when no clip runs

	/** How long, in seconds, the running clip has lasted; 0 when none runs. */
	public static int GetClipin() {
		return sClipStart < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - sClipStart) / 1000);
	}

	static void clipStarted() {
		sClipStart = SystemClock.elapsedRealtime();
	}

	static void clipStopped() {
		sClipStart = -1;
	}
}
