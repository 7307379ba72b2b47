/*
 * Voice control for a connected robot. Holding the talk button records speech against a cloud
 * grammar read from assets, and the recognized phrase becomes one of the fixed command strings
 * sent to BluetoothLeServiceNew. The connection state comes only from broadcasts that the service
 * sends after onCreate asks it for connected devices. Without a connection, a press plays a sound
 * and schedules a jump to the device screen. The grammar id from a successful build is cached in
 * SharedPreferences, and setParam needs it before listening can start. A handler times the tip
 * closing, that jump and the scrolling hint animations.
 */
package com.zennolor.robot;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.zennolor.robot.log.Logger;
import com.zennolor.robot.utils.ImageUtil;
import com.zennolor.robot.utils.ToastUtil;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 语音交互
 */
public class AsrControlActivity extends Activity {
    private static String TAG = "zfzn";

    /**
     * Preference key under which onBuildFinish stores the cloud grammar id and from which setParam
     * reads it back.
     */
    private static final String KEY_GRAMMAR_ABNF_ID = "grammar_abnf_id";
    // 语音识别对象
    private SpeechRecognizer mAsr;
    // 云端语法内容与引擎类型
    private String mCloudGrammar = null;
    /**
     * Passed as engine_type both when the grammar is built and when recognition parameters are
     * set, so the two use the same engine.
     */
    private String mEngineType = "cloud";
    // 缓存识别数据
    private SharedPreferences mSharedPreferences;
    // Toast提示
    private Toast mToast;

    //摄像头与麦克风权限
    private final static int SCRATCHJR_CAMERA_MIC_PERMISSION = 1;
    /**
     * Hold PackageManager check results; -1 until requestPermissions runs, then updated by
     * onRequestPermissionsResult.
     */
    public int cameraPermissionResult = -1;
    public int micPermissionResult = -1;

    // 语法构建结果
    private int buildGrammarRet = -1;
    // 蓝牙是否已连接
    private boolean isConnected = false;
    /**
     * Set by onError and cleared by startRecognize; stopRecognize shows the loading spinner only
     * while it is false, so a failed session ends without a spinner.
     */
    private boolean hasError = false;//是否识别出错
    // 蓝牙地址
    private String ble_address = null;
    /**
     * Changed only by the broadcast receiver; connectBluetooth, writeBluetoothData and onDestroy
     * read it, while isConnected is just a snapshot of it taken at each button press.
     */
    private boolean ble_connected = false;
    //onCreate中初始化
    private RelativeLayout loading_layout;
    private RelativeLayout record_on_layout;
    private RelativeLayout voice_tips;
    private TextView tips_cover;
    private TextView voice_tips_content;
    private ImageView record_on;
    private ImageView light_loading;
    private Button isr_recognize;
    /**
     * Created in onCreate after initAsrGrammar, so nothing that posts to it may run before that
     * point.
     */
    private AsrControlHandler mHandler;
    // The endless hint animators, cancelled in onDestroy.
    private ObjectAnimator animator2, animator3;

    /**
     * Slide distance in pixels for the hint rows; an animation from screenWidth to -screenWidth
     * brings a row in from the right edge and carries it out past the left.
     */
    private int screenWidth;
    // 转换为两位大写十六进制字符串
    private String intToHex(int n){
        String hex = Integer.toHexString(n).toUpperCase();
        // Pads to two characters so each byte field in actionCode has a fixed width: 5 gives "5"
        // then "05", 255 gives "FF". Values above 255 are not clamped and give three or more
        // digits.
        if(hex.length() ==1){
            hex = '0'+hex;
        }
        return hex;
    }
    /**
     * Field initializers run in textual order, so these are set before actionCode below uses them;
     * 255 becomes "FF", 100 "64" and 180 "B4".
     */
    private String hex255 = intToHex(255);
    private String hex100 = intToHex(100);
    private String hex180 = intToHex(180);
    /**
     * Command table indexed by onResult: 0 stop, 1-4 the four directions, 5-8 the diagonals, 9-11
     * the three speeds. Each string goes unchanged to the service as mWriteMsg; entry 1 works out
     * to "FF011302FFFF" and entry 9 to "FF0115016464".
     */
    private String[] actionCode = new String[]{
            "FF010900",//停止
            "FF011302"+hex255+hex255,//前
            "FF011202"+hex255+hex255,//后
            "FF010702"+hex255+hex255,//左
            "FF010802"+hex255+hex255,//右
            "FF011302"+hex100+hex255,//左前 上
            "FF011302"+hex255+hex100,//右前 上
            "FF011202"+hex100+hex255,//左后 下
            "FF011202"+hex255+hex100,//右后 下
            "FF011501"+hex100+hex100,//慢速
            "FF011502"+hex180+hex180,//正常
            "FF011503"+hex255+hex255,//快速

    };

