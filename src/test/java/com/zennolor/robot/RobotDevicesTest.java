/*
 * Tests the robot discovery screen and the saved-robots screen. Before each test, setUp turns the
 * shadow Bluetooth adapter on, reports LE support, grants fine location and sets high-accuracy
 * location mode. Devices come from the shadow adapter with set names and reach a screen through
 * seen(), which feeds them to its registered LE scan callback; saved robots live in the
 * BLEDbAdapter database that save() fills and saved() reads. Connection events are broadcasts the
 * tests send, and the screen's requests to the BLE service are taken from the shadow application's
 * started-service queue by nextService().
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.robot.entity.BTDevice;
import com.zennolor.robot.sqlite.BLEDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Finding robots, the saved robots list. */
@RunWith(RobolectricTestRunner.class)
public class RobotDevicesTest {

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same default adapter serves device() and seen(), so the made devices and the scan
        // callback belong to one shadow.
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    private BluetoothDevice device(String address, String name) {
        // A null name is allowed, and one scan result in the discovery test uses it.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** What the robot is seen as by the scan the screen registered. */
    private void seen(BluetoothDevice... devices) {
        // Takes the single LE scan callback the screen registered. Each device is reported with
        // RSSI -50 and an empty scan record, and the looper idle lets the screen's posted list
        // updates run.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        for (BluetoothDevice device : devices) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsRobotsOnceAndTapReturnsIt() {
        Activity discovery = Robolectric.buildActivity(DeviceDiscoveryBLEActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothDevice robot = device("00:11:22:33:44:01", "ZFZN_A1");
        // Seven sightings: the first robot twice, six distinct devices in all, of which the list
        // ends up with three.
        seen(robot, device("00:11:22:33:44:02", "STEM_C5E1"), device("00:11:22:33:44:03", "cBrick"),
                robot, device("00:11:22:33:44:04", "zfzn_low"), device("00:11:22:33:44:05", "HC-08"),
                device("00:11:22:33:44:06", null));
        ListView list = discovery.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        assertEquals(3, rows.getCount());
        // The first robot is listed once, at the top, even though it was reported twice.
        assertEquals(robot, rows.getItem(0));
        assertFalse(discovery.isFinishing());

        list.performItemClick(rows.getView(0, null, list), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());
        Intent result = shadowOf(discovery).getResultIntent();
        assertEquals("00:11:22:33:44:01", result.getStringExtra("device_address"));
        assertEquals("ZFZN_A1", result.getStringExtra("device_name"));
        assertTrue(discovery.isFinishing());
    }

    private DeviceMainBLEActivity main() {
        DeviceMainBLEActivity main = Robolectric.buildActivity(DeviceMainBLEActivity.class).setup().get();
        // 200 ms of looper time lets the screen's delayed start-up work run before the test looks
        // at it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return main;
    }

    private View row(DeviceMainBLEActivity main, int position) {
        // getChildAt counts attached rows from the first visible one, so the position matches a
        // list position only while the list is scrolled to the top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return main.getListView().getChildAt(position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<BTDevice> saved() {
        // Opens, reads and closes its own connection on each call, so it sees what the screen has
        // written.
        BLEDbAdapter db = new BLEDbAdapter(app).open();
        List<BTDevice> devices = db.fetchAllDevices();
        db.close();
        return devices;
    }

    private void save(String... addresses) {
        BLEDbAdapter db = new BLEDbAdapter(app).open();
        for (String address : addresses) {
            // Ids are 0 and names derive from the address: substring(15) of "00:11:22:33:44:01" is
            // "01", giving "ZFZN_01".
            db.createDevice(new BTDevice(0, address, "ZFZN_" + address.substring(15)));
        }
        db.close();
    }

    private void pick(DeviceMainBLEActivity main, Intent request, String address) {
        // Delivers a discovery result as if the user had picked address; the name is ZFZN_A1 every
        // time.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("device_address", address).putExtra("device_name", "ZFZN_A1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast as BluetoothLeServiceNew sends it about the first robot. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectionState(int code) {
        connectionState("00:11:22:33:44:01", code);
    }

    private void connectionState(String address, int code) {
        // DEVICE_STATE is true only for code 1. The tests below expect code 2 to keep the
        // connecting label, 1 to show disconnect and 0 to show connect.
        broadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", address)
                .putExtra("amarino.intent.extra.DEVICE_STATE", code == 1)
                .putExtra("amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", code).putExtra("power", 0));
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private void confirm() {
        // Presses the positive button of the most recent dialog, then idles so its effects run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedRobotIsSavedOnce() {
        // The robot is registered on the adapter before the screen opens; with nothing saved, the
        // screen starts discovery by itself.
        device("00:11:22:33:44:01", "ZFZN_A1");
        DeviceMainBLEActivity main = main();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceDiscoveryBLEActivity.class.getName(), request.getComponent().getClassName());

        pick(main, request, "00:11:22:33:44:01");
        List<BTDevice> saved = saved();
        assertEquals(1, saved.size());
        assertEquals("00:11:22:33:44:01", saved.get(0).getAddress());
        assertEquals("ZFZN_A1", saved.get(0).getName());
        View row = row(main, 0);
        assertEquals("ZFZN_A1", text(row, R.id.device_name));
        assertEquals(main.getString(R.string.connect_tips_online), text(row, R.id.status_tips));

        // Picking the same address again only toasts; the database and the list stay at one entry.
        pick(main, request, "00:11:22:33:44:01");
        assertEquals(main.getString(R.string.device_existed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
        assertEquals(1, main.getListAdapter().getCount());

        // Next time the saved robot is listed and discovery does not open by itself.
        DeviceMainBLEActivity again = main();
        assertEquals(1, again.getListAdapter().getCount());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void connectFailConnectAndPowerOff() {
        save("00:11:22:33:44:01");
        DeviceMainBLEActivity main = main();
        // Clearing drops what start-up started, so nextService() sees only requests caused by the
        // clicks below.
        shadowOf(app).clearStartedServices();
        View row = row(main, 0);
        row.findViewById(R.id.connect_btn).performClick();
        assertEquals(main.getString(R.string.connecting), text(row, R.id.connect_btn));
        Intent connect = nextService();
        assertEquals("command.connecting.server", connect.getAction());
        assertEquals("00:11:22:33:44:01", connect.getStringExtra("mDeviceAddress"));

        broadcast(new Intent("amarino.intent.action.CONNECTION_FAILED")
                .putExtra("amarino.intent.extra.DEVICE_ADDRESS", "00:11:22:33:44:01"));
        assertEquals(main.getString(R.string.connect), text(row, R.id.connect_btn));
        assertEquals(main.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.connect_btn).performClick();
        assertEquals("command.connecting.server", nextService().getAction());
        connectionState(2);
        assertEquals(main.getString(R.string.connecting), text(row, R.id.connect_btn));
        connectionState(1);
        assertEquals(main.getString(R.string.disconnect), text(row, R.id.connect_btn));
        assertEquals(View.VISIBLE, row.findViewById(R.id.connect_tips).getVisibility());

        // Connected: not removable; a tap powers the robot off, then disconnects.
        ListView list = main.getListView();
        // The long-click listener is called directly with the row view and position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        confirm();
        assertEquals(main.getString(R.string.disconnect_before_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
        list.performItemClick(row, 0, 0);
        confirm();
        // The power-off write is sent first with nothing right behind it; the disconnect request
        // follows only after 200 ms of looper time.
        Intent write = nextService();
        assertEquals("command.write.data", write.getAction());
        assertEquals("FF011400", write.getStringExtra("mWriteMsg"));
        assertNull(nextService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("command.disconnecting.server", nextService().getAction());

        connectionState(0);
        assertEquals(main.getString(R.string.connect), text(row, R.id.connect_btn));
        // Once disconnected, a tap and confirm only toast an error and send nothing, while a
        // long-click and confirm delete the robot from both the database and the list.
        list.performItemClick(row, 0, 0);
        confirm();
        assertEquals(main.getString(R.string.power_off_status_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        confirm();
        assertEquals(0, saved().size());
        assertEquals(0, main.getListAdapter().getCount());
    }

    @Test
    public void marksFollowOffScreenRowsAndRemovals() {
        String[] addresses = new String[12];
        for (int i = 0; i < addresses.length; i++) {
            // %02d pads to two digits, giving addresses ending 01 through 12.
            addresses[i] = String.format("00:11:22:33:44:%02d", i + 1);
        }
        save(addresses);
        DeviceMainBLEActivity main = main();
        shadowOf(app).clearStartedServices();
        ListView list = main.getListView();
        // The last row is off screen when its attempt fails: its connecting mark still clears.
        assertTrue(list.getChildCount() < 12);
        // getView builds a row for position 11 outside the attached children, and clicking its
        // button still sends a connect request for the twelfth address.
        list.getAdapter().getView(11, null, list).findViewById(R.id.connect_btn).performClick();
        assertEquals("command.connecting.server", nextService().getAction());
        broadcast(new Intent("amarino.intent.action.CONNECTION_FAILED")
                .putExtra("amarino.intent.extra.DEVICE_ADDRESS", "00:11:22:33:44:12"));

        // Row 1 is the second robot, address ending 02, which then reports connected.
        row(main, 1).findViewById(R.id.connect_btn).performClick();
        assertEquals("00:11:22:33:44:02", nextService().getStringExtra("mDeviceAddress"));
        connectionState("00:11:22:33:44:02", 1);
        // Removing the row above: the connected robot moves up and can still be disconnected.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, 0), 0, 0);
        confirm();
        assertEquals(11, saved().size());
        row(main, 0).findViewById(R.id.connect_btn).performClick();
        assertEquals("command.disconnecting.server", nextService().getAction());
    }

    @Test
    public void rowsShowOnlineFromTheScan() {
        // Four saved robots, seen with names in mixed case; only the one named HC-08 stays
        // offline.
        save("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03", "00:11:22:33:44:04");
        DeviceMainBLEActivity main = main();
        seen(device("00:11:22:33:44:01", "ZFZN_A1"), device("00:11:22:33:44:02", "stem_c5e1"),
                device("00:11:22:33:44:03", "CBRICK"), device("00:11:22:33:44:04", "HC-08"));
        String online = main.getString(R.string.connect_tips_online);
        String offline = main.getString(R.string.connect_tips_offline);
        assertEquals(online, text(row(main, 0), R.id.status_tips));
        assertEquals(online, text(row(main, 1), R.id.status_tips));
        assertEquals(online, text(row(main, 2), R.id.status_tips));
        assertEquals(offline, text(row(main, 3), R.id.status_tips));

        // Scan 8 s, pause 8 s: a robot not seen again in the next window goes offline at its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        seen(device("00:11:22:33:44:02", "stem_c5e1"));
        assertEquals(online, text(row(main, 0), R.id.status_tips));
        // Eight more seconds move past about 24 s, the end of that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(offline, text(row(main, 0), R.id.status_tips));
        assertEquals(online, text(row(main, 1), R.id.status_tips));
    }
}
