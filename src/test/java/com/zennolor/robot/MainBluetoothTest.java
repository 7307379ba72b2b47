/*
 * Tests how the main screen reacts to robot events through the RobotBroadcasts helpers. Power
 * reports drive the low-power alert, and connected plus the connection-failed broadcast drive the
 * connect button and the shutdown path. Sensor frames prune the application's sensor map. main
 * clears started activities and calls writes() after set-up, so each test's write and start checks
 * cover what the test itself did.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.zennolor.robot.RobotBroadcasts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/** Main screen: low power alert, shutdown when connected, sensor offline frames. */
@RunWith(RobolectricTestRunner.class)
public class MainBluetoothTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        writes();
        return main;
    }

    @Test
    public void lowPowerAlertsAtTenOrBelowOnlyWhenLower() {
        main();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        power(11);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 10 is the first level here that raises the alert; 11 did not.
        power(10);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(app.getString(R.string.dialog_low_power), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());

        // After dismissal, a repeated 10 and a rise to 12 keep the alert hidden, while the drop to
        // 7 shows it again.
        power(10);
        power(12);
        assertFalse(alert.isShowing());
        power(7);
        assertTrue(alert.isShowing());
        // The same dialog object is shown again rather than a new one being built.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void connectedShutDownAsksThenWritesOnConfirmOnly() {
        MainActivity main = main();
        TextView button = main.findViewById(R.id.btn_bluethooth);
        connected(true);
        // The connected state switches the button to the path_per600 drawable.
        assertEquals(R.drawable.path_per600, shadowOf(button.getBackground()).getCreatedFromResId());

        main.shutDown(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(R.string.dialog_shutdown_message), shadowOf(ask).getMessage().toString());
        // Showing the question alone writes nothing.
        assertTrue(writes().isEmpty());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(writes().isEmpty());

        main.shutDown(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the positive button writes the shutdown code, and it starts no screen.
        assertEquals("[FF012C00]", writes().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // A failed connection resets the icon only; a disconnected state opens the robot list.
        send(new Intent("amarino.intent.action.CONNECTION_FAILED"));
        assertEquals(R.drawable.btn_add, shadowOf(button.getBackground()).getCreatedFromResId());
        connected(false);
        main.shutDown(null);
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(writes().isEmpty());
    }

    @Test
    public void sensorOfflineFramesLeaveTheMapAndAreAcknowledged() {
        main();
        RobotApplication robot = (RobotApplication) app;
        // The keys are the addresses that appear inside the frames below.
        robot.getBleSensorDeviceMap().put("A1B2C3", "04");
        robot.getBleSensorDeviceMap().put("D4E5F6", "02");

        String offline = "FF02A1B2C302040701";
        frame(offline);
        assertFalse(robot.getBleSensorDeviceMap().containsKey("A1B2C3"));
        // The reply is FF0200 followed by the whole received frame.
        assertEquals("[FF0200" + offline + "]", writes().toString());

        String lost = "FF02D4E5F6020206";
        frame(lost);
        // The second, shorter frame also removes its key and is answered the same way.
        assertFalse(robot.getBleSensorDeviceMap().containsKey("D4E5F6"));
        assertEquals("[FF0200" + lost + "]", writes().toString());

        // Other commands and short frames change nothing and are not answered.
        robot.getBleSensorDeviceMap().put("A1B2C3", "04");
        frame("FF02A1B2C3020404");
        frame("FF02A1B2C30207");
        assertTrue(robot.getBleSensorDeviceMap().containsKey("A1B2C3"));
        assertTrue(writes().isEmpty());
    }
}
