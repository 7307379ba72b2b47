/*
 * Lists sensors reported over BLE and lets the user register one. On creation it registers a
 * broadcast receiver and asks BluetoothLeServiceNew for the connection state. State broadcasts
 * update ble_connected, and when it is false, connectBluetooth posts a delayed handler message
 * that opens DeviceMainBLEActivity at most once per instance. Data broadcasts whose chars 14-16
 * equal "04" add a de-duplicated SensorItem to mSensorIdList, which DeviceAdapter renders.
 * Confirming a row sends a command through the service, stores id and type in the application's
 * sensor map, and finishes with RESULT_OK.
 */
package com.zennolor.robot;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.robot.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SensorDiscoveryActivity extends ListActivity {
    private static final String TAG = "zfzn";

    private DeviceAdapter adapter;

    /**
     * The receiver appends to this list and the adapter reads it, so rows appear in arrival order.
     * Ids stay unique because the receiver scans the list before adding. The adapter reads the
     * list directly, so each add must be followed by notifyDataSetChanged.
     */
    private ArrayList<SensorItem> mSensorIdList;

    private TextView no_data;

    private ImageView light_searching;

    /**
     * Only the receiver sets this, from service broadcasts. It starts false, so a write attempted
     * before the first state broadcast is not sent.
     */
    private boolean ble_connected = false;

    private BleControlHandler mHandler;

    /**
     * Lets the handler start DeviceMainBLEActivity only once for this activity, even if several
     * disconnect broadcasts arrive. Nothing sets it back to true.
     */
    private boolean isExeOnce = true;

    /**
     * Returns the cached state. When it is false, any pending MESSAGE_CONNECT_AND_SEND is replaced
     * by a new one 10 ms out, so a burst of calls collapses into one handler run. It does not wait
     * for a connection, so callers get false and must act again later.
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
     * When not connected, the data is dropped rather than queued. When connected, it goes to the
     * service as the mWriteMsg extra of a startService intent with action "command.write.data".
     */
    public void writeBluetoothData(String data) {
        if (connectBluetooth()) {
            Intent bindIntent = new Intent(SensorDiscoveryActivity.this,
                    BluetoothLeServiceNew.class);
            bindIntent.setAction("command.write.data");
            bindIntent.putExtra("mWriteMsg", data);
            startService(bindIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate, so the receiver stops before the activity
        // is gone.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_discovery);

        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication)getApplication()).playAudio("click.mp3");
                onBackPressed();
            }
        });

        no_data = (TextView) findViewById(R.id.no_data);

        light_searching = (ImageView) findViewById(R.id.light_searching);
        // The looping animation marks the search state; the receiver clears it and hides the view
        // once a matching data broadcast arrives.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
        light_searching.setAnimation(operatingAnim);

        mHandler = new BleControlHandler(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
        // The receiver is registered before the state query is sent, so the service's
        // ACTION_CONNECTED_DEVICES reply has a listener.
        registerReceiver(receiver, intentFilter);

        Intent bindLeIntent = new Intent(this, BluetoothLeServiceNew.class);
        bindLeIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(bindLeIntent);

        // The list is created after the receiver is registered. Broadcasts to a receiver
        // registered without a handler run on the main thread, so none is handled before onCreate
        // returns.
        mSensorIdList = new ArrayList<SensorItem>();

        adapter = new DeviceAdapter();
        setListAdapter(adapter);

    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                // A missing extra reads as false, which leads to connectBluetooth.
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                if (!ble_connected) {
                    connectBluetooth();
                }
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
                if (!ble_connected) {
                    connectBluetooth();
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Sensor id at chars 4-10, sensor type at 12-14, data byte count at 14-16
                String dataString = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // substring(14, 16) would throw on anything shorter, so at least 16 chars are
                // required.
                if (dataString == null || dataString.length() < 16) {
                    return;
                }
                String sensorId = dataString.substring(4, 10);
                String sensorType = dataString.substring(12, 14);
                String dataBytenNumber = dataString.substring(14, 16);
                // Chars 4-9 give the six-char id, 12-13 the type and 14-15 the count; only "04"
                // adds a row, and other values are ignored. The list is shown and the search
                // animation hidden before the duplicate check, so a repeat of a known sensor still
                // does this.
                if ("04".equals(dataBytenNumber)) {
                    getListView().setVisibility(View.VISIBLE);
                    light_searching.clearAnimation();
                    light_searching.setVisibility(View.GONE);
                    no_data.setVisibility(View.GONE);
                    // A linear scan by id; a duplicate returns without adding or notifying.
                    for (int i = 0; i < mSensorIdList.size(); i++) {
                        if (mSensorIdList.get(i).getSensorId().equals(sensorId)) {
                            return;
                        }
                    }
                    mSensorIdList.add(new SensorItem(sensorId,
                            sensorType));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Inner rather than static because the constructor reads the application's type-to-name map.
     * The name is looked up once, so it is null if the type was not in the map at that moment.
     */
    class SensorItem {
        private String sensorId;
        private String sensorType;
        private String sensorName;

        public SensorItem(String sensorId, String sensorType) {
            this.sensorId = sensorId;
            this.sensorType = sensorType;
            sensorName = ((RobotApplication)getApplication()).getBleSensorTypeToName().get(sensorType);
        }

        public String getSensorId() {
            return sensorId;
        }

        public void setSensorId(String sensorId) {
            this.sensorId = sensorId;
        }

        public String getSensorType() {
            return sensorType;
        }

        public void setSensorType(String sensorType) {
            this.sensorType = sensorType;
        }

        public String getSensorName() {
            return sensorName;
        }

        public void setSensorName(String sensorName) {
            this.sensorName = sensorName;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        Logger.d(TAG, "onListItemClick");
        ((RobotApplication)getApplication()).playAudio("click.mp3");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_title).setMessage(getString(R.string.confirm_add_sensor));
        builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without the robot nothing is sent or stored; connectBluetooth opens the robot list.
                if (!connectBluetooth()) return;
                // The command is a fixed prefix, then the id, "02", the type and a fixed suffix.
                // The guard above ensures the connection was up when this was reached.
                writeBluetoothData("FF02000903"
                        + mSensorIdList.get(position).getSensorId()
                        + "02"
                        + mSensorIdList.get(position).getSensorType()
                        + "040100");
                ((RobotApplication)getApplication()).getBleSensorDeviceMap().put(mSensorIdList.get(position).getSensorId(), mSensorIdList.get(position).getSensorType());

                // The result intent carries no extras; the caller learns only RESULT_OK, and the
                // chosen sensor is passed through the application's map instead.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);

                finish();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the buttons only after show(), so these calls must follow it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
    }

    static class ViewHolder {
        TextView sensorId;

        TextView sensorName;
    }

    private class DeviceAdapter extends BaseAdapter {
        private LayoutInflater mInflator;

        public DeviceAdapter() {
            super();
            mInflator = SensorDiscoveryActivity.this.getLayoutInflater();
        }

        @Override
        public int getCount() {
            return mSensorIdList.size();
        }

        @Override
        public Object getItem(int i) {
            return mSensorIdList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing here relies on stable ids.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                viewHolder = new ViewHolder();
                // Inflated with no parent, so the layout root's own layout params are not applied
                // from a parent.
                view = mInflator.inflate(R.layout.sensor_discovery_list_item, null);
                viewHolder.sensorId = (TextView) view.findViewById(R.id.sensor_id);
                viewHolder.sensorName = (TextView) view.findViewById(R.id.sensor_name);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            SensorItem sensorItem = mSensorIdList.get(position);
            viewHolder.sensorId.setText(sensorItem.getSensorId());
            viewHolder.sensorName.setText(sensorItem.getSensorName());

            return view;
        }
    }

    /**
     * Static, with a weak reference, so a pending delayed message does not keep a destroyed
     * activity alive. handleMessage does nothing if the activity was collected or is finishing.
     */
    private static class BleControlHandler extends Handler {
        public static final int MESSAGE_CONNECT_AND_SEND = 0x02;

        private final WeakReference<SensorDiscoveryActivity> mTarget;

        BleControlHandler(SensorDiscoveryActivity mActivity) {
            mTarget = new WeakReference<SensorDiscoveryActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            SensorDiscoveryActivity mActivity = mTarget.get();
            if (mActivity != null) {
                if (!mActivity.isFinishing()) {
                    switch (msg.what) {
                        case MESSAGE_CONNECT_AND_SEND: {
                            // Check-then-clear on the main thread, so later messages skip the
                            // start.
                            if (mActivity.isExeOnce) {
                                mActivity.startActivity(new Intent(mActivity, DeviceMainBLEActivity.class));
                                mActivity.isExeOnce = false;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
}
