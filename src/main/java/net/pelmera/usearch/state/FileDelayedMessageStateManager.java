/*
 * Stores the timer state of DelayedMessageStateManager in a small binary file at a fixed path,
 * written with DataOutputStream and read with DataInputStream. Each record is a boolean pending
 * flag followed by two longs, elapsed time and then total time, 17 bytes in all, and saveState,
 * resetState and restoreState all use this order. I/O failures are logged through ErrorLogUtils
 * and Log and are not rethrown. On a failed read the state falls back to resetState, which also
 * rewrites the file. The Bundle overloads throw UnsupportedOperationException.
 */
package net.pelmera.usearch.state;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.pelmera.usearch.util.ErrorLogUtils;

public class FileDelayedMessageStateManager extends DelayedMessageStateManager {

	private static final String TAG = "FileDelayedMessageStateManager";
	
	/**
	 * Path of the state file; resetState throws IllegalStateException when it is null or empty.
	 */
	private final String mFilePath;

	public FileDelayedMessageStateManager(String filePath, long repeatIntervalMs) {
		super(repeatIntervalMs);
		this.mFilePath = filePath;
		
		Log.e(TAG, TAG + ".FileDelayedMessageStateManager(): mFilePath => " + ((mFilePath == null) ? "(null)" : mFilePath));
	}

	// ================ public methods ======================
	
	public final String getFilePath() {
		return (mFilePath);
	}
	
