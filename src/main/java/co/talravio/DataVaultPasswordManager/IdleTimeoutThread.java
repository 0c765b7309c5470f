/*
 * Background thread that locks the app after a period without use. Every 2-second tick it compares
 * the time since the last touch with the period. Once the period is exceeded, it sets itself
 * disabled and opens PwdActivity over the last touched activity. Callers report activity through
 * touch, change the timeout with setPeriod, and clear the lock with setDisabled(false).
 * suspendThread and resumeThread pause and resume the loop through wait/notify, and stopIdleThread
 * ends it.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class IdleTimeoutThread extends Thread {

	private static final String TAG = "co.talravio.DataVaultPasswordManager.IdleTimeoutThread";
	private long _period;//0-disabled, value in milliseconds (tick is 2000 milliseconds)
	private long _lastUsed;//in milliseconds
	private boolean stop;
	@SuppressWarnings("unused")
	private boolean _lockAction;
	private boolean _disabled;
	/**
	 * Holds the last activity passed to touch; a null argument keeps the previous one.
	 */
	private Activity _screen; 
	private boolean suspendFlag;

	public IdleTimeoutThread(long timeout) {
		this._period = timeout;
		stop = false;
	}

	@Override
	public void run() {
		_lastUsed=System.currentTimeMillis();

		while (true) {
			try {
				// An interruption, for example from forceInterrupt, only ends this tick's sleep
				// early and is otherwise ignored.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			try {
				synchronized(this) {
					// Blocks for as long as the thread is suspended; resumeThread's notify wakes
					// it to check the flag again.
					while (suspendFlag) {
						wait();
					}
				}
			} catch (InterruptedException ex) {
			}
			// While disabled, the idle clock is reset every tick, so after setDisabled(false) the
			// countdown starts from the latest tick.
			if (_disabled) {
				_lastUsed=System.currentTimeMillis();
			}
			long t = System.currentTimeMillis()-_lastUsed;
			// Example: with a period of 60000, the lock fires on the first tick more than 60 s
			// after the last touch, so between 60 and 62 s later.
			if (_period!=0 && t>_period) {
				if (!_disabled) {
					// Setting the flag before starting the activity makes the lock screen open
					// only once per idle spell.
					_disabled=true;
					Log.d(TAG,"Lock...");

					// show the password screen on top of the last touched activity
					if (_screen!=null) {
						Intent intent = new Intent(_screen, PwdActivity.class);
						_screen.startActivity(intent);
					}
					
				}
			}
			//stop?
			if (stop) {
				break;
			}
			
		}
		Log.d(TAG,"Finishing IdleTimeOut thread");
	}

	public synchronized void touch(Activity a) {
		if (a!=null) _screen = a;
		_lastUsed=System.currentTimeMillis();
	}

	public synchronized void forceInterrupt() {
		this.interrupt();
	}
	public synchronized void stopIdleThread() {
		stop = true;
	}
	public synchronized void setPeriod(long period) {
		this._period = period;
	}
	public synchronized void setDisabled(boolean d) {
		_disabled=d;
		
	}
	public synchronized void setAction(boolean b) {
		_lockAction=b;
	}

	public synchronized void suspendThread() {
		suspendFlag = true;
	}	 
	public synchronized void resumeThread() {
		suspendFlag = false;
		notify();
	}
}
