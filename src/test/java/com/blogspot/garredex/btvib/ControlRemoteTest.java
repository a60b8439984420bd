/*
 * Drives the control-remote screen through Robolectric with two bonded phones on the shadow
 * adapter: enabling Bluetooth, dialing out through the spinner, accepting an incoming connection,
 * the bytes each control writes and the commands that arrive from the other side. Each test starts
 * a fresh app with Host.launch. The Bluetooth work happens on BtService's own threads, so tests
 * wait with Host.await, which runs the main looper until the broadcasts from those threads have
 * updated the label.
 */
package com.blogspot.garredex.btvib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.garredex.btvib.UI.LocalFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ControlRemoteTest {

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice phoneA;
    private BluetoothDevice phoneB;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void pairTwoPhones() {
        // The addresses fix the spinner text checked below; the LinkedHashSet keeps Phone A before
        // Phone B, so they land at positions 1 and 2 after the placeholder.
        phoneA = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(phoneA).setName("Phone A");
        phoneB = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(phoneB).setName("Phone B");
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(phoneA);
        bonded.add(phoneB);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(adapter).setEnabled(true);
    }

    private void openControlRemote() {
        controller = Host.launch();
        activity = controller.get();
        shadowOf(activity).clickMenuItem(R.string.control_remote);
        // Lets the fragment transaction commit and the screen start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private TextView label() {
        return activity.findViewById(R.id.connectState);
    }

    private int labelColor() {
        return ((ColorDrawable) label().getBackground()).getColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private static String read(InputStream in) throws Exception {
        // available is everything the sink holds so far, and reading consumes it, so a second call
        // returns only bytes written after the first.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes);
    }

    @Test
    public void bluetoothOffAsksToEnableItAndFallsBackToLocalDeviceWhenDeclined() {
        shadowOf(adapter).setEnabled(false);
        openControlRemote();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Declining the request sends the app back to the local screen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof LocalFragment);
        assertEquals("Local device", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.string.control_remote);
        shadowOf(Looper.getMainLooper()).idle();
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The system turns the adapter on and pauses the app while it asks
        controller.pause();
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.paired_spiner)).getCount());
        assertEquals("Listening", label().getText().toString());
    }

    @Test
    public void pickingAPairedPhoneConnectsAndTheRadiosAndPokeSendCommands() throws Exception {
        openControlRemote();
        Spinner spinner = activity.findViewById(R.id.paired_spiner);
        assertEquals(3, spinner.getCount());
        assertEquals("Please select a paired device", spinner.getItemAtPosition(0));
        assertEquals("Phone A - 00:11:22:33:44:55", spinner.getItemAtPosition(1));
        assertEquals("Phone B - 66:77:88:99:AA:BB", spinner.getItemAtPosition(2));

        // Blocking connect holds BtService's dialing thread inside socket.connect, so Connecting
        // stays on screen; the output sink checks below rely on BtService receiving this same
        // socket for phoneB.
        BluetoothSocket socket = phoneB.createRfcommSocketToServiceRecord(null);
        shadowOf(socket).blockConnect();
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting…", label().getText().toString());
        assertEquals(color(R.color.articlecolor), labelColor());
        shadowOf(socket).unblockConnect();
        // Waits for both the service state and the label, since the label changes only when the
        // main looper handles the broadcast.
        Host.await(() -> MainActivity.mBtService.getState() == 3 && label().getText().toString().equals("Connected"));
        assertEquals("Connected", label().getText().toString());
        assertEquals(color(R.color.gold), labelColor());

        click(R.id.radioSurprise);
        click(R.id.radioConsistent);
        click(R.id.turn_on);
        click(R.id.turn_off);
        View poke = activity.findViewById(R.id.poke_button);
        poke.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        poke.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Commands are "<state>:<mode>" with -1 in the field a control leaves alone: Surprise
        // -1:1, Consistent -1:0, on 1:-1, off 0:-1, then poke down 1:-1 and poke up 0:-1, written
        // back to back with no separator.
        assertEquals("-1:1-1:01:-10:-11:-10:-1", read(shadowOf(socket).getOutputStreamSink()));

        // Leaving the app and coming back keeps the radios and sends nothing
        click(R.id.radioSurprise);
        click(R.id.turn_on);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two clicks, -1:1 then 1:-1, reach the sink; the stop and restart add no bytes.
        assertEquals("-1:11:-1", read(shadowOf(socket).getOutputStreamSink()));
    }

    @Test
    public void withoutAConnectionItListensAndTurnOnOnlyShowsNotConnected() throws Exception {
        openControlRemote();
        Host.await(() -> label().getText().length() > 0);
        // 1 is STATE_LISTEN: with no connection the screen has BtService waiting for an incoming
        // one.
        assertEquals(1, MainActivity.mBtService.getState());
        assertEquals("Listening", label().getText().toString());
        assertEquals(color(R.color.gray), labelColor());

        ShadowToast.reset();
        click(R.id.turn_on);
        assertEquals("Not connected", ShadowToast.getTextOfLatestToast());
        // The placeholder starts no connection
        ((Spinner) activity.findViewById(R.id.paired_spiner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.mBtService.getState());
    }

    @Test
    public void commandsFromTheOtherPhoneRunThisVibratorUntilItDrops() throws Exception {
        openControlRemote();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        MyVibrator service = MainActivity.mVibService;
        Host.await(() -> MainActivity.mBtService.getState() == 1);
        // The private field is the server socket whose accept runs on BtService's thread;
        // deviceConnected makes that accept return a socket for phoneA.
        BluetoothServerSocket server = ReflectionHelpers.getField(MainActivity.mBtService, "mServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(phoneA);
        Host.await(() -> label().getText().toString().equals("Connected"));
        assertEquals(3, MainActivity.mBtService.getState());

        // Bytes written to the feeder are what BtService's reading thread reads from the socket.
        OutputStream other = shadowOf(socket).getInputStreamFeeder();
        // State 1 and mode 1 in one command: vibrate in surprise mode.
        other.write("1:1".getBytes());
        Host.await(() -> service.getMode() == 1);
        assertTrue(service.getState());
        assertTrue(vibrator.isVibrating());

        // -1 keeps the mode, and only the state goes off.
        other.write("0:-1".getBytes());
        Host.await(() -> !service.getState());
        assertTrue(vibrator.isCancelled());

        other.write("1".getBytes());
        // The pause makes "1" arrive as a read and a message of its own instead of joining the
        // next command; the test then only checks that the following "-1:0" still sets mode 0 with
        // the vibrator off.
        Thread.sleep(100);
        other.write("-1:0".getBytes());
        Host.await(() -> service.getMode() == 0);
        assertFalse(service.getState());

        // End of stream ends the reading loop, which closes the connection and reports STATE_NONE;
        // the test expects the screen back at state 1, listening.
        other.close();
        Host.await(() -> label().getText().toString().equals("Listening"));
        assertEquals(1, MainActivity.mBtService.getState());
    }

    @Test
    public void aRotationKeepsTheModeAndStateRadios() {
        openControlRemote();
        click(R.id.radioSurprise);
        click(R.id.turn_on);
        // recreate destroys the activity and builds a new one, so the field must be read again,
        // while the static services and their state survive.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.radioSurprise, ((RadioGroup) activity.findViewById(R.id.switchMode)).getCheckedRadioButtonId());
        assertEquals(R.id.turn_on, ((RadioGroup) activity.findViewById(R.id.switchVib)).getCheckedRadioButtonId());
    }
}
