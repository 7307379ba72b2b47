package com.zennolor.robot;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zennolor.robot.log.Logger;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Bluetooth LE link to the robot. Screens drive it with startService and listen to its
 * broadcasts (plain sendBroadcast, received through Context.registerReceiver).
 *
 * Commands (intent actions):
 * - amarino.intent.action.ACTION_GET_CONNECTED_DEVICES: broadcast the state.
 * - command.connecting.server (mDeviceName, mDeviceAddress): connect; state 2, then 1 once the
 *   services are found and notifications are on. A failure or a drop while connecting broadcasts
 *   amarino.intent.action.CONNECTION_FAILED with amarino.intent.extra.DEVICE_ADDRESS.
 * - command.shut.connecting.server (mDeviceAddress): abandon the attempt, state 0.
 * - command.disconnecting.server: disconnect, state 0.
 * - command.write.data (mWriteMsg): hex text such as "FF011302FAFA", written as bytes to the
 *   characteristic; dropped when not connected. "HEXd900" writes HEX after 900 ms.
 * - command.shut.service: disconnect and stop.
 *
 * State broadcast amarino.intent.action.ACTION_CONNECTED_DEVICES, extras:
 * amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES (String, the last address, kept after a
 * disconnect), amarino.intent.extra.DEVICE_STATE (boolean connected),
 * amarino.intent.extra.EXTRA_DEVICE_STATE_CODE (int: 1 connected, 2 connecting, 0 otherwise) and
 * "power" (int, last known percent).
 *
 * Robot frames (notifications), as upper-case hex:
 * - FF 01 1B, length, percent: power answer to FF011B00, broadcast
 *   com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER, int extra
 *   com.example.bluetooth.le.ACTION_EXTRA_DATA = percent.
 * - FF 02 00 + payload: sensor frame, broadcast com.example.bluetooth.le.ACTION_DATA_AVAILABLE,
 *   String extra ACTION_EXTRA_DATA = the payload (what follows FF0200).
 * - anything else: amarino.intent.action.RECEIVED, String extra amarino.intent.extra.DATA.
 * - every frame also goes out as com.example.bluetooth.le.ACTION_DATA_DEV (String
 *   ACTION_EXTRA_DATA) while developer mode is open (RobotApplication.isDevOpen()).
 *
 * GATT: service 0000ffe0-..., characteristic 0000ffe1-0000-1000-8000-00805f9b34fb, written to and
 * notifying (enabled with the 00002902 descriptor when the characteristic has one).
 */
public class BluetoothLeServiceNew extends Service {

	private static final String TAG = "zfzn";

	public static final String ACTION_GET_CONNECTED_DEVICES = "amarino.intent.action.ACTION_GET_CONNECTED_DEVICES";
	public static final String ACTION_CONNECTED_DEVICES = "amarino.intent.action.ACTION_CONNECTED_DEVICES";
	public static final String ACTION_CONNECTION_FAILED = "amarino.intent.action.CONNECTION_FAILED";
	public static final String ACTION_RECEIVED = "amarino.intent.action.RECEIVED";
	public static final String EXTRA_CONNECTED_DEVICE_ADDRESSES = "amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES";
	public static final String EXTRA_DEVICE_STATE = "amarino.intent.extra.DEVICE_STATE";
	public static final String EXTRA_DEVICE_STATE_CODE = "amarino.intent.extra.EXTRA_DEVICE_STATE_CODE";
	public static final String EXTRA_DEVICE_ADDRESS = "amarino.intent.extra.DEVICE_ADDRESS";
	public static final String EXTRA_DATA = "amarino.intent.extra.DATA";
	public static final String EXTRA_POWER = "power";

	public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String ACTION_DATA_AVAILABLE_POWER = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER";
	public static final String ACTION_DATA_DEV = "com.example.bluetooth.le.ACTION_DATA_DEV";
	public static final String ACTION_EXTRA_DATA = "com.example.bluetooth.le.ACTION_EXTRA_DATA";

	public static final String COMMAND_CONNECT = "command.connecting.server";
	public static final String COMMAND_SHUT_CONNECTING = "command.shut.connecting.server";
	public static final String COMMAND_DISCONNECT = "command.disconnecting.server";
	public static final String COMMAND_WRITE = "command.write.data";
	public static final String COMMAND_SHUT_SERVICE = "command.shut.service";

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;

	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** A write of HEX delayed by the milliseconds after the "d", e.g. "FF011302FAFAd900". */
	private static final Pattern DELAYED_WRITE = Pattern.compile("([0-9A-F]+)d([0-9]+)");

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private String mAddress;
	private int mState = STATE_DISCONNECTED;
	private int mPower = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		Logger.d(TAG, "BluetoothLeServiceNew command " + action);
		if (ACTION_GET_CONNECTED_DEVICES.equals(action)) {
			broadcastState();
		} else if (COMMAND_CONNECT.equals(action)) {
			connect(intent.getStringExtra("mDeviceAddress"));
		} else if (COMMAND_SHUT_CONNECTING.equals(action) || COMMAND_DISCONNECT.equals(action)) {
			disconnect();
		} else if (COMMAND_WRITE.equals(action)) {
			write(intent.getStringExtra("mWriteMsg"));
		} else if (COMMAND_SHUT_SERVICE.equals(action)) {
			disconnect();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		release();
		super.onDestroy();
	}

