/*
 * Settings page that shows the installed app version and starts an upgrade check on request.
 * onViewCreated fills the version label from the package manager and wires the check button, which
 * plays a click and hands the work to a new UpgradeUtil on each tap.
 */
package com.zennolor.robot.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.SettingsActivity;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.upgrade.UpgradeUtil;

@SuppressWarnings("ALL")
public class CheckUpdateFragment extends Fragment {

	private final static String TAG = "CheckUpdateFragment";

	private SettingsActivity mAct;

	/**
	 * Constructor
	 */
	public CheckUpdateFragment() {

	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The cast fails unless the host is a SettingsActivity; mAct supplies the package manager
		// and the application.
		mAct = (SettingsActivity)activity;
		super.onAttach(activity);
		Logger.d(TAG, "onAttach");
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		Logger.d(TAG, "onDetach");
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
		return inflater.inflate(R.layout.fragment_check_update, container, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		TextView appVersion = (TextView)view.findViewById(R.id.app_version);
		PackageManager pm = mAct.getPackageManager();
		PackageInfo pi = null;
		try {
			// Looks up this app's own package with flags 0, since only versionName is needed; if
			// the lookup fails the label keeps its layout text.
			pi = pm.getPackageInfo(mAct.getPackageName(), 0);
			String info = pi.versionName;
			// app_version is used as a format string whose placeholder takes the version name.
			appVersion.setText(String.format(getResources().getString(R.string.app_version),info));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((Button)view.findViewById(R.id.btn_check_update)).setAllCaps(false);
		view.findViewById(R.id.btn_check_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
				// Each tap builds a fresh UpgradeUtil from the activity and true, then calls
				// checkUpgrade on that instance.
				UpgradeUtil upgradeUtil = new UpgradeUtil(mAct,true);
				upgradeUtil.checkUpgrade();
			}
		});
	}
}
