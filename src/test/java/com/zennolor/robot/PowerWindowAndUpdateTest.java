/*
 * Tests the settings power toggle, the floating battery window service, the service's periodic
 * power request, and the update check against a local HTTP server. State is shared through the
 * "kidsrobot" preferences read by powerControl(), the shadow application's record of started
 * services scanned by started() and powerAsks(), the shadow window manager's view list, and one
 * HttpServer whose status and body serve() swaps between checks while hits counts served requests.
 * Some tests only idle the main looper; the polling and update tests wait in real time and idle
 * the looper between waits so posted results run.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zennolor.robot.RobotBroadcasts.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zennolor.robot.floatingview.FloatWindowService;
import com.zennolor.robot.floatingview.FloatWindowSmallView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Power window, update check. */
@RunWith(RobolectricTestRunner.class)
public class PowerWindowAndUpdateTest {

    /**
     * The cast requires the test application to be RobotApplication, which isFloatServiceOpen() is
     * read from.
     */
    private final RobotApplication app = (RobotApplication) RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server's handler reads them on its own threads while the test thread
     * rewrites them in serve().
     */
    private volatile int status;
    private volatile String body;
    /**
     * Counts completed responses; it is incremented after the body is written, so a count of one
     * means a full reply went out.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void stopServer() {
        // Stops at once so the next test can bind port 8080 again.
        if (server != null) server.stop(0);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int powerControl() {
        // -1 means the key was never written.
        return app.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getInt("power_control", -1);
    }

    private SettingsActivity settingsTab(int tab) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(tab).performClick();
        // Runs the tab's fragment transaction now so its views can be found right after the click.
        settings.getSupportFragmentManager().executePendingTransactions();
        return settings;
    }

    private boolean started(Class<?> service) {
        // Scans without draining, so the result covers every service started since the record was
        // last cleared.
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void powerToggleStoresStateAndStopsOrStartsTheWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = settingsTab(R.id.power_show);
        TextView tips = settings.findViewById(R.id.power_btn_tips);
        assertEquals(1, powerControl());
        assertEquals(settings.getString(R.string.power_btn_open), tips.getText().toString());
        // A live window service exists while the toggle turns it off; it is destroyed once the
        // stop request is recorded.
        ServiceController<FloatWindowService> window = Robolectric.buildService(FloatWindowService.class).create();

        settings.findViewById(R.id.power_btn).performClick();
        assertEquals(0, powerControl());
        assertEquals(settings.getString(R.string.power_btn_close), tips.getText().toString());
        assertEquals(FloatWindowService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        window.destroy();

        // Clearing the record makes started() see only what the second click causes.
        shadowOf(app).clearStartedServices();
        settings.findViewById(R.id.power_btn).performClick();
        assertEquals(1, powerControl());
        // The restart is posted with a delay: absent after 400 ms of looper time, present by 600
        // ms.
        idle(400);
        assertFalse(started(FloatWindowService.class));
        idle(200);
        assertTrue(started(FloatWindowService.class));
    }

    @Test
    public void powerToggleWithoutOverlayPermissionAsksThenTurnsOff() {
        SettingsActivity settings = settingsTab(R.id.power_show);
        // With overlay drawing not allowed, the first click turns power off and the second asks to
        // turn it back on.
        settings.findViewById(R.id.power_btn).performClick();
        settings.findViewById(R.id.power_btn).performClick();
        // After 600 ms the screen has shown the permission tip and started the overlay-permission
        // settings screen for this package with request code 111.
        idle(600);
        assertEquals(settings.getString(R.string.float_permisssion_tips), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals("package:com.zennolor.robot", ask.intent.getDataString());
        assertEquals(111, ask.requestCode);

        // Cancelling the permission screen is what leaves power stored as off, even though the
        // last click asked for on.
        shadowOf(settings).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, powerControl());
        assertEquals(settings.getString(R.string.no_float_permisssion), ShadowToast.getTextOfLatestToast());
        assertFalse(started(FloatWindowService.class));
    }

    private List<View> windowViews() {
        // Reads the views added through the window manager, which is where the floating window
        // lives rather than in any activity.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private void touch(View view, int action, float x, float y) {
        // Down and event times are both zero; only action and position change between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void powerShowsInFloatingWindowOnlyWhileAppInFront() {
        // Creating the service sets the application's open flag and starts the connected-devices
        // query, which the assertion takes off the queue.
        ServiceController<FloatWindowService> controller = Robolectric.buildService(FloatWindowService.class).create();
        assertTrue(app.isFloatServiceOpen());
        assertEquals("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES",
                shadowOf(app).getNextStartedService().getAction());

        // Two readings give one window, not two, showing the latest value: 8 as both the text "8%"
        // and the progress.
        power(57);
        power(8);
        assertEquals(1, windowViews().size());
        FloatWindowSmallView window = (FloatWindowSmallView) windowViews().get(0);
        assertEquals("8%", ((TextView) window.findViewById(R.id.percent)).getText().toString());
        assertEquals(8, ((ProgressBar) window.findViewById(R.id.progress)).getProgress());

        // Down at (10, 5), then a move to (110, 205), is a finger offset of (100, 200), and the
        // window's layout position ends at (100, 200).
        touch(window, MotionEvent.ACTION_DOWN, 10, 5);
        touch(window, MotionEvent.ACTION_MOVE, 110, 205);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(200, params.y);

        // The process list now reports this package as cached, so the next reading arrives while
        // the app is not in front, and no window is left.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[]{app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        power(50);
        assertTrue(windowViews().isEmpty());

        // Back in front, each power(50) is a reading while foreground, and the event after it
        // (disconnect, connection failure, service destroy) is checked to leave no window.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        power(50);
        send(connectedState(false));
        assertTrue(windowViews().isEmpty());
        power(50);
        send(new Intent("amarino.intent.action.CONNECTION_FAILED"));
        assertTrue(windowViews().isEmpty());
        power(50);
        controller.destroy();
        assertTrue(windowViews().isEmpty());
        assertFalse(app.isFloatServiceOpen());
    }

    private int powerAsks() {
        int n = 0;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // Counts write intents whose payload equals "FF011B00"; the record is not drained, so
            // the count is cumulative over the test.
            if ("command.write.data".equals(i.getAction()) && "FF011B00".equals(i.getStringExtra("mWriteMsg"))) n++;
        }
        return n;
    }

    /**
     * Waits on the monotonic clock in milliseconds, checking every 20 ms.
     */
    private void sleepUntil(long ms) throws InterruptedException {
        while (System.nanoTime() / 1000000 < ms) Thread.sleep(20);
    }