	@Override
	public void restoreState() {
		File file = new File(getFilePath());
		
		Log.e(TAG, TAG + ".restoreState(): file.exists() => " + file.exists());
		
		// A missing file is first created with default values by resetState, so the read below
		// normally loads those defaults back rather than failing.
		if (!file.exists()) {
			resetState();
		} 
		
		DataInputStream dataInputStream = null;
		
		try {
			dataInputStream = new DataInputStream(new FileInputStream(file));
			// Fields are read in the order saveState writes them, and a truncated file ends in an
			// EOFException, which the IOException handler catches. Elapsed is set before total, so
			// its cap is the total held before this read.
			setPending(dataInputStream.readBoolean());
			setElapsedTime(dataInputStream.readLong());
			setTotalTime(dataInputStream.readLong());

			// A pending timer resumes with only what was left: a saved total of 60000 and elapsed
			// of 15000 give remaining 45000 and a new total of 45000. The start time is not in the
			// file and keeps its current value.
			if (getPending()) {
				setRemainingTime(getTotalTime() - getElapsedTime());
				setTotalTime(getTotalTime() - getElapsedTime());
			}
		} catch (FileNotFoundException e) {
			// Any read failure drops partial values by resetting, which also overwrites the file
			// with defaults.
			resetState();
			ErrorLogUtils.addErrorLog(TAG, TAG + ".restoreState()", e);
			Log.e(TAG, TAG + ".restoreState(): e.getMessage() => " + e.getMessage(), e);				
		} catch (IOException e) {
			resetState();
			ErrorLogUtils.addErrorLog(TAG, TAG + ".restoreState()", e);
			Log.e(TAG, TAG + ".restoreState(): e.getMessage() => " + e.getMessage(), e);			
		} catch (Exception e) {
			resetState();
			ErrorLogUtils.addErrorLog(TAG, TAG + ".restoreState()", e);
			Log.e(TAG, TAG + ".restoreState(): e.getMessage() => " + e.getMessage(), e);			
		} finally {
			// Closing the outer stream also closes the FileInputStream; close errors are ignored
			// because the values are already loaded.
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception e) {
				}
			}
		}
		
		Log.e(TAG, TAG + ".restoreState(): filePath => " + ((getFilePath() == null) ? "(null)" : getFilePath()) + ", pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());
	}

	@Override
	public void restoreState(Bundle bundle) {
		throw new UnsupportedOperationException("Restore from bundle not supported in " + TAG);
	}

	@Override
	public void saveState() {
		Log.e(TAG, TAG + ".saveState(): filePath => " + ((getFilePath() == null) ? "(null)" : getFilePath()) + ", pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());

		long currentTimeMillis = -1;
		DataOutputStream dataOutputStream = null;
		
		try {
			// FileOutputStream truncates any existing file, so a write that fails midway leaves a
			// short file that restoreState later treats as a read error.
			dataOutputStream = new DataOutputStream(new FileOutputStream(new File(getFilePath())));
			dataOutputStream.writeBoolean(getPending());
			
			// While pending, elapsed is recomputed as now minus the start time and capped at the
			// total before it is written. Otherwise the last elapsed value is written as is.
			if (getPending()) {
				currentTimeMillis = System.currentTimeMillis();
				setElapsedTime(currentTimeMillis - getStartTime());
			}

			dataOutputStream.writeLong(getElapsedTime());
			dataOutputStream.writeLong(getTotalTime());
		} catch (FileNotFoundException e) {
			// Write errors are only logged; the in-memory state, including any updated elapsed
			// time, stays as it is.
			ErrorLogUtils.addErrorLog(TAG, TAG + ".saveState()", e);
			Log.e(TAG, TAG + ".saveState(): e.getMessage() => " + e.getMessage(), e);	
		} catch (IOException e) {
			ErrorLogUtils.addErrorLog(TAG, TAG + ".saveState()", e);
			Log.e(TAG, TAG + ".saveState(): e.getMessage() => " + e.getMessage(), e);				
		} catch (Exception e) {
			ErrorLogUtils.addErrorLog(TAG, TAG + ".saveState()", e);
			Log.e(TAG, TAG + ".saveState(): e.getMessage() => " + e.getMessage(), e);			
		} finally {
			// Closing releases the file handle; errors from close are ignored.
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (Exception e) {
				}
			}
		}

		Log.e(TAG, TAG + ".saveState(): filePath => " + ((getFilePath() == null) ? "(null)" : getFilePath()) + ", pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime() + ", currentTimeMillis => " + currentTimeMillis);		
	}

	@Override
	public void saveState(Bundle outState) {
		throw new UnsupportedOperationException("Save to bundle not supported in " + TAG);
	}	
	
	@Override
	public void resetState() {
		Log.e(TAG, TAG + ".resetState(): filePath => " + ((getFilePath() == null) ? "(null)" : getFilePath()) + ", pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());
		
		// A null or empty path names no file, so the reset is refused with an exception instead of
		// writing.
		if ((getFilePath() != null) && !TextUtils.isEmpty(getFilePath())) {
			DataOutputStream dataOutputStream = null;
			
			try {
				// The in-memory defaults are restored before writing, so they apply even if the
				// file cannot be written. The record written is false, -1 and the repeat interval.
				super.resetState();
				dataOutputStream = new DataOutputStream(new FileOutputStream(new File(getFilePath())));
				dataOutputStream.writeBoolean(getPending());
				dataOutputStream.writeLong(getElapsedTime());
				dataOutputStream.writeLong(getTotalTime());
			} catch (FileNotFoundException e) {
				ErrorLogUtils.addErrorLog(TAG, TAG + ".resetState()", e);
				Log.e(TAG, TAG + ".resetState(): e.getMessage() => " + e.getMessage(), e);	
			} catch (IOException e) {
				ErrorLogUtils.addErrorLog(TAG, TAG + ".resetState()", e);
				Log.e(TAG, TAG + ".resetState(): e.getMessage() => " + e.getMessage(), e);				
			} catch (Exception e) {
				ErrorLogUtils.addErrorLog(TAG, TAG + ".resetState()", e);
				Log.e(TAG, TAG + ".resetState(): e.getMessage() => " + e.getMessage(), e);			
			} finally {
				if (dataOutputStream != null) {
					try {
						dataOutputStream.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			throw new IllegalStateException("file path is null in " + TAG + " resetState");
		}

		Log.e(TAG, TAG + ".resetState(): filePath => " + ((getFilePath() == null) ? "(null)" : getFilePath()) + ", pending => " + getPending() + ", startTime => " + getStartTime() + ", elapsedTime => " + getElapsedTime() + ", remainingTime => " + getRemainingTime() + ", totalTime => " + getTotalTime());		
	}
	
}
