/*
 * Stores and reloads the timer state of DelayedMessageStateManager through an Android Bundle,
 * under three keys that the caller may choose or leave at their defaults. saveState(Bundle) writes
 * the pending flag, the elapsed time and the total time, recomputing elapsed from the start time
 * when pending. restoreState(Bundle) reads them back and, for a pending timer, shrinks the total
 * to what is left. The no-argument save and restore variants throw UnsupportedOperationException,
 * so only the Bundle overloads work on this class.
 */
package net.pelmera.usearch.state;

import android.os.Bundle;
import android.util.Log;

public class BundleDelayedMessageStateManager extends DelayedMessageStateManager {
	
	private static final String TAG = "BundleDelayedMessageStateManager";

	private static final String STATE_KEY_PENDING_DEFAULT = "_STATE_KEY_PENDING";
	private static final String STATE_KEY_ELAPSED_TIME_DEFAULT = "_STATE_KEY_ELAPSED_TIME";
	private static final String STATE_KEY_TOTAL_TIME_DEFAULT = "_STATE_KEY_TOTAL_TIME";
	
	/**
	 * Keys used in the Bundle; giving each instance its own keys lets several managers write into
	 * one Bundle without overwriting each other.
	 */
	private final String STATE_KEY_PENDING;
	private final String STATE_KEY_ELAPSED_TIME;
	private final String STATE_KEY_TOTAL_TIME;

	public BundleDelayedMessageStateManager(long repeatIntervalMs, String stateKeyPending, String stateKeyElapsedTime, String stateKeyTotalTime) {
		super(repeatIntervalMs);
		STATE_KEY_PENDING = stateKeyPending;
		STATE_KEY_ELAPSED_TIME = stateKeyElapsedTime;
		STATE_KEY_TOTAL_TIME = stateKeyTotalTime;
	}

	public BundleDelayedMessageStateManager(long repeatIntervalMs) {
		this(repeatIntervalMs, STATE_KEY_PENDING_DEFAULT, STATE_KEY_ELAPSED_TIME_DEFAULT, STATE_KEY_TOTAL_TIME_DEFAULT);
	}

	// ================ public methods ======================
	
	@Override
	public void restoreState() {
		throw new UnsupportedOperationException("Restore from file not supported in " + TAG);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Missing keys fall back to the defaults: not pending, elapsed -1, and total -1, which
			// setTotalTime stores as 0. Elapsed is set before total, so its cap is checked against
			// the total the object already holds, not the one being read.
			setPending(savedInstanceState.getBoolean(STATE_KEY_PENDING, STATE_PENDING_DEFAULT));
			setElapsedTime(savedInstanceState.getLong(STATE_KEY_ELAPSED_TIME, STATE_ELAPSED_TIME_DEFAULT));
			setTotalTime(savedInstanceState.getLong(STATE_KEY_TOTAL_TIME, STATE_TOTAL_TIME_DEFAULT));

			// A pending timer resumes with only what was left: total 60000 and elapsed 15000 give
			// remaining 45000 and a new total of 45000. The elapsed value is kept, and the start
			// time is not in the Bundle, so it is left untouched.
			if (getPending()) {
				setRemainingTime(getTotalTime() - getElapsedTime());
				setTotalTime(getTotalTime() - getElapsedTime());
			}
		} else {
			// No saved state, so return to the constructor defaults with the total equal to the
			// repeat interval.
			resetState();
		}
		
		Log.e(TAG, TAG + ".restoreState(): pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());
	}

	@Override
	public void saveState() {
		throw new UnsupportedOperationException("Save to file not supported in " + TAG);
	}

	@Override
	public void saveState(Bundle outState) {
		Log.e(TAG, TAG + ".saveState(): pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());

		// Stays -1 in the log when the timer is not pending.
		long currentTimeMillis = -1;
		
		outState.putBoolean(STATE_KEY_PENDING, getPending());
		
		// While pending, elapsed is measured from the start time to now and capped at the total by
		// setElapsedTime. A timer that is not pending saves its last elapsed value unchanged.
		if (getPending()) {
			currentTimeMillis = System.currentTimeMillis();
			setElapsedTime(currentTimeMillis - getStartTime());
		}

		outState.putLong(STATE_KEY_ELAPSED_TIME, getElapsedTime());
		outState.putLong(STATE_KEY_TOTAL_TIME, getTotalTime());
		
		Log.e(TAG, TAG + ".saveState(): pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime() + ", currentTimeMillis => " + currentTimeMillis);
	}
	
}