    /** Waits until the n-th ask has come, at most until the given time. */
    private void awaitAsks(int n, long ms) throws InterruptedException {
        while (powerAsks() < n && System.nanoTime() / 1000000 < ms) Thread.sleep(20);
    }

    /** Real time: the service polls on its own thread pool, so this waits about 11 s. */
    @Test
    public void asksPowerEveryTenSecondsWhileConnected() throws Exception {
        ServiceController<FloatWindowService> controller = Robolectric.buildService(FloatWindowService.class).create();
        long t0 = System.nanoTime() / 1000000;
        // Two connected broadcasts in a row still give one request per period: none by 800 ms, one
        // by 5 s, still one at 10.5 s and two by 16 s.
        send(connectedState(true));
        send(connectedState(true));
        sleepUntil(t0 + 800);
        assertEquals(0, powerAsks());
        awaitAsks(1, t0 + 5000);
        assertEquals(1, powerAsks());
        sleepUntil(t0 + 10500);
        assertEquals(1, powerAsks());
        awaitAsks(2, t0 + 16000);
        assertEquals(2, powerAsks());
        controller.destroy();
    }

    private void serve(int code, String json) throws Exception {
        status = code;
        body = json;
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/version.json", exchange -> {
            byte[] bytes = body.getBytes("utf-8");
            // With an empty body, the length -1 sends headers with no response body, as
            // HttpExchange defines it; a zero length would instead mean chunked output.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            hits.incrementAndGet();
        });
        server.start();
    }

    private <T> T await(Callable<T> check) throws Exception {
        // Gives up after 8 s of real time (8,000,000,000 ns) and returns null. Otherwise it
        // returns the first non-null result, checking once before any wait and then every 20 ms
        // after idling the main looper.
        long end = System.nanoTime() + 8000000000L;
        T value = check.call();
        while (value == null && System.nanoTime() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            value = check.call();
        }
        return value;
    }

    private Boolean toastIs(Activity activity, int resId) {
        // Maps a match to TRUE and a miss to null, since await() treats null as not yet.
        return activity.getString(resId).equals(ShadowToast.getTextOfLatestToast()) ? Boolean.TRUE : null;
    }

    @Test
    public void checkByHandShowsVersionAndSaysCurrentOrFailed() throws Exception {
        final SettingsActivity settings = settingsTab(R.id.check_update);
        assertEquals("当前版本：1.0", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());

        serve(200, "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"http://127.0.0.1:8080/robot.apk\"}");
        settings.findViewById(R.id.btn_check_update).performClick();
        assertEquals(Boolean.TRUE, await(() -> toastIs(settings, R.string.upgrade_newest)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A 500 status with an empty body is reported as a failed check.
        serve(500, "");
        settings.findViewById(R.id.btn_check_update).performClick();
        assertEquals(Boolean.TRUE, await(() -> toastIs(settings, R.string.upgrade_fail)));
    }

    @Test
    public void mainScreenOffersNewerVersionAndIsSilentWhenCurrent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        serve(200, "{\"versionCode\":1,\"versionName\":\"1.0\",\"url\":\"http://127.0.0.1:8080/robot.apk\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the one request; then 300 ms of real time and a looper idle give a late reply
        // time to post before asserting that nothing was shown.
        await(() -> hits.get() == 1 ? Boolean.TRUE : null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only versionCode rises, to 2. The dialog message is built from versionName 1.1, and the
        // positive button opens the reply's url with ACTION_VIEW.
        serve(200, "{\"versionCode\":2,\"versionName\":\"1.1\",\"url\":\"http://127.0.0.1:8080/robot.apk\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(main.getString(R.string.upgrade_message, "1.1"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:8080/robot.apk", download.getDataString());
    }
}
