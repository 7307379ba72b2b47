/*
 * Reads a JSON version record on a new thread and compares its versionCode with the installed one.
 * A higher server code posts a dialog to the UI thread whose download button opens the url. An
 * equal or lower code, or any failure, shows a toast, but only for a check made by hand.
 */
package com.zennolor.robot.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.log.Logger;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the content server for the newest version (http://&lt;ServerHost&gt;:8080/version.json,
 * {"versionCode": n, "versionName": "...", "url": "download address"}) and offers it when it is
 * newer than the installed one. When checked by hand, also says when the app is current or the
 * check failed.
 */
public class UpgradeUtil {

	private static final String TAG = "UpgradeUtil";

	private Activity mActivity;

	/**
	 * True when the user asked for the check, so the result is reported even when there is nothing
	 * to install.
	 */
	private boolean mByHand;

	public UpgradeUtil(Activity activity, boolean byHand) {
		mActivity = activity;
		mByHand = byHand;
	}

	public void checkUpgrade() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Every failure lands in the catch below: no connection, a non-200 answer,
					// text that is not JSON, or a missing versionCode or url.
					JSONObject version = new JSONObject(readVersion());
					final int versionCode = version.getInt("versionCode");
					// versionName is optional; when it is absent, optString gives an empty string
					// and the dialog shows that.
					final String versionName = version.optString("versionName");
					final String url = version.getString("url");
					int installed = mActivity.getPackageManager()
							.getPackageInfo(mActivity.getPackageName(), 0).versionCode;
					Logger.d(TAG, "server versionCode=" + versionCode + ", installed=" + installed);
					// For example, a server code of 12 against an installed 11 offers the upgrade,
					// while 11 against 11 only toasts "newest" for a check made by hand.
					if (versionCode > installed) {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showUpgradeDialog(versionName, url);
							}
						});
					} else if (mByHand) {
						showToast(R.string.upgrade_newest);
					}
				} catch (Exception e) {
					Logger.d(TAG, "check failed: " + e);
					if (mByHand) {
						showToast(R.string.upgrade_fail);
					}
				}
			}
		}).start();
	}

	private String readVersion() throws Exception {
		URL url = new URL("http://" + RobotApplication.getInstance().getServerHost() + ":8080/version.json");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Both timeouts are 5 seconds, so a server that cannot be reached ends the background
		// thread instead of holding it.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("response " + connection.getResponseCode());
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without line breaks, which a JSON parser does not need.
				sb.append(line);
			}
			reader.close();
			return sb.toString();
		} finally {
			connection.disconnect();
		}
	}

	private void showUpgradeDialog(String versionName, final String url) {
		// The answer can arrive after the screen has begun to close, and then no dialog is shown.
		if (mActivity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.upgrade_title)
				.setMessage(mActivity.getString(R.string.upgrade_message, versionName))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.upgrade_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.show();
	}

	private void showToast(final int resId) {
		// A toast is made on the UI thread, because this is called from the background thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
