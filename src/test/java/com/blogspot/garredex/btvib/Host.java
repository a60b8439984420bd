/*
 * Starts the app for a test the way a fresh process would. It clears the static state that
 * MainActivity, BtService and LocalBroadcastManager keep across tests in the same JVM, registers a
 * MyVibrator binder for bindService, then builds and resumes MainActivity. await lets tests wait
 * for work posted from BtService's threads.
 */
package com.blogspot.garredex.btvib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/*
 * Host
 * Robolectric's part of starting the app as Android would in a new process: Robolectric creates
 * no bound service by itself
 */

public final class Host {

    public static ActivityController<MainActivity> launch() {
        // A new process: the app's and the support library's static state start empty
        MainActivity.mBtAdapter = null;
        MainActivity.mBtService = null;
        MainActivity.mVibService = null;
        // Drops the receivers registered by the previous test's fragments.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        Application app = RuntimeEnvironment.getApplication();
        // Android grants an app that targets SDK 30 or lower BLUETOOTH_CONNECT by its BLUETOOTH
        // permission; Robolectric checks for it by the running SDK
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        Intent intent = new Intent(app, MyVibrator.class);
        // bindService then hands this binder to MainActivity's onServiceConnected.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyVibrator.class),
                Robolectric.buildService(MyVibrator.class, intent).create().get().onBind(intent));
        // setup runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until what the app's threads post there makes condition true.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; it returns quietly on timeout, and the
        // caller's next assertion reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
