/*
 * A settings screen that swaps five fragments into frame_container from a row of tabs, while
 * tracking the BLE link like SensorDiscoveryActivity. It asks BluetoothLeServiceNew for the
 * connection state and keeps ble_connected from its broadcasts. Data broadcasts whose count field
 * is "06" or "07" drop that sensor id from the application's sensor map and send the raw string
 * back to the service behind a fixed prefix. The add button opens SensorDiscoveryActivity for a
 * result, and results are passed on only to PowerShowFragment when it is the current fragment.
 */
package com.zennolor.robot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zennolor.robot.fragment.AboutUsFragment;
import com.zennolor.robot.fragment.AudioManageFragment;
import com.zennolor.robot.fragment.CheckUpdateFragment;
import com.zennolor.robot.fragment.PowerShowFragment;
import com.zennolor.robot.fragment.SensorManageFragment;
import com.zennolor.robot.log.Logger;

import java.lang.ref.WeakReference;

public class SettingsActivity extends FragmentActivity implements View.OnClickListener {

    private SensorManageFragment sensorManageFragment;

    private AudioManageFragment audioManageFragment;

    private PowerShowFragment powerShowFragment;

    private CheckUpdateFragment checkUpdateFragment;

    private AboutUsFragment aboutUsFragment;

    /**
     * This is the request code for SensorDiscoveryActivity; onActivityResult does not check it
     * before passing the result to the fragment.
     */
    public static final int SENSOR_DISCOVERY = 1001;

    private FragmentManager fragmentManager;

    private ImageButton add_device_btn;

    private TextView sensor_manage;

    private TextView audio_manage;

    private TextView power_show;

    private TextView check_update;

    private TextView about_us;

    private BleControlHandler mHandler;

    private static final String TAG = "zfzn";

    /**
     * Stays false during onCreate, so the callOnClick there plays no click sound. It becomes true
     * at the first onResume and is never reset.
     */
    private boolean isOnResume = false;

    private boolean ble_connected = false;

