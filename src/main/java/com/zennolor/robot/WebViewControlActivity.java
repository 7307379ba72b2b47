/*
 * Hosts local HTML pages in a WebView and connects them to the robot's Bluetooth sensors and to
 * the phone's gravity sensor. Commands go out as hex-style strings, which writeBluetoothData hands
 * to BluetoothLeServiceNew through startService. Replies come back as broadcasts; the receiver
 * parses them and passes the results to page functions through runJavaScript. The receiver, the
 * public command methods and stopAll share state: ble_connected, the sensor currently in use
 * (using_sensor_id/using_sensor_type) and the application-wide map of online sensors. The receiver
 * is registered before the service is asked for connected devices, so that reply can be caught.
 * Projects are saved by a background task that writes a database row and a JPEG snapshot of the
 * page.
 */
package com.zennolor.robot;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennolor.robot.entity.ScratchItem;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.sqlite.ScratchDbAdapter;
import com.zennolor.robot.utils.ImageUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Each method that touches the WebView has to run on the UI thread, which is why several public
 * methods wrap their work in runOnUiThread.
 */
public class WebViewControlActivity extends AppCompatActivity
{

    private static final String TAG = "zfzn";

    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult only
     * handles results carrying this code.
     */
    private static final int SCRATCHJR_CAMERA_MIC_PERMISSION = 1;
    /**
     * Minimum gap in milliseconds between two gravity readings that are acted on; together with
     * lastUpdateTime it limits direction updates to about two per second.
     */
    private static final int UPTATE_INTERVAL_TIME = 500;
    /**
     * Time in milliseconds of the last gravity reading that was acted on; it starts at 0, so the
     * first reading always passes the throttle.
     */
    private long lastUpdateTime;
    private static final float TILT_THRESHOLD = 1f;

    private ScratchDbAdapter db;
    private SharedPreferences sp;

    /**
     * Two-character sensor type codes, compared with the type field cut from received frames and
     * stored as values in the application's sensor map.
     */
    public static final String sensor_type_led = "01";
    public static final String sensor_type_sound = "02";
    public static final String sensor_type_touch = "03";
    public static final String sensor_type_infrare_avoid = "04";
    public static final String sensor_type_csb = "05";
    public static final String sensor_type_hand = "06";

    private RelativeLayout sensor_tips_layout;
    private RelativeLayout save_working_layout;
    private ImageView light_loading;
    private ImageView save_working_light;
    private TextView sensor_tips_content;
    private Button dialog_button_cancel;

    private RelativeLayout power_layout;
    private TextView power_percent;
    private ProgressBar power_progress;

    private WebView _webView;

    private WebViewControlHandler mHandler;

    /**
     * Default 1000; 999 and 1000 pick the two start pages in onCreate, while values below 100 and
     * exactly 100 arrive through onNewIntent and pick a task or a saved project; backAction resets
     * any value below 999 to 1000.
     */
    private int page_type = 1000;
    /**
     * Hold the latest PackageManager check or grant result; -1 matches PERMISSION_DENIED until a
     * real result is stored.
     */
    public int cameraPermissionResult = -1;
    public int micPermissionResult = -1;


    /**
     * Last direction sent to the page: 0 stop, 1 to 4 as set by the tilt branches in the listener
     * below.
     */
    private int ballDirection = 0;

    private SensorManager sensorMag;// 传感器服务

    private String ble_address = null;

    /**
     * Set only from broadcasts; every Bluetooth command path checks it through connectBluetooth
     * before sending.
     */
    private boolean ble_connected = false;

    /**
     * "000000" and "00" mean no sensor or sensor type is in use; stopAll, hideSensorSearch and the
     * LED off path restore these values.
     */
    private String using_sensor_id = "000000";
    private String using_sensor_type = "00";


