/*
 * Runs the home screen: four tappable mode tiles on a single vertical pager page, plus a settings
 * icon and a Bluetooth button, each opening another activity. It talks to a Bluetooth LE service
 * only through startService intents carrying action strings. It hears back through a broadcast
 * receiver registered in onCreate and removed in onDestroy, which tracks connection state, echoes
 * some sensor packets and raises a low-power dialog. Once runtime permissions are settled it
 * checks for upgrades and walks an overlay-permission flow before starting a floating-window
 * service. A main-thread handler makes an image bob up and down while the activity is resumed.
 */
package com.zennolor.robot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.robot.floatingview.FloatWindowService;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.upgrade.UpgradeUtil;
import com.zennolor.robot.view.VerticalPagerAdapter;
import com.zennolor.robot.view.VerticalViewPager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    //Bluetooth ble conneted
    private boolean ble_connected = false;
    /**
     * Animated by moveBall; its position alternates between two offsets as moveCount changes
     * parity.
     */
    private ImageView move_img;
    private TextView btn_bluethooth;
    private ImageView setting_iv;
    /**
     * Time of the last back press that did not exit; onBackPressed compares against it with a 2000
     * ms window.
     */
    private long mPressedTime;
    /**
     * Parity picks the animation direction and the delay before the next move; it only ever grows.
     */
    private int moveCount = 0;
    /**
     * Set in onPause and cleared in onResume so a handler message already in flight does not start
     * an animation while the activity is hidden.
     */
    private boolean pageLeave = false;
    private MainHandler mHandler;
    private static final String TAG = "zfzn";
    private AlertDialog mAlertDialog;
    /**
     * The "kidsrobot" preferences: language flag, overlay prompt counter and the power_control
     * switch read by startPowerService.
     */
    private SharedPreferences sp;

    /**
     * Holds one page per i % 6 == 0 in the onCreate loop; with i running 0 to 3 that is a single
     * page carrying all four tiles.
     */
    private List<View> verticalViews = new ArrayList<View>();
    VerticalViewPager mVerticalViewPager;
    VerticalAdapter mAdapter;

    /**
     * Entries are read by position in the onCreate loop, so tile i uses entry i; each name
     * resource id also becomes the view tag that onClick switches on.
     */
    private ArrayList<ModelItem> modelArr = new ArrayList<ModelItem>() {
        {
            add(new ModelItem(R.string.model_run, R.drawable.model_move));
            add(new ModelItem(R.string.model_programmer, R.drawable.model_programme));
            add(new ModelItem(R.string.model_voice, R.drawable.model_voice));
            add(new ModelItem(R.string.model_path, R.drawable.model_path));
            add(new ModelItem(R.string.model_settings, R.drawable.model_about));
        }
    };

    /**
     * Each call animates once and schedules the next call, so one message keeps the cycle going
     * until onPause removes it.
     */
    private void moveBall() {

        if (pageLeave) {
            return;
        }

        TranslateAnimation ta = null;
        // Trace: moveCount 0 gives an upward move from -1 to -100, moveCount becomes 1 and the
        // next move comes 5000 ms later; that move returns down, moveCount becomes 2 and the wait
        // is 20000 ms.
        if (moveCount % 2 == 0) {
            ta = new TranslateAnimation(0, 0, -1, -100);
        } else {
            ta = new TranslateAnimation(0, 0, -100, -1);
        }

        ta.setDuration(3000);
        ta.setRepeatCount(0);
        // Fill-after keeps the image at the end offset, so the next animation starts where this
        // one stopped.
        ta.setFillAfter(true);
        move_img.startAnimation(ta);//图片开始移动
        moveCount++;
        // Drops any queued move so only one pending message exists at a time.
        mHandler.removeMessages(1);
        mHandler.sendEmptyMessageDelayed(1, moveCount % 2 == 1 ? 5000 : 20000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Restarts the cycle cleared in onPause; pageLeave is reset next, so this delayed message
        // will not be ignored.
        mHandler.sendEmptyMessageDelayed(1, 5000);
        pageLeave = false;
        // Reapplies the locale stored in preferences each time the screen comes back.
        setLanguage();
        //Ask the bluetooth service for the connected devices
        Intent serviceIntent = new Intent(this, BluetoothLeServiceNew.class);
        serviceIntent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        // The button state is only updated when an ACTION_CONNECTED_DEVICES broadcast reaches the
        // receiver.
        this.startService(serviceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        mHandler.removeMessages(1);
        pageLeave = true;
    }

    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        // A second press within 2000 ms of the previous one finishes; otherwise the time is stored
        // and a hint shown in the current language.
        if ((currentTime - mPressedTime) < 2000) {
            finish();
        } else {
            mPressedTime = System.currentTimeMillis();
            if (!isLanguage())
                Toast.makeText(this, "再按一次退出应用！", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this, "Press again to exit the app!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writing bluetooth data
     *
     * @param msg
     */
    private void writeBluetoothData(String msg) {
        Intent serviceIntent = new Intent(this, BluetoothLeServiceNew.class);
        serviceIntent.setAction("command.write.data");
        serviceIntent.putExtra("mWriteMsg", msg);
        this.startService(serviceIntent);
    }

    /**
     * The preference false (also the default) selects Chinese, true selects English; isLanguage
     * reads the same key.
     */
    private void setLanguage() {
        if (!getSharedPreferences("kidsrobot", MODE_PRIVATE).getBoolean("language", false)) {
            Locale.setDefault(Locale.CHINESE);
            Configuration config = getResources().getConfiguration();
            config.locale = Locale.CHINESE;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        } else {
            Locale.setDefault(Locale.ENGLISH);
            Configuration config = getResources().getConfiguration();
            config.locale = Locale.ENGLISH;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Runs before setContentView so the layout below inflates with the chosen locale.
        setLanguage();
        // Registers this activity with the application object.
        RobotApplication.getInstance().addActivity(this);
        //Keep the screen from going to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        sp = getSharedPreferences("kidsrobot", MODE_PRIVATE);
        // Created before anything can post to it: onResume and the upgrade flow both depend on it.
        mHandler = new MainHandler(this);

        if (((RobotApplication) getApplication()).isScreenwl43()) {
            findViewById(R.id.main_bg).setBackgroundResource(R.drawable.index_main_bg1);
        }
        move_img = (ImageView) findViewById(R.id.move_img);
        btn_bluethooth = (TextView) findViewById(R.id.btn_bluethooth);
        btn_bluethooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((RobotApplication) getApplication()).playAudio("click.mp3");
                Intent intent = new Intent(MainActivity.this, DeviceMainBLEActivity.class);
                startActivity(intent);
            }
        });

        setting_iv = (ImageView) findViewById(R.id.setting_iv);
        // Tagged with the settings string id so the shared onClick sends it to SettingsActivity.
        setting_iv.setTag(R.string.model_settings);
        setting_iv.setOnClickListener(this);


        View pager_one = null;
        mVerticalViewPager = (VerticalViewPager) findViewById(R.id.vertical_viewpager);
        // Case 0 inflates the page and cases 1 to 3 fill further tiles on that same page, so the
        // order of iterations matters: pager_one is null until i is 0.
        for (int i = 0; i < 4; i++) {
            switch (i % 6) {
                case 0:
                    pager_one = getLayoutInflater().inflate(R.layout.pager_main_one, null);
                    ImageView home_control = (ImageView) pager_one.findViewById(R.id.home_control);
                    setLImage(home_control, i);
                    LinearLayout pager0_ll = (LinearLayout) pager_one.findViewById(R.id.pager_main_control_ll);
                    // The tag is the string resource id as an Integer, parsed back in onClick.
                    pager0_ll.setTag(modelArr.get(i).getModelResName());
                    pager0_ll.setOnClickListener(this);
                    break;
                case 1:
                    ImageView home_programme = (ImageView) pager_one.findViewById(R.id.home_programme);
                    setLImage(home_programme, i);
                    LinearLayout pager1_ll = (LinearLayout) pager_one.findViewById(R.id.pager_main_programme_ll);
                    pager1_ll.setTag(modelArr.get(i).getModelResName());
                    pager1_ll.setOnClickListener(this);
                    break;
                case 2:
                    ImageView home_voice = (ImageView) pager_one.findViewById(R.id.home_voice);
                    setLImage(home_voice, i);
                    LinearLayout pager2_ll = (LinearLayout) pager_one.findViewById(R.id.pager_main_voice_ll);
                    pager2_ll.setTag(modelArr.get(i).getModelResName());
                    pager2_ll.setOnClickListener(this);
                    break;
                case 3:
                    ImageView home_path = (ImageView) pager_one.findViewById(R.id.home_path);
                    setLImage(home_path, i);
                    LinearLayout pager3_ll = (LinearLayout) pager_one.findViewById(R.id.pager_main_path_ll);
                    pager3_ll.setTag(modelArr.get(i).getModelResName());
                    pager3_ll.setOnClickListener(this);
                    break;
                case 4:
                    RelativeLayout model_layout4 = (RelativeLayout) pager_one.findViewById(R.id.model_layout4);
                    model_layout4.setVisibility(View.VISIBLE);
                    model_layout4.setTag(modelArr.get(i).getModelResName());
                    model_layout4.setOnClickListener(this);
                    TextView image4 = (TextView) pager_one.findViewById(R.id.image4);
                    image4.setBackgroundResource(modelArr.get(i).getModelResBackground());
                    TextView model4 = (TextView) pager_one.findViewById(R.id.model4);
                    model4.setText(modelArr.get(i).getModelResName());
                    break;
                case 5:
                    RelativeLayout model_layout5 = (RelativeLayout) pager_one.findViewById(R.id.model_layout5);
                    model_layout5.setVisibility(View.VISIBLE);
                    model_layout5.setTag(modelArr.get(i).getModelResName());
                    model_layout5.setOnClickListener(this);
                    TextView image5 = (TextView) pager_one.findViewById(R.id.image5);
                    image5.setBackgroundResource(modelArr.get(i).getModelResBackground());
                    TextView model5 = (TextView) pager_one.findViewById(R.id.model5);
                    model5.setText(modelArr.get(i).getModelResName());
                    break;
                default:
                    break;
            }
            // Only the iteration that inflated a page adds it, so the list ends with one view.
            if (i % 6 == 0) verticalViews.add(pager_one);
        }

        mVerticalViewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position= " + position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mAdapter = new VerticalAdapter(verticalViews);
        mVerticalViewPager.setAdapter(mAdapter);


        //Register for bluetooth broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        intentFilter.addAction("amarino.intent.action.CONNECTION_FAILED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER");
        // Stays registered until onDestroy, so broadcasts are handled even while the activity is
        // paused.
        this.registerReceiver(receiver, intentFilter);

        // Request code 110 is answered in onRequestPermissionsResult, which then does the same
        // upgrade and overlay work as the branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If storage is missing, three permissions are asked at once; if only location is
            // missing, just that one.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.WRITE_SETTINGS
                }, 110);
            } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 110);
            } else {
                new UpgradeUtil(this, false).checkUpgrade();
                checkFloatPermission();
            }
        } else {
            new UpgradeUtil(this, false).checkUpgrade();
            checkFloatPermission();
        }

    }

    /**
     * Chooses the tile caption image for position i in the language from isLanguage; positions
     * other than 0 to 3 leave the image untouched.
     */
    public void setLImage(ImageView image, int i) {
        if (!isLanguage()) {
            switch (i) {
                case 0:
                    //"操作遥控"
                    image.setImageResource(R.drawable.model_text_bg_control);
                    break;
                case 1:
                    //"图形编程"
                    image.setImageResource(R.drawable.model_text_bg_programme);
                    break;
                case 2:
                    //"语音控制"
                    image.setImageResource(R.drawable.model_text_bg_voice);
                    break;
                case 3:
                    //"智能寻迹"
                    image.setImageResource(R.drawable.model_text_bg_path);
                    break;
                default:
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    //"操作遥控"
                    image.setImageResource(R.drawable.model_text_bg_control_e);
                    break;
                case 1:
                    //"图形编程"
                    image.setImageResource(R.drawable.model_text_bg_programme_e);
                    break;
                case 2:
                    //"语音控制"
                    image.setImageResource(R.drawable.model_text_bg_voice_e);
                    break;
                case 3:
                    //"智能寻迹"
                    image.setImageResource(R.drawable.model_text_bg_path_e);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request answers with empty arrays and is ignored.
        if (requestCode == 110 && permissions.length > 0) {
            // Only the first entry decides: if it is storage or location and granted, the flow
            // continues; any other outcome closes the activity.
            if ((permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                new UpgradeUtil(this, false).checkUpgrade();
                checkFloatPermission();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        Intent intent;
        // The tag must be a non-null Integer holding a string resource id; the parsed value picks
        // the target screen, and unknown ids only play the click sound.
        switch (Integer.valueOf(view.getTag().toString())) {
            case R.string.model_run:
                intent = new Intent(this, WebViewControlActivity.class);
                // WebViewControlActivity gets a page_type extra of 999 here and 1000 for the
                // programming mode.
                intent.putExtra("page_type", 999);
                startActivity(intent);
                break;
            case R.string.model_programmer:
                intent = new Intent(this, WebViewControlActivity.class);
                intent.putExtra("page_type", 1000);
                startActivity(intent);
                break;
            case R.string.model_voice:
                startActivity(new Intent(this, AsrControlActivity.class));
                break;
            case R.string.model_path:
                startActivity(new Intent(this, PathControlActivity.class));
                break;
            case R.string.model_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * When connected, asks for confirmation before sending the shutdown command; otherwise opens
     * the device screen to connect first.
     */
    public void shutDown(View view) {
        if (ble_connected) {
            writeShutDown();
        } else {
            Intent intent = new Intent(this, DeviceMainBLEActivity.class);
            startActivity(intent);
        }
    }

    private void writeShutDown() {
        // The dialog is built once and reused on later calls.
        if (mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_title));
            builder.setMessage(getString(R.string.dialog_shutdown_message));
            builder.setCancelable(true);
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Runs only after the user confirms, sending the command string through the
                    // Bluetooth service.
                    writeBluetoothData("FF012C00");
                }
            });
            mAlertDialog = builder.create();
        }
        mAlertDialog.show();
        // The buttons exist only once the dialog has been shown, so the caps setting follows
        // show().
        mAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
    }

    /**
     * Define functions of handler
     */
    private class MainHandler extends Handler {

        private final WeakReference<MainActivity> mTarget;

        /**
         * Keeps the activity through a weak reference, and handleMessage drops messages once it is
         * cleared or finishing.
         */
        MainHandler(MainActivity mainActivity) {
            mTarget = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity theActivity = mTarget.get();
            if (theActivity == null || theActivity.isFinishing()) {
                return;
            }
            // what 1 moves the ball and what 2 re-runs the overlay permission check; other values
            // are ignored.
            switch (msg.what) {
                case 1:
                    theActivity.moveBall();
                    break;
                case 2:
                    theActivity.checkFloatPermission();
                    break;
            }
        }
    }

    /**
     * Pairs a string resource id for the label with a drawable id for the background.
     */
    class ModelItem {

        public ModelItem(int modelResName, int modelResBackground) {
            this.modelResName = modelResName;
            this.modelResBackground = modelResBackground;
        }

        private int modelResBackground;
        private int modelResName;

        public int getModelResName() {
            return modelResName;
        }

        public int getModelResBackground() {
            return modelResBackground;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        //Canceling broadcast
        unregisterReceiver(receiver);
        ((RobotApplication) getApplication()).getBleSensorDeviceMap().clear();
        // The floating-window service is stopped only when the application reports it as open.
        if (((RobotApplication) getApplication()).isFloatServiceOpen()) {
            this.stopService(new Intent(this, FloatWindowService.class));
        }
        //Cloase BLE service
        Intent serviceIntent = new Intent(this, BluetoothLeServiceNew.class);
        serviceIntent.setAction("command.shut.service");
        // Shutdown goes through the same startService channel as other commands, telling the
        // Bluetooth service to close.
        this.startService(serviceIntent);
        super.onDestroy();
    }

    class VerticalAdapter extends VerticalPagerAdapter {
        List<View> mListViews;

        public VerticalAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        /**
         * Removes the same view that instantiateItem added for this position.
         */
        public void destroyItem(View view, int postion, Object object) {
            ((VerticalViewPager) view).removeView(mListViews.get(postion));

        }

        public int getCount() {
            return mListViews.size();
        }

        /**
         * Returns the page view itself as the key, so the identity test in isViewFromObject
         * matches it.
         */
        public Object instantiateItem(View view, int position) {
            ((VerticalViewPager) view).addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    //Bluetooth BroadcastReceiver receiver
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Actions come from the filter built in onCreate; a null action is ignored.
            if (action == null) return;
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                boolean isConnected = intent.getBooleanExtra("amarino.intent.extra.DEVICE_STATE", false);
                // The flag read by shutDown follows the extra, defaulting to false when it is
                // missing.
                ble_connected = isConnected;
                if (isConnected) {
                    btn_bluethooth.setBackgroundResource(R.drawable.path_per600);
                } else {
                    btn_bluethooth.setBackgroundResource(R.drawable.btn_add);
                }
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                // Only the button image changes here; ble_connected keeps its last value.
                btn_bluethooth.setBackgroundResource(R.drawable.btn_add);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                String data = intent.getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // Needs at least 16 characters for the two substrings. For "0123456789ABCDEF" the
                // device id is "456789" and the type is "EF".
                if (data == null || data.length() < 16) return;
                String deviceId = data.substring(4, 10);
                String sensorType = data.substring(14, 16);
                if ("07".equals(sensorType) || "06".equals(sensorType)) {
                    // For the two matching type codes the device id is dropped from the shared
                    // sensor map and the whole packet is written back with a fixed prefix.
                    if (((RobotApplication) getApplication()).getBleSensorDeviceMap().containsKey(deviceId)) {
                        ((RobotApplication) getApplication()).getBleSensorDeviceMap().remove(deviceId);
                    }
                    writeBluetoothData("FF0200" + data);
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_POWER".equals(action)) {
                int power = intent.getIntExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", 0);
                // Alerts at 10 or below on the first reading or when the level drops. Trace: 10
                // shows and stores 10, 10 again is skipped, 8 shows, 9 is skipped because it is
                // not lower.
                if (oldPower != power && power <= 10) {
                    // A stored 0 counts as no reading yet, so after a reading of 0 any later value
                    // from 1 to 10 alerts again.
                    if (oldPower == 0) {
                        oldPower = power;
                        showLowPower();
                    } else if (oldPower != 0 && oldPower > power) {
                        oldPower = power;
                        showLowPower();
                    }
                }
            }
        }
    };

    /**
     * Last power level that raised the alert; 0 until the first one.
     */
    private int oldPower = 0;
    AlertDialog mLowPowerAlertDialog = null;

    /**
     * Builds the dialog once and shows it only if it is not already visible, so repeated
     * broadcasts do not stack dialogs.
     */
    private void showLowPower() {
        if (mLowPowerAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_title)).setMessage(getString(R.string.dialog_low_power));
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            mLowPowerAlertDialog = builder.create();
        }
        if (!mLowPowerAlertDialog.isShowing()) {
            mLowPowerAlertDialog.show();
            mLowPowerAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            mLowPowerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        }
    }

    /**
     * typeCode 0 opens the system overlay settings (result 111); any other value opens the app
     * details page (result 112).
     */
    private void askForOpenPermission(final int typeCode) {

        // The counter lives in preferences, so across launches the prompt appears at most twice: 0
        // and 1 show it and store 1 and 2, then 2 returns early.
        int index = sp.getInt("power_show_permission", 0);
        if (index >= 2) {
            return;
        }
        index++;
        // commit writes synchronously, so the count is stored before the dialog appears.
        sp.edit().putInt("power_show_permission", index).commit();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warn)).setMessage(getString(R.string.float_permisssion_tips));
        builder.setPositiveButton(getString(R.string.open_permission_now),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (typeCode == 0) {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            MainActivity.this.startActivityForResult(intent, 111);
                        } else {
                            openSpecialFloatSetting();
                        }

                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.open_permission_later),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Choosing later sets power_control to 0, so startPowerService will not
                        // start the floating service afterwards.
                        MainActivity.this.sp.edit().putInt("power_control", 0).commit();
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
    }

    /**
     * From API 23 it relies on canDrawOverlays; below that, two manufacturers matched by name are
     * checked through app ops and every other device starts the service directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkFloatPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                startPowerService();
            } else {
                // Exceptions from building or showing the prompt are logged and skipped so the
                // caller continues.
                try {
                    askForOpenPermission(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase())
                    || "meizu".equals(Build.MANUFACTURER.toLowerCase())) {
                if (isFloatWindowOptAllowed(this)) {
                    startPowerService();
                } else {
                    askForOpenPermission(1);
                }
            } else {
                startPowerService();
            }
        }
    }

    private void startPowerService() {
        // power_control defaults to 1, so the service starts unless a refusal stored 0.
        if (sp.getInt("power_control", 1) == 1) {
            startService(new Intent(MainActivity.this, FloatWindowService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        // 111 comes from the overlay settings screen and 112 from the app details screen; each
        // re-checks the permission on return.
        if (requestCode == 111) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    sp.edit().putInt("power_control", 0).commit();
                    Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_SHORT).show();
                } else {
                    // Starts the service directly without reading power_control.
                    startService(new Intent(this, FloatWindowService.class));
                }
            }

        } else if (requestCode == 112) {
            if (isFloatWindowOptAllowed(this)) {
                startService(new Intent(this, FloatWindowService.class));
            } else {
                // Refusal is stored so later startPowerService calls stay off, and a toast
                // explains why.
                sp.edit().putInt("power_control", 0).commit();
                Toast.makeText(this, R.string.no_float_permisssion, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private boolean isFloatWindowOptAllowed(Context context) {
        int version = Build.VERSION.SDK_INT;

        if (version >= Build.VERSION_CODES.KITKAT) {
            return checkOpt(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
        } else {
            // Below KitKat the answer comes from one bit of the application flags; the bit set
            // means allowed.
            if ((context.getApplicationInfo().flags & 1 << 27) == 1 << 27) {
                return true;
            } else {
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean checkOpt(Context context, int op) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            try {
                Class.forName(manager.getClass().getName());
                Method method = manager.getClass().getDeclaredMethod("checkOp", int.class, int.class, String.class);
                // Called outside a binder transaction, getCallingUid returns this process's own
                // uid.
                int property = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                Logger.d(TAG, "property=" + property);
                if (AppOpsManager.MODE_ALLOWED == property) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Logger.d(TAG, "below api 19 can not invoke");
            return false;
        }
    }

    private void openSpecialFloatSetting() {
        Logger.d(TAG, "openSpecialFloatSetting for xiaomi or meizu");
        // Opens this app's details page, answered with request code 112 in onActivityResult.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 112);
    }

    /**
     * true means English, false (the default) Chinese, matching setLanguage.
     */
    private boolean isLanguage() {
        return sp.getBoolean("language", false);
    }
}
