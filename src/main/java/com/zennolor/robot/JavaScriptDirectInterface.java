/*
 * Bridge object whose @JavascriptInterface methods can be called from a WebView page's JavaScript.
 * Most calls pass straight through, either to the owning WebViewControlActivity (Bluetooth, user
 * properties, projects, navigation) or to RobotApplication (audio, stored screen sizes, channel
 * number). Only opening the project list and the SDK level are handled here. Android runs these
 * methods on a WebView background thread, not the UI thread.
 */
package com.zennolor.robot;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.zennolor.robot.log.Logger;

public class JavaScriptDirectInterface {
	
	/**
     * Instantiate the interface.
     */
    JavaScriptDirectInterface(WebViewControlActivity activity, RobotApplication application) {
        _activity = activity;
        _application = application;
    }
    
    private final WebViewControlActivity _activity;
    private final RobotApplication _application;
    private static final String TAG = "zfzn";
    @JavascriptInterface
    public void playAudio(String audioName){
        Log.i("shengying","audioName="+audioName);
        _application.playAudio(audioName);
    }
    @JavascriptInterface
    public int getScreenSmallWidth(){
        int mSmallWidth = _application.getSmallWidth();
        Logger.d(TAG,"getScreenSmallWidth="+mSmallWidth);
        return mSmallWidth;
    }
    @JavascriptInterface
    public int getScreenBigWidth(){
        int mBigWidth = _application.getBigWidth();
        Logger.d(TAG,"getScreenBigWidth="+mBigWidth);
        return mBigWidth;
    }

    @JavascriptInterface
    public String getChannelNo(){
        return _application.getChannelNo();
    }

    @JavascriptInterface
    public boolean connectBluetooth(){
        // The activity's boolean result is handed straight back to the calling script.
        return _activity.connectBluetooth();
    }
    @JavascriptInterface
    public void writeBluetoothData(String command){
        _activity.writeBluetoothData(command);
    }

    @JavascriptInterface
    public void writeBluetoothAudioData(String soundParam){
        _activity.writeBluetoothAudioData(soundParam);
    }

    @JavascriptInterface
    public void writeBluetoothLedData(String command){
        _activity.writeBluetoothLedData(command);
    }

    @JavascriptInterface
    public void readBluetoothData(String sensorType){
        _activity.readBluetoothData(sensorType);
    }

    @JavascriptInterface
    public void userPro_Set(String key, String value) {
        _activity.userPro_Set(key,value);
    }

    @JavascriptInterface
    public String userPro_Get(String key) {
       return _activity.userPro_Get(key);
    }

    @JavascriptInterface
    public void openScratchExampleListActivity() {
        _activity.openScratchExampleListActivity();
    }

    @JavascriptInterface
    public void openScratchProjectListActivity() {
       // Starts ScratchProjectListActivity from the bound activity instead of delegating to a
       // method on it.
       Intent intent = new Intent(_activity, ScratchProjectListActivity.class);
        _activity.startActivity(intent);
    }

    @JavascriptInterface
    public void saveWork(String projectId, String projectName, String projectContent, String projectImg) {
        _activity.saveWork(projectId,projectName,projectContent,projectImg);
    }

    @JavascriptInterface
    public void help() {
        _activity.help();
    }

    @JavascriptInterface
    public String getScratchExampleListCode() {
       return _activity.getScratchExampleListCode();
    }
    
    @JavascriptInterface
    public void closeWebPage(){
      // Closing from the page goes through the activity's back handling, so whatever onBackPressed
      // does there applies here too.
      _activity.onBackPressed();
    }

    @JavascriptInterface
    public void stopAllAction(int errorCode) {
        _activity.stopAllAction(errorCode);
    }
    @JavascriptInterface
    public void showSensorSearch() {
        _activity.showSensorSearch();
    }
    @JavascriptInterface
    public int getAndroidSDKLevel(){
        // Lets the page branch on the device's Android API level.
        return Build.VERSION.SDK_INT;
    }
    @JavascriptInterface
    public boolean isBLEConnect(){
        return _activity.isBLEConnect();
    }
    
}