    /**
     * Registered only while page_type is 999, between onResume and onPause; it turns gravity
     * readings into a direction code for the page.
     */
    final SensorEventListener myAccelerometerListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {

                long currentUpdateTime = System.currentTimeMillis();

                long timeInterval = currentUpdateTime-lastUpdateTime;

                // Readings closer than 500 ms to the last accepted one are dropped without
                // touching lastUpdateTime, so a steady stream is sampled at most every 500 ms.
                if (timeInterval < UPTATE_INTERVAL_TIME) {
                    return;
                }
                lastUpdateTime = currentUpdateTime;

                float x = sensorEvent.values[0];

                float y = sensorEvent.values[1];

                float z = sensorEvent.values[2];

                float absX = Math.abs(x);
                float absY = Math.abs(y);

                // The dominant axis wins only when its magnitude exceeds the other by more than
                // 1.5; for example x=5, y=1 gives 4 > 1.5 with x dominant and x > 1, so the
                // direction is 2, while x=2, y=1.5 gives 0.5 and means stop.
                int old_direction = ballDirection;

                //判断移动方向
                if (Math.abs(absX - absY) > 1.5) {
                    if (absX > absY) {
                        if (x > TILT_THRESHOLD) {
                            Logger.i(TAG, "turn behind");
                            ballDirection = 2;
                        } else if (x < -TILT_THRESHOLD) {
                            Logger.i(TAG, "turn front");
                            ballDirection = 1;
                        }
                    } else if (absY > absX) {
                        if (y > TILT_THRESHOLD) {
                            Logger.i(TAG, "turn right");
                            ballDirection = 4;
                        } else if (y < -TILT_THRESHOLD) {
                            Logger.i(TAG, "turn left");
                            ballDirection = 3;
                        }
                    }
                } else {
                    //停止
                    ballDirection = 0;
                }

                // Repeated stop readings are not sent again, but a held tilt resends the same
                // non-zero direction on every accepted reading.
                if (old_direction == ballDirection && ballDirection == 0) {
                    return;
                }

                runJavaScript("doBallDirection(" + ballDirection + ");");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
            Logger.i(TAG, "onAccuracyChanged");
        }
    };

    /**
     * Runs on the main thread, so it may call runJavaScript and touch views directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            String address;

            // The connected-devices reply refreshes the stored address and connection state; power
            // is only shown when the device reports itself as connected.
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                address = intent.getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_address = address;
                ble_connected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                int power = intent.getIntExtra("power", 0);
                if (ble_connected) {
                    showPower(power);
                }
            }else if("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER".equals(action)){
                int power = intent.getIntExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", 0);
                showPower(power);

            } else if ("amarino.intent.action.RECEIVED".equals(action))
            {

                // The raw data string is JSON-quoted so it reaches the page as an escaped
                // JavaScript string literal.
                String ble_data = intent.getStringExtra("amarino.intent.extra.DATA");

                runJavaScript("parseBluetoothDataRet(" + JSONObject.quote(ble_data) + ");");

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
                String ble_data = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");

                // Assumes a frame of at least 16 characters: characters 4 to 9 hold the sensor id,
                // 12 to 13 the type and 14 to 15 the command code; the rest is the payload.
                String sensor_id = ble_data.substring(4, 10);
                String sensor_type = ble_data.substring(12, 14);
                String cmd = ble_data.substring(14, 16);

                //传感器在线
                if ("04".equals(cmd))
                {
                    // An online report only counts while the search overlay is up and its type
                    // matches the sensor being searched for; hideSensorSearch(0) resets the type
                    // to "00" so later reports are ignored.
                    if (sensor_type.equals(using_sensor_type) && (sensor_tips_layout.getVisibility() == View.VISIBLE)) {
                        if (!((RobotApplication) getApplication()).getBleSensorDeviceMap().containsKey(sensor_id)) {
                            ((RobotApplication) getApplication()).getBleSensorDeviceMap().put(sensor_id, sensor_type);
                        }
                        // The received frame is echoed back behind a fixed prefix before the
                        // overlay switches to its success state.
                        writeBluetoothData("FF0200" + ble_data);
                        Logger.d(TAG, "sensor online sensorId=" + sensor_id + ", sensorType=" + sensor_type + ", using_sensor_id=" + using_sensor_id);
                        hideSensorSearch(1);
                    }
                }

                //离线
                else if("07".equals(cmd) || "06".equals(cmd)){

                    // Offline codes 06 and 07 drop the sensor from the shared map, so
                    // readSensorIdByType no longer finds it.
                    if(((RobotApplication) getApplication()).getBleSensorDeviceMap().containsKey(sensor_id)){
                        ((RobotApplication) getApplication()).getBleSensorDeviceMap().remove(sensor_id);
                    }

                    writeBluetoothData("FF0200" + ble_data);

                    // The page is only told of a failure when the sensor that went offline is the
                    // one in use.
                    if(sensor_id.trim().equals(using_sensor_id))
                    {
                        runJavaScript("parseBluetoothDataFailRet();");
                    }

                }
                else if("02".equals(cmd)){
                    //声音传感器的数据解析
                    String sensor_data = ble_data.substring(16, ble_data.length());
                    // For command 02 the page gets the type followed by the payload from index 16,
                    // without the id and command fields.
                    runJavaScript("parseBluetoothDataRet(" + JSONObject.quote(sensor_type + sensor_data) + ");");
                }
                else
                {
                    // Any other command code passes the whole frame through to the page unchanged.
                    runJavaScript("parseBluetoothDataRet(" + JSONObject.quote(ble_data) + ");");
                }

            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action))
            {
                // Only the flag is cleared here; the power display keeps its last value.
                ble_connected = false;
            }

        }
    };

    private int oldPower = 0;

    AlertDialog mLowPowerAlertDialog = null;

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Logger.i(TAG, "onCreate");

        setContentView(R.layout.activity_webview_control);

        sp = this.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);

        sensor_tips_layout = (RelativeLayout) findViewById(R.id.sensor_tips_layout);
        save_working_layout = (RelativeLayout) findViewById(R.id.save_working_layout);

        light_loading = (ImageView) findViewById(R.id.light_loading);
        save_working_light = (ImageView) findViewById(R.id.save_working_light);

        sensor_tips_content = (TextView) findViewById(R.id.sensor_tips_content);
        dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);

        power_layout = (RelativeLayout) findViewById(R.id.power_layout);
        power_percent = (TextView) findViewById(R.id.percent);
        power_progress = (ProgressBar) findViewById(R.id.progress);
        _webView = (WebView) findViewById(R.id.webview);

        // Read before the page is chosen; with no extra the default 1000 applies, and values other
        // than 999 or 1000 load no page here.
        page_type = this.getIntent().getIntExtra("page_type", 1000);

        // Created before configureWebView so that delayed messages can be posted as soon as the
        // page is able to call in.
        mHandler = new WebViewControlHandler(this);

        db = new ScratchDbAdapter(this);

        configureWebView();

        // The "language" preference picks the variant: false loads the plain page, true the _en
        // page.
        if (page_type == 999)
        {
            if (!isLanguage())
            {
                _webView.loadUrl("file:///android_asset/txbot/model_yd.htm");
            } else
            {
                _webView.loadUrl("file:///android_asset/txbot/model_yd_en.htm");
            }
        } else if (page_type == 1000)
        {
            if (!isLanguage())
            {
                _webView.loadUrl("file:///android_asset/txbot/model_bc.htm");
            } else
            {
                _webView.loadUrl("file:///android_asset/txbot/model_bc_en.htm");
            }

        }

        // Asks only for the camera and microphone permissions still missing; results are tracked
        // in the two public fields.
        requestPermissions();

        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.RECEIVED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER");



        // Registered before the service request below, so the connected-devices reply it triggers
        // reaches the receiver.
        registerReceiver(receiver, filter);

        // Asks the Bluetooth service to report its connected devices, which fills ble_connected
        // and the power display through the receiver.
        Intent i = new Intent(this, BluetoothLeServiceNew.class);
        i.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(i);

        // Only fetched here; the listener is registered in onResume when page_type is 999.
        sensorMag = (SensorManager) getSystemService(SENSOR_SERVICE);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Logger.i(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        Logger.i(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Logger.i(TAG, "onNewIntent");

        setIntent(intent);

        // Replaces page_type with the new intent's value, which also changes what backAction does
        // later.
        page_type = this.getIntent().getIntExtra("page_type", 1000);

        // Values below 100 open a task by number inside the current page rather than reloading it.
        if (page_type < 100)
        {
            runJavaScript("openTaskWorkRet(" + page_type + ");");
        } else if (page_type == 100)
        {
            // Each project extra is JSON-quoted, so quotes or newlines in the name or content
            // cannot break the JavaScript call.
            runJavaScript("openHistoryWorkRet(" + JSONObject.quote(getIntent().getStringExtra("projectId")) + ", " + JSONObject.quote(getIntent().getStringExtra("projectName")) + ", " + JSONObject.quote(getIntent().getStringExtra("projectContent")) + ", " + JSONObject.quote(getIntent().getStringExtra("projectImg")) + ");");
        }
    }

    public void requestPermissions()
    {

        cameraPermissionResult = ContextCompat.checkSelfPermission(this, CAMERA);
        micPermissionResult = ContextCompat.checkSelfPermission(this, RECORD_AUDIO);

        String[] permissions;

        // Builds the request from only the missing permissions and returns early when both are
        // granted, so no dialog appears.
        if (cameraPermissionResult != PackageManager.PERMISSION_GRANTED && micPermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            permissions = new String[]{CAMERA, RECORD_AUDIO};
        } else if (cameraPermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            permissions = new String[]{CAMERA};
        } else if (micPermissionResult != PackageManager.PERMISSION_GRANTED)
        {
            permissions = new String[]{RECORD_AUDIO};
        } else
        {
            return;
        }

        ActivityCompat.requestPermissions(this, permissions, SCRATCHJR_CAMERA_MIC_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == SCRATCHJR_CAMERA_MIC_PERMISSION)
        {
            int i = 0;
            // Results are matched by permission name because the request may have held one or two
            // entries in either order.
            for (String permission : permissions)
            {
                if (permission.equals(CAMERA))
                {
                    cameraPermissionResult = grantResults[i];
                }
                if (permission.equals(RECORD_AUDIO))
                {
                    micPermissionResult = grantResults[i];
                }
                i++;
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
        {
            Logger.i(TAG, "KEYCODE_BACK");

            // Back first closes an open sensor search (with the same reset as its cancel button)
            // and only otherwise leaves or reloads the page.
            if (sensor_tips_layout.getVisibility() == View.VISIBLE)
            {
                hideSensorSearch(0);
            } else
            {
                backAction();
            }

            // The back key is always consumed here, so the system default never runs for it.
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void backAction()
    {

        // Task and history pages (page_type below 999) return to the default page by stopping
        // sensors and reloading the work in place; page 999 or 1000 closes the activity.
        if (page_type < 999)
        {
            page_type = 1000;

            //执行回退命令
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // stopAll runs first, so the connected sensor is switched off before the page
                    // reloads its work.
                    stopAll(0);
                    runJavaScript("reloadWorkRet();");
                }
            });

        } else
        {
            finish();
        }
    }

    public void onBackPressed()
    {
        backAction();
    }

    private void configureWebView()
    {

        WebSettings settings = _webView.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);

        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            settings.setMediaPlaybackRequiresUserGesture(false);

            cookieManager.setAcceptThirdPartyCookies(_webView, true);
        } else
        {
            cookieManager.setAcceptCookie(true);
        }

        // The interface object receives this activity and the application, and is exposed to page
        // scripts as window.webviewJsInterface.
        JavaScriptDirectInterface jsdi = new JavaScriptDirectInterface(this, (RobotApplication) getApplication());

        _webView.addJavascriptInterface(jsdi, "webviewJsInterface");

        // Returning true consumes long presses, so the WebView's default long-press handling never
        // starts.
        _webView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View arg)
            {
                return true;
            }
        });

        _webView.setWebViewClient(new WebViewClient()
        {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Logger.i(TAG, description);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning false keeps every navigation inside this WebView.
                return false;
            }

        });

        _webView.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                super.onProgressChanged(view, newProgress);
            }

            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                // Only console messages whose level is not LOG are forwarded to the logger, with
                // source and line.
                if (!cm.messageLevel().name().equals("LOG"))
                {
                    Logger.i(TAG, "[" + cm.messageLevel() + "] " + cm.message() + "(" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                }

                return super.onConsoleMessage(cm);
            }

        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.i(TAG, "onResume");

        // The gravity listener is only used on page 999 and is removed again in onPause under the
        // same check.
        if (page_type == 999)
        {
            sensorMag.registerListener(myAccelerometerListener, sensorMag.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Logger.i(TAG, "onPause");

        if (page_type == 999)
        {
            sensorMag.unregisterListener(myAccelerometerListener);
        }

        // Reapplies the stored language to the resources each time the activity pauses, so the
        // next screen uses the chosen locale.
        setLanguage();
    }

    private void setLanguage()
    {
        // A false or missing "language" flag selects Chinese, true selects English.
        if (!this.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getBoolean("language", false))
        {
            Locale.setDefault(Locale.CHINESE);
            Configuration config = getResources().getConfiguration();
            config.locale = Locale.CHINESE;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else
        {
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = getResources().getConfiguration();
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered first so no broadcast can reach the page while it is being shut down.
        unregisterReceiver(receiver);

        //Stop All
        stopAll(-1);

        // stopAll(-1) is not 404, so the full teardown runs, including the delayed disconnect
        // command.
        super.onDestroy();
        Logger.i(TAG, "onDestroy");

    }

    @SuppressLint("NewApi")
    private void stopAll(int errorcode)
    {
        // Bluetooth commands are only sent while connected, but closePage() at the end always
        // runs.
        if (ble_connected)
        {
            // A type-specific stop command is sent only when a sensor is recorded as in use.
            if (!using_sensor_id.equals("000000"))
            {
                if (using_sensor_type.equals("02"))
                {
                    //声音传感器控制
                    writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "010102");
                } else if (using_sensor_type.equals("01"))
                {
                    //LED灯条
                    writeBluetoothData("FF02000A03" + using_sensor_id + "02" + using_sensor_type + "01020203");
                } else
                {
                    // Types other than sound and LED get the same stop command twice, 400 ms
                    // apart.
                    writeBluetoothData("FF02000803" + using_sensor_id + "02" + using_sensor_type + "0300");
                    // The id and type are copied into finals because the fields are reset just
                    // below, before the delayed send runs.
                    final String _temp_using_sensor_id = using_sensor_id;
                    final String _temp_using_sensor_type = using_sensor_type;
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            writeBluetoothData("FF02000803" + _temp_using_sensor_id + "02" + _temp_using_sensor_type + "0300");
                        }
                    }, 400);
                }
            }

            // The sensor id is always cleared; error code 404 keeps the type and skips the
            // disconnect, while any other code clears both and sends the disconnect 200 ms later,
            // before the 400 ms repeat above.
            using_sensor_id = "000000";
            if (errorcode != 404)
            {
                using_sensor_type = "00";
                //断开所有的连接
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        writeBluetoothData("FF010900");
                    }
                }, 200);
            }
        }

        // Page teardown happens whether or not Bluetooth is connected.
        runJavaScript("closePage();");
    }

    public void stopAllAction(final int _errorcode)
    {
        // Lets callers on other threads run stopAll on the UI thread, where the WebView must be
        // used.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                stopAll(_errorcode);
            }
        });
    }

    @SuppressLint("NewApi")
    public void runJavaScript(final String javaScript)
    {

        // KitKat and later evaluate the script directly and ignore its result; older versions load
        // it as a javascript: URL instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            _webView.evaluateJavascript("javascript:" + javaScript, new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String s)
                {
                }
            });
        } else
        {
            _webView.loadUrl("javascript:" + javaScript);
        }
    }

    /**
     * Saves the current project: a picture of the WebView is captured on the UI thread, the
     * database row and the JPEG are written in the background, and the page is told the outcome.
     * Returns 1 for success, -1 for a database or file failure and -2 when the history is full.
     */
    class SaveWorkTask extends AsyncTask<String, Void, Integer>
    {

        private String projectId;
        private String projectName;
        private String projectContent;
        private String projectImg;
        private Picture snapShot;


        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The capture has to happen here, on the UI thread, before doInBackground starts; the
            // visible overlay also makes saveWork ignore further requests.
            snapShot = _webView.capturePicture();

            save_working_layout.setVisibility(View.VISIBLE);
            save_working_light.setBackgroundResource(R.drawable.light_loading);
            Animation animation = AnimationUtils.loadAnimation(WebViewControlActivity.this, R.anim.comm_loop_anim);
            save_working_light.setAnimation(animation);
        }

        @Override
        protected Integer doInBackground(String... params)
        {

            // Expects exactly four parameters in the order id, name, content, image path.
            projectId = params[0];
            projectName = params[1];
            projectContent = params[2];
            projectImg = params[3];

            Logger.d(TAG, "projectId=" + projectId + ", projectName=" + projectName);
            Logger.d(TAG, "projectContent=" + projectContent);

            String savePath;

            // An empty id means a new project, saved under a fresh timestamped name in the
            // snapshot directory; an existing project reuses its stored image path.
            if (projectId.trim().equals(""))
            {
                savePath = ImageUtil.getFilePath(WebViewControlActivity.this, "snapshot") + "/scratch_snapshot_" + System.currentTimeMillis() + ".jpg";
            } else
            {
                savePath = projectImg;
            }

            Logger.d(TAG, "savePath=" + savePath);

            db.open();

            int currentHistoryCount = db.queryScratchCount();

            Logger.d(TAG, "currentHistoryCount=" + currentHistoryCount);

            // New projects are refused once the history holds 30 or more entries; updates are
            // allowed at any count.
            if (projectId.trim().equals("") && currentHistoryCount >= 30)
            {
                db.close();
                return -2;
            }

            int result;

            if (projectId.trim().equals(""))
            {
                result = (int) db.addScratch(new ScratchItem(projectName, projectContent, savePath, null));
            } else
            {
                // The id must parse as a long, so a non-numeric, non-empty id throws here.
                ScratchItem item = new ScratchItem(Long.parseLong(projectId), projectName, projectContent, savePath, null);
                result = db.updateScratch(item);

                // The disk cache is cleared so the overwritten snapshot is not loaded from an
                // older cached copy; Glide requires this call off the main thread.
                Glide.get(WebViewControlActivity.this).clearDiskCache();
            }


            db.close();

            // A database result of -1 skips writing the image, so a failed insert or update leaves
            // no new file.
            if (result == -1)
            {
                return -1;
            } else
            {

                // The captured picture is drawn into an RGB_565 bitmap of the same size, which has
                // no alpha channel, before being compressed to JPEG at quality 90.
                Bitmap bm = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bm);
                snapShot.draw(canvas);

                try
                {
                    File file = new File(savePath);
                    // Any existing file at the path is deleted first, so an update fully replaces
                    // the old snapshot.
                    if (file.exists() && file.isFile())
                    {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return -1;
                }

                return 1;
            }
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            Logger.d(TAG, "SaveWorkTask, onPostExecute result=" + result);

            save_working_light.clearAnimation();
            save_working_layout.setVisibility(View.GONE);

            if (result == 1)
            {

                // After an update the memory cache is cleared as well, so lists show the new
                // image; the message differs for update and add.
                if (!projectId.trim().equals(""))
                {
                    // Pairs with the disk cache clear in doInBackground; Glide requires
                    // clearMemory on the main thread.
                    Glide.get(WebViewControlActivity.this).clearMemory();
                    runJavaScript("ShowTips('" + getResources().getString(R.string.scratch_update_success) + "');");
                } else
                {
                    runJavaScript("ShowTips('" + getResources().getString(R.string.scratch_add_success) + "');");
                }

            } else if (result == -1)
            {
                runJavaScript("ShowTips('" + getResources().getString(R.string.scratch_add_fail) + "');");
            } else if (result == -2)
            {

                // When the 30-project limit is hit, a dialog that cannot be dismissed by tapping
                // outside offers to open the project list in edit mode.
                AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewControlActivity.this);
                dialog.setTitle(R.string.warn).setMessage(getString(R.string.scratch_history_overflow));
                dialog.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The list activity receives "onEditMode" as the string "true", not as a
                        // boolean.
                        Intent historyintent = new Intent(WebViewControlActivity.this, ScratchProjectListActivity.class);
                        historyintent.putExtra("onEditMode", "true");
                        startActivity(historyintent);
                        dialog.dismiss();
                    }
                });

                dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(false);

                AlertDialog alterDialog = dialog.create();
                alterDialog.show();
                alterDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
                alterDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            }
        }
    }

    private void showPower(int power)
    {
        // The label and bar are refreshed on every report; only the low-power alert below is
        // filtered.
        power_percent.setText(power + "%");
        power_progress.setProgress(power);

        // The alert fires at or below 10 percent, the first time and then only when power drops
        // below the last alerted value; for example 10 alerts and stores 10, 10 again or 9 after 8
        // do nothing, and 8 alerts. A report of 0 while oldPower is still 0 never alerts.
        if (oldPower != power && power <= 10)
        {
            if (oldPower == 0)
            {
                oldPower = power;
                showLowPower();
            } else if (oldPower != 0 && oldPower > power)
            {
                oldPower = power;
                showLowPower();
            }
        }
    }

    private void showLowPower()
    {
        // The dialog is built once and reused, so its language follows the preference at the time
        // of the first alert.
        if (mLowPowerAlertDialog == null)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(WebViewControlActivity.this);
            String strTitle;
            String strMessage;
            String strNegative;
            String strPositive;
            // The "language" preference chooses between built-in English and Chinese texts rather
            // than string resources.
            if (this.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getBoolean("language", false))
            {
                strTitle = "Tips";
                strMessage = "Central control has entered a low power state. In order to protect the battery life, please charge in time!";
                strNegative = "Cancel";
                strPositive = "Confirm";
            } else
            {
                strTitle = "温馨提示";
                strMessage = "中控已进入低电量状态，为保护电池寿命，请及时充电！";
                strNegative = "取消";
                strPositive = "确定";
            }
            dialog.setTitle(strTitle).setMessage(strMessage);
            dialog.setNegativeButton(strNegative, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton(strPositive, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            dialog.setCancelable(false);
            mLowPowerAlertDialog = dialog.create();
        }
        // A dialog already on screen is not shown a second time.
        if (!mLowPowerAlertDialog.isShowing())
        {
            mLowPowerAlertDialog.show();
            mLowPowerAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            mLowPowerAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        }
    }

    public void openScratchExampleListActivity()
    {
        startActivity(new Intent(this, ScratchExampleListActivity.class));
    }

    public void writeBluetoothAudioData(String sound_param){

        // Without a connection nothing is sent; connectBluetooth may open the device screen
        // instead.
        if(!connectBluetooth()){
            return;
        }

        // The sound type is recorded before the lookup, so it stays set even when no sound sensor
        // is found.
        using_sensor_type = WebViewControlActivity.sensor_type_sound;

        // Uses the first sound sensor found in the shared map of online sensors.
        String sensor_id = readSensorIdByType(WebViewControlActivity.sensor_type_sound);

        if (sensor_id !=null) {
            using_sensor_id = sensor_id;
            // Parameters "0" to "3" each pick a fixed command; any other value sends nothing,
            // although the sensor is still marked as in use.
            if (sound_param.equals("0")) {
                //关闭声音
                writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "010102");
            } else if (sound_param.equals("1")) {
                //调节音量
                writeBluetoothData("FF02000B03" + using_sensor_id + "02" + using_sensor_type + "0103010100");
            } else if (sound_param.equals("2")) {
                //小音量
                writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "010105");
            } else if (sound_param.equals("3")) {
                //大音量
                writeBluetoothData("FF02000903" + using_sensor_id + "02" + using_sensor_type + "010104");
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });

        }

        Logger.d(TAG, "using_sensor_id=" + using_sensor_id + ", using_sensor_type=" + using_sensor_type);
    }

    public void writeBluetoothLedData(String command){

        // Expects a command in the form type!content, such as "F00!y"; without a "!" the second
        // split element is missing.
        String type = command.split("!")[0];
        String command_content = command.split("!")[1];

        if (!connectBluetooth()) {
            return;
        }

        using_sensor_type = WebViewControlActivity.sensor_type_led;

        String sensor_id = readSensorIdByType(WebViewControlActivity.sensor_type_led);

        if (sensor_id != null) {
            // Content "y" with type F00, 0F0 or 00F marks the found sensor as in use and sends a
            // colour command; any other content sends the off command.
            if (command_content.equals("y")) {
                using_sensor_id = sensor_id;
                if (type.equals("F00")) {
                    //每个LED灯珠显示红色(128):
                    writeBluetoothData("FF02001403" + using_sensor_id + "02" + using_sensor_type + "01080118181818181800");
                } else if (type.equals("0F0")) {
                    //每个LED灯珠显示绿色(128):
                    writeBluetoothData("FF02001403" + using_sensor_id + "02" + using_sensor_type + "01080128282828282800");
                } else if (type.equals("00F")) {
                    //每个LED灯珠显示蓝色(128):
                    writeBluetoothData("FF02001403" + using_sensor_id + "02" + using_sensor_type + "01080138383838383800");
                }
            } else {
                //关闭LED或退出软件，LED不再显示时：
                writeBluetoothData("FF02000A03" + using_sensor_id + "02" + using_sensor_type + "01020203");
                // The off command uses the id already held in using_sensor_id, not the one just
                // looked up, and then clears it.
                using_sensor_id = "000000";
            }
        } else {
            // When no LED sensor is online, the page is told of the failure on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runJavaScript("parseBluetoothDataFailRet();");
                }
            });

        }

        Logger.d(TAG, "using_sensor_id=" + using_sensor_id + ", using_sensor_type=" + using_sensor_type);
    }

    public void readBluetoothData(String sensor_type){

        // Type "00" only sends a fixed request and leaves the sensor state unchanged.
        if(sensor_type.equals("00")){
            writeBluetoothData("FF0C00");
        }else{
            using_sensor_type = sensor_type;

            // This local shadows the field; the field is reached through this.using_sensor_id in
            // the branch below.
            String using_sensor_id = readSensorIdByType(sensor_type);
            if(using_sensor_id!=null){
                // Range, hand and touch sensors are subscribed by id; the command is only sent
                // when the id differs from the one already in use, so repeated reads of the same
                // sensor send nothing.
                if(sensor_type.equals(WebViewControlActivity.sensor_type_csb)||sensor_type.equals(WebViewControlActivity.sensor_type_hand)||sensor_type.equals(WebViewControlActivity.sensor_type_touch)){
                    if(!this.using_sensor_id.equals(using_sensor_id)){
                        this.using_sensor_id = using_sensor_id;
                        writeBluetoothData("FF02000803" + using_sensor_id + "02" + sensor_type + "0200");
                    }
                }else if(sensor_type.equals(WebViewControlActivity.sensor_type_infrare_avoid)){
                    // The infrared avoidance type sends a fixed command without an id; LED and
                    // sound types send nothing here.
                    writeBluetoothData("FF0F00");
                }

            }else{

                // When no sensor of the requested type is online, the page is told of the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runJavaScript("parseBluetoothDataFailRet();");
                    }
                });


            }

            Logger.d(TAG, "using_sensor_id=" + this.using_sensor_id + ", using_sensor_type=" + using_sensor_type);
        }
    }

    public void showSensorSearch(){

        // Shows the search overlay with a looping animation; the receiver's online branch then
        // waits for a report matching using_sensor_type.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensor_tips_layout = (RelativeLayout) findViewById(R.id.sensor_tips_layout);
                sensor_tips_layout.setVisibility(View.VISIBLE);

                sensor_tips_content.setText(R.string.sensor_offline);

                light_loading.setBackgroundResource(R.drawable.light_loading);
                Animation animation = AnimationUtils.loadAnimation(WebViewControlActivity.this, R.anim.comm_loop_anim);
                light_loading.setAnimation(animation);

                dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
                dialog_button_cancel.setVisibility(View.VISIBLE);

                // Cancel plays a click and takes the same path as the back key.
                dialog_button_cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ((RobotApplication) getApplication()).playAudio("click.mp3");
                        hideSensorSearch(0);
                    }
                });
            }
        });

    }

    private void hideSensorSearch(int synch_type){

        // 0 cancels the search and clears the sensor in use; 1 shows success and hides the overlay
        // one second later by way of message 3; any other value (2 from the handler) hides it and
        // calls start() in the page.
        if(synch_type==0){
            light_loading.clearAnimation();
            sensor_tips_layout.setVisibility(View.GONE);

            this.using_sensor_id = "000000";
            this.using_sensor_type = "00"; //不接受蓝牙广播
        }else if(synch_type==1){
            light_loading.clearAnimation();
            dialog_button_cancel.setVisibility(View.GONE);
            light_loading.setBackgroundResource(R.drawable.ok);
            sensor_tips_content.setText(R.string.sensor_online_success);

            // Any pending hide message is removed first, so two online reports in a row still hide
            // the overlay only once.
            mHandler.removeMessages(3);
            mHandler.sendEmptyMessageDelayed(3, 1000);
        }else{

            // The animation was already cleared in the success step, so only the overlay and
            // sensor state are reset before the page starts.
            sensor_tips_layout.setVisibility(View.GONE);
            this.using_sensor_id = "000000";
            this.using_sensor_type = "00"; //不接受蓝牙广播

            runJavaScript("start();");
        }
    }

    public boolean isBLEConnect(){
        return ble_connected;
    }

    public String getScratchExampleListCode(){
        // Reads the example data file from the assets as UTF-8 text.
        return AsrControlActivity.readFile(this, "txbot/js/data_bc.txt", "utf-8");
    }

    public void saveWork(final String projectId, final String projectName, final String projectContent, final String projectImg) {

        Log.d("指令", "projectId=" + projectId + "--projectName=" + projectName + "projectContent=" + projectContent + "--projectImg=" + projectImg);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check and the task's onPreExecute both run on the UI thread, and
                // onPreExecute shows the overlay, so a second save queued meanwhile is dropped.
                if(WebViewControlActivity.this.save_working_layout.getVisibility()!=View.VISIBLE){
                    // Each save runs on a newly created cached thread pool.
                    new SaveWorkTask().executeOnExecutor(Executors.newCachedThreadPool(), new String[]{projectId, projectName, projectContent, projectImg});
                }
            }
        });

    }

    public void userPro_Set(String key, String value) {
        // Uses the separate "txRobot" preferences file, not the "kidsrobot" file that holds the
        // language flag; apply writes in the background.
        SharedPreferences mSharedPreferences = this.getSharedPreferences("txRobot", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString(key, value);
        mEditor.apply();
    }

    public String userPro_Get(String key) {
        SharedPreferences mSharedPreferences = this.getSharedPreferences("txRobot", Context.MODE_PRIVATE);
        // A missing key returns an empty string.
        return mSharedPreferences.getString(key, "");
    }

    public void writeBluetoothData(final String command) {
        Log.d("指令", command);

        // Commands are dropped while disconnected; connected commands go to the service as a
        // "command.write.data" start request carrying the string in "mWriteMsg".
        if (connectBluetooth()) {
            Intent i = new Intent(this, BluetoothLeServiceNew.class);
            i.setAction("command.write.data");
            i.putExtra("mWriteMsg", command);
            startService(i);
        }
    }

    /**
     * Time in whole seconds of the last time the device screen was opened; 0 lets the first
     * attempt through.
     */
    long mStartDeviceMainBLEActivityTime = 0;

    public boolean connectBluetooth() {
        Log.d("指令", "开始");

        boolean _ble_connected = isBLEConnect();

        if (!_ble_connected) {
            // open the device screen at most once every 5 seconds
            if ((System.currentTimeMillis() / 1000)-mStartDeviceMainBLEActivityTime > 5) {
                // Seconds are compared strictly, so with a stored 1000 a call at 1005 does nothing
                // and one at 1006 opens the screen again.
                mStartDeviceMainBLEActivityTime = System.currentTimeMillis() / 1000;

                // Any pending open request is replaced, so at most one message 2 waits in the
                // queue.
                mHandler.removeMessages(2);

                mHandler.sendEmptyMessageDelayed(2, 10);
            }
            // Returns false whenever disconnected, even when the screen is opened, so the caller
            // abandons its command.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds the activity weakly so delayed messages do not keep a closed activity in memory;
     * messages arriving for a finishing activity are ignored.
     */
    private static class WebViewControlHandler extends Handler
    {
        private final WeakReference<WebViewControlActivity> mTarget;

        WebViewControlHandler(WebViewControlActivity target)
        {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            WebViewControlActivity theTarget = mTarget.get();

            if (theTarget == null || theTarget.isFinishing()) {
                return;
            }

            // Message 2 opens the Bluetooth device screen for connectBluetooth; message 3 ends a
            // successful sensor search.
            switch (msg.what) {
                case 2:
                    Intent intent = new Intent(theTarget, DeviceMainBLEActivity.class);
                    theTarget.startActivity(intent);
                    break;

                case 3:
                    //隐藏
                    theTarget.hideSensorSearch(2);
                    break;

            }
        }
    }

    public void help() {
        Intent intent = new Intent(WebViewControlActivity.this, HelpActivity.class);
        intent.putExtra("language", isLanguage());
        // Tells the help screen whether it was opened from page 999.
        if (page_type == 999) {
            intent.putExtra("control", true);
        } else {
            intent.putExtra("control", false);
        }
        startActivity(intent);
    }

    /**
     * True means English, matching the _en page choice in onCreate.
     */
    private boolean isLanguage() {
        return sp.getBoolean("language", false);
    }

    private String readSensorIdByType(String sensor_type){

        // Returns the id of the first online sensor whose type matches, or null when none does;
        // when several sensors share a type, the choice follows the map's iteration order.
        Iterator it = ((RobotApplication) getApplication()).getBleSensorDeviceMap().entrySet().iterator();

        while(it.hasNext()){
            Map.Entry entry = (Map.Entry) it.next();
            if(entry.getValue().equals(sensor_type)){
                return (String) entry.getKey();
            }
        }

        return null;
    }

}
