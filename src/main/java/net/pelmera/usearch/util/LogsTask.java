/*
 * Runs one background worker thread that, on request, starts logcat and forwards each output line
 * to ErrorLogUtils as a message-only error log. getInstance lazily creates the single instance,
 * whose constructor starts the thread; the thread waits on the instance monitor until handleTask
 * increments pendingTasks and notifies it. interrupt sets a flag that stops the current read loop,
 * and quit also sets done and notifies so a waiting thread leaves its loop. Forwarded lines are
 * saved only when the debug-info setting checked by ErrorLogUtils allows it.
 */
package net.pelmera.usearch.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LogsTask implements Runnable {
	
	public static final String TAG = "LogsTask";

	/**
	 * done ends the worker loop, interrupted stops reading the current logcat stream, and
	 * pendingTasks counts handleTask calls the worker has not yet taken; all three are changed
	 * under the instance lock.
	 */
	private boolean done;
	private boolean interrupted;
	private int pendingTasks;
    private static LogsTask instance = null;
    private Thread mThread = null;
	
	private LogsTask() {
		this.done           = false;
		this.interrupted    = false;
		this.pendingTasks   = 0;
		
		// The worker runs from the moment the instance exists; a handleTask call made before it
		// reaches wait is kept in pendingTasks, so the worker then skips waiting.
		this.mThread = new Thread(this);
		this.mThread.start();
	}

    public synchronized static LogsTask getInstance() {
    	Log.e(TAG, "LogsTask.getInstance().1: LogsTask.instance => " + (instance == null ? "(null)" : "(LogsTask.instance)") );
        if ( instance == null ) {
            instance = new LogsTask();
            Log.e(TAG, "LogsTask.getInstance().2: LogsTask.instance => " + (instance == null ? "(null)" : "(LogsTask.instance)") );
        }
        return instance;
    }

	public void run() {
		Log.e(TAG, "LogsTask.run().1"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);

		while ( !this.done ) {
			synchronized (this) {
				Log.e(TAG, "LogsTask.run().2"
						+ " this.done => " + this.done
						+ ", this.interrupted => " + this.interrupted
						+ ", this.pendingTasks => " + this.pendingTasks
						);
				// Waits only when no request is pending, so a handleTask that arrived during the
				// previous logcat read is served without waiting.
				if ( this.pendingTasks == 0 ) {
					try {
						Log.e(TAG, "LogsTask.run().3"
								+ " this.done => " + this.done
								+ ", this.interrupted => " + this.interrupted
								+ ", this.pendingTasks => " + this.pendingTasks
								);
						this.wait();
					}
					catch (IllegalMonitorStateException ex) {
						Log.e(TAG, "LogsTask.run(): IllegalMonitorStateException => " + ex.getMessage(), ex);
						break;
					}
					catch (InterruptedException ex) {
						Log.e(TAG, "LogsTask.run(): InterruptedException => " + ex.getMessage(), ex);
						break;
					}
					catch (Exception ex) {
						Log.e(TAG, "LogsTask.run(): Exception => " + ex.getMessage(), ex);
						break;
					}
				}

				Log.e(TAG, "LogsTask.run().4"
						+ " this.done => " + this.done
						+ ", this.interrupted => " + this.interrupted
						+ ", this.pendingTasks => " + this.pendingTasks
						);

				// Consumes one request. When quit wakes the worker with no request pending the
				// counter drops from 0 to -1, but the done check just after leaves the loop first.
				this.pendingTasks--;

				Log.e(TAG, "LogsTask.run().5"
						+ " this.done => " + this.done
						+ ", this.interrupted => " + this.interrupted
						+ ", this.pendingTasks => " + this.pendingTasks
						);
			}

			if ( this.done ) {
				break;
			}

		    Process process = null;
		    BufferedReader reader = null;

		    try {
				process = Runtime.getRuntime().exec("logcat -d");
				process.destroy();
				// Starts logcat with stderr merged into stdout, so error text from logcat is read
				// and forwarded as lines too.
				process = new ProcessBuilder().
						command("logcat", "QuestionsFragment:d QuestionsTaskFragment:d AnswersFragment:d AnswersTaskFragment:d FilmStripActivity:d FilmStripView:d ZoomView:d PlaceholderManager:d Storage:d CameraDataAdapter:d InProgressDataWrapper:d LocalMediaData:d PhotoData:d QuestionImageFetcher:d ImageFetcher:d ImageWorker:d *:s").
						redirectErrorStream(true).
						start();

				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				// Stops when interrupt sets the flag or when logcat's output ends; after each
				// forwarded line the worker thread pauses one second, which limits how fast
				// records are queued.
				while ( !this.interrupted && (line = reader.readLine()) != null ) {
					ErrorLogUtils.addErrorLog("LogsTask", "LogsTask.run()", line);
					this.mThread.sleep(1000);
				}
		    }
		    catch (FileNotFoundException ex) {
		    	Log.e(TAG, "LogsTask.run(): FileNotFoundException => " + ex.getMessage(), ex);
		    }
		    catch (IOException ex) {
		    	Log.e(TAG, "LogsTask.run(): IOException => " + ex.getMessage(), ex);
		    }
		    catch (InterruptedException ex) {
		    	Log.e(TAG, "LogsTask.run(): InterruptedException => " + ex.getMessage(), ex);
		    }
		    catch (Exception ex) {
		    	Log.e(TAG, "LogsTask.run(): Exception => " + ex.getMessage(), ex);
		    }
		    finally {
		    	Log.e(TAG, "LogsTask.run(): finally block");
				// Runs whether reading ended normally, by interrupt or by an exception, so the
				// process and reader are released before the loop returns to waiting.
				if ( process != null ) {
					process.destroy();
				}
		    	if ( reader != null ) {
			    	try {
						reader.close();
					}
			    	catch (Exception ex) {}
		    	}
		    }
		}
	}
	
	public synchronized void handleTask() {
		Log.e(TAG, "LogsTask.handleTask().1"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);

		this.interrupted = false;
		this.pendingTasks++;

		Log.e(TAG, "LogsTask.handleTask().2"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);
		
		// notify wakes the worker if it is blocked in wait; if it is busy reading, the raised
		// pendingTasks makes it skip the next wait.
		this.notify();
	}
	
	public synchronized void interrupt() {
		Log.e(TAG, "LogsTask.interrupt().1"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);

		// Only sets a flag: the worker sees it at its next check in the read loop, so a readLine
		// already blocking finishes first.
		this.interrupted = true;

		Log.e(TAG, "LogsTask.interrupt().2"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);
	}

	public synchronized void quit() {
		Log.e(TAG, "LogsTask.quit().1"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);

		this.interrupt();
		this.done = true;

		Log.e(TAG, "LogsTask.quit().2"
				+ " this.done => " + this.done
				+ ", this.interrupted => " + this.interrupted
				+ ", this.pendingTasks => " + this.pendingTasks
				);
		
		this.notify();
	}
	
}
