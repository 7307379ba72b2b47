// Stand-in for the easybluetooth library: LocalDevice, the phone's own Bluetooth adapter, which
// gives the remote device for an address.
package it.gerdavax.easybluetooth;

import android.bluetooth.BluetoothAdapter;

public class LocalDevice {

    private static LocalDevice instance;

    private LocalDevice() {
    }

    public static LocalDevice getInstance() {
        if (instance == null) {
            instance = new LocalDevice();
        }
        return instance;
    }

    public RemoteDevice getRemoteForAddr(String address) {
        return new RemoteDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }
}
