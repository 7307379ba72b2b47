/*
 * Drives BluetoothLeServiceNew through onStartCommand against a Robolectric shadow device whose
 * GATT offers the ffe0 service and the ffe1 characteristic. Each case reads back the broadcasts
 * the service sent: states() turns the state broadcasts into a string of codes and then clears
 * them, and sent() filters by action. Robot frames are injected by calling the GATT callback
 * directly. Writes are checked through the shadow's latest written bytes, and a dropped write
 * shows up as those bytes staying unchanged.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Bluetooth link: BluetoothLeServiceNew driven by its command intents. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    /**
     * states() asserts this address on every state broadcast, including those sent after a
     * disconnect.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private Application app;
    private BluetoothDevice device;
    /**
     * Set only when the interceptor runs, so frame() needs a connect() first.
     */
    private BluetoothGattCharacteristic characteristic;
    private BluetoothLeServiceNew service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        // The robot's serial pair: service ffe0 with the ffe1 characteristic (write, notify, 2902).
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService gattService = new BluetoothGattService(
                    BluetoothLeServiceNew.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(BluetoothLeServiceNew.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeServiceNew.CCC_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(characteristic);
            shadowOf(gatt).addDiscoverableService(gattService);
            // This lets the service's setCharacteristicNotification call be accepted for this
            // characteristic.
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        });
        // The service is created but never started; each command goes straight to onStartCommand.
        service = Robolectric.buildService(BluetoothLeServiceNew.class).create().get();
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(app, BluetoothLeServiceNew.class).setAction(action);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        service.onStartCommand(intent, 0, 1);
        // This runs only the main-looper tasks that are due now, so a delayed write needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        Intent intent = new Intent(app, BluetoothLeServiceNew.class).setAction("command.connecting.server")
                .putExtra("mDeviceName", "ZFZN_01").putExtra("mDeviceAddress", ADDRESS);
        service.onStartCommand(intent, 0, 1);
    }

    /** The broadcasts sent so far with this action. */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The state codes broadcast so far, checking their extras; then forgets all broadcasts. */
    private String states() {
        StringBuilder codes = new StringBuilder();
        for (Intent state : sent("amarino.intent.action.ACTION_CONNECTED_DEVICES")) {
            assertEquals(ADDRESS, state.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES"));
            int code = state.getIntExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", -1);
            // The default is the opposite of the expected value, so a missing boolean extra fails.
            // For example, for code 1 the default is false while true is expected.
            assertEquals(code == 1, state.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", code != 1));
            codes.append(code);
        }
        // Clearing here means each later call sees only the broadcasts sent since the last one.
        shadowOf(app).clearBroadcastIntents();
        return codes.toString();
    }

    private void frame(BluetoothGatt gatt, String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // This is the three-argument callback used on Android 13 and later. The service reads only
        // the value bytes from it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, bytes);
    }

    @Test
    public void connectWriteAndDisconnect() {
        connect();
        assertEquals("2", states());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        command("command.write.data", "mWriteMsg", "FF011400");
        // The state is still 2, so writeNow drops the message and nothing has been written.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());

        // State 1 comes only from setConnected, which runs after service discovery and the 2902
        // descriptor write complete on the shadow GATT.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("1", states());
        command("command.write.data", "mWriteMsg", "FF011302FAFA");
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x01, 0x13, 0x02, (byte) 0xFA, (byte) 0xFA},
                shadowOf(gatt).getLatestWrittenBytes());

        // PathControlActivity's delayed form: HEX, "d", milliseconds.
        command("command.write.data", "mWriteMsg", "FF011400d900");
        // At 850 ms the 900 ms write has not run yet, so the latest write is still the 6-byte one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(850));
        assertEquals(6, shadowOf(gatt).getLatestWrittenBytes().length);
        // At 950 ms the delayed write has run and sent the 4 bytes before the "d".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x01, 0x14, 0x00}, shadowOf(gatt).getLatestWrittenBytes());

        command("command.disconnecting.server", null, null);
        assertEquals("0", states());
        assertTrue(shadowOf(gatt).isClosed());
        command("command.write.data", "mWriteMsg", "FF011302FAFA");
        // With the state at 0 the write is dropped, so the latest write is still the 4-byte one.
        assertEquals(4, shadowOf(gatt).getLatestWrittenBytes().length);
        command("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES", null, null);
        // The state stays 0, and states() still finds the address, because release keeps it.
        assertEquals("0", states());
    }

    @Test
    public void abandonedAndFailedConnections() {
        connect();
        BluetoothGatt first = shadowOf(device).getBluetoothGatts().get(0);
        command("command.shut.connecting.server", "mDeviceAddress", ADDRESS);
        // The connect's 2 was never read, and the abandonment adds 0.
        assertEquals("20", states());
        assertTrue(shadowOf(first).isClosed());
        // The abandoned link coming up later is ignored.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 0, BluetoothProfile.STATE_CONNECTED);
        // release cleared mGatt, so this callback's gatt differs from it and no state broadcast
        // follows.
        assertEquals("", states());

        // mGatt is already null, so this connect sends only its own 2.
        connect();
        // A drop with status 133 while still connecting goes to connectionFailed, which releases
        // the link without a state broadcast.
        shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        List<Intent> failed = sent("amarino.intent.action.CONNECTION_FAILED");
        assertEquals(1, failed.size());
        assertEquals(ADDRESS, failed.get(0).getStringExtra("amarino.intent.extra.DEVICE_ADDRESS"));
        // Only the 2 from this connect was broadcast; the failure sent no 0.
        assertEquals("2", states());
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(1)).isClosed());

        command("command.shut.service", null, null);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void eachFrameGivesItsBroadcast() {
        connect();
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The connect's state broadcasts are cleared, so sent() sees only frame broadcasts.
        shadowOf(app).clearBroadcastIntents();

        // Byte 4 is 0x57, that is 87 percent, which is also kept as the power for later state
        // broadcasts.
        frame(gatt, "FF011B0157");
        assertEquals(0x57, sent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER").get(0)
                .getIntExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", -1));
        // The payload is everything after the first six hex characters, FF0200.
        frame(gatt, "FF0200000102030401");
        assertEquals("000102030401", sent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE").get(0)
                .getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA"));
        // This frame starts with FF01 but not FF011B, so it falls through to RECEIVED.
        frame(gatt, "FF0113");
        List<Intent> other = sent("amarino.intent.action.RECEIVED");
        assertEquals(1, other.size());
        assertEquals("FF0113", other.get(0).getStringExtra("amarino.intent.extra.DATA"));
        // Developer mode is not open yet, so no frame was copied to ACTION_DATA_DEV.
        assertTrue(sent("com.example.bluetooth.le.ACTION_DATA_DEV").isEmpty());
        // The state carries the last power answer.
        command("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES", null, null);
        // The state broadcast carries the 0x57 kept from the power frame.
        assertEquals(0x57, sent("amarino.intent.action.ACTION_CONNECTED_DEVICES").get(0).getIntExtra("power", -1));

        ((RobotApplication) app).setDevOpen(true);
        // With developer mode open, the copy carries the whole frame, header included, while
        // ACTION_DATA_AVAILABLE gets only the payload.
        frame(gatt, "FF0200AB");
        List<Intent> dev = sent("com.example.bluetooth.le.ACTION_DATA_DEV");
        assertEquals(1, dev.size());
        assertEquals("FF0200AB", dev.get(0).getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA"));
    }
}
