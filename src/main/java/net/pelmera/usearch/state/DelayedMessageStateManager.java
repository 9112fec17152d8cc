/*
 * Holds the timing state of a repeating delayed message: a pending flag, start, elapsed, remaining
 * and total times in milliseconds, and a fixed repeat interval. The setters clamp their input, so
 * elapsed never exceeds the total held at that moment, and remaining and total never go below
 * zero. Subclasses decide where the state is saved and restored by implementing the abstract
 * Bundle and no-argument overloads.
 */
package net.pelmera.usearch.state;

import android.os.Bundle;
import android.util.Log;

public abstract class DelayedMessageStateManager {

	private static final String TAG = "DelayedMessageStateManager";

	/**
	 * Times default to -1; the total instead starts from the repeat interval.
	 */
	protected static final boolean STATE_PENDING_DEFAULT = false;
	protected static final long STATE_START_TIME_DEFAULT = -1;
	protected static final long STATE_ELAPSED_TIME_DEFAULT = -1;
	protected static final long STATE_REMAINING_TIME_DEFAULT = -1;
	protected static final long STATE_TOTAL_TIME_DEFAULT = -1;

	private boolean mPending;
	private long mStartTime;
	private long mElapsedTime;
	private long mRemainingTime;
	private long mTotalTime;
	private long mRepeatIntervalMs;

	public DelayedMessageStateManager(long repeatIntervalMs) {
		this.mRepeatIntervalMs = repeatIntervalMs;

		this.mPending = STATE_PENDING_DEFAULT;
		this.mStartTime = STATE_START_TIME_DEFAULT;
		this.mElapsedTime = STATE_ELAPSED_TIME_DEFAULT;
		this.mRemainingTime = STATE_REMAINING_TIME_DEFAULT;
		// The total begins as one full repeat interval, the same value that resetState restores.
		this.mTotalTime = mRepeatIntervalMs;
		
		Log.e(TAG, TAG + ".DelayedMessageStateManager(): mRepeatIntervalMs => " + mRepeatIntervalMs + ", mPending => " + mPending + ", mStartTime => " + mStartTime + ", mElapsedTime => " + mElapsedTime + ", mRemainingTime => " + mRemainingTime + ", mTotalTime => " + mTotalTime);
	}

	// ================ public methods ======================

	public boolean getPending() {
		return mPending;
	}

	public void setPending(boolean pending) {
		this.mPending = pending;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long startTime) {
		this.mStartTime = startTime;
	}

	public long getElapsedTime() {
		return mElapsedTime;
	}

	/**
	 * The cap uses the total at call time: with total 60000, an elapsed of 75000 is stored as
	 * 60000. There is no lower bound, so -1 is kept as is.
	 */
	public void setElapsedTime(long elapsedTime) {
		if (elapsedTime > getTotalTime()) {
			this.mElapsedTime = getTotalTime();
		} else {
			this.mElapsedTime = elapsedTime;
		}
	}

	public long getRemainingTime() {
		return mRemainingTime;
	}

	/**
	 * Negative values, such as a total minus a larger elapsed time, are stored as 0.
	 */
	public void setRemainingTime(long remainingTime) {
		if (remainingTime < 0) {
			this.mRemainingTime = 0;
		} else {
			this.mRemainingTime = remainingTime;
		}
	}

	public long getTotalTime() {
		return mTotalTime;
	}

	public void setTotalTime(long totalTime) {
		if (totalTime < 0) {
			this.mTotalTime = 0;
		} else {
			this.mTotalTime = totalTime;
		}
	}

	public long getRepeatIntervalMs() {
		return mRepeatIntervalMs;
	}

	/**
	 * Puts every field back to the values the constructor sets; the repeat interval itself never
	 * changes after construction.
	 */
	public void resetState() {
		this.mPending = STATE_PENDING_DEFAULT;
		this.mStartTime = STATE_START_TIME_DEFAULT;
		this.mElapsedTime = STATE_ELAPSED_TIME_DEFAULT;
		this.mRemainingTime = STATE_REMAINING_TIME_DEFAULT;
		this.mTotalTime = mRepeatIntervalMs;
		
		Log.e(TAG, TAG + ".resetState(): mRepeatIntervalMs => " + mRepeatIntervalMs + ", mPending => " + mPending + ", mStartTime => " + mStartTime + ", mElapsedTime => " + mElapsedTime + ", mRemainingTime => " + mRemainingTime + ", mTotalTime => " + mTotalTime);
	}

	// abstract methods
	public abstract void restoreState();

	public abstract void restoreState(Bundle bundle);

	public abstract void saveState();

	public abstract void saveState(Bundle bundle);

}