    /**
     * Same scheme as in SensorDiscoveryActivity, but this handler has no once-guard, so each
     * handler run while disconnected starts DeviceMainBLEActivity again. Calls within 10 ms still
     * collapse into one run.
     */
    public boolean connectBluetooth() {
        if (!ble_connected) {
            mHandler.removeMessages(BleControlHandler.MESSAGE_CONNECT_AND_SEND);
            mHandler.sendEmptyMessageDelayed(BleControlHandler.MESSAGE_CONNECT_AND_SEND, 10);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Data is dropped, not queued, when ble_connected is false.
     */
    public void writeBluetoothData(String data) {
        if (connectBluetooth()) {
            Intent bindIntent = new Intent(SettingsActivity.this,
                    BluetoothLeServiceNew.class);
            bindIntent.setAction("command.write.data");
            bindIntent.putExtra("mWriteMsg", data);
            startService(bindIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mHandler = new BleControlHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
        registerReceiver(receiver, intentFilter);

        Intent bindLeIntent = new Intent(this, BluetoothLeServiceNew.class);
        bindLeIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(bindLeIntent);

        fragmentManager = getSupportFragmentManager();

        findViewById(R.id.exit_btn).setOnClickListener(this);

        add_device_btn = (ImageButton) findViewById(R.id.add_device_btn);
        audio_manage = (TextView) findViewById(R.id.audio_manage);
        power_show = (TextView) findViewById(R.id.power_show);
        check_update = (TextView) findViewById(R.id.check_update);
        about_us = (TextView) findViewById(R.id.about_us);
        sensor_manage = (TextView) findViewById(R.id.sensor_manage);

        audio_manage.setOnClickListener(this);
        power_show.setOnClickListener(this);
        check_update.setOnClickListener(this);
        about_us.setOnClickListener(this);
        add_device_btn.setOnClickListener(this);
        sensor_manage.setOnClickListener(this);

        // Selects the audio tab through onClick, so selection state, add-button visibility and the
        // fragment are all set by the same path as a user tap.
        audio_manage.callOnClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
        Logger.d(TAG, "onResume");
    }

    @Override
    public void onClick(View v) {
        if (isOnResume) {
            ((RobotApplication)getApplication()).playAudio("click.mp3");
        }
        // A transaction is begun on every click, including exit and add, but is committed only in
        // the tab cases; an uncommitted transaction is never applied.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (v.getId()) {
            case R.id.exit_btn:
                finish();
                break;
            case R.id.add_device_btn:
                startActivityForResult(new Intent(this, SensorDiscoveryActivity.class), SENSOR_DISCOVERY);
                break;
            case R.id.sensor_manage:
                // Each tab case marks its own TextView selected and the other four unselected, so
                // exactly one tab is selected. The add button is visible only on the sensor tab.
                add_device_btn.setVisibility(View.VISIBLE);
                audio_manage.setSelected(false);
                power_show.setSelected(false);
                check_update.setSelected(false);
                about_us.setSelected(false);
                sensor_manage.setSelected(true);
                // Fragments are created on first use and kept, so switching back puts the same
                // instance into the container again.
                if (sensorManageFragment == null) {
                    sensorManageFragment = new SensorManageFragment();
                }
                ft.replace(R.id.frame_container, sensorManageFragment);
                ft.commit();
                break;
            case R.id.audio_manage:
                add_device_btn.setVisibility(View.GONE);
                audio_manage.setSelected(true);
                power_show.setSelected(false);
                check_update.setSelected(false);
                about_us.setSelected(false);
                sensor_manage.setSelected(false);
                if (audioManageFragment == null) {
                    audioManageFragment = new AudioManageFragment();
                }
                ft.replace(R.id.frame_container, audioManageFragment);
                ft.commit();
                break;
            case R.id.power_show:
                add_device_btn.setVisibility(View.GONE);
                audio_manage.setSelected(false);
                power_show.setSelected(true);
                check_update.setSelected(false);
                about_us.setSelected(false);
                sensor_manage.setSelected(false);
                if (powerShowFragment == null) {
                    powerShowFragment = new PowerShowFragment();
                }
                ft.replace(R.id.frame_container, powerShowFragment);
                ft.commit();
                break;
            case R.id.check_update:
                add_device_btn.setVisibility(View.GONE);
                audio_manage.setSelected(false);
                power_show.setSelected(false);
                check_update.setSelected(true);
                about_us.setSelected(false);
                sensor_manage.setSelected(false);
                if (checkUpdateFragment == null) {
                    checkUpdateFragment = new CheckUpdateFragment();
                }
                ft.replace(R.id.frame_container, checkUpdateFragment);
                ft.commit();
                break;
            case R.id.about_us:
                add_device_btn.setVisibility(View.GONE);
                audio_manage.setSelected(false);
                power_show.setSelected(false);
                check_update.setSelected(false);
                about_us.setSelected(true);
                sensor_manage.setSelected(false);
                if (aboutUsFragment == null) {
                    aboutUsFragment = new AboutUsFragment();
                }
                ft.replace(R.id.frame_container, aboutUsFragment);
                ft.commit();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                // Unlike in SensorDiscoveryActivity, a disconnect here starts no reconnect; the
                // next writeBluetoothData does that.
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Sensor id at chars 4-10, data byte count at 14-16
                String dataString = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                if (dataString == null || dataString.length() < 16) {
                    return;
                }
                String sensorId = dataString.substring(4, 10);
                String dataBytenNumber = dataString.substring(14, 16);
                // Example: if chars 14-15 are "07" and chars 4-9 are an id in the map, the entry
                // is removed, then "FF0200" plus the whole received string goes to
                // writeBluetoothData. An id not in the map still gets the write.
                if ("07".equals(dataBytenNumber) || "06".equals(dataBytenNumber)) {
                    if (((RobotApplication)getApplication()).getBleSensorDeviceMap().containsKey(sensorId)) {
                        ((RobotApplication)getApplication()).getBleSensorDeviceMap().remove(sensorId);
                    }
                    // If the link is down, this write is dropped and the handler opens
                    // DeviceMainBLEActivity instead.
                    writeBluetoothData("FF0200" + dataString);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");

        // Looks up whichever fragment currently fills the container, so only PowerShowFragment,
        // and only while shown, sees the result.
        Fragment fragment = fragmentManager.findFragmentById(R.id.frame_container);
        if (fragment != null && fragment instanceof PowerShowFragment) {
            ((PowerShowFragment) fragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Weak reference so a pending delayed message does not hold a finished activity; nothing runs
     * once it is collected or finishing.
     */
    private static class BleControlHandler extends Handler {
        public static final int MESSAGE_CONNECT_AND_SEND = 0x02;

        private final WeakReference<SettingsActivity> mTarget;

        BleControlHandler(SettingsActivity mActivity) {
            mTarget = new WeakReference<SettingsActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsActivity mActivity = mTarget.get();
            if (mActivity != null) {
                if (!mActivity.isFinishing()) {
                    switch (msg.what) {
                        case MESSAGE_CONNECT_AND_SEND: {
                            // No once-flag here: every MESSAGE_CONNECT_AND_SEND that reaches this
                            // point starts a new DeviceMainBLEActivity.
                            mActivity.startActivity(new Intent(mActivity, DeviceMainBLEActivity.class));
                            break;
                        }
                    }
                }
            }
        }
    }

}