	private synchronized void connect(String address) {
		if (address == null) {
			return;
		}
		if (mGatt != null) {
			// A new connection replaces the old one, whose row is told it is disconnected.
			release();
			broadcastState();
		}
		mAddress = address;
		mPower = 0;
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		if (adapter == null) {
			connectionFailed();
			return;
		}
		mState = STATE_CONNECTING;
		broadcastState();
		try {
			mGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		} catch (RuntimeException e) {
			// A bad address or a missing Bluetooth permission.
			Logger.d(TAG, "connectGatt failed: " + e);
		}
		if (mGatt == null) {
			connectionFailed();
		}
	}

	private synchronized void disconnect() {
		mHandler.removeCallbacksAndMessages(null);
		release();
		broadcastState();
	}

	/** Drops the GATT link and its state; the address stays for the next state broadcast. */
	private synchronized void release() {
		BluetoothGatt gatt = mGatt;
		// Cleared first, so the callbacks of the closing link are ignored.
		mGatt = null;
		mCharacteristic = null;
		mState = STATE_DISCONNECTED;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
	}

	private synchronized void connectionFailed() {
		release();
		Intent intent = new Intent(ACTION_CONNECTION_FAILED);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, mAddress);
		sendBroadcast(intent);
	}

	private synchronized void setConnected() {
		mState = STATE_CONNECTED;
		broadcastState();
	}

	private synchronized void broadcastState() {
		Intent intent = new Intent(ACTION_CONNECTED_DEVICES);
		intent.putExtra(EXTRA_CONNECTED_DEVICE_ADDRESSES, mAddress);
		intent.putExtra(EXTRA_DEVICE_STATE, mState == STATE_CONNECTED);
		intent.putExtra(EXTRA_DEVICE_STATE_CODE, mState);
		intent.putExtra(EXTRA_POWER, mPower);
		sendBroadcast(intent);
	}

	private void write(String msg) {
		if (msg == null) {
			return;
		}
		Matcher m = DELAYED_WRITE.matcher(msg.trim());
		if (m.matches()) {
			final String hex = m.group(1);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					writeNow(hex);
				}
			}, Long.parseLong(m.group(2)));
		} else {
			writeNow(msg.trim());
		}
	}

	private synchronized void writeNow(String hex) {
		if (mState != STATE_CONNECTED || mGatt == null || mCharacteristic == null) {
			Logger.d(TAG, "not connected, dropped " + hex);
			return;
		}
		byte[] bytes = hexToBytes(hex);
		if (bytes == null) {
			Logger.d(TAG, "not hex, dropped " + hex);
			return;
		}
		mCharacteristic.setValue(bytes);
		boolean ok = mGatt.writeCharacteristic(mCharacteristic);
		Logger.d(TAG, "write " + hex + " " + ok);
	}

	private synchronized void onFrame(byte[] value) {
		if (value == null || value.length == 0) {
			return;
		}
		String hex = bytesToHex(value);
		Logger.d(TAG, "received " + hex);
		RobotApplication app = RobotApplication.getInstance();
		if (app != null && app.isDevOpen()) {
			Intent dev = new Intent(ACTION_DATA_DEV);
			dev.putExtra(ACTION_EXTRA_DATA, hex);
			sendBroadcast(dev);
		}
		Intent intent;
		if (hex.startsWith("FF011B") && value.length >= 5) {
			mPower = value[4] & 0xFF;
			intent = new Intent(ACTION_DATA_AVAILABLE_POWER);
			intent.putExtra(ACTION_EXTRA_DATA, mPower);
		} else if (hex.startsWith("FF0200")) {
			intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(ACTION_EXTRA_DATA, hex.substring(6));
		} else {
			intent = new Intent(ACTION_RECEIVED);
			intent.putExtra(EXTRA_DATA, hex);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Logger.d(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			synchronized (BluetoothLeServiceNew.this) {
				if (gatt != mGatt) {
					return;
				}
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if (!gatt.discoverServices()) {
						connectionFailed();
					}
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					if (mState == STATE_CONNECTING) {
						connectionFailed();
					} else {
						// The link dropped after it was up.
						release();
						broadcastState();
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			synchronized (BluetoothLeServiceNew.this) {
				if (gatt != mGatt || mState != STATE_CONNECTING) {
					return;
				}
				BluetoothGattService service = gatt.getService(SERVICE_UUID);
				BluetoothGattCharacteristic characteristic = service == null ? null
						: service.getCharacteristic(CHARACTERISTIC_UUID);
				if (characteristic == null) {
					Logger.d(TAG, "robot characteristic not found, status=" + status);
					connectionFailed();
					return;
				}
				mCharacteristic = characteristic;
				gatt.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (gatt.writeDescriptor(descriptor)) {
						// Connected in onDescriptorWrite.
						return;
					}
				}
				setConnected();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (BluetoothLeServiceNew.this) {
				if (gatt == mGatt && mState == STATE_CONNECTING) {
					Logger.d(TAG, "notifications on, status=" + status);
					setConnected();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onFrame(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			// Android 13 and later call this one instead of the two-argument form.
			onFrame(value);
		}
	};

	private static byte[] hexToBytes(String hex) {
		if (hex.length() == 0 || hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
