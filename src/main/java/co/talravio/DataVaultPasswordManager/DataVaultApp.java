/*
 * Application object that installs BouncyCastle as the first security provider and owns one
 * idle-timeout thread for the whole app. Activities report touches through touch, and suspend,
 * resume, enable and disable forward to that thread while keeping flags the app can query. It also
 * stores a pause time and a lock time for other code.
 */
package co.talravio.DataVaultPasswordManager;

import android.app.Activity;

import androidx.multidex.MultiDexApplication;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DataVaultApp extends MultiDexApplication {
    
    static {
        // Position 1 gives BouncyCastle the highest priority, so JCA lookups that name no provider
        // try it first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private IdleTimeoutThread _idleTimeoutThread;
    private boolean _disabled = false;
    private boolean _isAppInBackground = false;
    public int theme = -1;
    private long _pauseTime;
    private int _lockTime;

    @Override
    public void onCreate() {
        super.onCreate();
        
        // 3 * 1000 = 3000 is only stored here and returned by getLockTime; setLockTime replaces
        // it.
        _lockTime = 3 * 1000;

        //assume the default 3 mins timeout
        _idleTimeoutThread = new IdleTimeoutThread(3 * 60000L);
        _idleTimeoutThread.start();
    }

    //called by each activity when user touches the screen
    public void touch(Activity activity) {
        _idleTimeoutThread.touch(activity);
    }

    void suspend() {
        _idleTimeoutThread.suspendThread();
        _isAppInBackground = true;
    }
    void resume() {
        _idleTimeoutThread.resumeThread();
        _isAppInBackground = false;
    }
    void enableTimeout() {
        _disabled = false;
        _idleTimeoutThread.setDisabled(false);
    }
    void disableTimeout() {
        _disabled = true;
        _idleTimeoutThread.setDisabled(true);
    }
    boolean isDisabledTimeout() {
    	return _disabled;
    }
    boolean isAppInBackground() {
        return _isAppInBackground;
    }
    void setTimeout(int minutes) {
        // Converts minutes to milliseconds in int arithmetic, e.g. 5 gives 300000.
        _idleTimeoutThread.setPeriod(minutes * 60 * 1000);
    }
    public void setLockAction(boolean action) {
        _idleTimeoutThread.setAction(action);
    }
    public void setPauseTime(long pauseTime) {
        _pauseTime = pauseTime;
    }
    public long getPauseTime() {
        return _pauseTime;
    }

    public void setLockTime(int lockTime) {
        _lockTime = lockTime;
    }

    public int getLockTime() {
        return _lockTime;
    }
}
