/*
 * Remote control screen that writes "<state>:<mode>" commands, with -1 meaning unchanged, through
 * the BtService shared on MainActivity, and shows that service's connection state in a coloured
 * label. onStart either asks the user to turn Bluetooth on or calls setupView, which builds the
 * spinner's adapter and registers a receiver for connection broadcasts until onStop. onResume
 * refills the spinner with bonded devices and re-checks the mode and power radios from checkedMode
 * and checkedState. The radio listeners update those two fields, and the saved bundle carries them
 * across recreation. Choosing a device connects to it, and refusing Bluetooth hands the screen
 * over to LocalFragment.
 */
package com.blogspot.garredex.btvib.UI;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.garredex.btvib.BtService;
import com.blogspot.garredex.btvib.Constants;
import com.blogspot.garredex.btvib.R;

import java.util.Set;

import static com.blogspot.garredex.btvib.MainActivity.mBtAdapter;
import static com.blogspot.garredex.btvib.MainActivity.mBtService;

/*
 * ConFragment
 * Responsible for all the jobs under bluetooth mode
 */

public class ConFragment extends Fragment{

    public static final boolean isDebug = Constants.DEBUG;
    private static final String TAG = "ConFragment";

    /**
     * Request code sent with the enable prompt and matched again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 0;

    private Spinner spinner;
    private RadioGroup mMode;
    private RadioGroup mSwitch;
    private TextView ConnectState;

    /**
     * Stays null until setupView runs, which onResume takes to mean Bluetooth is not yet on.
     */
    private ArrayAdapter<String> pPaired;
    private BroadcastReceiver mReceiver;

