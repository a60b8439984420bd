/*
 * Local control screen that drives the MyVibrator held in MainActivity.mVibService through its
 * synchronized methods, with no saved state of its own. The mode radios change the pattern,
 * stopping the vibrator and setting the power radio off whenever the mode really changes. The
 * power radios and a press-and-hold button call turnOn and turnOff. onResume reads the service's
 * state and mode back into both radios, so the screen follows the service each time it returns.
 */
package com.blogspot.garredex.btvib.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.blogspot.garredex.btvib.Constants;
import com.blogspot.garredex.btvib.MainActivity;
import com.blogspot.garredex.btvib.MyVibrator;
import com.blogspot.garredex.btvib.R;

/*
 * LocalFragment
 * Responsible for all the jobs under local mode
 */

public class LocalFragment extends Fragment {

    public static final boolean isDebug = Constants.DEBUG;
    private static final String TAG = "LocalFragment";

    /**
     * Read once when the fragment is constructed, so MainActivity.mVibService must be set by then,
     * and a later replacement is not seen.
     */
    private final MyVibrator lVib = MainActivity.mVibService;

    private RadioGroup mMode;
    private RadioGroup mSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_local, container, false);
        // Pick a vibrating pattern
        mMode = (RadioGroup) rootView.findViewById(R.id.switchMode);
        mMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup.check first reports the button it unchecks, whose mode this isn't
                if (!((RadioButton) group.findViewById(checkedId)).isChecked())
                    return;
                switch (checkedId) {
                    case R.id.radioSurprise:
                        // Set the pattern to surprise mode
                        if (lVib.getMode() != 1) {
                            lVib.turnOff();
                            // When the power radio was on, this check also runs its listener with
                            // turn_off, so turnOff is called again.
                            mSwitch.check(R.id.turn_off);
                        }
                        // A fresh random pattern is drawn on each pick of surprise, before
                        // setMode, so the next turnOn plays it.
                        MyVibrator.genRandom();
                        lVib.setMode(1);
                        break;
                    case R.id.radioConsistent:
                        // Set the pattern to consistent mode
                        if (lVib.getMode() != 0) {
                            lVib.turnOff();
                            mSwitch.check(R.id.turn_off);
                        }
                        lVib.setMode(0);
                        break;
                }
            }
        });
        // Control power switch
        mSwitch = (RadioGroup) rootView.findViewById(R.id.switchVib);
        mSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.turn_on:
                        lVib.turnOn();
                        break;
                    case R.id.turn_off:
                        lVib.turnOff();
                        break;
                }
            }
        });
        // For avoid it's power got locked after pressing and holding the button
        Button pokeButton = (Button) rootView.findViewById(R.id.poke_button);
        // Release, or a touch that is cancelled, turns the vibrator off only while the switch reads
        // off, so a switched-on vibrator keeps running.
        pokeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        lVib.turnOn();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // RELEASED
                        if (mSwitch.getCheckedRadioButtonId() == R.id.turn_off)
                            lVib.turnOff();
                        break;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getText(R.string.local_device));

        // On a fresh view nothing is checked yet, so these calls fire the listeners. A running
        // vibrator gets turnOn again, and mode 1 draws a new random pattern without turnOff, since
        // the mode is unchanged.
        if (lVib.getState())
            mSwitch.check(R.id.turn_on);
        else
            mSwitch.check(R.id.turn_off);

        switch(lVib.getMode()) {
            case 1:
                mMode.check(R.id.radioSurprise);
                break;
            default:
                mMode.check(R.id.radioConsistent);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
}
