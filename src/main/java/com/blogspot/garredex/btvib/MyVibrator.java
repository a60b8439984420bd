/*
 * Runs the phone's vibrator as a bound service. Same-process clients drive it through LocalBinder,
 * or it takes local STATE_CHANGE broadcasts whose "message" extra reads "<state>:<mode>". onCreate
 * fills the shared random pattern and registers the receiver, and onDestroy unregisters it. The
 * Vibrator is fetched in onBind, so turnOn and turnOff need a bind first. Mode 0 loops the fixed
 * pattern and mode 1 the random one, and the power and mode fields are read and written under the
 * instance lock.
 */
package com.blogspot.garredex.btvib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

/*
 * MyVibrator
 * A bound service that provides corresponding control
 */

public class MyVibrator extends Service {

    public static final boolean isDebug = Constants.DEBUG;
    private static final String TAG = "MyVibrator";
    public static final String STATE_CHANGE = "vib_state_change";

    private Vibrator vib;
    private boolean mState = false;

    private int mMode = 0;
    /**
     * Off and on times in milliseconds: no wait, a 1000 ms buzz, then no pause, and repeating from
     * index 0 makes it continuous.
     */
    private long[] consistentPattern = {0, 1000, 0};
    private static long[] randomPattern = new long[3600];

    private final IBinder mBinder = new LocalBinder();

    // Messages have the form "<state>:<mode>", -1 meaning unchanged
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] parts = intent.getStringExtra("message").split(":");
            if (parts.length < 2)
                return;
            // State is applied before mode, so "1:1" starts the old mode's pattern and mode 1 only
            // takes effect at the next turnOn.
            if (parts[0].equals("1"))
                turnOn();
            else if (parts[0].equals("0"))
                turnOff();
            // A second part that isn't an integer makes parseInt throw NumberFormatException.
            int cMode = Integer.parseInt(parts[1]);
            if (cMode == 0 || cMode == 1)
                setMode(cMode);

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        genRandom();
        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(mReceiver, new IntentFilter(STATE_CHANGE));
        mState = false;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds go to onRebind, so vib keeps the value from the first
        // onBind.
        return true;
    }

    public synchronized void turnOn() {
        if (mMode == 0)
            vib.vibrate(consistentPattern, 0);
        else if (mMode == 1)
            vib.vibrate(randomPattern, 0);
        mState = true;
    }

    public synchronized void turnOff() {
        vib.cancel();
        mState = false;
    }

    public synchronized boolean getState() {
        return mState;
    }

    public synchronized void setMode(int value) {
        mMode = value;
    }

    public synchronized int getMode() {
        return mMode;
    }

    public static void genRandom() {
        // Alternate random pauses (odd indices) and vibrations (even indices)
        randomPattern[0] = 0;
        // Vibrator treats odd indices as on times, so buzzes here last 0 to 6000 ms and the pauses
        // between them 0 to 1000 ms.
        for (int i = 1; i < randomPattern.length; i++) {
            if (i % 2 == 0)
                randomPattern[i] = (long) (Math.random() * 1001);
            else
                randomPattern[i] = (long) (Math.random() * 6001);
        }
    }

    public class LocalBinder extends Binder {
        public MyVibrator getService() {
            return MyVibrator.this;
        }
    }

}