    /**
     * Follow the radios and their saved state. They stay 0 without either, so a first launch
     * checks consistent mode and off.
     */
    private int checkedMode;
    private int checkedState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a recreated fragment gets a bundle; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            checkedMode = savedInstanceState.getInt("Mode");
            checkedState = savedInstanceState.getInt("State");
        }
        return inflater.inflate(R.layout.fragment_con, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The label that updateStates fills and colours by connection state.
        ConnectState = (TextView) view.findViewById(R.id.connectState);

        // Any broadcast on the filter just makes updateStates re-read the service; the intent's
        // contents are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStates();
            }
        };
        // Get a reference of spinner
        spinner = (Spinner) view.findViewById(R.id.paired_spiner);
        // Pick a vibrating pattern
        mMode = (RadioGroup) view.findViewById(R.id.switchMode);
        mMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id but radioSurprise counts as consistent, so a cleared group reporting -1
                // stores 0.
                checkedMode = checkedId == R.id.radioSurprise ? 1 : 0;
                switch (checkedId) {
                    case R.id.radioSurprise:
                        // The -1 leaves power unchanged on the far side while the second field
                        // picks the mode; mode commands skip the connection check the power switch
                        // makes.
                        mBtService.write("-1:1".getBytes());
                        break;
                    case R.id.radioConsistent:
                        mBtService.write("-1:0".getBytes());
                        break;
                }
            }
        });
        // Control power switch
        mSwitch = (RadioGroup) view.findViewById(R.id.switchVib);
        mSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is stored before the connection check, so a flip made while
                // disconnected is still restored by onResume even though nothing was sent.
                checkedState = checkedId == R.id.turn_on ? 1 : 0;
                // Power commands are sent only while connected.
                if (mBtService.getState() != BtService.STATE_CONNECTED) {
                    Toast.makeText(getActivity(), R.string.not_connected,
                                   Toast.LENGTH_SHORT).show();
                    return;
                }
                switch (checkedId) {
                    case R.id.turn_on:
                        mBtService.write("1:-1".getBytes());
                        break;
                    case R.id.turn_off:
                        mBtService.write("0:-1".getBytes());
                        break;
                }
            }
        });
        // For avoid it's power got locked after pressing and holding the button
        Button pokeButton = (Button) view.findViewById(R.id.poke_button);
        // Down always sends on. Up or cancel sends off only while the switch reads off, so releasing
        // the button doesn't stop a switched-on vibrator. Returning false leaves the event to the
        // button's normal handling.
        pokeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // PRESSED
                        mBtService.write("1:-1".getBytes());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // RELEASED
                        if (mSwitch.getCheckedRadioButtonId() == R.id.turn_off)
                            mBtService.write("0:-1".getBytes());
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // setupView, which creates pPaired and registers the receiver, runs here when the adapter
        // is already enabled, else once the user enables it.
        if(!mBtAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The answer comes back through onActivityResult with REQUEST_ENABLE_BT.
            startActivityForResult(enableBT, REQUEST_ENABLE_BT);
        } else
            setupView();
    }

    private void setupView() {
        // A fresh adapter on each call with the prompt first, so paired devices start at position
        // 1.
        pPaired = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item);
        pPaired.add(getResources().getText(R.string.plz_select).toString());
        // Initialize spinner
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 holds the prompt, so choosing it connects nothing.
                if (position == 0) {
                    onNothingSelected(adapterView);
                } else {
                    // Entries end with the 17-character device address
                    String entry = (String) adapterView.getItemAtPosition(position);
                    // Entries are built in onResume as name, " - ", address; for "Speaker -
                    // AA:BB:CC:DD:EE:FF" the last 17 characters are exactly the colon-separated
                    // address.
                    BluetoothDevice device = mBtAdapter.getRemoteDevice(entry.substring(entry.length() - 17));
                    mBtService.connect(device);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        spinner.setAdapter(pPaired);
        // Registered here rather than in onStart, so it only listens once Bluetooth is on; onStop
        // undoes it.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mReceiver, new IntentFilter("bt_connection_state_change"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).
                unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two known ids write a key; with nothing checked the key is left out and getInt
        // later reads 0.
        switch(mMode.getCheckedRadioButtonId()) {
            case R.id.radioSurprise:
                outState.putInt("Mode", 1);
                break;
            case R.id.radioConsistent:
                outState.putInt("Mode", 0);
        }
        switch(mSwitch.getCheckedRadioButtonId()) {
            case R.id.turn_off:
                outState.putInt("State", 0);
                break;
            case R.id.turn_on:
                outState.putInt("State", 1);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getResources().getText(R.string.control_remote));
        // Bluetooth is off until the user accepts the enable request, whose answer sets up pPaired
        if (pPaired == null)
            return;

        // Refreshes the label first, which in STATE_NONE starts the service instead.
        updateStates();

        // Clearing before refilling keeps repeated resumes from stacking duplicate devices under
        // the prompt.
        pPaired.clear();
        pPaired.add(getResources().getText(R.string.plz_select).toString());
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // Add paired devices into an ArrayAdapter
        if (pairedDevices.size() > 0) {
            // Each entry ends in the address that the spinner listener cuts back out.
            for(BluetoothDevice device: pairedDevices)
                pPaired.add(device.getName() + " - " + device.getAddress());
        }

        // RadioGroup.check fires the listeners on a change, so setting these radios on a first
        // launch or after a rotation also sends mode and power commands to the remote device.
        switch(checkedMode) {
            case 0:
                mMode.check(R.id.radioConsistent);
                break;
            case 1:
                mMode.check(R.id.radioSurprise);
                break;
        }

        switch(checkedState) {
            case 0:
                // On a first launch checkedState is 0, so turn_off is checked and its listener
                // either shows the not-connected toast or writes "0:-1".
                mSwitch.check(R.id.turn_off);
                break;
            case 1:
                mSwitch.check(R.id.turn_on);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Respond to the result
        switch (requestCode) {
            // This result arrives before onResume, so on success setupView has made pPaired by the
            // time onResume checks it.
            case REQUEST_ENABLE_BT:
                // If failed to start bluetooth adapter
                // Switch to LocalFragment
                if (resultCode != Activity.RESULT_OK) {
                    // Without Bluetooth the content frame is handed to LocalFragment, leaving this
                    // screen.
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = null;
                    try {
                        fragment = LocalFragment.class.newInstance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    fragmentManager.beginTransaction().replace(R.id.flContent, fragment)
                            .commit();
                } else
                    setupView();
            break;
        }
    }

    /**
     * STATE_NONE restarts the service rather than updating the label. The others show listening,
     * connecting and connected.
     */
    private void updateStates() {
        // Nothing happens until MainActivity has set mBtService.
        if (mBtService != null) {
            int state = mBtService.getState();
            switch (state) {
                case BtService.STATE_NONE:
                    // The label keeps its previous text in this case.
                    mBtService.start();
                    break;
                case BtService.STATE_LISTEN:
                    ConnectState.setText(getResources().getText(R.string.state_listen));
                    ConnectState.setBackgroundColor(getResources().getColor(R.color.gray));
                    break;
                case BtService.STATE_CONNECTING:
                    ConnectState.setText(getResources().getText(R.string.state_connecting));
                    ConnectState.setBackgroundColor(getResources().getColor(R.color.articlecolor));
                    break;
                case BtService.STATE_CONNECTED:
                    ConnectState.setText(getResources().getText(R.string.state_connected));
                    ConnectState.setBackgroundColor(getResources().getColor(R.color.gold));
            }
        }
    }
}
