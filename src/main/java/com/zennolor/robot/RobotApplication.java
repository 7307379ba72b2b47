/*
 * Process-wide application object that holds settings shared by the app's screens and plays short
 * sound effects from assets. onCreate publishes the instance, loads config.properties and applies
 * the saved language. It then fills the sensor-name map, registers the crash handler, copies the
 * channel number and server host from the config, and starts the speech library. playAudio filters
 * each sound request by the saved audio switch and hands it to a single-thread executor; each run
 * stops the shared player before creating a new one. Most other members are plain getters and
 * setters.
 */
package com.zennolor.robot;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;

import com.iflytek.cloud.SpeechUtility;
import com.zennolor.robot.debug.CrashHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RobotApplication extends Application {

	private static RobotApplication sRobotApplication;

	// 在config.properties中的属性值
	private Properties mConfigProps = null;
	private MediaPlayer player = null;
	// 音效开关置为关时，不需要播放的音效列表
	private List<String> audioSceneList = null;

	private boolean screenwl43=false;
	public boolean isFloatServiceOpen() {
		return floatServiceOpen;
	}

	public void setFloatServiceOpen(boolean floatServiceOpen) {
		this.floatServiceOpen = floatServiceOpen;
	}

	private boolean floatServiceOpen=false;

	public boolean isScreenwl43() {
		return screenwl43;
	}

	public void setScreenwl43(boolean screenwl43) {
		this.screenwl43 = screenwl43;
	}

	private boolean devOpen =false;

	public int getBigWidth() {
		return bigWidth;
	}

	public void setBigWidth(int bigWidth) {
		this.bigWidth = bigWidth;
	}

	private  int bigWidth=0;

	public int getSmallWidth() {
		return smallWidth;
	}

	public void setSmallWidth(int smallWidth) {
		this.smallWidth = smallWidth;
	}

	private  int smallWidth=0;

	public String getChannelNo() {
		return ChannelNo;
	}

	public void setChannelNo(String channelNo) {
		ChannelNo = channelNo;
	}

	private  String ChannelNo=null;

	public String getServerHost() {
		return ServerHost;
	}

	public void setServerHost(String serverHost) {
		ServerHost = serverHost;
	}

	private  String ServerHost=null;

	public boolean isDevOpen() {
		return devOpen;
	}

	public void setDevOpen(boolean devOpen) {
		this.devOpen = devOpen;
	}

	public void addActivity(MainActivity mMainActivity) {
		this.mMainActivity=mMainActivity;
	}
	public MainActivity mMainActivity;
	public static RobotApplication getInstance() {
		return sRobotApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before anything else so that later steps and every activity can reach the
		// instance through getInstance; getInstance returns null before this point.
		sRobotApplication = this;

		// Must run before the channel number and host are read below, because both values come
		// from mConfigProps.
		initConfig();

		// These are the substrings checked by audioControlCheck; when the audio switch is off, any
		// asset path containing one of them is muted.
		audioSceneList = new ArrayList<String>() {{
			add("fail");
			add("click");
			add("bad_smile");
			add("no");
			add("connect");
			add("discnnect");
			add("delete");
			add("bluetooth");
		}
		};

		setLanguage();

		// Filled after setLanguage so the names come from the chosen locale; the keys are
		// two-digit sensor type codes.
		bleSensorTypeToName.put("04", getResources().getString(R.string.sensor_infrare));
		bleSensorTypeToName.put("03", getResources().getString(R.string.sensor_touch));
		bleSensorTypeToName.put("02", getResources().getString(R.string.sensor_sound));
		bleSensorTypeToName.put("01", getResources().getString(R.string.sensor_led));
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);

		// If config.properties failed to load, mConfigProps is empty and these in-code defaults
		// are used.
		setChannelNo(mConfigProps.getProperty("ChannelNo","90000"));
		setServerHost(mConfigProps.getProperty("ServerHost","127.0.0.1"));

		SpeechUtility.createUtility(RobotApplication.this, "appid=" + getString(R.string.app_id));
	}


	/*
	* 语言设置 is_English true = english , false = chinese
	*/
	private void setLanguage() {
		SharedPreferences preferences = getSharedPreferences("kidsrobot", MODE_PRIVATE);
		boolean is_English = preferences.getBoolean("language", false);
		// The stored flag defaults to false, so the app runs in Chinese until the preference is
		// set.
		if (!is_English){
			Locale.setDefault(Locale.CHINESE); // 强制改为中文
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.CHINESE;
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}else {
			Locale.setDefault(Locale.ENGLISH); // 强制改为英语
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config,
					getResources().getDisplayMetrics());
		}
	}

	private void initConfig() {
		AssetManager assetManager = getAssets();
		mConfigProps = new Properties();
		InputStream is = null;

		try {
			is = assetManager.open("config.properties");
			mConfigProps.load(is);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断是不是该播放
	 */
	private boolean audioControlCheck(String audioName) {
		SharedPreferences preferences = getSharedPreferences("kidsrobot", MODE_PRIVATE);
		int switch_audio = preferences.getInt("audio_control", 1); // 默认为1

		// The switch defaults to 1, which lets every sound play; any other value turns on the
		// filter below.
		if (switch_audio == 1)
			return true;

		for (int i = 0, size = audioSceneList.size(); i < size; i++) {
			// This is a substring match: with the switch off, "audio/click_1.mp3" contains "click"
			// and is skipped.
			if (audioName.indexOf(audioSceneList.get(i)) != -1) {
				return false;
			}
		}

		return true;
	}

	public void playAudio(String audioSrc) {

		// Blank or whitespace-only paths are ignored before the filter runs.
		if (audioSrc.trim().isEmpty())
			return;
		if (!audioControlCheck(audioSrc))
			return;

		// Requests run on the single worker thread in the order they were submitted, and each one
		// stops any sound the player still holds.
		mExecutorService.execute(new PlayAudioRunnable(audioSrc));
	}

	private class PlayAudioRunnable implements Runnable {
		String audioSrc = null;

		public PlayAudioRunnable(String audioSrc) {
			this.audioSrc = audioSrc;
		}

		@Override
		public void run() {
			try {
				// Releases the previous player before the field is replaced, so only one player is
				// held at a time.
				stopAudio();
				player = new MediaPlayer();
				AssetFileDescriptor fileDescriptor = getAssets().openFd(audioSrc);
				player.setDataSource(fileDescriptor.getFileDescriptor(),
						fileDescriptor.getStartOffset(), fileDescriptor.getLength());
				// MediaPlayer no longer needs the descriptor once setDataSource returns, so it can
				// be closed here.
				fileDescriptor.close();
				// prepare blocks until the player is ready; running it on the executor keeps that
				// wait off the caller's thread.
				player.prepare();
				player.start();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}




	/**
	 * Does nothing when no player exists; afterwards player is null.
	 */
	public void stopAudio() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	/**
	 * 蓝牙传感器Map
	 */
	private Map<String, String> bleSensorDeviceMap = new HashMap<>();

	public Map<String, String> getBleSensorDeviceMap() {
		return bleSensorDeviceMap;
	}





	public Map<String, String> getBleSensorTypeToName() {
		return bleSensorTypeToName;
	}

	private Map<String, String> bleSensorTypeToName = new HashMap<>();






	ExecutorService mExecutorService = Executors.newSingleThreadExecutor();


}
