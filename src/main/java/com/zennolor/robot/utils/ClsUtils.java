/*
 * Reaches BluetoothDevice pairing calls through reflection on the given class. Each method looks
 * up a public method by name, invokes it on the device and unboxes its Boolean result. Lookup and
 * invocation errors are passed to the caller.
 */
package com.zennolor.robot.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls BluetoothDevice's own pairing methods by reflection on the given class.
 */
public class ClsUtils {

	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice,
			boolean isConfirm) throws Exception {
		Method method = btClass.getMethod("setPairingConfirmation", boolean.class);
		return (Boolean) method.invoke(btDevice, isConfirm);
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
		Method setPinMethod = btClass.getMethod("setPin", byte[].class);
		// The PIN bytes use the platform default charset and are passed as the single argument
		// inside an Object array.
		return (Boolean) setPinMethod.invoke(btDevice, new Object[]{pin.getBytes()});
	}
}
