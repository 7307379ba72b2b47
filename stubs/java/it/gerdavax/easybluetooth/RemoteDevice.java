// Stand-in for the easybluetooth library: RemoteDevice, a remote Bluetooth device seen through
// android.bluetooth.BluetoothDevice.
package it.gerdavax.easybluetooth;

import android.bluetooth.BluetoothDevice;

public class RemoteDevice {

    private final BluetoothDevice device;

    RemoteDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** The device's name. */
    public String getFriendlyName() {
        return device.getName();
    }
}
