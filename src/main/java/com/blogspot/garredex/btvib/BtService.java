/*
 * Keeps one RFCOMM connection between two phones that run this app, either by listening with start
 * or by dialing out with connect; both paths end in connected, which takes the socket and starts a
 * reading thread. Every public method and the reading thread lock the same BtService monitor, so
 * mServerSocket, mSocket and mOut change only under that lock, while the blocking accept, connect
 * and read calls run on their own threads outside it. Each state change is broadcast with no
 * extras, so receivers must call getState to learn the new value.
 */
package com.blogspot.garredex.btvib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import static com.blogspot.garredex.btvib.MainActivity.mBtAdapter;

/*
 * BtService
 * Holds the Bluetooth connection to the other phone: listens for it or connects to it, sends
 * commands and hands the received ones to MyVibrator
 */

public class BtService {

    public static final boolean isDebug = Constants.DEBUG;
    private static final String TAG = "BtService";

    // Both phones run this app, so both use this one service record
    private static final String NAME = "BtVib";
    private static final UUID MY_UUID = UUID.fromString("6b0c5a0e-3f1e-4c59-9d4f-2a7f0b8e1c31");

    // The states ConFragment's updateStates shows
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Context mContext;
    private int mState = STATE_NONE;

    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;
    private OutputStream mOut;

    public BtService(Context context) {
        mContext = context;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("bt_connection_state_change"));
    }

    /**
     * Drops any connection and waits for the other phone to connect.
     */
    public synchronized void start() {
        // Closing the old server socket makes its blocked accept throw, so the previous accept
        // thread ends without calling connected.
        close();
        try {
            mServerSocket = mBtAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
        } catch (IOException e) {
            // Bluetooth is off: the state stays STATE_NONE, and the next updateStates tries again
            return;
        }
        // The thread keeps this copy because close and later starts null or replace mServerSocket.
        final BluetoothServerSocket serverSocket = mServerSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // connected is synchronized, so it waits until start returns; the STATE_LISTEN
                    // broadcast therefore always comes before STATE_CONNECTED.
                    connected(serverSocket.accept());
                } catch (IOException e) {
                    // Closed by start or connect, which set the state themselves
                }
            }
        }).start();
        setState(STATE_LISTEN);
    }

    /**
     * Drops any connection and connects to device off the main thread.
     */
    public synchronized void connect(final BluetoothDevice device) {
        close();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs outside the lock, so write, getState and a new start stay usable while
                    // the socket dials.
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(MY_UUID);
                    socket.connect();
                    connected(socket);
                } catch (IOException e) {
                    setState(STATE_NONE);
                }
            }
        }).start();
        setState(STATE_CONNECTING);
    }

    /**
     * Does nothing without a connection.
     */
    public synchronized void write(byte[] bytes) {
        // Null before any connection and again after close.
        if (mOut == null)
            return;
        try {
            mOut.write(bytes);
        } catch (IOException e) {
            // The reading thread sees the lost connection
        }
    }

    private synchronized void connected(final BluetoothSocket socket) throws IOException {
        // Also closes the server socket, so only one connection is held and no further accept is
        // pending.
        close();
        mSocket = socket;
        mOut = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        // Each read is one "<state>:<mode>" command for this phone's MyVibrator
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                int bytes;
                try {
                    // read returns -1 at end of stream and throws once the socket is closed;
                    // either ends the loop. A command split across two reads becomes two messages,
                    // and two commands arriving in one read become one.
                    while ((bytes = in.read(buffer)) > 0) {
                        Intent intent = new Intent(MyVibrator.STATE_CHANGE);
                        // Decoded with the platform default charset, at most 1024 bytes per
                        // message.
                        intent.putExtra("message", new String(buffer, 0, bytes));
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                } catch (IOException e) {
                    // Lost
                }
                synchronized (BtService.this) {
                    // A connection dropped by start or connect is not reported as lost
                    if (mSocket == socket) {
                        close();
                        setState(STATE_NONE);
                    }
                }
            }
        }).start();
        setState(STATE_CONNECTED);
    }

    /**
     * Called only from synchronized methods or from the synchronized block above, which keeps
     * these field updates under the lock.
     */
    private void close() {
        try {
            if (mServerSocket != null)
                mServerSocket.close();
            if (mSocket != null)
                mSocket.close();
        } catch (IOException e) {
            // Already closed
        }
        // The fields are nulled even if a close threw, so the next start or connect always begins
        // from no connection.
        mServerSocket = null;
        mSocket = null;
        mOut = null;
    }
}
