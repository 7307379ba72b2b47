/*
 * Turns finger strokes into a list of screen points and replays them as robot commands, sent as
 * intents to BluetoothLeServiceNew. PathControlView records each stroke, marks each stroke's end
 * as a tappable stop, and files a direction code under each stroke's start index. Tapping a stop
 * opens a panel where a delay and a sound are picked; confirming writes them into that stop's code
 * list. Pressing start runs a Handler loop over the fields num and is_start: message 0 (changePer)
 * acts on point num, and message 1 (judgeNextPer) advances num and posts 0 again 200 ms later. A
 * broadcast receiver keeps ble_connected current, and every write checks it first.
 */
package com.zennolor.robot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.robot.log.Logger;
import com.zennolor.robot.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathControlActivity extends Activity {
    private static final String TAG = "zfzn";
    private PathControlView drawView;
    /**
     * Delay choices in milliseconds, indexed by the number after "_" in a delay button's tag, so
     * tag "delay_2" gives 5000 ms.
     */
    private int[] delayTimeArr = { 1 * 1000, 3 * 1000, 5 * 1000, 10 * 1000,
            20 * 1000, 30 * 1000 };
    /**
     * True while a path run is in progress; judgeNextPer and the worker thread's finally block
     * both check it before moving on.
     */
    private boolean is_start = false;
    private boolean hasPoints = false;
    /**
     * Index into the view's points list of the point being run; changePer reads it, judgeNextPer
     * raises it, and onDraw places the marker there.
     */
    private int num = 0;
    private String ble_address = null;
    private boolean ble_connected = false;
    /**
     * Milliseconds used for a compensating turn: it is appended to the forward code as "d900" and
     * stored in autoToVertical as "<dir>_900".
     */
    private int turn90Time = 900;
    /**
     * The *_temp_* views hold the panel's live, highlighted choice; the plain ones take those
     * values only when parSettingConfirm runs.
     */
    private TextView last_par_delay, last_par_audio, last_par_temp_delay,
            last_par_temp_audio;
    private RelativeLayout setting_pars, setting_pars_layout_delay,
            setting_pars_layout_audio;
    private ImageButton btn_start;
    /**
     * Worker that plays one stop's delay and sound list; only one runs at a time, because
     * changePer and stopPath interrupt the old one first.
     */
    private Thread middleActionThread;
    private PathControlHandler mHandler;
    private TextView path_setting_title_delay, path_setting_title_audio;
    private View init_tips;
    /**
     * Field initialisers run in textual order, so this is set before actionCode reads it;
     * intToHex(250) gives "FA".
     */
    private String hex250 = intToHex(250);
    /**
     * Indexed by the direction codes from addMoveDirection: 0 for an upward stroke, 1 for a
     * downward one, 2 for a leftward one, 3 for a rightward one.
     */
    private String actionCode[] = {
            "FF011302" + hex250 + hex250,
            "FF011202" + hex250 + hex250,
            "FF010702" + hex250 + hex250,
            "FF010802" + hex250 + hex250};
    /**
     * Holds the activity only through a WeakReference and drops every message once the activity is
     * gone or finishing, so pending delayed messages neither keep it alive nor touch a dead
     * screen.
     */
    private static class PathControlHandler extends Handler {

        private final WeakReference<PathControlActivity> mTarget;
        
        PathControlHandler(PathControlActivity activity){
            mTarget = new WeakReference<PathControlActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            PathControlActivity activity = mTarget.get();
            if(activity==null||activity.isFinishing()){
                return;
            }
            // 0 acts on the current point, 1 advances to the next, 2 opens the BLE device screen
            // (posted by connectBluetooth), and 3 finishes a two-part turn with the direction
            // carried in msg.obj.
            switch (msg.what) {
            case 0:
                activity.changePer();
                break;
            case 1:
                activity.judgeNextPer();
                break;
            case 2:
                activity.startActivity(new Intent(activity,
                        DeviceMainBLEActivity.class));
                break;
            case 3:
                activity.changePerAfterTurnVertical(Integer.valueOf(msg.obj.toString()));
                break;
            }
        }
        
    };

    /**
     * Inner view, so it reaches the activity's num, hasPoints, init_tips and setting_pars
     * directly. Every touch event is consumed here.
     */
    public class PathControlView extends View {
        /**
         * In pixels. 40 is the least movement that records a point or counts as a stroke, 20 the
         * most movement that still counts as a tap, and 40 the tap radius around a stop.
         */
        private static final float MIN_TOUCH_DISTANCE = 40;
        private static final float ALLOW_CLICK_DISTANCE = 20;
        private static final float CLICK_POINT_MISTAKE = 40;
        /**
         * Index in points of the current stroke's first point; addMoveDirection files the stroke's
         * direction under this key.
         */
        private int startIndex;
        private Bitmap showBitmap, middleBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;// 画布的画笔
        private Paint mPaint;// 真实的画笔
        private float mX, mY;// 临时点坐标
        private float startX, startY;// 起始点坐标
        private int offsetShowBitmapWidth, offsetShowBitmapHeight, smallWidth,
                offsetMiddleBitmapWidth, offsetMiddleBitmapHeight;
        /**
         * Stops keyed by their index in points; each value is the same MyPoint object held in
         * points, so a flag set here is seen through both.
         */
        private Map<Integer, MyPoint> middleMap = new HashMap<Integer, MyPoint>();// 存储中间动作的坐标和动作

        private List<MyPoint> points = new ArrayList<MyPoint>();// 路径点

        /**
         * Values are either a plain code such as "0", or "<turn>_<ms>&<code>": turn first for the
         * given time, then go on with code.
         */
        private Map<Integer, String> moveDirectionMap = new HashMap<Integer, String>();// 记录每个序号点的移动方向

        /**
         * Set only after a leftward or rightward stroke, and cleared only by doReset, so it is
         * added to the start of every later stroke until another sideways stroke replaces it.
         */
        private String autoToVertical = "";// 记录进来的角度是否需要转回垂直位置

        public PathControlView(Context context) {
            super(context);
            mCanvas = new Canvas();
            mPath = new Path();
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setColor(Color.parseColor("#00E300"));
            mPaint.setStyle(Paint.Style.STROKE);// 空心
            mPaint.setStrokeWidth(8);// 真实画笔的线宽
            PathEffect effects = new DashPathEffect(new float[] { 14, 8 }, 0);
            mPaint.setPathEffect(effects);
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            // getApplication() here is the outer activity's method; screens wider than 400 get the
            // larger "600" bitmap set.
            smallWidth = ((RobotApplication) getApplication()).getSmallWidth();
            middleBitmap = BitmapFactory
                    .decodeResource(
                            getResources(),
                            (smallWidth > 400 ? R.drawable.path_middle600
                                    : R.drawable.path_middle));
            showBitmap = BitmapFactory
                    .decodeResource(
                            getResources(),
                            (smallWidth > 400 ? R.drawable.path_per600
                                    : R.drawable.path_per));
            offsetShowBitmapWidth = showBitmap.getWidth() / 2;
            offsetShowBitmapHeight = showBitmap.getHeight() / 2;
            offsetMiddleBitmapWidth = middleBitmap.getWidth() / 2;
            offsetMiddleBitmapHeight = middleBitmap.getHeight() / 2;
        }

        public List<MyPoint> getPoints() {
            return points;
        }

        public Map<Integer, MyPoint> getMiddleMap() {
            return middleMap;
        }

        public Map<Integer, String> getMoveDirectionMap() {
            return moveDirectionMap;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // 画路径轨迹
            canvas.drawPath(mPath, mPaint);

            if (middleMap.size() > 0) {
                for (Integer key : middleMap.keySet()) {
                    float x = middleMap.get(key).getX();
                    float y = middleMap.get(key).getY();
                    if (middleMap.get(key).isHasAction()) {
                        // The bitmap is decoded again for every stop on every draw, picking the
                        // "ok" picture when the stop has at least one confirmed action.
                        middleBitmap = BitmapFactory
                                .decodeResource(
                                        getResources(),
                                        (smallWidth > 400 ? R.drawable.path_middle_ok600
                                                : R.drawable.path_middle_ok));
                    } else {
                        middleBitmap = BitmapFactory
                                .decodeResource(
                                        getResources(),
                                        (smallWidth > 400 ? R.drawable.path_middle600
                                                : R.drawable.path_middle));
                    }
                    canvas.drawBitmap(middleBitmap, x - offsetMiddleBitmapWidth, y
                            - offsetMiddleBitmapHeight, mBitmapPaint);
                }
            }
            
            // hasPoints turns true on the first touch and stays true while points hold one. The marker
            // is drawn at points[num], the point being run.
            if (hasPoints) {
                Logger.d(TAG, "num=" + num);
                // 画连接图标
                canvas.drawBitmap(showBitmap,
                        points.get(num).x - offsetShowBitmapWidth, points.get(num).y
                                - offsetShowBitmapHeight, mBitmapPaint);
            }
        }

        /**
         * Clears every per-path structure and the pending turn-back, so the next stroke starts at
         * index 0 with no inherited direction.
         */
        private void doReset() {
            Logger.d(TAG, "doReset");
            init_tips.setVisibility(View.VISIBLE);
            hasPoints = false;
            num = 0;
            autoToVertical = "";
            middleMap.clear();
            moveDirectionMap.clear();
            points.clear();
            mPath.reset();
            invalidate();
        }

        private void touch_start(float x, float y) {
            hasPoints = true;
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
            startX = x;
            startY = y;
            points.add(new MyPoint(mX, mY));
            startIndex = points.size() - 1;

            // 添加路径初始点要转回垂直的动作
            if (!autoToVertical.isEmpty()) {
                // The stroke's own direction is merged into this entry later, in addMoveDirection,
                // once the finger lifts.
                moveDirectionMap.put(startIndex, autoToVertical);
            }
        }

        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            // 只有大于MIN_TOUCH_DISTANCE距离才响应
            if (dx >= MIN_TOUCH_DISTANCE || dy >= MIN_TOUCH_DISTANCE) {
                init_tips.setVisibility(View.GONE);
                // The curve ends at the midpoint between the last recorded point and the new one,
                // using the old point as control, which smooths the drawn line; the point stored
                // is the raw touch position.
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
                points.add(new MyPoint(mX, mY));
                invalidate();
            }
        }

        /**
         * Decides between a stroke and a tap by comparing the lift position with the stroke start,
         * not with the last recorded point.
         */
        private void touch_up(float x, float y) {
            float dx = Math.abs(x - startX);
            float dy = Math.abs(y - startY);
            if (dx >= MIN_TOUCH_DISTANCE || dy >= MIN_TOUCH_DISTANCE) {
                // Ends the path at the last recorded point; the lift position itself may be up to
                // 40 px further and is used only for direction.
                mPath.lineTo(mX, mY);

                // 画路径轨迹
                mCanvas.drawPath(mPath, mPaint);
                // Adds the last recorded point a second time, and this copy becomes the stop, so a
                // stop index is always the final index of its stroke.
                points.add(new MyPoint(mX, mY));
                middleMap.put(points.size() - 1,
                        points.get(points.size() - 1));
                addMoveDirection(x, y);

                Logger.d(TAG, "pointsNum=" + points.size());
                invalidate();
            } else {
                // Removes the last entry in points; for a plain tap that is the point touch_start
                // added, so a tap leaves the path unchanged.
                points.remove(points.size() - 1);
                hasPoints = !points.isEmpty();
                Logger.d(TAG, "touch_up" + " dissX=" + Math.abs(x - startX)
                        + ", dissY=" + Math.abs(y - startY));

                // Example: a press at (300,300) lifted at (310,315) moved 10 and 15 px, both
                // within 20, so it is checked against the stops; a lift at (330,300) is neither a
                // stroke nor a tap and is dropped.
                if (Math.abs(x - startX) <= ALLOW_CLICK_DISTANCE
                        && Math.abs(y - startY) <= ALLOW_CLICK_DISTANCE) {
                    judgeClickAction(x, y);
                }

            }

        }

        /**
         * Compares the lift position with the stroke start; an axis counts only when its distance
         * is at least 100 px, and if both count the longer one wins.
         */
        private void addMoveDirection(float x, float y) {
            int recordDirection;

            float disX = Math.abs(x - startX);
            float disY = Math.abs(y - startY);
            int direction_V = -1;
            if (disY >= 100) {
                direction_V = y > startY ? 1 : 0;// 1是后退
            }
            int direction_H = -1;
            if (disX >= 100) {
                direction_H = x > startX ? 1 : 0;// 1是向右转
            }

            // Example: start (100,100), lift (400,250): disX 300 gives right, disY 150 gives back;
            // 150 < 300, so the code is 3. A stroke under 100 px on both axes falls to the last
            // branch and is recorded as 2.
            if (direction_V != -1) {
                if (direction_H != -1) {
                    // 看哪个方向上的距离多
                    if (disY > disX) {
                        recordDirection = direction_V == 1 ? 1 : 0;
                    } else {
                        recordDirection = direction_H == 1 ? 3 : 2;
                    }
                } else {
                    recordDirection = direction_V == 1 ? 1 : 0;
                }

            } else {
                recordDirection = direction_H == 1 ? 3 : 2;
            }

            // A sideways stroke leaves the robot turned, so the next stroke's start is given the
            // opposite turn (2 after 3, 3 after 2) for turn90Time ms.
            if (recordDirection == 2) {
                autoToVertical = "3_" + turn90Time;
            } else if (recordDirection == 3) {
                autoToVertical = "2_" + turn90Time;
            }

            Logger.d(TAG, "addMoveDirection, recordDirection=" + recordDirection);
            // An existing entry here can only be the turn-back that touch_start stored.
            if (moveDirectionMap.containsKey(startIndex)) {
                String oldDirection = moveDirectionMap.get(startIndex);
                // If the turn-back already points the new stroke's way, only the plain code is
                // kept: "3_900" then code 3 gives "3". Otherwise both are chained: "3_900" then
                // code 0 gives "3_900&0".
                if (oldDirection.indexOf("_") != -1
                        && Integer.valueOf(
                                oldDirection.split(
                                        "_")[0]).intValue() == recordDirection) {
                    moveDirectionMap.put(startIndex, recordDirection + "");
                } else {
                    moveDirectionMap.put(startIndex, oldDirection + "&"
                            + recordDirection);
                }
            } else {
                moveDirectionMap.put(startIndex, recordDirection + "");
            }
        }

        /**
         * Opens the settings panel for the first stop, in HashMap order, lying within 40 px of the
         * tap, and highlights the options already saved there.
         */
        private void judgeClickAction(float x, float y) {
            if (middleMap.size() > 0) {
                for (Integer key : middleMap.keySet()) {
                    double distance = getTwoPointDistance(
                            middleMap.get(key).getX(),
                            middleMap.get(key).getY(), x, y);
                    Logger.d(TAG, "judgeClickAction, distance=" + distance);
                    if (distance <= CLICK_POINT_MISTAKE) {
                        ((RobotApplication) getApplication())
                                .playAudio("click.mp3");
                        setting_pars.setVisibility(View.VISIBLE);
                        currentUseKey = key;
                        // The panel edits this list object directly, so parSettingConfirm changes
                        // the stop's own code list without writing it back.
                        currentUseCodeList = middleMap.get(key).getCodeList();
                        int len = currentUseCodeList.size();
                        String tag = null;
                        for (int i = 0; i < len; i++) {
                            // Each entry is "code&delayMs&tag", and the third part is the tag of
                            // the option button that made it, such as "delay_2" or "audio_4";
                            // findViewWithTag uses it to find that button again.
                            tag = currentUseCodeList.get(i).split("&")[2];
                            if (tag == null || tag.isEmpty()) {
                                continue;
                            }
                            if ("audio".equals(currentUseCodeList.get(i)
                                    .split("&")[2].split("_")[0])) {
                                last_par_audio = (TextView) setting_pars
                                        .findViewWithTag(currentUseCodeList
                                                .get(i).split("&")[2]);
                                last_par_temp_audio = last_par_audio;
                                last_par_audio.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
                                last_par_audio.setTextColor(getResources()
                                        .getColor(R.color.white));
                            } else if ("delay".equals(currentUseCodeList
                                    .get(i).split("&")[2].split("_")[0])) {
                                last_par_delay = (TextView) setting_pars
                                        .findViewWithTag(currentUseCodeList
                                                .get(i).split("&")[2]);
                                last_par_temp_delay = last_par_delay;
                                last_par_delay.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
                                last_par_delay.setTextColor(getResources()
                                        .getColor(R.color.white));
                            }
                        }
                        Logger.d(TAG, "judgeClickAction, click index=" + key);
                        break;
                    }

                }
            }
        }
        
        /**
         * Straight-line distance, worked in double: (0,0) to (30,40) gives 50, which lies outside
         * the 40 px tap radius.
         */
        public  double getTwoPointDistance(float x1, float y1,float x2,float y2 ) {
            
            return  Math.sqrt ((double)(x2 - x1) * (x2 - x1) + (double)(y2 - y1) * (y2 - y1));
            
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                break;
            }
            // Returning true claims the gesture, so the view keeps getting MOVE and UP after DOWN.
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_path_control);

        init_tips = findViewById(R.id.init_tips);
        mHandler = new PathControlHandler(this);
        drawView = new PathControlView(this);
        setting_pars = (RelativeLayout) findViewById(R.id.setting_pars);
        setting_pars_layout_delay = (RelativeLayout) findViewById(R.id.setting_pars_layout_delay);
        setting_pars_layout_audio = (RelativeLayout) findViewById(R.id.setting_pars_layout_audio);
        path_setting_title_delay = (TextView) findViewById(R.id.path_setting_title_delay);
        path_setting_title_audio = (TextView) findViewById(R.id.path_setting_title_audio);
        ((RelativeLayout) findViewById(R.id.main_content)).addView(drawView);

        findViewById(R.id.exit_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (
                        (RobotApplication) getApplication()).playAudio(
                                "click.mp3");
                        finish();
                    }
                });

        btn_start = (ImageButton) findViewById(R.id.start_btn);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the robot is not connected, this call also schedules the jump to the BLE
                // device screen, so the click only plays a sound.
                if (connectBluetooth()) {
                    if (is_start) {
                        (
                        (RobotApplication) getApplication()).playAudio(
                                "click.mp3");
                        is_start = false;
                        btn_start
                                .setBackgroundResource(R.drawable.btn_begin_white);
                        stopPath();
                    } else {
                        // Starting is refused when nothing has been drawn, because changePer and
                        // onDraw read points.get(num).
                        if (drawView.getPoints().size() == 0) {
                            (
                            (RobotApplication) getApplication()).playAudio(
                                    "click.mp3");
                            return;
                        }
                        is_start = true;
                        btn_start
                                .setBackgroundResource(R.drawable.btn_stop_white);
                        doStart();
                    }
                } else {
                    (
                    (RobotApplication) getApplication()).playAudio("click.mp3");
                }
            }
        });

        findViewById(R.id.reset_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (
                        (RobotApplication) getApplication()).playAudio(
                                "click.mp3");
                        // Reset is ignored while running, because the loop and onDraw index into
                        // the lists that doReset clears.
                        if (is_start) {
                            return;
                        }
                        drawView.doReset();
                    }
                });

        initBleConnection();
    }

    /**
     * Acts on point num in one of three ways. A stop with actions hands its list to a worker
     * thread. A point with a direction entry sends a move code. Any other point just moves on.
     * Each way ends by posting message 1, either at once, after the worker finishes, or after the
     * turn delay through message 3.
     */
    private void changePer() {
        Logger.d(TAG, "changePer num=" + num);
        if (drawView.getMiddleMap().get(num) != null
                && drawView.getMiddleMap().get(num).getCodeList().size() > 0) {// 如果存在中间动作
            final List<String> arduinoList = drawView.getMiddleMap().get(num)
                    .getCodeList();
            if (middleActionThread != null && middleActionThread.isAlive()) {
                middleActionThread.interrupt();
            }
            middleActionThread = null;
            middleActionThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // The worker first sends the same code that stopPath sends, then waits 200
                        // ms before the stop's actions.
                        writeBluetoothData("FF010900");
                        Thread.sleep(200);
                        int len = arduinoList.size();
                        int itemDelay;
                        String itemCode;
                        for (int i = 0; i < len; i++) {
                            // Entries run in list order, so a delay entry added by
                            // parSettingConfirm runs before its sound. A "0000" delay code is
                            // written to the device like any non-audio code, and the thread then
                            // sleeps its delay.
                            itemCode = arduinoList.get(i).split("&")[0];
                            itemDelay = Integer.valueOf(arduinoList.get(i).split(
                                    "&")[1]);
                            if (itemCode.startsWith("FFFF")) {
                                playAudioData(itemCode);
                            } else {
                                writeBluetoothData(itemCode);
                            }
                            Thread.sleep(itemDelay);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {

                        // An interrupt from stopPath ends the loop through the catch; because
                        // stopping clears is_start first, no advance is posted.
                        if (is_start) {
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                }
            });
            middleActionThread.start();
        } else {

            if (drawView.getMoveDirectionMap().get(num) != null) {
                String direction = drawView.getMoveDirectionMap().get(num);
                // 有延时的转向
                if (direction.indexOf("&") != -1) {
                    // Example: "3_900&0" sends actionCode[3], then posts message 3 carrying 0
                    // after 900 ms; changePerAfterTurnVertical sends code 0 and then advances.
                    String[] datas = direction.split("&");
                    int directionsign = Integer.valueOf(datas[0].split("_")[0]);
                    int delayTime = Integer.valueOf(datas[0].split("_")[1]);
                    int nextDirection = Integer.valueOf(datas[1]);
                    writeBluetoothData(actionCode[directionsign]);
                    Message msg = new Message();
                    msg.what = 3;
                    msg.obj = nextDirection;
                    mHandler.sendMessageDelayed(msg, delayTime);
                } else {
                    int directionsign = Integer.valueOf(direction);
                    writeBluetoothData(actionCode[directionsign]);
                    // A sideways code is followed at once by the forward code with "d" and
                    // turn90Time appended, as in "...d900".
                    if (directionsign == 2 || directionsign == 3) {
                        writeBluetoothData(actionCode[0] + "d"
                                + turn90Time);
                    }

                    drawView.invalidate();
                    mHandler.sendEmptyMessage(1);
                }
            } else {
                drawView.invalidate();
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Second half of a chained direction: it sends the same pair of writes as a plain code in
     * changePer, then posts the advance.
     */
    private void changePerAfterTurnVertical(int directionsign) {
        writeBluetoothData(actionCode[directionsign]);
        if (directionsign == 2 || directionsign == 3) {
            writeBluetoothData(actionCode[0] + "d"
                    + turn90Time);
        }
        drawView.invalidate();
        mHandler.sendEmptyMessage(1);
    }

    private void judgeNextPer() {
        // An advance the worker posted after stop is dropped.
        if (!is_start) {
            return;
        }
        // Example: with 5 points, num 0 to 3 each step forward with a 200 ms gap before message 0;
        // at num 4 the run ends, the button resets, and the done toast shows.
        if (num < drawView.getPoints().size() - 1) {
            num++;
            mHandler.sendEmptyMessageDelayed(0, 200);
        } else {
            is_start = false;
            btn_start.setBackgroundResource(R.drawable.btn_begin_white);
            stopPath();
            showCustomToast(getString(R.string.path_execute_over));
        }
    }

    protected void showCustomToast(String words) {
        ToastUtil.showCustomToast(words, this);
    }

    private void doStart() {
        (
        (RobotApplication) getApplication()).playAudio("bad_smile.mp3");
        num = 0;
        // Drops any queued step before starting again from point 0.
        mHandler.removeMessages(0);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * 参数设置确认
     * 
     * @param v
     */
    public void parSettingConfirm(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // 点击确定时，将延迟时间和音乐暂存值整合给最后的current使用
        last_par_delay = last_par_temp_delay;
        // Needs judgeClickAction to have set currentUseKey and currentUseCodeList for the tapped
        // stop.
        last_par_audio = last_par_temp_audio;
        // Emptying and refilling the shared list replaces all of the stop's earlier actions with
        // the panel's current choice.
        currentUseCodeList.clear();
        if (last_par_delay != null) {
            int tempDelayIndex = Integer.valueOf(last_par_delay.getTag()
                    .toString().split("_")[1]);
            // Example: the tag "delay_2" gives index 2, so the entry "0000&5000&delay_2" is added.
            currentUseCodeList.add("0000&" + delayTimeArr[tempDelayIndex] + "&"
                    + last_par_delay.getTag().toString());
        }
        if (last_par_audio != null) {
            int tempAudioIndex = Integer.valueOf(last_par_audio.getTag()
                    .toString().split("_")[1]);
            // Example: the tag "audio_4" adds "FFFF4&1000&audio_4"; the worker plays sound 4, then
            // waits 1000 ms.
            currentUseCodeList.add("FFFF" + tempAudioIndex + "&" + 1000 + "&"
                    + last_par_audio.getTag().toString());
        }

        // The stop's bitmap in onDraw follows this flag, so clearing both choices brings back the
        // plain picture.
        if (currentUseCodeList.size() == 0) {
            drawView.getMiddleMap().get(currentUseKey).setHasAction(false);
        } else {
            drawView.getMiddleMap().get(currentUseKey).setHasAction(true);
        }
        drawView.invalidate();
        parSettingCancel(null);
    }

    // 因为重置时，状态可能没恢复，所以先把暂存的恢复
    public void parSettingCancel(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        // Restores the default look of the highlighted buttons, so the next stop opened does not
        // show this stop's choices.
        if (last_par_temp_delay != null) {
            last_par_temp_delay
                    .setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_delay.setTextColor(getResources().getColor(
                    R.color.black));
        }
        if (last_par_temp_audio != null) {
            last_par_temp_audio
                    .setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_audio.setTextColor(getResources().getColor(
                    R.color.black));
        }

        last_par_temp_delay = null;
        last_par_temp_audio = null;
        last_par_delay = null;
        last_par_audio = null;
        setting_pars.setVisibility(View.GONE);
    }

    /**
     * A tag of "0" shows the delay tab; any other tag shows the audio tab.
     */
    public void parTpyeSetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        if (Integer.valueOf(v.getTag().toString()) == 0) {
            path_setting_title_delay.setTextColor(getResources().getColor(
                    R.color.path_setting_item_choose));
            path_setting_title_audio.setTextColor(getResources().getColor(
                    R.color.white));

            setting_pars_layout_delay.setVisibility(View.VISIBLE);
            setting_pars_layout_audio.setVisibility(View.GONE);
        } else {
            path_setting_title_delay.setTextColor(getResources().getColor(
                    R.color.white));
            path_setting_title_audio.setTextColor(getResources().getColor(
                    R.color.path_setting_item_choose));
            setting_pars_layout_delay.setVisibility(View.GONE);
            setting_pars_layout_audio.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works as a toggle: with "delay_1" chosen, tapping "delay_1" again clears the choice; tapping
     * "delay_3" moves the highlight to it.
     */
    public void delaySetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        int delayIndex = Integer.valueOf(v.getTag().toString().split("_")[1]);
        // 切换时恢复原来的状态
        if (last_par_temp_delay != null) {
            last_par_temp_delay
                    .setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_delay.setTextColor(getResources().getColor(
                    R.color.black));
            // 如果点的刚好是恢复的那个，不同添加
            int previousIndex = Integer.valueOf(last_par_temp_delay.getTag().toString()
                    .split("_")[1]);
            // Confirming after this adds no delay entry, because last_par_temp_delay is now null.
            if (previousIndex == delayIndex) {
                last_par_temp_delay = null;
                return;
            }
        }
        v.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        last_par_temp_delay = (TextView) v;

    }

    /**
     * Same toggle as delaySetting for the sound buttons, except that a new choice is also played
     * once as a preview.
     */
    public void audioSetting(View v) {
        ((RobotApplication) getApplication()).playAudio("click.mp3");
        int audioIndex = Integer.valueOf(v.getTag().toString().split("_")[1]);
        // 切换时恢复原来的状态
        if (last_par_temp_audio != null) {
            last_par_temp_audio
                    .setBackgroundResource(R.drawable.btn_path_setting_selector);
            last_par_temp_audio.setTextColor(getResources().getColor(
                    R.color.black));
            // 如果点的刚好是恢复的那个，不同添加
            int previousIndex = Integer.valueOf(last_par_temp_audio.getTag().toString()
                    .split("_")[1]);
            if (previousIndex == audioIndex) {
                last_par_temp_audio = null;
                return;
            }
        }
        v.setBackgroundResource(R.drawable.btn_path_setting_choose_selector);
        ((TextView) v).setTextColor(getResources().getColor(R.color.white));
        last_par_temp_audio = (TextView) v;
        playAudioData("FFFF" + audioIndex);
    }

    /**
     * Plays locally the sound for an "FFFF<n>" code, such as "FFFF10" giving biubiu.mp3; it sends
     * nothing to the robot. An index outside 0 to 11 leaves no file name chosen.
     */
    private void playAudioData(String indexHex) {
        Log.i(TAG, "playAudioData=" + indexHex);
        String fileName = "";
        int index = Integer.valueOf(indexHex.substring(4, indexHex.length()));
        switch (index) {
        case 0:
            fileName = "daxiang.mp3";
            break;
        case 1:
            fileName = "konglong.mp3";
            break;
        case 2:
            fileName = "qingwa.mp3";
            break;
        case 3:
            fileName = "qichefadongji.mp3";
            break;
        case 4:
            fileName = "qichelaba.mp3";
            break;
        case 5:
            fileName = "huojingbaojing.mp3";
            break;
        case 6:
            fileName = "hualishu.mp3";
            break;
        case 7:
            fileName = "pangxie.mp3";
            break;
        case 8:
            fileName = "guzhang.mp3";
            break;
        case 9:
            fileName = "yoho.mp3";
            break;
        case 10:
            fileName = "biubiu.mp3";
            break;
        case 11:
            fileName = "shuaidao.mp3";
            break;
        }

        ((RobotApplication) getApplication()).playAudio(fileName);
    }

    private void initBleConnection() {
        IntentFilter filter = new IntentFilter();
        filter
                .addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        filter.addAction("amarino.intent.action.ACTION_CONNECTED_DEVICES");
        filter.addAction("amarino.intent.action.CONNECTION_FAILED");
        // From Android 13 a context-registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED takes only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.receiver, filter);
        }
        // Asks the service for its connected devices; ble_connected stays false until the receiver
        // gets ACTION_CONNECTED_DEVICES with DEVICE_STATE true.
        Intent i = new Intent(this, BluetoothLeServiceNew.class);
        i.setAction("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES");
        startService(i);
    }

    /**
     * Has a side effect: when not connected it schedules message 2, which opens
     * DeviceMainBLEActivity, after 10 ms. Removing the pending message first means several quick
     * failed calls open the screen only once.
     */
    public boolean connectBluetooth() {

        if (!ble_connected) {
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 10);
            return false;
        }
        return true;
    }

    /**
     * Sends the command through startService. Every write checks the connection, so a write while
     * disconnected is dropped and also triggers the jump to the device screen.
     */
    private void writeBluetoothData(String s) {
        Logger.d(TAG, "writeBluetoothData=" + s);
        Log.w("指令", "_writeMsg=" + s);

        if (connectBluetooth()) {
            Intent intent = new Intent(this, BluetoothLeServiceNew.class);
            intent.setAction("command.write.data");
            intent.putExtra("mWriteMsg", s);
            startService(intent);
        }
    }

    /**
     * Removes every queued step type the loop uses and interrupts the worker. The last write
     * happens only when connected, so that stopping does not also open the device screen.
     */
    private void stopPath() {
        mHandler.removeMessages(0);
        mHandler.removeMessages(1);
        mHandler.removeMessages(3);
        if (middleActionThread != null && middleActionThread.isAlive()) {
            middleActionThread.interrupt();
        }
        middleActionThread = null;
        if (ble_connected) {
            writeBluetoothData("FF010900");
        }
    }

    /**
     * The receiver is removed before stopPath, and stopPath then clears the handler's queue, so no
     * delayed step is left queued after this.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(this.receiver);
        stopPath();
        super.onDestroy();
        Logger.i(TAG, "onDestroy");
    }

    class MyPoint {
        private float x;
        private float y;
        private boolean hasAction = false;
        /**
         * Each entry has the form "code&delayMs&tag", as built in parSettingConfirm.
         */
        private List<String> codeList;// 点击后的中可指令列表

        public MyPoint(float x, float y) {
            this.x = x;
            this.y = y;
            codeList = new ArrayList<String>();
        }

        public List<String> getCodeList() {
            return codeList;
        }

        public void setCodeList(List<String> codeList) {
            this.codeList = codeList;
        }

        public boolean isHasAction() {
            return hasAction;
        }

        public void setHasAction(boolean hasAction) {
            this.hasAction = hasAction;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    /**
     * Alias of the tapped stop's code list, set in judgeClickAction and changed in
     * parSettingConfirm.
     */
    private List<String> currentUseCodeList;
    /**
     * Key in middleMap of the stop the settings panel is open for.
     */
    private int currentUseKey;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("amarino.intent.action.ACTION_CONNECTED_DEVICES".equals(action)) {

                ble_address = intent
                        .getStringExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES");
                ble_connected = intent
                        .getBooleanExtra(
                                "amarino.intent.extra.DEVICE_STATE", false);

            } else if ("amarino.intent.action.CONNECTION_FAILED".equals(action)) {

                ble_connected = false;

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                final String extraData = intent
                        .getStringExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA");
                // Reads fixed character ranges, so the data string must be at least 16 characters;
                // the "state" part is read but never used.
                String deviceNo = extraData.substring(4, 10);
                String state = extraData.substring(12, 14);
                String isDoing = extraData.substring(14, 16);
                if ("07".equals(isDoing) || "06".equals(isDoing)) {
                    if ((
                    (RobotApplication) getApplication()).getBleSensorDeviceMap()
                            .containsKey(deviceNo)) {
                        (
                        (RobotApplication) getApplication()).getBleSensorDeviceMap()
                                .remove(deviceNo);
                    }
                    // For the status values "07" and "06" the device is removed from the
                    // application's sensor map, and the whole string is sent back with "FF0200" in
                    // front.
                    writeBluetoothData("FF0200" + extraData);
                }

            }
        }
    };

    // 整数转十六进制
    private String intToHex(int v) {
        // Pads to two uppercase digits: 250 gives "FA" and 9 gives "09"; values above 255 give
        // more than two digits.
        String hex = Integer.toHexString(v).toUpperCase();
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }
}
