/*
 * Shows an on/off toggle for a floating-window service and checks that the app may draw over other
 * apps before starting that service. The toggle state is the power_control field (1 on, 0 off),
 * and setState redraws the button from it and saves it to shared preferences each time. Switching
 * on posts a delayed message to PowerHandler, which calls checkFloatPermission. That method either
 * starts the service at once or opens a settings screen, and onActivityResult makes the final
 * decision when the user comes back. Switching off stops the service when the application reports
 * it open.
 */
package com.zennolor.robot.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.SettingsActivity;
import com.zennolor.robot.floatingview.FloatWindowService;
import com.zennolor.robot.log.Logger;

import java.lang.ref.WeakReference;

public class PowerShowFragment extends Fragment{
    private static final String TAG = "PowerShowFragment";

	/**
	 * Set by casting in onAttach, so any host other than SettingsActivity throws
	 * ClassCastException there.
	 */
	private SettingsActivity mAct;
	private PowerHandler mHandler;
	private TextView power_btn;
	private TextView power_btn_tips;
	private SharedPreferences sp;
	/**
	 * Starts as on (1), and the preference read also falls back to 1 when nothing has been stored
	 * yet.
	 */
	private int power_control = 1;

	@Override
	public void onAttach(Activity activity) {
		mAct = (SettingsActivity) activity;
		super.onAttach(activity);
		Logger.d(TAG, "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d(TAG, "onDetach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_power_manage, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		
		mHandler = new PowerHandler(this);

		power_btn = (TextView) view.findViewById(R.id.power_btn);
		power_btn_tips = (TextView) view.findViewById(R.id.power_btn_tips);
		// SensorManageFragment opens the same preferences file to keep its language flag.
		sp = mAct.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);
		power_control = sp.getInt("power_control", 1);
		setState();
		power_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any stored value other than 1 counts as off and flips to 1.
				power_control=(power_control==1?0:1);
				((RobotApplication) mAct.getApplication()).playAudio(
						"click.mp3");
				setState();
				// Clearing a pending message before sending a new one means repeated taps within
				// 500 ms trigger only one permission check.
				if(power_control==1){
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessageDelayed(1, 500);
				}else if(((RobotApplication) mAct.getApplication()).isFloatServiceOpen()){
					mAct.stopService(new Intent(mAct, FloatWindowService.class));
				}
			}
		});
	}
	

	private void setState(){
		if (power_control == 1) {
			power_btn.setBackgroundResource(R.drawable.toggle_button_open);
			power_btn_tips.setText(R.string.power_btn_open);
		} else {
			power_btn.setBackgroundResource(R.drawable.toggle_button_close);
			power_btn_tips.setText(R.string.power_btn_close);
		}
		// commit writes synchronously. Because of that, every redraw also persists the state,
		// including the forced return to 0 after a refused permission.
		sp.edit().putInt("power_control", power_control).commit();
		
	}
	
	/**
	 * Code 111 comes back from the overlay-permission screen and 112 from the app-details screen.
	 * In both cases a refusal sets the toggle back to off, saves that and shows a toast. The
	 * screens are launched through mAct, so a result reaches this method only if SettingsActivity
	 * passes it on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult");
		if(requestCode == 111){
			// canDrawOverlays exists only from API 23, and request 111 is only sent from the API
			// 23 branch of checkFloatPermission.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(!Settings.canDrawOverlays(mAct)){
					power_control = 0;
					setState();
					Toast.makeText(mAct, R.string.no_float_permisssion, Toast.LENGTH_SHORT).show();
				}else{
					startPowerService();
				}
			}
		}else if(requestCode == 112){
			  if(isFloatWindowOptAllowed(mAct)){
				  startPowerService();
			  }else{
					power_control = 0;
				    setState();
					Toast.makeText(mAct, R.string.no_float_permisssion, Toast.LENGTH_SHORT).show();
			  }
		}
		
		
	}
	
	/**
	 * Holds the fragment weakly. handleMessage drops a message when the fragment has been
	 * collected or the activity is finishing, and it acts only on what == 1.
	 */
	private class PowerHandler extends Handler {
		private final WeakReference<PowerShowFragment> mTarget;

		PowerHandler(PowerShowFragment fragment) {
			mTarget = new WeakReference<PowerShowFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			PowerShowFragment fragment = mTarget.get();
			if (fragment == null || fragment.mAct.isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 1:
				fragment.checkFloatPermission();
				break;
			}
		}
	}
	
	/**
	 * 检查是否有悬浮窗权限
	 * 如果没有，询问用户是否去打开权限
	 */
	private void checkFloatPermission() {
		// From API 23 the platform overlay permission decides. Below API 23, the app-op is checked
		// only on devices whose lower-cased manufacturer matches one of the two listed names, and
		// every other device starts the service directly. Example: an API 21 device from another
		// maker goes straight to startPowerService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			if(Settings.canDrawOverlays(mAct)){
				startPowerService();
			}else{
				try {
					// If launching the settings screen throws, the exception is printed and
					// swallowed, and the toggle stays drawn as on.
					askForOpenPermission(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
		    if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase()) || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
		    	if (isFloatWindowOptAllowed(mAct)) {
		    		startPowerService();
				} else {
					askForOpenPermission(1);
				}
		    }else{//其他机型
		    	startPowerService();
		    }
		    
		}
	}
	
	// 检测某类手机上的float权限
    private static boolean isFloatWindowOptAllowed(Context context) {
        // On API 19 and above this asks AppOpsManager. Below that it tests bit 27 of the
        // application info flags and returns true only when that bit is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return checkOpt(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW:24
        } else {
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Calls AppOpsManager.checkOp(int, int, String) by reflection with the calling uid and this
     * package. It returns true only for MODE_ALLOWED, and false for any other mode, for any
     * reflection or invocation failure, and on API levels below 19.
     */
    private static boolean checkOpt(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class<?> managerClass = Class.forName(manager.getClass().getName());
                java.lang.reflect.Method method = managerClass.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                // Outside a Binder transaction, getCallingUid returns this process's own uid.
                int property = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                Logger.d(TAG, "property=" + property);
                if (AppOpsManager.MODE_ALLOWED == property) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Logger.d(TAG, "below api 19 can not invoke");
        }
        return false;
    }
	
	// -----申请权限---------------------
    private void askForOpenPermission(int type) {
        // Type 0 opens the platform overlay-permission screen for this package and expects result
        // 111. Any other type goes to the app details screen, which expects result 112.
        Toast.makeText(mAct, R.string.float_permisssion_tips, Toast.LENGTH_SHORT).show();
        if(type == 0){
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, 
											Uri.parse("package:"+mAct.getPackageName()));
			mAct.startActivityForResult(intent, 111);
        }else{
        	openSpecialFloatSetting();
        }
    }

    //小米或者魅族申请浮窗权限
    /**
	 * 打开应用详情设置页面，结果在 onActivityResult 中以请求码 112 处理
	 */
    private void openSpecialFloatSetting()
    {
        Logger.d(TAG,"openSpecialFloatSetting for xiaomi or meizu");
    	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    	intent.setData(Uri.fromParts("package", mAct.getPackageName(), null));
    	mAct.startActivityForResult(intent ,112);
	}
    
    /**
	 * 当经过验证悬浮窗权限可以使用的时候，启动悬浮窗服务
	 */
	private void startPowerService() {
		// If the service is already running, startService just delivers another start request to
		// it.
		mAct.startService(new Intent(mAct, FloatWindowService.class));
	}
}