    /**
     * Shows the overlay tip and restarts its 3-second auto-close. Removing any pending
     * AutoCloseTipsMode first gives a newer tip its full time instead of letting an older timer
     * close it early.
     */
    private void showTips(String msg){
        tips_cover.setVisibility(View.VISIBLE);
        voice_tips.setVisibility(View.VISIBLE);
        voice_tips_content.setText(msg);
        mHandler.removeMessages(AsrControlHandler.AutoCloseTipsMode);
        mHandler.sendEmptyMessageDelayed(AsrControlHandler.AutoCloseTipsMode,
                3 * 1000);
    }

    /**
     * Reuses the single Toast built in onCreate, so successive messages replace each other instead
     * of queueing.
     */
    private void showTip(String str) {
        mToast.setText(str);
        mToast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asr);
        loading_layout = findViewById(R.id.loading_layout);
        record_on_layout = findViewById(R.id.record_on_layout);
        //提示对话框
        voice_tips = (RelativeLayout)findViewById(R.id.voice_tips);
        // A tap closes the tip at once through the same message the timer uses; the pending timer
        // is removed first so it does not fire again later.
        voice_tips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mHandler.removeMessages(AsrControlHandler.AutoCloseTipsMode);
                mHandler.sendEmptyMessage(AsrControlHandler.AutoCloseTipsMode);
            }

        });
        //提示信息
        voice_tips_content = (TextView)findViewById(R.id.voice_tips_content);
        //提示对话框的遮盖层
        tips_cover = (TextView)findViewById(R.id.tips_cover);
        //声音录入提示
        record_on = (ImageView) findViewById(R.id.record_on);
        //加载框
        light_loading = (ImageView) findViewById(R.id.light_loading);
        //语音按钮
        isr_recognize = (Button)findViewById(R.id.isr_recognize);
        // The stored language flag picks the talk button artwork; false or absent selects the
        // Chinese selector.
        SharedPreferences sharedPreferences= getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);
        boolean isEnglish = sharedPreferences.getBoolean("language", false);
        if (!isEnglish) {
            isr_recognize.setBackgroundResource(R.drawable.btn_voice_control_selector);
        } else {
            isr_recognize.setBackgroundResource(R.drawable.btn_en_voice_control_selector);
        }
        isr_recognize.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 按下时检查ble是否已连接
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only ACTION_DOWN refreshes isConnected, and later MOVE and UP events reuse
                    // that value. When not connected, connectBluetooth has already scheduled the
                    // jump to the device screen.
                    isConnected = connectBluetooth();
                    if (!isConnected) {
                        RobotApplication robot = (RobotApplication) getApplication();
                        robot.playAudio("click.mp3");
                        return isConnected;
                    }
                }
                // 检查语法构建结果
                if (isConnected) {
                    // buildGrammarRet stays -1 until the first onBuildFinish and holds the error
                    // code after a failure. Any nonzero value makes a press rebuild the grammar
                    // and show the no-network tip instead of recording.
                    if (buildGrammarRet != 0) {
                        // 重新构建语法
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            initAsrGrammar();
                            RobotApplication robot = (RobotApplication) getApplication();
                            robot.playAudio("no.mp3");
                            showTips(getResources().getString(R.string.recognizing_no_network));
                        }
                        return false;
                    }
                    // While the spinner from a previous stopRecognize is visible, presses are
                    // ignored until onResult, onError or a tip timeout hides it.
                    if (loading_layout.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    //此时已连接蓝牙设备，才允许点击或长按语音控制模块
                    switch (event.getAction()) {
                        // Press and hold: recording runs from DOWN to UP.
                        case MotionEvent.ACTION_DOWN:
                            RobotApplication robot = (RobotApplication) getApplication();
                            robot.playAudio("click.mp3");
                            startRecognize();
                            break;
                        case MotionEvent.ACTION_UP:
                            stopRecognize();
                            break;
                        default:
                            break;
                    }
                }

                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs and drives its pressed-state selector.
                return false;
            }

        });
        findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RobotApplication robot = (RobotApplication) getApplication();
                robot.playAudio("click.mp3");
                finish();
            }

        });
        // A separate preferences file named after the package; in this class it holds only the
        // grammar id.
        mSharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Must exist before initAsrGrammar below sets parameters on it; the init result arrives
        // later in mInitListener.
        mAsr = SpeechRecognizer.createRecognizer(this, mInitListener);
        // Becomes an empty string if the asset cannot be read, because readFile catches the error.
        mCloudGrammar = readFile(this, "grammar_sample.abnf", "utf-8");
        mToast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
        // Runs before mHandler exists; its failure path uses only the Toast, which is already
        // built.
        initAsrGrammar();
        mHandler = new AsrControlHandler(this);
        // Runtime permission requests exist only from API 23; older versions grant permissions at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions();
        // 注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        // Registered before the request below so the reply carrying the connection state is not
        // missed; onDestroy unregisters it.
        registerReceiver(receiver, filter);
        Intent devices_intent = new Intent(AsrControlActivity.this,
                BluetoothLeServiceNew.class);
        devices_intent.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        // Asks the service to broadcast ACTION_CONNECTED_DEVICES, the only way ble_connected
        // becomes true on this screen.
        startService(devices_intent);

        final LinearLayout mAsrHintOneLl=(LinearLayout)findViewById(R.id.asr_hint_one_ll);
        final LinearLayout mAsrHintTwoLl=(LinearLayout)findViewById(R.id.asr_hint_two_ll);
        screenWidth = ToastUtil.screenWidth(this);
        Log.d("zxq","screenWidth="+screenWidth);
        // At 60 s the first hint row slides off to the left once over 5 s. At 65 s, as that slide
        // ends, the row starts an endless 10 s right-to-left loop. The second row appears at 60 s
        // and loops the same way. All three runnables are posted on mHandler, so onDestroy can
        // drop them if the page closes first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animator1 = ObjectAnimator.ofFloat(mAsrHintOneLl, "translationX", 0.0F, -screenWidth);
                animator1.setDuration(5000);
                animator1.setRepeatCount(0);
                animator1.start();
            }
        },60*1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animator2 = ObjectAnimator.ofFloat(mAsrHintOneLl, "translationX", screenWidth, -screenWidth);
                animator2.setDuration(10000);
                animator2.setRepeatCount(ObjectAnimator.INFINITE);
                animator2.setRepeatMode(ObjectAnimator.RESTART);
                animator2.start();
            }
        },65*1000);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mAsrHintTwoLl.setVisibility(View.VISIBLE);
                animator3 = ObjectAnimator.ofFloat(mAsrHintTwoLl, "translationX", screenWidth, -screenWidth);
                animator3.setDuration(10000);
                animator3.setRepeatCount(ObjectAnimator.INFINITE);
                animator3.setRepeatMode(ObjectAnimator.RESTART);
                animator3.start();
            }
        },60*1000);
        for(int i=0;i<actionCode.length;i++){
            Log.d("指令",actionCode[i]);
        }
    }

    /**
     * 初始化Abnf语法
     *
     * */
    private void initAsrGrammar() {
        // 设置参数
        mAsr.setParameter("engine_type", mEngineType);
        mAsr.setParameter("text_encoding", "utf-8");
        String grammarContent = new String(mCloudGrammar);
        // The build outcome arrives later in mCloudGrammarListener; ret only says whether the
        // request was accepted, so buildGrammarRet is left alone here.
        int ret = mAsr.buildGrammar("abnf", grammarContent, mCloudGrammarListener);
        if (ret != 0) {
            showTip("语法构建失败,错误码 = " + ret);
        }
    }

    /**
     * 开始录音，识别
     *
     * */
    private void startRecognize() {

        // setParam returns false until a grammar id has been stored, which happens only after a
        // successful build.
        if (!setParam()) {
            showTip("请先构建语法！");
            return;
        }

        int ret = 0;
        ret = mAsr.startListening(mRecognizerListener);
        // The recording indicator below is still shown when startListening returns an error code.
        if (ret != 0) {
            showTip("识别失败,错误码 = " + ret);
        }
        //切换按钮
        record_on_layout.setVisibility(View.VISIBLE);
        //取消加载动画
        light_loading.clearAnimation();
        loading_layout.setVisibility(View.GONE);
        // Reset for each session, so an error in the previous session does not suppress this
        // session's spinner.
        hasError = false;
        startAnimaton(record_on);

    }

    /**
     * 停止录音
     *
     * */
    private void stopRecognize() {
        // Ends audio capture; the outcome arrives later in onResult or onError.
        mAsr.stopListening();
        //关闭录音图标的动画
        stopAnimaton(record_on);
        //切换按钮
        record_on_layout.setVisibility(View.GONE);
        // The spinner appears only when a result can be expected: connected, grammar built, and no
        // error reported in this session.
        if (isConnected && buildGrammarRet == 0 && !hasError) {
            //开始loading旋转动画
            loading_layout.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.comm_loop_anim);
            light_loading.setAnimation(anim);
        }
    }

    private void startAnimaton(View v) {
        AnimationDrawable animationDrawable;
        // Expects the view's background to be an AnimationDrawable; any other drawable makes the
        // cast throw ClassCastException.
        animationDrawable = (AnimationDrawable) v.getBackground();
        animationDrawable.start();
    }

    private void stopAnimaton(View v) {
        AnimationDrawable animationDrawable;
        animationDrawable = (AnimationDrawable) v.getBackground();
        animationDrawable.stop();
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            Logger.d(TAG, "SpeechRecognizer init() code = " + code);
            if (code != 0) {
                showTip("初始化失败,错误码 = " + code);
            }
        }
    };

    /**
     * 参数设置
     *
     * @return 是否已有云端语法id
     */
    public boolean setParam() {
        // Sets the engine and JSON result format on every call, applies the cached grammar id when
        // one exists, and sends recorded audio to asr.wav under the directory
        // ImageUtil.getFilePath gives for "msc". The return value only says whether an id existed;
        // the audio parameters are set either way.
        boolean result = false;
        // 设置识别引擎
        mAsr.setParameter("engine_type", mEngineType);
        // 设置返回结果为json格式
        mAsr.setParameter("result_type", "json");
        String grammarId = mSharedPreferences.getString(KEY_GRAMMAR_ABNF_ID, null);
        if (TextUtils.isEmpty(grammarId)) {
            result = false;
        } else {
            result = true;
            //设置云端识别使用的语法id。
            mAsr.setParameter("cloud_grammar", grammarId);
        }
        // 设置音频保存格式
        mAsr.setParameter("audio_format", "wav");
        // 设置音频保存路径
        mAsr.setParameter("asr_audio_path", ImageUtil.getFilePath(this, "msc") + "/asr.wav");
        return result;
    }

    private GrammarListener mCloudGrammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String grammarId, SpeechError error) {
            // On success, buildGrammarRet becomes 0 so presses may record, and a nonempty id is
            // saved. An empty id still commits and leaves any earlier id in place.
            if (error == null) {
                buildGrammarRet = 0;
                Logger.d(TAG, "语法构建成功 = " + grammarId);
                String grammarID = new String(grammarId);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                if (!TextUtils.isEmpty(grammarID)) {
                    editor.putString(KEY_GRAMMAR_ABNF_ID, grammarID);
                }
                editor.commit();
            } else {
                // A nonzero code keeps later presses on the rebuild path in the touch listener.
                buildGrammarRet = error.getErrorCode();
                Logger.d(TAG, "语法构建失败,错误码 = " + error.getErrorCode());
            }
        }
    };

    /**
     * 识别监听器。
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            //取消动画
            light_loading.clearAnimation();
            loading_layout.setVisibility(View.GONE);
            Logger.d(TAG, "onResult result = " + result.getResultString() + ", isLast = " + isLast);

            if (result != null) {
                String text = parseGrammarResult(result.getResultString());
                String code = "";
                // Exact, case-sensitive match on the parsed phrase; each group of synonyms selects
                // one actionCode entry, e.g. "左转" or "TurnLeft" gives index 3. Any other text,
                // including the empty string from a nomatch or an unparsable result, reaches the
                // default case.
                switch (text) {
                    case "前":
                    case "向前":
                    case "前进":
                    case "往前":
                    case "往前进":
                    case "向前进":
                    case "March":
                    case "forward": {
                        code = actionCode[1];
                        break;
                    }
                    case "后":
                    case "向后":
                    case "后退":
                    case "往后":
                    case "往后退":
                    case "向后退":
                    case "Back":
                    case "backward": {
                        code = actionCode[2];
                        break;
                    }
                    case "左":
                    case "往左":
                    case "向左":
                    case "左转":
                    case "往左转":
                    case "向左转":
                    case "TurnLeft":
                    case "left": {
                        code = actionCode[3];
                        break;
                    }
                    case "右":
                    case "往右":
                    case "向右":
                    case "右转":
                    case "往右转":
                    case "向右转":
                    case "TurnRight":
                    case "right": {
                        code = actionCode[4];
                        break;
                    }
                    case "左上":
                    case "左上转": {
                        code = actionCode[5];
                        break;
                    }
                    case "右上":
                    case "右上转": {
                        code = actionCode[6];
                        break;
                    }
                    case "左后":
                    case "左下":
                    case "左后转": {
                        code = actionCode[7];
                        break;
                    }
                    case "右后":
                    case "右下":
                    case "右后转": {
                        code = actionCode[8];
                        break;
                    }
                    case "停":
                    case "停止":
                    case "暂停": {
                        code = actionCode[0];
                        break;
                    }
                    case "低速":
                    case "慢":
                    case "慢速":
                    case "LowSpeed":
                    case "lowspeed": {
                        code = actionCode[9];
                        break;
                    }
                    case "正常":
                    case "正常速度":
                    case "Normal":
                    case "middlespeed": {
                        code = actionCode[10];
                        break;
                    }
                    case "快":
                    case "快速":
                    case "高速":
                    case "HighSpeed":
                    case "highspeed": {
                        code = actionCode[11];
                        break;
                    }
                    default: {
                        code = "";
                        break;
                    }
                }
                // On a match, the success sound plays and the command is sent; writeBluetoothData
                // checks the connection again. Without a match, the fail sound plays and a tip is
                // shown.
                if (!TextUtils.isEmpty(code)) {
                    RobotApplication robot = (RobotApplication) getApplication();
                    robot.playAudio("bad_smile.mp3");
                    writeBluetoothData(code);
                } else {
                    RobotApplication robot = (RobotApplication) getApplication();
                    robot.playAudio("fail.mp3");
                    showTips(getResources().getString(R.string.recognizing_no_code_find));
                }
            }
        }

        @Override
        public void onError(SpeechError error) {
            // Makes a later stopRecognize in this session skip the spinner.
            hasError = true;
            //取消动画
            light_loading.clearAnimation();
            loading_layout.setVisibility(View.GONE);
            Logger.d(TAG, "onError Code = " + error.getErrorCode() + ", Msg = " + error.getErrorDescription());
            RobotApplication robot = (RobotApplication) getApplication();
            robot.playAudio("fail.mp3");
            // Only these three codes get a tip: two show the SDK's own description, the third a
            // local string. Any other code only plays the fail sound.
            if (error.getErrorCode() == 20001
                    || error.getErrorCode() == 10118) {
                showTips(error.getErrorDescription());
            } else if (error.getErrorCode() == 10119) {
                showTips(getResources().getString(R.string.recognizing_fail));
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 语音识别结果解析
     *
     * @param json 识别结果
     * @return 第一个数字之前的识别文字
     */
    public static String parseGrammarResult(String json) {
        Logger.d(TAG, "parseGrammarResult = " + json);
        // Appends each candidate word w followed by its score sc across all ws entries, then
        // returns the text before the first digit. Example: one cw {w:"前进", sc:95} builds "前进95"
        // and returns "前进".
        StringBuffer ret = new StringBuffer();
        try {
            // 处理连续的json块
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject obj = items.getJSONObject(j);
                    // A word containing "nomatch" returns what has been built so far, without the
                    // digit trimming; with no earlier words that is an empty string.
                    if (obj.getString("w").contains("nomatch")) {
                        return ret.toString();
                    }
                    ret.append(obj.getString("w"));
                    // The score marks where the word ends. With several candidates, e.g. 前进95 then
                    // 后退40, the digit scan keeps only the first word.
                    ret.append(obj.getInt("sc"));
                }
            }
        } catch (Exception e) {
            // A malformed result keeps whatever was appended before the error and still goes
            // through the digit scan.
            e.printStackTrace();
        }
        int i;
        // If no digit is found, i stops at the length and the whole buffer is returned.
        for(i = 0; i < ret.length(); i++) {
            if (Character.isDigit(ret.charAt(i))) {
                break;
            }
        }
        String retComand = ret.substring(0, i);
        Logger.d(TAG, "parseGrammarResult = " + ret);
        Logger.d(TAG, "retComand = " + retComand);
        return retComand;
    }

    /**
     * 读取asset目录下文件。
     *
     * @return content
     */
    public static String readFile(Context mContext, String file, String code) {
        // Reads the asset in a single call sized by available(); any error gives an empty string
        // rather than an exception.
        int len = 0;
        byte[] buf = null;
        String result = "";
        try (InputStream in = mContext.getAssets().open(file)) {
            len = in.available();
            buf = new byte[len];
            in.read(buf, 0, len);

            result = new String(buf, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Sends the stop command while the robot is still reported as connected, so it does not
        // keep moving after the page closes.
        if (ble_connected) {
            // 关闭页面时通知蓝牙设备停止
            writeBluetoothData(actionCode[0]);
        }
        // 注销广播
        unregisterReceiver(receiver);
        // The hint runnables and animators end with the page.
        mHandler.removeCallbacksAndMessages(null);
        if (animator2 != null) {
            animator2.cancel();
        }
        if (animator3 != null) {
            animator3.cancel();
        }
        // 退出时释放连接
        if (null != mAsr) {
            // cancel ends any session still in progress before destroy releases the recognizer.
            mAsr.cancel();
            mAsr.destroy();
        }
        super.onDestroy();
    }

    public boolean connectBluetooth() {
        // Opens no connection itself. When not connected, it schedules AutoCloseConnectBLEMode
        // after 10 ms to open DeviceMainBLEActivity and returns false. Removing the pending
        // message first means a quick burst of calls opens that screen only once.
        if (!ble_connected) {
            mHandler.removeMessages(AsrControlHandler.AutoCloseConnectBLEMode);
            mHandler.sendEmptyMessageDelayed(AsrControlHandler.AutoCloseConnectBLEMode, 10);
            return false;
        }
        return true;
    }
    public void writeBluetoothData(String command) {
        // Sends the command through the service as a command.write.data intent; when not
        // connected, it sends nothing and triggers the jump to the device screen instead.
        if (connectBluetooth()) {
            Intent write_data = new Intent(AsrControlActivity.this,
                    BluetoothLeServiceNew.class);
            write_data.setAction("command.write.data");
            write_data.putExtra("mWriteMsg", command);
            startService(write_data);
        }
    }

    // 蓝牙广播接收
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent data) {
            // 动作检测
            final String action = data.getAction();
            if (action == null)
                return;
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {
                ble_address = data
                        .getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                // Both values come from the service's reply; a missing state extra counts as
                // disconnected.
                ble_connected = data.getBooleanExtra("amarino.intent.extra.DEVICE_STATE",
                        false);
            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {
                ble_connected = false;
            }
        }
    };

    // 请求尚未授予的摄像头与麦克风权限
    public void requestPermissions() {
        // Builds the request from only the permissions not yet granted; with both granted it
        // returns without prompting. The answer arrives in onRequestPermissionsResult.
        cameraPermissionResult = checkSelfPermission(Manifest.permission.CAMERA);
        micPermissionResult = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        String[] requests ;
        if (cameraPermissionResult != PackageManager.PERMISSION_GRANTED && micPermissionResult != PackageManager.PERMISSION_GRANTED) {
            requests  = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

        } else if(cameraPermissionResult != PackageManager.PERMISSION_GRANTED) {
            requests = new String[]{Manifest.permission.CAMERA};
        } else if (micPermissionResult != PackageManager.PERMISSION_GRANTED) {
            requests = new String[]{Manifest.permission.RECORD_AUDIO};
        }else{
            return;
        }

        requestPermissions(requests, SCRATCHJR_CAMERA_MIC_PERMISSION);

    }

    /**
     * Walks permissions and grantResults together by index, since the two arrays line up; empty
     * arrays leave the stored values unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SCRATCHJR_CAMERA_MIC_PERMISSION) {
            int i = 0;
            for (String permission : permissions) {
                if (permission.equals(Manifest.permission.CAMERA)) {
                    cameraPermissionResult = grantResults[i];
                }
                if(permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    micPermissionResult = grantResults[i];
                }
                i ++;
            }
        }
    }

    /**
     * Runs timed UI work on the main thread. The weak reference, together with the finishing
     * check, makes a late message do nothing once the page is gone, so it cannot open a screen or
     * touch views of a closed page.
     */
    private class AsrControlHandler extends Handler {
        // 声明定时消息
        private static final int AutoCloseConnectBLEMode = 2;
        private static final int AutoCloseTipsMode = 3;

        // 定义对象弱引用
        private final WeakReference<AsrControlActivity> mTarget;

        //构造函数,绑定当前Activity对象
        AsrControlHandler(AsrControlActivity mActivity) {
            mTarget = new WeakReference<AsrControlActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            AsrControlActivity activity = mTarget.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case AutoCloseConnectBLEMode:
                        // Opens the device screen so the user can connect a robot.
                        activity.startActivity(new Intent(activity,
                                DeviceMainBLEActivity.class));
                        break;
                    // Also hides the loading spinner, so a tip timeout clears a pending spinner
                    // even when no result arrived.
                    case AutoCloseTipsMode:
                        //清空提示信息
                        activity.voice_tips_content.setText("");
                        //隐藏对话框
                        activity.voice_tips.setVisibility(View.GONE);
                        //隐藏对话框的遮盖层
                        activity.tips_cover.setVisibility(View.GONE);
                        //隐藏加载框
                        activity.loading_layout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
