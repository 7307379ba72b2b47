/*
 * Tests AsrControlActivity's hold-to-speak flow with the recognizer fed through
 * SpeechRecognizer.speak. open() builds the screen, checks that it first asked
 * BluetoothLeServiceNew for connected devices, and optionally answers with a connection-state
 * broadcast. say() presses the voice button, speaks while the session listens, releases, and idles
 * so the posted result runs. written() then takes the next started service intent and returns its
 * write payload. Because it consumes started services one at a time, each spoken word is followed
 * by one written() call so the two stay paired.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.iflytek.cloud.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Voice control: hold to speak, the recognized word drives the robot. */
@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {

    /**
     * The one application receives the sent broadcasts and records the started services, so every
     * helper reads and writes the same shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already due on the main looper; recognizer callbacks and broadcast receivers
     * run only when this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen; it asks the service for the robot's state, answered here as the service does. */
    private ActivityController<AsrControlActivity> open(Boolean connected) {
        // Granted before setup, since setup runs the screen's whole start-up in one go.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ActivityController<AsrControlActivity> controller =
                Robolectric.buildActivity(AsrControlActivity.class).setup();
        idle();
        // Reading the state query here also removes it, so written() later sees only write
        // commands.
        Intent ask = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeServiceNew.class.getName(), ask.getComponent().getClassName());
        assertEquals("amarino.intent.action.ACTION_GET_CONNECTED_DEVICES", ask.getAction());
        // null leaves the query unanswered; true or false is sent as DEVICE_STATE with a fixed
        // address.
        if (connected != null) {
            app.sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                    .putExtra("amarino.intent.extra.CONNECTED_DEVICE_ADDRESSES", "00:11:22:33:44:55")
                    .putExtra("amarino.intent.extra.DEVICE_STATE", connected.booleanValue()));
            idle();
        }
        return controller;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // The event goes straight to the view, with down time equal to event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /** Holds the voice button while word (null: nothing) is said; returns whether it was heard. */
    private boolean say(AsrControlActivity asr, String word) {
        View button = asr.findViewById(R.id.isr_recognize);
        touch(button, MotionEvent.ACTION_DOWN);
        // speak is heard only if the press started a session; a null word skips speak, so the
        // release ends a silent session.
        boolean heard = word != null && SpeechRecognizer.speak(word);
        touch(button, MotionEvent.ACTION_UP);
        // stopListening posts its answer to the main looper; idling delivers it before the caller
        // reads written().
        idle();
        return heard;
    }

    /** The drive code written to the robot since the last call, or null. */
    private String written() {
        Intent write = shadowOf(app).getNextStartedService();
        // null means no further service was started, so nothing was written since the last call.
        if (write == null) {
            return null;
        }
        assertEquals(BluetoothLeServiceNew.class.getName(), write.getComponent().getClassName());
        assertEquals("command.write.data", write.getAction());
        return write.getStringExtra("mWriteMsg");
    }

    @Test
    public void connectedRobotDrivesByGrammarWords() {
        ActivityController<AsrControlActivity> controller = open(true);
        AsrControlActivity asr = controller.get();
        // 前进 and forward both give FF011302FFFF, so words of both languages must be in the built
        // grammar.
        assertTrue(say(asr, "前进"));
        assertEquals("FF011302FFFF", written());
        assertTrue(say(asr, "forward"));
        assertEquals("FF011302FFFF", written());
        assertTrue(say(asr, "向右转"));
        assertEquals("FF010802FFFF", written());
        assertTrue(say(asr, "慢速"));
        assertEquals("FF0115016464", written());
        // Four words gave exactly four writes and nothing more.
        assertNull(written());
        assertEquals(View.GONE, asr.findViewById(R.id.loading_layout).getVisibility());
        assertNull(shadowOf(asr).getNextStartedActivity());

        // Leaving the screen stops the robot.
        controller.pause().stop().destroy();
        assertEquals("FF010900", written());
    }

    @Test
    public void unknownWordOrSilenceShowsATipAndWritesNothing() {
        AsrControlActivity asr = open(true).get();
        View tips = asr.findViewById(R.id.voice_tips);
        TextView content = asr.findViewById(R.id.voice_tips_content);

        // A word heard but outside the grammar comes back as nomatch, which shows the tip and
        // writes nothing.
        assertTrue(say(asr, "跳舞"));
        assertNull(written());
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(asr.getString(R.string.recognizing_no_code_find), content.getText().toString());
        // The tip hides itself after a delay; three seconds of looper time runs that hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, tips.getVisibility());

        // Released without a word: the recognizer's error is shown.
        assertFalse(say(asr, null));
        assertNull(written());
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertFalse(content.getText().toString().isEmpty());
        // The recognizer's error text differs from the no-code tip, so the two paths set different
        // messages.
        assertFalse(asr.getString(R.string.recognizing_no_code_find).equals(content.getText().toString()));
    }

    private void assertHoldOpensRobotList(AsrControlActivity asr) {
        View button = asr.findViewById(R.id.isr_recognize);
        touch(button, MotionEvent.ACTION_DOWN);
        // speak returning false shows that no session was listening during the press.
        assertFalse(SpeechRecognizer.speak("前进"));
        touch(button, MotionEvent.ACTION_UP);
        // Twenty milliseconds of looper time lets the posted navigation run; the robot list must
        // open and no write be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(asr).getNextStartedActivity().getComponent().getClassName());
        assertNull(written());
    }

    @Test
    public void withoutRobotHoldOpensRobotList() {
        // Both an unanswered query and a false state count as having no robot.
        assertHoldOpensRobotList(open(null).get());
        assertHoldOpensRobotList(open(false).get());

        AsrControlActivity lost = open(true).get();
        // A failed-connection broadcast after connecting puts the screen back into the no-robot
        // behaviour.
        app.sendBroadcast(new Intent("amarino.intent.action.CONNECTION_FAILED"));
        idle();
        assertHoldOpensRobotList(lost);
    }

    @Test
    public void leavingTheScreenEndsItsMovingHints() {
        ActivityController<AsrControlActivity> controller = open(null);
        View hintTwo = controller.get().findViewById(R.id.asr_hint_two_ll);
        controller.pause().stop().destroy();
        // Seventy seconds pass after destroy, and the second hint must still be INVISIBLE, so
        // nothing the screen scheduled shows it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertEquals(View.INVISIBLE, hintTwo.getVisibility());
    }
}
