/*
 * Lists the BLE sensors held in the application's sensor map, lets the user take a sensor offline,
 * and switches the app between Chinese and English. While the fragment is resumed,
 * CheckSensorHandler rebuilds the list every 6 seconds. isDialogShow acts as a guard so that no
 * rebuild happens while the offline confirmation dialog is open, and isDetach stops the loop after
 * pause or detach. Taking a sensor offline sends a Bluetooth command through SettingsActivity and
 * removes the entry from both the map and the list. Switching language changes the resource
 * locale, swaps which launcher activity is enabled, shows a progress dialog and restarts at
 * IndexActivity 20 seconds later.
 */
package com.zennolor.robot.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.robot.IndexActivity;
import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.SettingsActivity;
import com.zennolor.robot.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class SensorManageFragment extends Fragment {

	private SettingsActivity mAct;
	private final static String TAG = "zfzn SensorManageFragment";
	private static final int MESSAGE_REFRESH = 1;
	private RelativeLayout mRelativeLayout;
	private TextView no_data;
	private View space_line;
	/**
	 * Row positions index into this list. Refresh does not rebuild it while isDialogShow is true,
	 * so a position captured by the offline dialog still refers to the same row.
	 */
	private ArrayList<SensorItem> mSensorIdList;// 存储已添加的sensor id
	private SensorManageAdapter adapter;
	private ListView list_view;
	private CheckSensorHandler mHandler;
	/**
	 * True from onPause or onDetach until onResume or onAttach. While it is set,
	 * CheckSensorHandler drops refresh messages, which ends the 6-second loop.
	 */
	private boolean isDetach = false;
    /**
     * True while the offline dialog is open and also during a rebuild. When it is set,
     * refreshSensorList only reschedules itself instead of rebuilding.
     */
    private boolean isDialogShow = false; 
	private ImageView language_chinese_iv;
	private ImageView language_english_iv;
	
	@Override
	public void onAttach(Activity activity) {
		mAct = (SettingsActivity) activity;
		super.onAttach(activity);
		isDetach = false;
		Logger.d(TAG, "onAttach");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d(TAG, "onDetach");
		isDetach = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.d(TAG, "onPause");
		// The next refresh creates and sets a new adapter. An open offline dialog keeps the current
		// one, since the resume refresh does not rebuild while it is open.
		if (!isDialogShow) adapter = null;
		isDetach = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "onResume");
		isDetach = false;
		refreshSensorList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sensor_manage, container,
				false);
	}
	
	private SharedPreferences sp;
	@Override
	public void onViewCreated(View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		sp = mAct.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);
		mRelativeLayout = (RelativeLayout) view.findViewById(R.id.language_rl);
		list_view = (ListView) view.findViewById(R.id.list_view);
		no_data = (TextView) view.findViewById(R.id.no_data);
		space_line = view.findViewById(R.id.space_line);
		mSensorIdList = new ArrayList<SensorItem>();
		mHandler = new CheckSensorHandler(this);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Logger.d(TAG, "onItemClick");
				onListItemLongClick(position);
			}
		});
		list_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				Logger.d(TAG, "onItemLongClick");
				onListItemLongClick(position);
				return true;
			}
		});
		language_chinese_iv = (ImageView) view.findViewById(R.id.language_chinese_iv);
		language_english_iv = (ImageView) view.findViewById(R.id.language_english_iv);
		// A false or missing "language" flag means Chinese. Only the selected icon is changed
		// here, and the other icon keeps the image from the layout.
		if (!sp.getBoolean("language", false)) {
			language_chinese_iv.setImageResource(R.drawable.selected_chinses);
		} else {
			language_english_iv.setImageResource(R.drawable.selected_english);
		}
		language_chinese_iv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				languageChinese();
			}
			
		});
		language_english_iv.setOnClickListener(new View.OnClickListener(){
         @Override
			public void onClick(View v) {
				
				languageEnglish();
			}
			
		});
		
		
		// Created once for each view. shiftLanguage shows it and onDestroy cancels it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle("");
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
	}
	
	
	
	public void  languageChinese() {
		Log.d("shengying","1");
		// When the language is already Chinese, this returns without touching the locale, the
		// icons or the restart timer.
		if (!sp.getBoolean("language", false)) {
			Log.d("shengying","6");
			return;
		}else{
			Log.d("shengying","2");
			shiftLanguage("chinese");
			// apply writes in the background. The flag is saved after shiftLanguage has already
			// started the 20-second restart timer.
			sp.edit().putBoolean("language", false).apply();
			language_chinese_iv.setImageResource(R.drawable.selected_chinses);
			language_english_iv.setImageResource(R.drawable.language_english);
		}

	}
	
	public void languageEnglish() {
		Log.d("shengying","3");
		if (sp.getBoolean("language", false)) {
			Log.d("shengying","5");
			return;
		}else{
			Log.d("shengying","4");
			// Passing "zh" selects the English branch of shiftLanguage.
			shiftLanguage("zh");
			sp.edit().putBoolean("language", true).apply();
			
			language_english_iv.setImageResource(R.drawable.selected_english);
			language_chinese_iv.setImageResource(R.drawable.language_chinese);
		}

	}
	 /**
     * 切换的语言（"zh" 切换为英文，其他切换为中文）
     */
    public void shiftLanguage(String language) {
        // Both branches set the JVM default locale and the activity's resource configuration, then
        // swap launcher components: English goes with setRoundIcon and Chinese with
        // setPrimitiveIcon.
        if(language.equals("zh")){
            progressDialog.setMessage("please wait...");
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = getActivity().getResources().getConfiguration();
            config.locale = Locale.ENGLISH;
            // updateConfiguration affects only resources looked up from now on. Views that are
            // already inflated keep their old text until the restart below.
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
            refreshSelf();
        	setRoundIcon();
        }else{
            progressDialog.setMessage("请稍等...");
            Locale.setDefault(Locale.CHINESE);
            Configuration config = getActivity().getResources().getConfiguration();
            config.locale = Locale.CHINESE;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
            setPrimitiveIcon();
            refreshSelf();
        }

        progressDialog.show();
        // Posted as a Runnable, so CheckSensorHandler.handleMessage never sees it and isDetach
        // does not stop it; only isDestroy does. After 20000 ms it cancels the dialog, finishes
        // the application's main activity if one is set, starts IndexActivity with CLEAR_TOP and
        // NEW_TASK, and finishes the settings activity.
        mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
            	if (isDestroy) {
					return;
				}
            	progressDialog.cancel();

            	if (RobotApplication.getInstance().mMainActivity != null) {
            		RobotApplication.getInstance().mMainActivity.finish();
            	}

            	Intent i = new Intent(SensorManageFragment.this.getActivity(),IndexActivity.class);
            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	SensorManageFragment.this.startActivity(i);
            	mAct.finish();
            }
        },20000);

    }

    public void refreshSelf() {
    }

    /**
     * 启用 IndexActivity 入口图标，停用 RoundActivity 入口图标
     */
    private void setPrimitiveIcon(){
        PackageManager pm = getActivity().getPackageManager();
        ComponentName cmnWhite = new ComponentName(getActivity(),getActivity().getPackageName()+".RoundActivity");
        // DONT_KILL_APP keeps the process alive while the launcher component changes.
        pm.setComponentEnabledSetting(cmnWhite, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ComponentName cmnBlack = new ComponentName(getActivity(), getActivity().getPackageName() + ".IndexActivity");
        pm.setComponentEnabledSetting(cmnBlack, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * 启用 RoundActivity 入口图标，停用 IndexActivity 入口图标
     */
    private void setRoundIcon(){
    	PackageManager pm = getActivity().getPackageManager();
        ComponentName cmnBlack = new ComponentName(getActivity(), getActivity().getPackageName() + ".IndexActivity");
        pm.setComponentEnabledSetting(cmnBlack, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    	ComponentName cmnWhite = new ComponentName(getActivity(), getActivity().getPackageName() + ".RoundActivity");
    	pm.setComponentEnabledSetting(cmnWhite, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);

    }

    /**
     * 每六秒去执行一次  刷新已添加的传感器列表
     */
	public void refreshSensorList() {
	    // While the dialog is open, this only posts another refresh for 6 s later, so rows are
	    // never rebuilt underneath it.
	    if(isDialogShow){
	        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 6000);
        }else{
	        // Set for the rebuild and reset at the end. All of this runs on the main thread, so no
	        // dialog or message callback sees the flag in between.
	        isDialogShow =true;
            // onResume calls this directly while a refresh may already be queued. Removing pending
            // messages first keeps a single 6-second loop.
            mHandler.removeMessages(MESSAGE_REFRESH);
	        mSensorIdList.clear();
	        for (Map.Entry<String, String> entry : ((RobotApplication) mAct.getApplication())
	    			.getBleSensorDeviceMap().entrySet()) {
	    		mSensorIdList.add(new SensorItem(entry.getKey(), entry.getValue()));
	    	}
	        // An empty list shows the language layout and hides the list and the divider. A
	        // non-empty list hides the language layout and the no-data text instead.
	        if(mSensorIdList.size() == 0){
	        	mRelativeLayout.setVisibility(View.VISIBLE);
	        	list_view.setVisibility(View.GONE);
	        	space_line.setVisibility(View.GONE);
	        }else{
	        	mRelativeLayout.setVisibility(View.GONE);
	        	no_data.setVisibility(View.GONE);
	        	list_view.setVisibility(View.VISIBLE);
	        	space_line.setVisibility(View.VISIBLE);
	        }
	        // adapter is null on the first run and after onPause has cleared it, so a new adapter
	        // is bound. Otherwise the existing one is only notified.
	        if (adapter == null) {
	    		Logger.d(TAG, "mSensorIdList size=" + mSensorIdList.size());
	    		adapter = new SensorManageAdapter();
	    		list_view.setAdapter(adapter);
	    	} else {
	    		Logger.d(TAG, "notifyDataSetChanged mSensorIdList size="
	    				+ mSensorIdList.size());
	    		adapter.notifyDataSetChanged();
	    	}
            isDialogShow =false;
            mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, 6000);
		}

	}
	
	//下线传感器，发送删除该传感器的蓝牙指令，然后在该列表中删除该传感器信息
	private void onListItemLongClick(final int position) {
		((RobotApplication) mAct.getApplication()).playAudio("click.mp3");
		// The dialog cannot be cancelled, so only its two buttons close it, and both of them reset
		// isDialogShow.
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(R.string.warn)
				.setMessage(getString(R.string.confirm_offline_sensor));
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// When the application map is already empty, no command is sent and no row
						// is removed, but the dialog still closes.
						if(((RobotApplication) mAct.getApplication())
								.getBleSensorDeviceMap().size() > 0){
						// Concatenates fixed hex pieces around the id and type of the clicked row,
						// then passes the string to SettingsActivity for sending.
						mAct.writeBluetoothData("FF02000903"
								+ mSensorIdList.get(position).getSensorId()
								+ "02"
								+ mSensorIdList.get(position).getSensorType()
								+ "07" + "0100");
						((RobotApplication) mAct.getApplication())
								.getBleSensorDeviceMap().remove(
										mSensorIdList.get(position)
												.getSensorId());

						// Removing the row here makes it vanish at once instead of waiting for the
						// next 6-second rebuild.
						mSensorIdList.remove(position);
						if (mSensorIdList.size() == 0) {
							mRelativeLayout.setVisibility(View.VISIBLE);
							list_view.setVisibility(View.GONE);
							space_line.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
						}
						dialog.dismiss();
						isDialogShow =false;
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						isDialogShow =false;
					}
				});
		builder.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
		// Set after show(), so refreshes that arrive while the dialog is open only reschedule.
		isDialogShow = true;
	}

	class SensorItem {
		private String sensorId;
		private String sensorType;
		private String sensorName;

		/**
		 * The name comes from the application's type-to-name map and is null for a type that is
		 * not in it. getActivity() must be non-null, so items can only be built while the fragment
		 * is attached.
		 */
		public SensorItem(String sensorId, String sensorType) {
			this.sensorId = sensorId;
			this.sensorType = sensorType;
			this.sensorName = ((RobotApplication) getActivity()
					.getApplication()).getBleSensorTypeToName().get(sensorType);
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

	class ViewHolder {
		TextView sensorName;
		TextView sensorId;
		TextView sensorOperate;
	}

	/**
	 * Reads mSensorIdList directly, so calling notifyDataSetChanged after changing the list is
	 * enough to update the rows.
	 */
	private class SensorManageAdapter extends BaseAdapter {
		private LayoutInflater mInflator;

		public SensorManageAdapter() {
			super();
			mInflator = mAct.getLayoutInflater();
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
			// Every row reports id 0, so nothing here depends on item ids.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;

			// A recycled row reuses the ViewHolder stored in its tag, and only a new row is
			// inflated and looked up.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflator.inflate(R.layout.sensor_manage_list_item, null);
				viewHolder.sensorId = (TextView) view
						.findViewById(R.id.sensor_id);
				viewHolder.sensorName = (TextView) view
						.findViewById(R.id.sensor_name);
				viewHolder.sensorOperate = (TextView) view
						.findViewById(R.id.sensor_operate);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			Logger.d(TAG,
					"getView sensor name="
							+ mSensorIdList.get(i).getSensorName());
			viewHolder.sensorId.setText(mSensorIdList.get(i).getSensorId());
			viewHolder.sensorName.setText(mSensorIdList.get(i).getSensorName());

			return view;
		}

	}

	/**
	 * A static class holding a weak reference, so queued messages do not keep the fragment alive.
	 * Only MESSAGE_REFRESH is handled, and only while the fragment exists and isDetach is false.
	 */
	private static class CheckSensorHandler extends Handler {
		private final WeakReference<SensorManageFragment> mTarget;

		CheckSensorHandler(SensorManageFragment fragment) {
			mTarget = new WeakReference<SensorManageFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			SensorManageFragment fragment = mTarget.get();
			if (fragment != null && !fragment.isDetach) {

				switch (msg.what) {
				case MESSAGE_REFRESH:
				    fragment.refreshSensorList();
					break;
				}
			}
		}
	}
	
	ProgressDialog progressDialog ;
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Checked by the delayed restart runnable, so the runnable does nothing once the fragment
		// is destroyed.
		isDestroy = true;
		progressDialog.cancel();
	}
	
	/**
	 * Starts false and is set only in onDestroy.
	 */
	boolean isDestroy = false;
}
