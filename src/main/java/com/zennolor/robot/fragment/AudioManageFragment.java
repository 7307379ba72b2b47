/*
 * Settings page with one toggle for the app's sound setting, stored as audio_control (1 shows the
 * open state, 0 the closed one) in the kidsrobot shared preferences. onViewCreated reads the
 * stored value, defaulting to 1, and draws it. Each tap flips the value, plays a click and
 * redraws. setState both updates the button and writes the value back, so the view and the
 * preference match after every change.
 */
package com.zennolor.robot.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennolor.robot.R;
import com.zennolor.robot.RobotApplication;
import com.zennolor.robot.SettingsActivity;
import com.zennolor.robot.log.Logger;

@SuppressWarnings("ALL")
public class AudioManageFragment extends Fragment {

	private final static String TAG = "AudioManageFragment";

	private SettingsActivity mAct;
	private int audio_control = 1;
	private TextView audio_btn;
	private TextView audio_btn_tips;
	/**共享参数存储*/
	private SharedPreferences sp;

	/**
	 * Constructor
	 */
	public AudioManageFragment() {

	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		// The cast fails unless the host is a SettingsActivity; mAct supplies the preferences and
		// the application.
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
		return inflater.inflate(R.layout.fragment_audio_manage, container, false);
	}

	/* (non-Javadoc)
	 * @see android.app.Fragment#onViewCreated(android.view.View,
	 * android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.d(TAG, "onViewCreated");
		audio_btn = (TextView)view.findViewById(R.id.audio_btn);
		audio_btn_tips = (TextView)view.findViewById(R.id.audio_btn_tips);
		// Any code reading this setting must use the same file name and key; MODE_PRIVATE keeps
		// the file to this app.
		sp = mAct.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);
		audio_control = sp.getInt("audio_control",1);
		// Drawing the initial state also commits it, so a missing key is written as 1 the first
		// time the page opens.
		setState();
		audio_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips between 1 and 0; any other stored value is drawn as closed at first and
				// becomes 1 on the first tap.
				audio_control = ((audio_control==1)?0:1);
				((RobotApplication)mAct.getApplication()).playAudio("click.mp3");
				setState();
			}
		});
	}

	private void setState(){
		if(audio_control == 1){
			audio_btn.setBackgroundResource(R.drawable.toggle_button_open);
			audio_btn_tips.setText(R.string.audio_btn_open);
		}else{
			audio_btn.setBackgroundResource(R.drawable.toggle_button_close);
			audio_btn_tips.setText(R.string.audio_btn_close);
		}
		// commit() writes synchronously on the calling thread, and its result is ignored.
		sp.edit().putInt("audio_control",audio_control).commit();
	}
}
