/*
 * Settings page with user and privacy agreement links plus a hidden developer console for sending
 * raw hex commands to the robot. On attach it registers for Bluetooth connection and device-data
 * broadcasts and asks BluetoothLeServiceNew for the connection state, which it keeps in
 * ble_connected. Tapping the tips text four times unlocks the console. Sent commands are echoed in
 * red and device replies in plain text, both in one scrolling view. Sending while disconnected
 * opens DeviceMainBLEActivity through the handler instead. onDetach resets the unlock count,
 * clears the application's developer flag and unregisters the receiver.
 */
package com.zennolor.robot.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.BluetoothLeServiceNew;
import com.zennolor.robot.DeviceMainBLEActivity;
import com.zennolor.robot.PrivacyActivity;
import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.SettingsActivity;
import com.zennolor.robot.log.Logger;

import java.lang.ref.WeakReference;

@SuppressWarnings("ALL")
public class AboutUsFragment extends Fragment {

	private final static String TAG = "AboutUsFragment";
	/**主界面*/
	private SettingsActivity mAct;
	/**发送文本框*/
	private EditText input_code;
	/**发送按钮*/
	private TextView send_btn;
	/**提示按钮*/
	private TextView show_tips;
	/**开发者模式点击次数*/
	private int openDevCount = 0;
	/**蓝牙连接标识*/
	private boolean ble_connected = false;
	/**开发者调试布局*/
	private RelativeLayout dev_layout;
	/**控制台输出*/
	private TextView show_console;
	/**控制台滚动区域*/
	private ScrollView scroll_area;
	/**蓝牙通信handler*/
	private BlueSendHandler mHandler;

	private class BlueSendHandler extends Handler {

		/**
		 * Held weakly so that a delayed message does not keep the fragment alive.
		 */
		private final WeakReference<AboutUsFragment> mTarget;

