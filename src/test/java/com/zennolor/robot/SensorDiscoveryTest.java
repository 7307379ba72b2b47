/*
 * Robolectric tests for the add-sensor screen, driven through the broadcast helpers imported from
 * RobotBroadcasts. discovery builds the activity, and tap clicks the first list row and answers
 * the confirm dialog with the given button. Broadcast frames fill the list, connected sets the
 * robot state, and writes returns what was written to the robot. Together these check
 * duplicate-free listing, the write and map update on confirm, and the fallback to the robot list
 * when no robot is connected.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zennolor.robot.RobotBroadcasts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Add a sensor. */
@RunWith(RobolectricTestRunner.class)
public class SensorDiscoveryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SensorDiscoveryActivity discovery() {
        // writes() is read once right after setup, before any frame is sent, so later checks only
        // look at writes made by the test.
        SensorDiscoveryActivity activity = Robolectric.buildActivity(SensorDiscoveryActivity.class).setup().get();
        writes();
        return activity;
    }

    private void tap(SensorDiscoveryActivity activity, int which) {
        // Always clicks position 0 with a null view; which names the dialog button to press.
        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must be the add-sensor confirmation, or the tap went somewhere else.
        assertEquals(activity.getString(R.string.confirm_add_sensor), shadowOf(confirm).getMessage().toString());
        confirm.getButton(which).performClick();
        // Advancing the clock 20 ms runs the work the button posts, so its effects can be checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * The same frame sent twice gives one row, and the other two frames add none, so exactly one
     * row with id A1B2C3 is listed; its name comes from the type-to-name map under key "04".
     */
    @Test
    public void listsEachOnlineSensorOnce() {
        SensorDiscoveryActivity activity = discovery();
        frame("FF02A1B2C3020404");
        frame("FF02A1B2C3020404");
        frame("FF02D4E5F6020307");
        frame("FF02D4E5F60204");

        ListAdapter adapter = activity.getListAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.light_searching).getVisibility());
        View row = adapter.getView(0, null, activity.getListView());
        assertEquals("A1B2C3", ((TextView) row.findViewById(R.id.sensor_id)).getText().toString());
        assertEquals(((RobotApplication) app).getBleSensorTypeToName().get("04"),
                ((TextView) row.findViewById(R.id.sensor_name)).getText().toString());
    }

    /**
     * The sensor is only added after a positive answer: the negative button writes nothing and
     * keeps the screen open.
     */
    @Test
    public void confirmedTapWritesAddsToMapAndReturnsOk() {
        SensorDiscoveryActivity activity = discovery();
        connected(true);
        frame("FF02A1B2C3020304");

        tap(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(writes().isEmpty());
        assertFalse(activity.isFinishing());

        tap(activity, DialogInterface.BUTTON_POSITIVE);
        // A confirmed add writes exactly one message, records A1B2C3 with type "03" in the device
        // map, and finishes with RESULT_OK without starting another activity.
        assertEquals("[FF02000903A1B2C30203040100]", writes().toString());
        assertEquals("03", ((RobotApplication) app).getBleSensorDeviceMap().get("A1B2C3"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * With no robot connected the screen opens the robot list; a later CONNECTION_FAILED broadcast
     * does not open it a second time, and a confirmed add writes nothing.
     */
    @Test
    public void withoutRobotOpensRobotListOnceAndWritesNothing() {
        SensorDiscoveryActivity activity = discovery();
        connected(false);
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        send(new Intent("amarino.intent.action.CONNECTION_FAILED"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        frame("FF02A1B2C3020304");
        tap(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(writes().isEmpty());
    }
}
