package veg.mediacapture.sdk;

import android.util.Log;

/**
 * Logger with a fixed tag; messages below the given android.util.Log priority are dropped.
 */
public class MLog {
	private final String mTag;
	private final int mLevel;

	public MLog(String tag, int level) {
		mTag = tag;
		mLevel = level;
	}

	public void v(String msg) { if (mLevel <= Log.VERBOSE) Log.v(mTag, msg); }
	public void d(String msg) { if (mLevel <= Log.DEBUG) Log.d(mTag, msg); }
	public void i(String msg) { if (mLevel <= Log.INFO) Log.i(mTag, msg); }
	public void w(String msg) { if (mLevel <= Log.WARN) Log.w(mTag, msg); }
	public void e(String msg) { if (mLevel <= Log.ERROR) Log.e(mTag, msg); }
}
