/*
 * A ring of the last 50 values keeps a running sum: each push subtracts the overwritten slot, and
 * average divides by the number pushed, capped at 50.
 */
package veg.mediacapture.sdk.streaming.rtp;

/**
 * Average of the most recent values pushed.
 */
public class Statistics {
	private static final int COUNT = 50;
	private final long[] mValues = new long[COUNT];
	private int mIndex = 0;
	private int mCount = 0;
	private long mSum = 0;

	public void push(long value) {
		mSum += value - mValues[mIndex];
		mValues[mIndex] = value;
		mIndex = (mIndex + 1) % COUNT;
		if (mCount < COUNT) mCount++;
	}

	public long average() {
		return mCount == 0 ? 0 : mSum / mCount;
	}
}
