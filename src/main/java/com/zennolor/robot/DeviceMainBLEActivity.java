/*
 * Shows the robot devices saved in a local database as a list, keeps marking them online or
 * offline with a repeating BLE scan, and drives connect, disconnect, cancel-connect and power-off
 * by sending action intents to BluetoothLeServiceNew. Connection state comes back as broadcasts,
 * which the receiver turns into MyHandler messages. The handler then sets each BTDevice state,
 * redraws the row if it is on screen, and updates the signConnect marks and
 * connectedDevicePosition that the click handlers check before allowing another connection.
 * Scanning alternates every SCAN_PERIOD through SEACRCHING_BLE messages, moving the current
 * address list into the history list each cycle. onResume registers the receiver, asks the service
 * for connected devices and starts scanning, and onPause unregisters the receiver and stops the
 * scan.
 */
package com.zennolor.robot;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.entity.BTDevice;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.sqlite.BLEDbAdapter;
import com.zennolor.robot.utils.ToastUtil;

import it.gerdavax.easybluetooth.LocalDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceMainBLEActivity extends ListActivity implements View.OnClickListener{

	private static final String TAG = "zfzn";
	/**
	 * Length in milliseconds of each scan phase and of each idle phase between scans; doScan
	 * schedules the next SEACRCHING_BLE message this far ahead.
	 */
	private static final long SCAN_PERIOD = 8000;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True while the scan is stopped; getView then judges online status from mLeDevicesMac, the
	 * result of the scan that just ended, instead of the history list.
	 */
	private boolean isScanOver = false;
	/**
	 * MAC addresses of matching devices seen in the current scan cycle; the handler empties it at
	 * the start of each new cycle.
	 */
	private ArrayList<String> mLeDevicesMac;
	/**
	 * Addresses seen in the previous cycle plus any seen since; used while a scan runs so rows
	 * don't flip to offline before the current scan finds them again.
	 */
	private ArrayList<String> mLeDevicesMacHistory;
	private TextView no_data;
	private MyHandler mHandler;
	private BLEDbAdapter db;
	private DeviceListAdapter deviceListAdapter;
	/**
	 * Request code for DeviceDiscoveryBLEActivity; onActivityResult adds the returned address to
	 * the list and to the database.
	 */
	public static final int REQUEST_DISCOVERY = 2;
	/**
	 * Request code for the system enable-Bluetooth prompt; cancelling that prompt finishes this
	 * activity.
	 */
	private static final int REQUEST_BLUETHOOTH_ENABLE = 1;
	/**
	 * Row position of the device that is connected or connecting, or -1 for none; a connect click
	 * on any other row is refused while it is set.
	 */
	private int connectedDevicePosition = -1;
	/**
	 * Row position mapped to 1 while that row is connecting and 0 otherwise. Keys are list
	 * positions, so removing a row has to shift the later keys down.
	 */
	private Map<Integer, Integer> signConnect = new HashMap<Integer, Integer>();// 连接信号值的map
	/**
	 * Built once by openLocation and reused, so repeated calls show the same dialog instead of
	 * stacking new ones.
	 */
	AlertDialog openLocationDialog;

	/**
	 * ACTION_CONNECTED_DEVICES carries an address and a state code and is matched against the list
	 * directly. Any other action needs a device address, and of those only CONNECTION_FAILED is
	 * forwarded to the handler.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = null;
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			Logger.d(TAG, action + " received");

			if ("amarino.intent.action.ACTION_CONNECTED_DEVICES"
					.equals(action)) {
				String reportedAddress = intent
						.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
				final int deviceState = intent.getIntExtra(
						"amarino.intent.extra.EXTRA_DEVICE_STATE_CODE", 0);
				updateDeviceStates(reportedAddress, deviceState);
				return;
			}
			String deviceAddress = intent
					.getStringExtra("amarino.intent.extra.DEVICE_ADDRESS");
			if (deviceAddress == null) {
				return;
			}
			msg = new Message();
			if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {

				msg.what = MyHandler.CONNECTION_FAILED;
				msg.obj = deviceAddress;
				mHandler.sendMessage(msg);
			}

		}
	};

	/**
	 * Sets up views, the handler and the two address lists, then fills the adapter once from the
	 * database. The adapter keeps the returned list itself, so later additions and removals edit
	 * that list and the database side by side. If no device is saved, discovery opens right away
	 * and its result comes back through onActivityResult with REQUEST_DISCOVERY.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_main);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mHandler = new MyHandler(this);
		mLeDevicesMac = new ArrayList<String>();
		mLeDevicesMacHistory = new ArrayList<String>();
		findViewById(R.id.add_device_btn).setOnClickListener(this);
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((RobotApplication)getApplication()).playAudio("click.mp3");
				DeviceMainBLEActivity.this.onBackPressed();
				
			}
		});
		no_data = (TextView) this.findViewById(R.id.no_data);
		// Use this check to determine whether BLE is supported on the device.
		// Then
		// you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// finish() does not end onCreate; the remaining setup below still runs before the
			// activity closes.
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT)
					.show();
			finish();
		}

		// db
		db = new BLEDbAdapter(this);
		// The database is opened only around each read or write and closed straight after; adding
		// and removing a device follow the same pattern.
		db.open();
		ArrayList<BTDevice> devices = db.fetchAllDevices();
		deviceListAdapter = new DeviceListAdapter(this, devices);
		db.close();
		setListAdapter(deviceListAdapter);
		
		// A long press offers removal and a plain tap offers power-off. Returning true consumes
		// the long press, so the tap listener does not also fire.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				onListItemLongClick(view);
				return true;
			}
		});
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClickForPowerOff(view,position);
			}
		});
		if (devices == null || devices.size() == 0) {
			Intent intent = new Intent(this, DeviceDiscoveryBLEActivity.class);
			this.startActivityForResult(intent,
					DeviceMainBLEActivity.REQUEST_DISCOVERY);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is registered before the connected-devices request is sent, so the
		// service's reply has a receiver waiting for it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
		intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
		registerReceiver(receiver, intentFilter);

		Intent getConnectedDevices = new Intent(this,
				BluetoothLeServiceNew.class);
		getConnectedDevices
				.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
		this.startService(getConnectedDevices);

		// The delayed NOTIFY_DATA_CHANGED shows or hides the empty-list message and, if devices
		// exist but Bluetooth is off, asks the user to enable it.
		mHandler.sendEmptyMessageDelayed(MyHandler.NOTIFY_DATA_CHANGED, 100);
		// On API 23 and up this does nothing without location permission or with location turned
		// off; checkPermission and openLocation are the methods that ask the user for them.
		doScan(true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(receiver);
		if (mBluetoothAdapter != null)
			if (mBluetoothAdapter.isEnabled()) {
				// Removing the pending SEACRCHING_BLE stops the handler from restarting the scan
				// cycle while the activity is in the background.
				mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
	}

	/**
	 * Runs one half of the scan cycle and schedules the other half SCAN_PERIOD later. With enable
	 * true it starts the LE scan and posts SEACRCHING_BLE with obj false, so the handler stops it
	 * after 8000 ms. With false it stops the scan, sets isScanOver, redraws rows with the finished
	 * results and posts obj true to start again 8000 ms later, giving 16-second cycles. On API 23
	 * and up, a missing permission or disabled location makes it return before scheduling
	 * anything, which ends the cycle until doScan(true) is called again.
	 */
	private void doScan(final boolean enable) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				return;
			} else if (!isLocationEnabled()) {
				return;
			}

		}
		// Removing any pending SEACRCHING_BLE first keeps only one cycle running, for example when
		// onResume and onRequestPermissionsResult both call doScan(true).
		mHandler.removeMessages(MyHandler.SEACRCHING_BLE);
		Message msg = mHandler.obtainMessage();
		msg.what = MyHandler.SEACRCHING_BLE;
		Logger.d(TAG, "doScan enable="+enable);
		if (enable) {
			isScanOver = false;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			msg.obj = false;
			mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
		} else {
			isScanOver = true;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			deviceListAdapter.notifyDataSetChanged();
			msg.obj = true;
			mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// addDevice touches the address lists and the adapter, so it runs on the main thread:
			// directly if already there, otherwise through runOnUiThread.
			if (Looper.myLooper() == Looper.getMainLooper()) {

				addDevice(device);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addDevice(device);
					}
				});
			}
		}
	};

	// add the device to listadaptor
	private void addDevice(final BluetoothDevice device) {
		//add for robot 
		Log.i(TAG, device.getName()+"");
		// Keeps only devices whose name starts with ZFZN, or equals stem_c5e1 or cbrick ignoring
		// case; devices without a name are skipped.
		if (device.getName() == null || !(device.getName().startsWith("ZFZN") || device.getName().toLowerCase().equals("stem_c5e1") || device.getName().toLowerCase().equals("cbrick"))) {
			return;
		}
		// Adding to mLeDevicesMac marks the device as seen this cycle. The list is redrawn only
		// when the address is also new to the history, so repeated advertisements of a known
		// device cause no redraw.
		if (!mLeDevicesMac.contains(device.getAddress())) {
			mLeDevicesMac.add(device.getAddress());
		}
		if (!mLeDevicesMacHistory.contains(device.getAddress())) {
			mLeDevicesMacHistory.add(device.getAddress());
			deviceListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true only when scanning can start. On API 23 and up it first requests
	 * ACCESS_FINE_LOCATION with request code 110, answered in onRequestPermissionsResult. If the
	 * permission is granted but location is off, it shows the openLocation dialog instead. Both of
	 * those paths return false, so the caller has to try again after the user acts.
	 */
	public boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (!(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 110);
				return false;
			} else if(!isLocationEnabled()) {
				openLocation();
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	/**
	 * 判断位置服务是否可用
	 */
	public boolean isLocationEnabled() {
		// From API 19 the LOCATION_MODE setting is read, and a missing setting counts as disabled.
		// Older versions read the allowed-providers string, where an empty or null value means no
		// provider is on.
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			String locationProviders = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * Asks the user to turn on location. The confirm button opens the system location settings;
	 * when the user returns, onResume calls doScan(true) again, which starts scanning if location
	 * is now on.
	 */
	public void openLocation(){
		if (openLocationDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.open_location));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLocationDialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 111);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLocationDialog.dismiss();
				}
			});
			builder.setCancelable(false);
			openLocationDialog = builder.create();
		}
		// The dialog's buttons exist only after show(), so the all-caps change has to follow it.
		if (!openLocationDialog.isShowing()) {
			openLocationDialog.show();
			openLocationDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
			openLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
		}
	}

	@Override
	protected void onDestroy() {
		Logger.i(TAG, "DeviceMainBLEActivity onDestroy");

		super.onDestroy();
	}

	/**
	 * Finds the saved device with the reported address and posts CONNECTED, CONNECTING or, for any
	 * other state code, DISCONNECTED to the handler, with that address as obj. Only the first
	 * match is used, and an address not in the list produces no message.
	 */
	private void updateDeviceStates(String deviceAddress, final int deviceState) {
		for (BTDevice btDevice : deviceListAdapter.deviceEntries) {
			if (btDevice.getAddress().equals(deviceAddress)) {
				Message msg = new Message();
				if (deviceState == BluetoothLeServiceNew.STATE_CONNECTED) {
					msg.what = MyHandler.CONNECTED;
					
					Logger.d(TAG, "connected devices connected");
				}else if (deviceState == BluetoothLeServiceNew.STATE_CONNECTING) {
					msg.what = MyHandler.CONNECTING;
					Logger.d(TAG,"connecting devices");
				}
				 else {
					msg.what = MyHandler.DISCONNECTED;
					Logger.d(TAG, "no connected devices");
				}
				
				msg.obj =  btDevice.getAddress();
				mHandler.sendMessage(msg);
				break;
			}
		}
	}
	

	// 根据连接装填分别处理事件
	@Override
	public void onClick(View v) {
		((RobotApplication)getApplication()).playAudio("click.mp3");
		// The add button opens discovery. A row's connect button carries its row position as a tag
		// set in getView.
		switch (v.getId()) {
		case R.id.add_device_btn:
			Intent intent = new Intent(this, DeviceDiscoveryBLEActivity.class);
			this.startActivityForResult(intent,
					DeviceMainBLEActivity.REQUEST_DISCOVERY);

			break;
		case R.id.connect_btn:
			Button btn = (Button) v;
			int position = (int) v.getTag(R.id.connect_btn_tag_first);
			// A button showing the connecting text offers to cancel that attempt instead of
			// starting another.
			if (btn.getText().toString().equals(getResources().getString(R.string.connecting))) {
				alertShutForConnecting(position);
				return;
			} else if (connectedDevicePosition != -1 && connectedDevicePosition != position) {
				Toast.makeText(this, getResources().getString(R.string.other_device_connected),
						Toast.LENGTH_SHORT).show();
				return;
			} 
			// Also refuses while any row is still marked connecting. This covers the time between
			// the click and the service's first CONNECTING broadcast, when connectedDevicePosition
			// is still -1.
			if (signConnect.containsValue(1)) {
				Toast.makeText(this, getResources().getString(R.string.other_device_connected),
						Toast.LENGTH_SHORT).show();
				return;
			}
			onConnectBtnClick(btn, position);
			break;

		default:
			break;
		}

	}

	/**
	 * The button text picks the command. The connect text sends the device's name and address with
	 * the connect action and marks the row connecting at once, so a second tap meets the checks in
	 * onClick. Any other text sends the disconnect action with no address.
	 */
	private void onConnectBtnClick(Button btn, int position) {
		Intent intent = new Intent(DeviceMainBLEActivity.this,
                BluetoothLeServiceNew.class);
		if (btn.getText().equals(getString(R.string.connect))) {
			intent.putExtra("mDeviceName",
					deviceListAdapter.deviceEntries.get(position).getName());
			intent.putExtra("mDeviceAddress",
					deviceListAdapter.deviceEntries.get(position).getAddress());
			intent.setAction("command.connecting.server");//连接
			signConnect.put(position, 1);
			btn.setText(R.string.connecting);

		} else {
			intent.setAction("command.disconnecting.server");//断开
		}
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the Bluetooth enable prompt closes the screen. A discovery result adds the
		// device unless an equal BTDevice is already listed.
		switch (requestCode) {
		case DeviceMainBLEActivity.REQUEST_BLUETHOOTH_ENABLE:
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;

		case REQUEST_DISCOVERY:
			if (resultCode == RESULT_OK) {
				no_data.setVisibility(View.GONE);
				String address = data
						.getStringExtra(DeviceDiscoveryBLEActivity.ADDRESS_EXTRA);
				data.getStringExtra(DeviceDiscoveryBLEActivity.NAME_EXTRA);
				BTDevice deviceEntry = new BTDevice(address);
				// The lookup uses a BTDevice built from the address alone, so whether a duplicate
				// is found depends on how BTDevice.equals compares entries.
				if (!deviceListAdapter.deviceEntries.contains(deviceEntry)) {
					db.open();
					// The stored entry is rebuilt from the remote device that LocalDevice returns
					// for the address. It is then written to the database, appended to the adapter
					// list and marked as seen in both address lists, so it shows online before the
					// next scan ends.
					deviceEntry = new BTDevice(
							LocalDevice.getInstance().getRemoteForAddr(address));
					db.createDevice(deviceEntry);
					db.close();
					deviceListAdapter.deviceEntries.add(deviceEntry);
					if (!mLeDevicesMac.contains(deviceEntry.getAddress())) {
						mLeDevicesMac.add(deviceEntry.getAddress());
					}
					if (!mLeDevicesMacHistory.contains(deviceEntry
							.getAddress())) {
						mLeDevicesMacHistory.add(deviceEntry.getAddress());
					}
					deviceListAdapter.notifyDataSetChanged();
				} else {
					Logger.d(TAG, "Duplicate entry: device already added");
					Toast.makeText(
							this,
							getResources().getString(
									R.string.device_existed), Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;
		}
	}
	
	/**
	 * Confirms a power-off for the tapped row. position is the clicked row.
	 */
	private void onListItemClickForPowerOff(View v,int position) {
		((RobotApplication)getApplication()).playAudio("click.mp3");
		final BTDevice device;
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		device = deviceListAdapter.deviceEntries.get(position);
		builder.setTitle(device.getName()).setMessage(
				getString(R.string.confirm_power_off));
		
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Power-off is sent only to a device in state 1001, the value the handler
						// stores on CONNECTED. The service writes the fixed message, and 200 ms
						// later POWER_OFF_SUCCESS tells the service to disconnect, after the write
						// has been handed over.
						if (device.getState() != 1001) {
							Toast.makeText(
									DeviceMainBLEActivity.this,
									getResources().getString(
											R.string.power_off_status_error),
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(
									DeviceMainBLEActivity.this,
									BluetoothLeServiceNew.class);
							intent.setAction("command.write.data");
							intent.putExtra("mWriteMsg","FF011400");
							startService(intent);
							mHandler.sendEmptyMessageDelayed(
									MyHandler.POWER_OFF_SUCCESS, 200);

						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		android.app.AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

	}

	private void onListItemLongClick(View v) {
		((RobotApplication)getApplication()).playAudio("click.mp3");
		final BTDevice device;
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		// The position comes from the tag on the row's connect button. A long press on a row
		// marked connecting does nothing.
		final int position = (int) (v.findViewById(R.id.connect_btn)).getTag(R.id.connect_btn_tag_first);
		if ((signConnect.get(position) != null) && (signConnect.get(position) == 1)) {
			return;
		}
		device = deviceListAdapter.deviceEntries.get(position);
		builder.setTitle(device.getName()).setMessage(
				getString(R.string.remove_device));
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal is refused while the device is connected (state 1001).
						if (device.getState() == 1001) {
							Toast.makeText(
									DeviceMainBLEActivity.this,
									getResources().getString(
											R.string.disconnect_before_remove),
									Toast.LENGTH_SHORT).show();
						} else {
							// The entry is removed from signConnect, the database and the adapter
							// together. The marks of the rows below move up with them.
							signConnect.remove(position);
							// Example: removing row 1 of four rows with marks {2:1, 3:0} gives
							// {1:1, 2:0}. getCount still includes the removed row at this point,
							// so the loop reaches the last old position.
							for (int k = position + 1; k < deviceListAdapter.getCount(); k++) {
								if (signConnect.containsKey(k)) signConnect.put(k - 1, signConnect.remove(k));
							}
							// Shifted the same way, so it keeps pointing at the same device after
							// the rows below move up.
							if (connectedDevicePosition > position) connectedDevicePosition--;
							db.open();
							db.deleteDevice(device.getAddress());
							db.close();
							deviceListAdapter.removeItem(device);
							deviceListAdapter.notifyDataSetChanged();
							// The delayed NOTIFY_DATA_CHANGED shows the empty-list message once
							// the last device is gone.
							mHandler.sendEmptyMessageDelayed(
									MyHandler.NOTIFY_DATA_CHANGED, 100);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setCancelable(false);
		android.app.AlertDialog dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);

	}

	/**
	 * Offers to cancel a connection attempt for the row. On confirm, it sends the shut action with
	 * the device address only if the row is still marked connecting, then shows a success toast
	 * 200 ms later. Removing any pending SHUTTING_SUCCESS first means repeated confirms still
	 * produce a single toast.
	 */
	private void alertShutForConnecting(final int position) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		final BTDevice device = deviceListAdapter.deviceEntries.get(position);
		builder.setTitle(device.getName()).setMessage(
				getString(R.string.shut_connecting));
		android.app.AlertDialog alertDialog = builder.setPositiveButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (signConnect.get(position) != 1) {
						return;
					} else {
						Intent intent = new Intent(DeviceMainBLEActivity.this,
								BluetoothLeServiceNew.class);
						intent.putExtra("mDeviceAddress", device.getAddress());
						intent.setAction("command.shut.connecting.server");
						startService(intent);
						mHandler.removeMessages(MyHandler.SHUTTING_SUCCESS);
						mHandler.sendEmptyMessageDelayed(
								MyHandler.SHUTTING_SUCCESS, 200);
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
			.setCancelable(false).create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
	}

	/**
	 * Adapter over the BTDevice list loaded in onCreate. The activity appends to deviceEntries
	 * directly and removes through removeItem. Item ids are simply positions.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		ArrayList<BTDevice> deviceEntries;
		Context context;

		/**
		 * Leaves deviceEntries null, and getCount then reports 0.
		 */
		public DeviceListAdapter(Context c) {
			this.context = c;
		}

		public DeviceListAdapter(Context c, ArrayList<BTDevice> deviceList) {
			this.context = c;
			this.deviceEntries = deviceList;
		}

		public void removeItem(BTDevice device) {
			if (deviceEntries.contains(device)) {
				deviceEntries.remove(device);
			}
		}

		public int getCount() {
			if (deviceEntries != null)
				return deviceEntries.size();
			else
				return 0;
		}

		public Object getItem(int pos) {
			return deviceEntries.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Builds or reuses a row and fills it from the device, the two scan lists and signConnect.
		 * Each row is tagged view_<position> so the handler can find it with findViewWithTag.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final BTDevice deviceEntry = deviceEntries.get(position);
			LinearLayout vi;
			if (convertView == null) {
				vi = new LinearLayout(context);
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater li;
				li = (LayoutInflater) context.getSystemService(inflater);
				li.inflate(R.layout.devices_list_item, vi, true);
			} else {
				vi = (LinearLayout) convertView;
			}

			vi.setTag("view_" + position);
			TextView deviceName = (TextView) vi.findViewById(R.id.device_name);
			TextView deviceAddress = (TextView) vi
					.findViewById(R.id.device_address);
			TextView connectTips = (TextView) vi
					.findViewById(R.id.connect_tips);
			TextView statusTips = (TextView) vi
					.findViewById(R.id.status_tips);
			Button connect_btn = (Button) vi.findViewById(R.id.connect_btn);

			
			// 是否扫描到
			if (isScanOver) {
				// After a scan ends, online means seen in that scan; during a scan, the history
				// list is used. Example: a device seen last cycle but not yet in this one stays
				// online while scanning, and turns offline only if the finished scan missed it.
				if (mLeDevicesMac.contains(deviceEntry.getAddress())) {

					statusTips.setText(R.string.connect_tips_online);
				} else {
					statusTips.setText(R.string.connect_tips_offline);
				}
			} else {
				if (mLeDevicesMacHistory.contains(deviceEntry.getAddress())) {

					statusTips.setText(R.string.connect_tips_online);
				} else {
					statusTips.setText(R.string.connect_tips_offline);
				}
			}
			// 是否已连接
			if (deviceEntry.getState() == 1001) {
				((ImageView) vi.findViewById(R.id.bt_icon))
						.setBackgroundResource(R.drawable.bluetooth_connected);
				connect_btn.setBackgroundResource(R.drawable.btn_connected_selector);
				connect_btn.setText(R.string.disconnect);
			} else {
				((ImageView) vi.findViewById(R.id.bt_icon))
						.setBackgroundResource(R.drawable.bluetooth);
				connect_btn.setBackgroundResource(R.drawable.btn_connect_selector);
				// When not connected, the button keeps the connecting text while signConnect marks
				// this position, so the text survives row recycling.
				if (signConnect.get(position) != null &&(signConnect.get(position) == 1)) {
					connect_btn.setText(R.string.connecting);
				}else {
					connect_btn.setText(R.string.connect);
				}
			}
			// Set on every bind because a recycled row still carries the tag of its old position.
			connect_btn.setTag(R.id.connect_btn_tag_first, position);
			connect_btn.setOnClickListener(DeviceMainBLEActivity.this);

			// A resId of -1 means the device's own name is shown; a null name shows the no_name
			// string instead.
			int resId;
			if (deviceEntry.getName() == null)
				resId = R.string.no_name;
			else
				resId = -1;

			deviceName.setText((resId == -1) ? deviceEntry.getName() : getString(resId));
			deviceAddress.setText(deviceEntry.getAddress());
			return vi;
		}

	}

	/**
	 * Runs all UI-side reactions on the main looper. Scan, power-off, shut and refresh messages
	 * are handled first and return. Every other what value is a connection event whose obj is a
	 * device address. The weak reference lets the handler ignore messages that arrive after the
	 * activity is gone or finishing.
	 */
	private class MyHandler extends Handler {
		/**
		 * CONNECTED, DISCONNECTED, CONNECTING and CONNECTION_FAILED carry an address in obj;
		 * SEACRCHING_BLE carries a Boolean for the next doScan call.
		 */
		private static final int CONNECTING = 4;
		private static final int DISCONNECTED = 2;
		private static final int NOTIFY_DATA_CHANGED = -1;
		private static final int CONNECTED = 1;
		private static final int CONNECTION_FAILED = 3;
		private static final int SEACRCHING_BLE = 6;
		private static final int SHUTTING_SUCCESS = 5;
		private static final int POWER_OFF_SUCCESS = 7;
		private final WeakReference<DeviceMainBLEActivity> mTarget;

		MyHandler(DeviceMainBLEActivity activity) {
			mTarget = new WeakReference<DeviceMainBLEActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final DeviceMainBLEActivity activity = mTarget.get();
			if (activity == null || activity.isFinishing())
				return;

			if(msg.what == SEACRCHING_BLE){
				// With obj false the running scan is stopped. With obj true a new cycle begins:
				// first the current addresses are copied into the history and the current list is
				// emptied. Example: if A and B were found, history becomes [A, B] and the new scan
				// starts empty, so both rows stay online until a scan ends without them.
				boolean enableScan = Boolean.valueOf(msg.obj.toString());
				if (enableScan) {
					mLeDevicesMacHistory.clear();
					mLeDevicesMacHistory.addAll(mLeDevicesMac);
					mLeDevicesMac.clear();
				}
				doScan(enableScan);
				return;
			}else if(msg.what==POWER_OFF_SUCCESS){
				Intent intent = new Intent(DeviceMainBLEActivity.this,
						BluetoothLeServiceNew.class);
				intent.setAction("command.disconnecting.server");
				startService(intent);
				return;
			}else if(msg.what==SHUTTING_SUCCESS){
				Toast.makeText(DeviceMainBLEActivity.this,
						getResources().getString(R.string.shut_connecting_success),
						Toast.LENGTH_SHORT).show();
				return;
			}else if (msg.what == NOTIFY_DATA_CHANGED) {
				if (deviceListAdapter.getCount() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}else{
					no_data.setVisibility(View.GONE);
					// The enable prompt appears only when there are devices to connect to. Its
					// result returns as REQUEST_BLUETHOOTH_ENABLE in onActivityResult.
					if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_BLUETHOOTH_ENABLE);
					}
				}
				return;
			}

			// For connection events, the address picks the device. Its state becomes 1001 for
			// CONNECTED and 1002 for every other event, so CONNECTING and CONNECTION_FAILED both
			// count as not connected.
			String address = (String) msg.obj;
			for (int i = 0; i < deviceListAdapter.getCount(); i++) {
				BTDevice device = (BTDevice) deviceListAdapter.getItem(i);
				if (address.equals(device.getAddress())) {
					// should be the correct device entry
					int state;
					
					if(msg.what == CONNECTED){
						state = 1001;
					}else{
						state = 1002;
					} 
					device.setState(state);
					// check whether this entry is visible
					View deviceAdapterView = getListView().findViewWithTag(
							"view_" + i);
					// The widgets change only when the row is on screen. Off-screen rows take
					// the device state on their next getView, and their marks are set below.
					if (deviceAdapterView != null) {
						// entry visible
						Button btn = (Button) deviceAdapterView
								.findViewById(R.id.connect_btn);
						ImageView imageView = (ImageView) deviceAdapterView
								.findViewById(R.id.bt_icon);
						TextView tv_connectTips = (TextView) deviceAdapterView
								.findViewById(R.id.connect_tips);
						TextView tv_statusTips = (TextView) deviceAdapterView
								.findViewById(R.id.status_tips);
						int position = (int) btn.getTag(R.id.connect_btn_tag_first);
						switch (msg.what) {

						// CONNECTED and CONNECTING both set connectedDevicePosition, which blocks
						// connect clicks on other rows; DISCONNECTED and CONNECTION_FAILED reset
						// it to -1.
						case CONNECTED:
							connectedDevicePosition = position;
							tv_statusTips.setVisibility(View.GONE);
							tv_connectTips.setVisibility(View.VISIBLE);
							// The connect sound plays only when the button showed the connecting
							// text. A connection that is reported again on resume, when the button
							// already reads disconnect, stays silent.
							if (btn.getText().equals(getResources()
									.getString(R.string.connecting))) {
								
								((RobotApplication) getApplication()).playAudio("bluetooth.mp3");
								
							}
							btn.setText(R.string.disconnect);
							btn.setBackgroundResource(R.drawable.btn_connected_selector);
							imageView.setBackgroundResource(R.drawable.bluetooth_connected);
							break;
	
						case DISCONNECTED:
							connectedDevicePosition = -1;
							tv_statusTips.setVisibility(View.VISIBLE);
							tv_connectTips.setVisibility(View.GONE);
							btn.setText(R.string.connect);
							btn.setBackgroundResource(R.drawable.btn_connect_selector);
							imageView.setBackgroundResource(R.drawable.bluetooth);
	
							break;
	
						case CONNECTING:
							connectedDevicePosition = position;
							tv_statusTips.setVisibility(View.VISIBLE);
							tv_connectTips.setVisibility(View.GONE);
							btn.setText(R.string.connecting);
							btn.setBackgroundResource(R.drawable.btn_connect_selector);
							imageView.setBackgroundResource(R.drawable.bluetooth);
	
							break;
	
						case CONNECTION_FAILED:
							connectedDevicePosition = -1;
							Toast.makeText(DeviceMainBLEActivity.this,
									getString(R.string.connect_fail),
									Toast.LENGTH_SHORT).show();
	
							tv_statusTips.setVisibility(View.VISIBLE);
							tv_connectTips.setVisibility(View.GONE);
							btn.setText(R.string.connect);
							btn.setBackgroundResource(R.drawable.btn_connect_selector);
							imageView.setBackgroundResource(R.drawable.bluetooth);
	
							break;
						}
						deviceAdapterView.invalidate();
						// Only CONNECTING marks the position with 1. Every other event sets it to
						// 0, which lets onClick accept a new connection again.
						if (msg.what == CONNECTING) {
							signConnect.put(position, 1);
						
						}else{
							signConnect.put(position, 0);
	
						}
					} else {
						// The same bookkeeping for an off-screen row, using the list index i as
						// its position.
						connectedDevicePosition = (msg.what == CONNECTED || msg.what == CONNECTING) ? i : -1;
						signConnect.put(i, msg.what == CONNECTING ? 1 : 0);
					}
					// make sure that this event gets not processed by all
					// handlers
					// of the list, cause the address is the unique device
					// identifier
					break;
				}
			}
		}
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request code 110 comes from checkPermission. A grant starts scanning at once. A refusal
		// only shows a toast, and scanning stays off until permission is granted later. Only the
		// first entry is checked, since checkPermission requests a single permission.
		if (requestCode == 110) {
			if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				doScan(true);
			} else {
				ToastUtil.showCustomToast(getString(R.string.authorization_failed), this);
			}
		}
	}
}
