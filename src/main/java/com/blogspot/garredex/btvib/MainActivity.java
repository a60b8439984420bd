/*
 * The single activity creates the shared Bluetooth objects once, binds the MyVibrator service and
 * puts LocalFragment or ConFragment into flContent. The static fields link these pieces: BtService
 * reads mBtAdapter, and the fragments and tests read mBtService and mVibService. The first screen
 * appears only after the bind completes, because LocalFragment needs mVibService.
 */
package com.blogspot.garredex.btvib;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.blogspot.garredex.btvib.UI.ConFragment;
import com.blogspot.garredex.btvib.UI.LocalFragment;

/*
 * MainActivity
 * Binds MyVibrator, holds the Bluetooth connection and switches between the two screens
 */

public class MainActivity extends FragmentActivity {

    public static final boolean isDebug = Constants.DEBUG;
    private static final String TAG = "MainActivity";

    /**
     * Set once per process, so they and the connection outlive a rotation.
     */
    public static BluetoothAdapter mBtAdapter;
    public static BtService mBtService;
    public static MyVibrator mVibService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mVibService = ((MyVibrator.LocalBinder) service).getService();
            // LocalFragment reads mVibService when it is constructed. A fragment restored after a
            // rotation stays.
            if (getSupportFragmentManager().findFragmentById(R.id.flContent) == null)
                show(new LocalFragment());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (mBtService == null) {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            // The application context keeps the service from holding a destroyed activity after a
            // rotation.
            mBtService = new BtService(getApplicationContext());
        }
        // Each activity instance binds again and unbinds in onDestroy; mVibService is set in
        // onServiceConnected, not here.
        bindService(new Intent(this, MyVibrator.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource ids double as item ids, which onOptionsItemSelected and the tests
        // compare against.
        menu.add(Menu.NONE, R.string.local_device, Menu.NONE, R.string.local_device);
        menu.add(Menu.NONE, R.string.control_remote, Menu.NONE, R.string.control_remote);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than local_device opens ConFragment.
        if (item.getItemId() == R.string.local_device)
            show(new LocalFragment());
        else
            show(new ConFragment());
        return true;
    }

    private void show(Fragment fragment) {
        // replace keeps at most one fragment in flContent; commit runs later on the main looper,
        // so callers that check the result must let the looper run.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }
}