		BlueSendHandler(AboutUsFragment target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			final AboutUsFragment target = mTarget.get();
			final Activity act = target.mAct;
			// Drops the message when the activity is gone or closing, such as a launch queued just
			// before the screen was left.
			if(act == null || act.isFinishing())return;

			switch (msg.what) {
				// What 2 is the only message handled; connectBluetooth posts it.
				case 2:
					act.startActivity(new Intent(act, DeviceMainBLEActivity.class));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Constructor
	 */
	public AboutUsFragment() {

	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The cast fails unless the host is a SettingsActivity; mAct is used by every later call,
		// including onDetach.
		mAct = (SettingsActivity)activity;
		super.onAttach(activity);
		Logger.d(TAG, "onAttach");
		IntentFilter inf = new IntentFilter();
		inf.addAction("com.example.bluetooth.le.ACTION_DATA_DEV");
		inf.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
		inf.addAction("amarino.intent.action.CONNECTION_FAILED");

		Intent intent = new Intent(mAct, BluetoothLeServiceNew.class);
		intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
		mAct.startService(intent);
		// Registered on the activity, so onDetach must unregister it through the same activity.
		mAct.registerReceiver(receiver, inf);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		// Resetting the count relocks the console and stops device data from being logged when the
		// page is shown again.
		openDevCount = 0;
		((RobotApplication)mAct.getApplication()).setDevOpen(false);
		mAct.unregisterReceiver(receiver);
		Logger.d(TAG, "onDetach");
		super.onDetach();
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_about_us, container, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		mHandler = new BlueSendHandler(this);
		scroll_area = (ScrollView)view.findViewById(R.id.scroll_area);
		input_code = (EditText)view.findViewById(R.id.input_code);
		dev_layout = (RelativeLayout)view.findViewById(R.id.dev_layout);
		send_btn = (TextView)view.findViewById(R.id.send_btn);
		show_tips = (TextView)view.findViewById(R.id.show_tips);
		show_console = (TextView)view.findViewById(R.id.show_console);
		show_tips.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Taps one to three raise openDevCount to 3 and show 3, 2 and 1 remaining (4 minus
				// the count); the fourth tap, with the count at 3, unlocks and hides this text.
				if(openDevCount > 2){
					((RobotApplication)mAct.getApplication()).setDevOpen(true);
					show_tips.setVisibility(View.GONE);
					dev_layout.setVisibility(View.VISIBLE);
					Toast.makeText(mAct, R.string.open_dev_success,Toast.LENGTH_SHORT).show();
				}else{
					openDevCount++;
					Resources r = getResources();
					String tips = String.format(r.getString(R.string.confirm_open_dev),(4-openDevCount)+"");
					Toast.makeText(mAct, tips,Toast.LENGTH_SHORT).show();
				}
			}
		});
		send_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only a connected link goes on; otherwise connectBluetooth has already queued the
				// device screen and the click ends.
				if(connectBluetooth()){
					String code = input_code.getText().toString().trim();
					// Blank or whitespace-only input sends nothing.
					if(code == null || code.equals(""))return;
					try {
						byte[] codeByte = null;
						// Only validates: each pair of characters must parse as hex, or the field
						// is cleared. An odd length, e.g. "ABC", is refused the same way.
						if (code.length() % 2 != 0) throw new NumberFormatException(code);
						int hexLen = code.length() / 2;
						char[] midData = code.toCharArray();
						String[] midHex = new String[hexLen];
						codeByte = new byte[hexLen];
						int index = 0;
						for (int i = 0; i < hexLen; i++) {
							midHex[i] = "" + midData[index] + midData[index + 1];
							index = index + 2;
							// "0A1b" splits into "0A" and "1b", both valid because parseInt
							// accepts either case; "1G" throws into the catch. A sign is accepted
							// too, so a pair such as "-1" passes.
							codeByte[i] = (byte) Integer.parseInt(midHex[i], 16);
						}
					} catch (Exception e) {
						Toast.makeText(mAct, R.string.input_code_invalidate,Toast.LENGTH_SHORT).show();
						input_code.setText("");
						return ;
					}
					// The trimmed text is sent as typed, so "0A1b" keeps its lower-case b.
					writeBluetoothData(code);
				}
			}
		});
		view.findViewById(R.id.start_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startUser();
			}
		});
		view.findViewById(R.id.start_privacy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startPrivacy();
			}
		});
	}
	/**链接蓝牙*/
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean connectBluetooth(){
		if(!ble_connected){
			mHandler.removeMessages(2);
			// Removing any pending message first means a burst of taps within 10 ms launches the
			// device screen only once.
			mHandler.sendEmptyMessageDelayed(2,10);
		}else{
			return true;
		}
		return false;
	}
	/**写蓝牙数据*/
	public void writeBluetoothData(String data) {

		SpannableStringBuilder span = new SpannableStringBuilder(data);
		// Sent commands are coloured red so they stand apart from device replies, which the
		// receiver appends uncoloured.
		span.setSpan(new ForegroundColorSpan(Color.RED), 0, data.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		show_console.append(span.append("\n"));

		// Scrolling is posted so it runs after the appended text has been laid out; scrolling at
		// once could stop short of the new last line.
		scroll_area.post(new Runnable() {
			@Override
			public void run() {
				scroll_area.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
		// Uses the same action and extra key as the floating-window service uses for its writes.
		Intent intent = new Intent(mAct, BluetoothLeServiceNew.class);
		intent.setAction("command.write.data");
		intent.putExtra("mWriteMsg", data);
		mAct.startService(intent);
	}
	/*用户协议*/
	public void startUser(){
		// Both agreement links open PrivacyActivity and differ only in the boolean privacy extra:
		// true here and false in startPrivacy.
		Intent intent = new Intent(getActivity(), PrivacyActivity.class);
		intent.putExtra("privacy", true);
		startActivity(intent);
	}
	/*隐私协议*/
	public void startPrivacy(){
		Intent intent = new Intent(getActivity(), PrivacyActivity.class);
		intent.putExtra("privacy", false);
		startActivity(intent);
	}
	/**ble 广播获取*/
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Connection state is always taken; raw frames are ignored until developer mode is
			// unlocked (count 3 or more).
			if(action == null)return;
			if ("com.example.bluetooth.le.ACTION_DATA_DEV".equals(action)) {//蓝牙返回的数据
				if(openDevCount < 3)return;
				// A missing extra is appended as the text null.
				String dev_data = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
				show_console.append(dev_data+"\n");
				scroll_area.post(new Runnable() {
					@Override
					public void run() {
						scroll_area.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
			}else if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
				// A missing extra counts as disconnected, so the next send opens the device
				// screen.
				ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE",
						false);
			}else if("amarino.intent.action.CONNECTION_FAILED".equals(action)){
				ble_connected = false;
			}
		}
	};
}
