/*
 * Checks the local screen against the system vibrator as Robolectric records it: which fragment
 * and title each menu item shows, the pattern and repeat that the on switch starts in each mode,
 * poke while held, and that resume copies MyVibrator's own state and mode into the radios. Each
 * test starts from Host.launch, so MainActivity.mVibService is already bound and LocalFragment is
 * on screen.
 */
package com.blogspot.garredex.btvib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.RadioGroup;

import com.blogspot.garredex.btvib.UI.ConFragment;
import com.blogspot.garredex.btvib.UI.LocalFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowVibrator vibrator;

    @Before
    public void launch() {
        controller = Host.launch();
        activity = controller.get();
        vibrator = shadowOf(activity.getSystemService(Vibrator.class));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int checked(int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    private void poke(int action) {
        // Event times and coordinates are 0; the tests vary only the action.
        activity.findViewById(R.id.poke_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void startShowsLocalDeviceAndTheMenuSwitchesScreens() {
        assertEquals("Local device", activity.getTitle().toString());
        assertTrue(current() instanceof LocalFragment);

        shadowOf(activity).clickMenuItem(R.string.control_remote);
        assertTrue(current() instanceof ConFragment);
        assertEquals("Control remote", activity.getTitle().toString());

        shadowOf(activity).clickMenuItem(R.string.local_device);
        assertTrue(current() instanceof LocalFragment);
        assertEquals("Local device", activity.getTitle().toString());
    }

    private Object current() {
        // Runs the pending fragment commit before reading the container.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    @Test
    public void turnOnRunsTheSteadyPatternRepeatingAndTurnOffCancels() {
        click(R.id.turn_on);
        assertTrue(vibrator.isVibrating());
        // Android vibration patterns alternate wait and vibrate times: wait 0, vibrate 1000 ms,
        // wait 0, and repeat 0 restarts from index 0, so the vibration never stops by itself.
        assertArrayEquals(new long[] {0, 1000, 0}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        click(R.id.turn_off);
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void surpriseTurnsTheVibratorOffAndTurnOnRunsARandomPattern() {
        click(R.id.turn_on);
        click(R.id.radioSurprise);
        // Changing the mode stops the vibrator and resets the switch to off.
        assertTrue(vibrator.isCancelled());
        assertEquals(R.id.turn_off, checked(R.id.switchVib));
        // Mode 1 is Surprise and 0 is Consistent.
        assertEquals(1, MainActivity.mVibService.getMode());

        click(R.id.turn_on);
        long[] pattern = vibrator.getPattern();
        // Index 0 is the first wait and is not checked; after it, odd indices are vibrate times up
        // to 6000 ms and even ones are waits up to 1000 ms.
        assertEquals(3600, pattern.length);
        assertEquals(0, vibrator.getRepeat());
        for (int i = 1; i < pattern.length; i++)
            assertTrue(pattern[i] <= (i % 2 == 0 ? 1000 : 6000));

        click(R.id.radioConsistent);
        assertTrue(vibrator.isCancelled());
        assertEquals(0, MainActivity.mVibService.getMode());
    }

    @Test
    public void pokeVibratesWhileHeldAndReleaseStopsItOnlyWhileTheSwitchReadsOff() {
        poke(MotionEvent.ACTION_DOWN);
        assertTrue(vibrator.isVibrating());
        poke(MotionEvent.ACTION_UP);
        // Release stops the vibration while the switch is off.
        assertTrue(vibrator.isCancelled());

        click(R.id.turn_on);
        poke(MotionEvent.ACTION_DOWN);
        poke(MotionEvent.ACTION_UP);
        // With the switch on, release leaves the steady pattern running and the service state
        // true.
        assertTrue(vibrator.isVibrating());
        assertTrue(MainActivity.mVibService.getState());
    }

    @Test
    public void resumeShowsTheServicesOwnStateAndMode() {
        // Changes made while paused reach the radios only through resume.
        controller.pause();
        MainActivity.mVibService.setMode(1);
        MainActivity.mVibService.turnOn();
        controller.resume();
        assertEquals(R.id.turn_on, checked(R.id.switchVib));
        assertEquals(R.id.radioSurprise, checked(R.id.switchMode));
        assertTrue(vibrator.isVibrating());

        controller.pause();
        MainActivity.mVibService.turnOff();
        MainActivity.mVibService.setMode(0);
        controller.resume();
        assertEquals(R.id.turn_off, checked(R.id.switchVib));
        assertEquals(R.id.radioConsistent, checked(R.id.switchMode));
        assertFalse(MainActivity.mVibService.getState());
    }
}
