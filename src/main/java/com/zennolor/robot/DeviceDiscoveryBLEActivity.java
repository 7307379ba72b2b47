/*
 * Scans for nearby Bluetooth LE devices, lists those whose names match the accepted robot names,
 * and returns the chosen device's address and name to the calling activity as its result. A tap on
 * the scan button, also fired from onResume and after location permission is granted, checks
 * permission and location services, clears the list and starts a scan; a handler message posted 8
 * seconds later stops it. Scan callbacks feed the list adapter on the UI thread, and the adapter
 * skips repeated addresses. The button and doScan share isSearchLoading, so only one scan runs at
 * a time and a stop acts only on a running scan.
 */
package com.zennolor.robot;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.log.Logger;
import com.zennolor.robot.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceDiscoveryBLEActivity extends ListActivity {

	private static final String TAG = "zfzn";
	/**
	 * Scan length in milliseconds; doScan(true) posts handler message 1 this long after starting,
	 * and that message stops the scan.
	 */
	private static final long SCAN_PERIOD = 8000;
	/**
	 * Request code for the system enable-Bluetooth prompt; cancelling that prompt finishes this
	 * activity in onActivityResult.
	 */
	private static final int REQUEST_BLUETHOOTH_ENABLE = 1;
	/**
	 * Keys under which onListItemClick puts the chosen device's name and address into the result
	 * intent.
	 */
	protected static String NAME_EXTRA = "device_name";
	protected static String ADDRESS_EXTRA = "device_address";
	private DeviceAdapter adapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set when a scan starts and cleared only by doScan(false), so repeated taps are ignored and a
	 * stop runs once.
	 */
	private boolean isSearchLoading = false;
	private DeviceDiscoveryBLEHandler mHandler;
	private ImageButton scan_again;
	private TextView no_data;
	/**
	 * Stays false until the first onResume with Bluetooth on has fired the scan button, so only
	 * that automatic click plays no sound.
	 */
	private boolean playOnce=false;

	/**
	 * Holds the activity weakly so a pending delayed stop does not keep a closed activity alive;
	 * messages are dropped once the activity is gone or finishing.
	 */
	private static class DeviceDiscoveryBLEHandler extends Handler {

		private final WeakReference<DeviceDiscoveryBLEActivity> mTarget;

		DeviceDiscoveryBLEHandler(DeviceDiscoveryBLEActivity activity) {
			mTarget = new WeakReference<DeviceDiscoveryBLEActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DeviceDiscoveryBLEActivity activity = mTarget.get();
			if (activity == null || activity.isFinishing())
				return;

			switch (msg.what) {
			// Message 1 is the delayed stop posted by doScan(true).
			case 1:
				activity.doScan(false);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Row views cached in each recycled row's tag so getView skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceAdd;

	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.i(TAG, device.getName() + "");
			// Devices with no name are skipped; a name passes if it starts with "ZFZN"
			// (case-sensitive) or equals "stem_c5e1" or "cbrick" ignoring case.
			if (device.getName() != null && (device.getName().startsWith("ZFZN") ||device.getName().toLowerCase().equals("stem_c5e1") || device.getName().toLowerCase().equals("cbrick"))) {
				// The callback may arrive off the main thread, so the list and
				// notifyDataSetChanged are only touched on the UI thread.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					adapter.addDevice(device);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapter.addDevice(device);
						}
					});
				}
			}
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		setLanguage();
		// A null adapter means the device has no Bluetooth, handled by the exit-only dialog below.
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The answer arrives in onActivityResult; no scan starts until Bluetooth is on.
				startActivityForResult(intent, REQUEST_BLUETHOOTH_ENABLE);
			}else{
				// Each resume with Bluetooth on starts a fresh scan through the button's own
				// handler; playOnce is set afterwards, so the click sound is skipped only for the
				// first of these.
				scan_again.callOnClick();
				playOnce=true;
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDiscoveryBLEActivity.this);
			builder.setMessage(getString(R.string.bluetooth_not_found));
			builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			// Not cancelable, so the exit button is the only way out and it finishes the activity.
			builder.setCancelable(false);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		}
	}

	/**
	 * A missing or false "language" preference selects Chinese and true selects English; it sets
	 * both the default Locale and the resource configuration, and runs before onResume builds any
	 * dialog text.
	 */
	private void setLanguage() {
		SharedPreferences sp = getSharedPreferences("kidsrobot", MODE_PRIVATE);
		if (!sp.getBoolean("language", false)) {
			Locale.setDefault(Locale.CHINESE);
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.CHINESE;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		} else {
			Locale.setDefault(Locale.ENGLISH);
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("zxq","requestCode="+requestCode);
		if (requestCode == REQUEST_BLUETHOOTH_ENABLE) {
			// Declining to turn Bluetooth on closes the screen.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else if (requestCode == RESULT_OK) {
				scan_again.callOnClick();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 110 is the request code used in checkPermission. A grant restarts the scan the user asked
		// for.
		if (requestCode == 110) {
			// The arrays are empty when the request was interrupted
			if (permissions.length > 0 && grantResults.length > 0
					&& permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				scan_again.callOnClick();
			} else {
				ToastUtil.showCustomToast(getString(R.string.authorization_failed), DeviceDiscoveryBLEActivity.this);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_discovery);
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RobotApplication) getApplication()).playAudio("click.mp3");
				onBackPressed();
			}
		});
		no_data = (TextView) findViewById(R.id.no_data);
		// Phones without BLE get a short toast and the activity is finished.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter may return null; onResume checks for that before every use.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mHandler = new DeviceDiscoveryBLEHandler(this);
		scan_again = (ImageButton) findViewById(R.id.scan_again);
		adapter = new DeviceAdapter();
		setListAdapter(adapter);
		scan_again.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(playOnce){
					((RobotApplication) getApplication()).playAudio("click.mp3");
				}
				// False means a permission request or the location dialog was just shown; on a
				// grant, onRequestPermissionsResult clicks the button again.
				boolean permitted = checkPermission();
				Log.i("zxq",""+permitted);
				if (!permitted) {
					return;
				}
				Log.i("zxq",permitted+"---1");
				// A tap during a running scan does nothing.
				if (isSearchLoading) {
					return;
				}
				isSearchLoading = true;
				// The background is swapped to the searching drawable before starting it, since
				// the cast reads whatever background is set now.
				scan_again.setBackgroundResource(R.drawable.bluetooth_searching);
				((AnimationDrawable) scan_again.getBackground()).start();
				// Old results are dropped so the list shows only devices seen in this scan.
				adapter.mLeDevices.clear();
				adapter.notifyDataSetChanged();
				doScan(true);
			}
		});
	}

	private void doScan(boolean enable) {
		if (enable == true) {
			no_data.setVisibility(View.GONE);
			isSearchLoading = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// Removing any pending stop first gives a restarted scan its full 8 seconds.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, SCAN_PERIOD);
		} else {
			// Acting only while a scan runs keeps a late handler message, or onStop after a stop,
			// from stopping twice.
			if (isSearchLoading) {
				((AnimationDrawable) scan_again.getBackground()).stop();
				isSearchLoading = false;
				scan_again.setBackgroundResource(R.drawable.z1);
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				// The no-data text appears only when a finished scan found nothing; doScan(true)
				// hides it again.
				if (adapter.getCount() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Below Android 6 it always returns true; from 6 on it returns true only when fine location is
	 * granted and location services are on.
	 */
	public boolean checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// 权限没开启
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 110);
				return false;

			} else {
				if (!isLocationEnabled()) {
					openLocation();
					return false;
				}
			}
		}
		return true;
	}

	public boolean isLocationEnabled() {
		if (Build.VERSION.SDK_INT >= 19) {
			// Starts as off, so a missing setting counts as location disabled.
			int locationMode = Settings.Secure.LOCATION_MODE_OFF;
			try {
				locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) { // 未找到异常
				e.printStackTrace();
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			// Before API 19 location counts as enabled when any provider is listed.
			String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	AlertDialog openLocationDialog;

	/**
	 * The dialog is built once and reused; the isShowing check stops repeated calls from stacking
	 * copies.
	 */
	public void openLocation() {
		if (openLocationDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceDiscoveryBLEActivity.this);
			builder.setMessage(getString(R.string.open_location));
			builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openLocationDialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// onActivityResult acts only on request code 1, so returning from location
					// settings starts no scan by itself.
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
		if (!openLocationDialog.isShowing()) {
			openLocationDialog.show();
			openLocationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
			openLocationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops a running scan; it is skipped when Bluetooth is absent or off.
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			doScan(false);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Logger.d(TAG, "onListItemClick");
		((RobotApplication) getApplication()).playAudio("click.mp3");
		// The caller receives the device address and name as extras with RESULT_OK, then this
		// screen closes.
		final String address = ((BluetoothDevice) adapter.getItem(position)).getAddress();
		String name = ((BluetoothDevice) adapter.getItem(position)).getName();
		Intent intent = new Intent();
		intent.putExtra(ADDRESS_EXTRA, address);
		intent.putExtra(NAME_EXTRA, name);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	private class DeviceAdapter extends BaseAdapter {

		private ArrayList<BluetoothDevice> mLeDevices;
		private LayoutInflater mInflator;

		public DeviceAdapter() {
			super();
			mLeDevices = new ArrayList<BluetoothDevice>();
			mInflator = DeviceDiscoveryBLEActivity.this.getLayoutInflater();
		}

		/**
		 * Linear search by address; a device already listed is ignored and triggers no refresh, so
		 * repeated scan hits do not duplicate rows.
		 */
		public void addDevice(BluetoothDevice device) {
			boolean isExist = false;
			for (BluetoothDevice e : mLeDevices) {
				if (e.getAddress().equals(device.getAddress())) {
					isExist = true;
					break;
				} else {
					isExist = false;
				}
			}
			if (!isExist) {
				mLeDevices.add(device);
				adapter.notifyDataSetChanged();
			}

		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflator.inflate(R.layout.device_discovery_list_item, null);
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.deviceAdd = (TextView) view.findViewById(R.id.device_add);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			BluetoothDevice device = mLeDevices.get(i);
			final String deviceAddress = device.getAddress();
			final String deviceName = device.getName();
			viewHolder.deviceAddress.setText(deviceAddress);
			viewHolder.deviceName.setText(deviceName);
			return view;
		}
	}

	/**
	 * Example: address "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", keeps from index 6 "DDEEFF",
	 * lowercases it and returns "Igranules-ddeeff"; addresses shorter than 6 characters without
	 * colons would throw.
	 */
	private String getNewName(String address) {
		String defaultName = "Igranules-%s";
		String plainAddress = address.replace(":", "");
		String addressTail = plainAddress.substring(6, plainAddress.length());
		String lowerTail = addressTail.toLowerCase();
		defaultName = String.format(defaultName, lowerTail);
		return defaultName;
	}
}
