/*
 * Drives the path-drawing screen by dispatching synthetic touch strokes into the first child of
 * its main content view, pressing start, and checking the write requests it issues as started
 * services, plus toasts and view visibility. The helpers expect a fixed order: open() takes the
 * connected-devices query the screen starts during setup off the queue, connect() answers it with
 * a connected-state broadcast, and writes() drains all later started services. Time advances by
 * idling the main looper, and the first test also sleeps in real time between idles until its end
 * toast shows.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Path drawing. */
@RunWith(RobolectricTestRunner.class)
public class PathControlTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the query off the started-service queue here, because writes() asserts that every
     * intent it drains is a write and would fail on it.
     */
    private PathControlActivity open() {
        PathControlActivity path = Robolectric.buildActivity(PathControlActivity.class).setup().get();
        Intent ask = shadowOf(app).getNextStartedService();
        assertEquals("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES", ask.getAction());
        return path;
    }

    /**
     * Idling for zero milliseconds runs the receivers the broadcast queued on the main looper
     * before the next step.
     */
    private void connect() {
        app.sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.DEVICE_STATE", true));
        idleFor(0);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are both the current uptime and meta state is zero, so the view
     * gets the action at (x, y) exactly as given.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A stroke through the points; a single point is a tap. */
    private static void stroke(View view, float... xy) {
        // xy holds x, y pairs: the first pair goes down, each later pair moves, and the up event
        // repeats the last pair. For stroke(v, 200, 280) the loop starts at i = 2, which is not
        // below 2, so only down and up at (200, 280) are sent. An odd count makes the loop read
        // xy[i + 1] past the end and throw.
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * Returns the written messages in start order; any non-write service intent left on the queue
     * fails the assertion.
     */
    private List<String> writes() {
        List<String> writes = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            assertEquals("command.write.data", next.getAction());
            writes.add(next.getStringExtra("mWriteMsg"));
        }
        return writes;
    }

    private static View drawView(PathControlActivity path) {
        return ((ViewGroup) path.findViewById(R.id.main_content)).getChildAt(0);
    }

    @Test
    public void strokeWithDelayAndSoundRunsAsDriveCodesToTheEndToast() throws Exception {
        PathControlActivity path = open();
        View draw = drawView(path);
        // A vertical stroke at x = 200 from y = 100 to y = 280 is enough to hide the first-use
        // tips.
        stroke(draw, 200, 100, 200, 160, 200, 220, 200, 280);
        assertEquals(View.GONE, path.findViewById(R.id.init_tips).getVisibility());

        // A tap on the stroke's end point at (200, 280) opens the settings panel.
        stroke(draw, 200, 280);
        View settings = path.findViewById(R.id.setting_pars);
        View delayTab = path.findViewById(R.id.setting_pars_layout_delay);
        View audioTab = path.findViewById(R.id.setting_pars_layout_audio);
        assertEquals(View.VISIBLE, settings.getVisibility());
        path.findViewById(R.id.path_setting_title_audio).performClick();
        assertEquals(View.GONE, delayTab.getVisibility());
        assertEquals(View.VISIBLE, audioTab.getVisibility());
        settings.findViewWithTag("audio_0").performClick();
        path.findViewById(R.id.path_setting_title_delay).performClick();
        assertEquals(View.VISIBLE, delayTab.getVisibility());
        assertEquals(View.GONE, audioTab.getVisibility());
        settings.findViewWithTag("delay_0").performClick();
        ArrayList<View> confirm = new ArrayList<>();
        // The confirm button is found by its displayed text, so changing that string resource
        // changes which view gets clicked.
        settings.findViewsWithText(confirm, path.getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        assertEquals(View.GONE, settings.getVisibility());

        // Without a connection, start opens the device screen and sends no writes.
        path.findViewById(R.id.start_btn).performClick();
        idleFor(100);
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(path).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, writes().size());

        connect();
        path.findViewById(R.id.start_btn).performClick();
        String over = path.getString(R.string.path_execute_over);
        // Up to 100 rounds of 50 ms real sleep plus 200 ms of looper time: at most about 5 s of
        // real waiting and 20 s of scheduled time before giving up.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(50);
            idleFor(200);
        }
        assertEquals(Arrays.asList("FF011202FAFA", "FF010900", "0000", "FF010900"), writes());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(over, ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void horizontalStrokeTurnsBackToVerticalBeforeTheNextStroke() {
        PathControlActivity path = open();
        connect();
        View draw = drawView(path);
        // The second stroke starts where the first ends, at (280, 100), turning a horizontal run
        // into a vertical one.
        stroke(draw, 100, 100, 160, 100, 220, 100, 280, 100);
        stroke(draw, 280, 100, 280, 160, 280, 220, 280, 280);
        path.findViewById(R.id.start_btn).performClick();
        // Here 5 s of looper time, with no real sleeps, lets the run finish and show its toast.
        idleFor(5000);
        assertEquals(Arrays.asList("FF010802FAFA", "FF011302FAFAd900", "FF010702FAFA", "FF011202FAFA",
                "FF010900"), writes());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stopHaltsTheRunAndResetClearsThePath() {
        PathControlActivity path = open();
        connect();
        View draw = drawView(path);
        stroke(draw, 100, 300, 100, 240, 100, 180, 100, 120);
        View start = path.findViewById(R.id.start_btn);
        start.performClick();
        idleFor(0);
        // The second click, with no looper time after the first, stops the run: only two writes
        // are expected and no end toast.
        start.performClick();
        idleFor(5000);
        assertEquals(Arrays.asList("FF011302FAFA", "FF010900"), writes());
        assertEquals(0, ShadowToast.shownToastCount());

        path.findViewById(R.id.reset_btn).performClick();
        assertEquals(View.VISIBLE, path.findViewById(R.id.init_tips).getVisibility());
        // After reset, start with an empty path sends nothing and, already connected, opens no
        // device screen.
        start.performClick();
        idleFor(5000);
        assertEquals(0, writes().size());
        assertNull(shadowOf(path).getNextStartedActivity());

        // A tap on the empty canvas leaves nothing to mark when the view is drawn again.
        stroke(draw, 50, 50);
        // No assertion follows: drawing into a 400 by 400 bitmap passes as long as it completes
        // without an exception.
        draw.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }
}
