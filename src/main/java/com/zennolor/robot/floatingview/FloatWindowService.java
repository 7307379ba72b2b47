/*
 * Keeps a small floating battery window in step with the robot's Bluetooth link while the app is
 * in the foreground. onCreate registers one receiver for connection-state, connection-failure and
 * power broadcasts, then asks BluetoothLeServiceNew for the connected devices. The receiver and a
 * polling task share the ble_connected flag. Once connected, a single background thread sends the
 * command FF011B00 every ten seconds. Each power broadcast either shows and updates the window or
 * removes it when another app is in front, and onDestroy undoes the registration, removes the
 * window and stops the poller.
 */
package com.zennolor.robot.floatingview;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zennolor.robot.BluetoothLeServiceNew;
import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.log.Logger;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 用于展示悬浮窗的Service
 */
public class FloatWindowService extends Service {

	private static final String TAG = "zfzn";
	
	/**
	 * Written by the receiver and read by the polling thread; it also gates writeBluetoothData, so
	 * the poller can stay alive after a disconnect yet send nothing until the flag is true again.
	 */
	private boolean ble_connected = false;
	
    /**ble 广播获取*/
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)return;
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {

				// A missing extra reads as disconnected, which takes the window-closing branch
				// below.
				ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);

				if(ble_connected){
					// The pool is created once per service instance, so repeated connected
					// broadcasts do not stack extra pollers; it is shut down only in onDestroy.
					if(pool == null){
						pool = Executors.newScheduledThreadPool(1);  
						// TimerTask serves here only as a Runnable: first send after 1000 ms, then
						// every 10000 ms. The flag is checked again at each tick because the link
						// may have dropped since scheduling.
						pool.scheduleAtFixedRate(new TimerTask() {   
						    @Override  
						    public void run() {   
						    	if(ble_connected)writeBluetoothData("FF011B00");  
						    }  
						}, 1000, 10000, TimeUnit.MILLISECONDS);
					}
				}else{
					// On disconnect only the window goes; the poller keeps running and its ticks
					// skip the write.
					closeFloatingWindow();
				}

            }else if("amarino.intent.action.CONNECTION_FAILED".equals(action)){
            	closeFloatingWindow();
            	ble_connected = false;
            }else if("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER".equals(action)){
			    // Defaults to 0 when the extra is absent, and the value is passed on as text.
			    int power = intent.getIntExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", 0);
			    // The window appears only while this app's process is in the foreground; in the
			    // background each power update removes it instead.
			    if(isTopActivity()){
				    if (!MyWindowManager.isWindowShowing()) {
						MyWindowManager.createSmallWindow(getApplicationContext());
					}
					// "02" differs from "01", the code FloatWindowSmallView.updatePercentValue
					// reads as charging.
					MyWindowManager.updateUsedPercent(""+power,"02");
				}else{
					closeFloatingWindow();
				}
			}	
        }
    };
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the default start mode; the receiver and poller are set up in onCreate, so
        // repeated startService calls do not add a second receiver.
        return super.onStartCommand(intent, flags, startId);
    }
    private int oldPower = 0;

    AlertDialog lowPowerDialog;
    /**
     * 低电量弹窗
     */
    private void showLowPower(){
        if(lowPowerDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
            builder.setTitle(getString(R.string.dialog_title)).setMessage(getString(R.string.dialog_low_power))
                    .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setCancelable(false);
            lowPowerDialog = builder.create();
        }
        if (!lowPowerDialog.isShowing()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        lowPowerDialog.show();
						lowPowerDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
						lowPowerDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                    }});
        }
    }
    /**
     * 判断是否为数字
     * @param str
     * @return
     */
    private boolean isInteger(String str) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }
    /**
     * 写蓝牙数据
     * @param data 数据 
     */
	private void writeBluetoothData(String data) {
		// Writes are dropped while disconnected; the command goes to BluetoothLeServiceNew as a
		// started-service intent, with action command.write.data and the text in mWriteMsg.
		if(ble_connected){
			Intent intent = new Intent(this, BluetoothLeServiceNew.class);
			intent.setAction("command.write.data");
			intent.putExtra("mWriteMsg", data);
	   	   	startService(intent);
		}
	}
    /**
     * 关闭悬浮窗口
     */
	private void closeFloatingWindow(){
		// Removal is attempted only when a window exists, which lets the disconnect, failure,
		// background and destroy paths all call this freely.
		if (MyWindowManager.isWindowShowing()) {
			MyWindowManager.removeSmallWindow(getApplicationContext());
		}
	}
	/**
	 * 判断应用是否在前台
	 * @return boolean
	 */
    private boolean isTopActivity(){
    	// Scans the running processes and returns true only when one whose name equals this
    	// package has foreground importance. An empty list gives false, and a process of this app
    	// with a different name does not count.
    	ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =am.getRunningAppProcesses();
        if(appProcesses.size() == 0){
            return false;        
        }else{
    	    for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses){
    		    if(appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(getApplicationContext().getPackageName())){
    			    return true;      
    		    }
    	    }
        }
    	return false;  
    }
    
	private ScheduledExecutorService pool;
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service: binding returns no interface.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i(TAG,"onCreate");
		// These three actions must match those onReceive tests for; an action not added here never
		// reaches the receiver.
		IntentFilter inf = new IntentFilter();
		inf.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
		inf.addAction("amarino.intent.action.CONNECTION_FAILED");
		inf.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER");
		this.registerReceiver(receiver, inf);
		((RobotApplication)getApplication()).setFloatServiceOpen(true);

		// Sent after registering, so a state broadcast that follows finds the receiver already in
		// place.
		Intent intent = new Intent(this, BluetoothLeServiceNew.class);
		intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
		startService(intent);
	}
	@Override
	public void onDestroy() {
		Logger.i(TAG,"onDestroy");
		((RobotApplication)getApplication()).setFloatServiceOpen(false);
		// Unregistering before closing the window means a late power broadcast cannot recreate it
		// after destruction.
		this.unregisterReceiver(receiver);
		closeFloatingWindow();
		if(pool != null ) {
			// shutdownNow cancels the periodic task; a tick already running may still finish its
			// write.
			pool.shutdownNow();
		}
		super.onDestroy();
	}
}
