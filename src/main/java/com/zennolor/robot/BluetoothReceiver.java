/*
 * Answers Bluetooth pairing requests only from devices whose names match the app's robots. For
 * those it bonds, confirms pairing, aborts the broadcast and sets the fixed PIN through ClsUtils;
 * any exception is only printed.
 */
package com.zennolor.robot;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolor.robot.log.Logger;
import com.zennolor.robot.utils.ClsUtils;

/**
 * 蓝牙配对接收器，用于接收蓝牙配对广播，主要功能：在配对时自动输入密码
 *
 */
public class BluetoothReceiver extends BroadcastReceiver {
    private static final String TAG = "zfzn";
    /**
     * Fixed PIN passed to ClsUtils.setPin for every matched device.
     */
    String pin = "1234"; //配对密码
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice btDevice;
        String action = intent.getAction();
        Logger.d(TAG,"action="+action);
        // A device with a null name is skipped, which also keeps the startsWith and toLowerCase
        // calls in the check from failing.
        btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only the app's own robots (named as in DeviceDiscoveryBLEActivity) are paired here;
        // any other device's request goes on to the system prompt untouched.
        if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST) && btDevice.getName() != null
                && (btDevice.getName().startsWith("ZFZN") || btDevice.getName().toLowerCase().equals("stem_c5e1") || btDevice.getName().toLowerCase().equals("cbrick"))){
            try {
                ClsUtils.createBond(btDevice.getClass(), btDevice);
                ClsUtils.setPairingConfirmation(btDevice.getClass(), btDevice, true);
                Logger.d(TAG, "isOrderedBroadcast:" + isOrderedBroadcast() + ",isInitialStickyBroadcast:" + isInitialStickyBroadcast());
                // Takes effect only for an ordered broadcast, which the log line above reports; it
                // keeps lower-priority receivers from getting this request.
                abortBroadcast();//截断配对广播
                boolean isSetPin = ClsUtils.setPin(btDevice.getClass(), btDevice, pin);

                Logger.d("zfzn", "setPin=" + isSetPin);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
