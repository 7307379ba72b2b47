/*
 * Drives the developer console in the settings screen's about tab. about opens the tab, raw feeds
 * in device frames and type enters codes. The tests then read back the console text, toasts,
 * started activities and writes(). The console unlocks only on the fourth tap of show_tips and
 * closes again when the tab is left, so tests that use it tap four times first.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zennolor.robot.RobotBroadcasts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Developer console in the about tab. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperConsoleTest {

    /**
     * Cast to RobotApplication where the tests read isDevOpen.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity about() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.about_us).performClick();
        // Runs the fragment switch now, so the about tab's views can be found by id.
        settings.getSupportFragmentManager().executePendingTransactions();
        idle();
        // The result is unused here, so that the later writes() checks are meant to show only what
        // typing caused.
        writes();
        return settings;
    }

    private void idle() {
        // Advances the main looper by 20 ms and runs whatever becomes due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void raw(String data) {
        // Wraps the hex string in the action and extra key used for raw device data and hands it
        // to send.
        send(new Intent("com.example.bluetooth.le.ACTION_DATA_DEV")
                .putExtra("com.example.bluetooth.le.ACTION_EXTRA_DATA", data));
    }

    private void tapTips(SettingsActivity settings, int times) {
        for (int i = 0; i < times; i++) {
            settings.findViewById(R.id.show_tips).performClick();
        }
        idle();
    }

    private void type(SettingsActivity settings, String code) {
        ((TextView) settings.findViewById(R.id.input_code)).setText(code);
        settings.findViewById(R.id.send_btn).performClick();
        idle();
    }

    private String console(SettingsActivity settings) {
        return ((TextView) settings.findViewById(R.id.show_console)).getText().toString();
    }

    @Test
    public void fourthTapOpensConsoleThatShowsRawFrames() {
        SettingsActivity settings = about();
        View dev = settings.findViewById(R.id.dev_layout);
        raw("AA55000101");
        tapTips(settings, 3);
        // Three taps leave the console hidden and only show the confirm_open_dev toast with
        // argument 1.
        assertEquals(View.GONE, dev.getVisibility());
        assertEquals(settings.getString(R.string.confirm_open_dev, "1"), ShadowToast.getTextOfLatestToast());
        assertFalse(((RobotApplication) app).isDevOpen());

        tapTips(settings, 1);
        assertEquals(View.VISIBLE, dev.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.show_tips).getVisibility());
        assertTrue(((RobotApplication) app).isDevOpen());
        // The frame sent before unlocking is not kept, so the console starts empty.
        assertEquals("", console(settings));

        raw("AA55000202");
        raw("AA55000303");
        // Each frame is appended on its own line, in arrival order.
        assertEquals("AA55000202\nAA55000303\n", console(settings));

        // Leaving the tab closes developer mode again.
        settings.findViewById(R.id.audio_manage).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        assertFalse(((RobotApplication) app).isDevOpen());
    }

    @Test
    public void checkedHexIsWrittenAndEchoedOnlyWhenConnected() {
        SettingsActivity settings = about();
        connected(true);
        tapTips(settings, 4);
        // Drops activities started so far, so the later null check covers only the typed codes.
        shadowOf(settings).clearNextStartedActivities();

        // The state sent before unlocking is taken.
        type(settings, " FF011B00 ");
        // Surrounding spaces are trimmed before the code is written and echoed to the console.
        assertEquals("[FF011B00]", writes().toString());
        assertEquals("FF011B00\n", console(settings));

        type(settings, "FF0G");
        // A non-hex character is refused with a toast, and the input field is cleared.
        assertEquals(settings.getString(R.string.input_code_invalidate), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) settings.findViewById(R.id.input_code)).getText().toString());
        // Empty input writes nothing, echoes nothing and starts no activity.
        type(settings, "");
        assertTrue(writes().isEmpty());
        assertEquals("FF011B00\n", console(settings));
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Not connected: the robot list opens instead.
        connected(false);
        type(settings, "FF011B00");
        assertTrue(writes().isEmpty());
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksOpenAgreementAndPolicy() {
        SettingsActivity settings = about();
        settings.findViewById(R.id.start_user).performClick();
        // The user link sends privacy=true and the policy link sends false. Each default passed to
        // getBooleanExtra is the opposite value, so the extra has to be set explicitly.
        Intent user = shadowOf(settings).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), user.getComponent().getClassName());
        assertTrue(user.getBooleanExtra("privacy", false));

        settings.findViewById(R.id.start_privacy).performClick();
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), policy.getComponent().getClassName());
        assertFalse(policy.getBooleanExtra("privacy", true));
    }
}
