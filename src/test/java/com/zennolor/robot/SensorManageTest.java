/*
 * Robolectric tests for the settings screen's sensor tab and language switch. openSensorTab shows
 * the sensor fragment synchronously and clears started services, so only services started by the
 * test are seen. The application's live device map is shared with the fragment, so entries the
 * test puts in show up at the next refresh. The tests check the six-second refresh, offlining a
 * sensor through the write service, language-dependent sensor names, and switching launcher
 * aliases with a delayed restart.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/** Sensors and language. */
@RunWith(RobolectricTestRunner.class)
public class SensorManageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's own map, not a copy, so puts and removals here and in the fragment are
     * seen by both sides.
     */
    private final Map<String, String> sensors = ((RobotApplication) app).getBleSensorDeviceMap();

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SettingsActivity openSensorTab() {
        // Clicks the sensor tab, then runs pending fragment transactions and due looper tasks so
        // the fragment's views exist right away.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.sensor_manage).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        idleFor(0);
        // Services started during setup are dropped, so getNextStartedService later returns only
        // what the tap started.
        shadowOf(app).clearStartedServices();
        return settings;
    }

    private static void tapRow(ListView list, int position) {
        // A real row view is built from the adapter and passed with its position, as the list
        // would pass it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void sensorListRefreshesEverySixSecondsAndATapOfflinesTheSensor() {
        SettingsActivity settings = openSensorTab();
        ListView list = settings.findViewById(R.id.list_view);
        View language = settings.findViewById(R.id.language_rl);
        // With an empty map the list is hidden and the language panel shows in its place.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, language.getVisibility());

        sensors.put("0A1B2C", "03");
        // The entry added after the tab opened is not shown at 5.9 s but is at 6.0 s, so the list
        // refreshes 6000 ms after the tab opens.
        idleFor(5900);
        assertEquals(View.GONE, list.getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, language.getVisibility());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0A1B2C", ((TextView) row.findViewById(R.id.sensor_id)).getText().toString());
        assertEquals(((RobotApplication) app).getBleSensorTypeToName().get("03"),
                ((TextView) row.findViewById(R.id.sensor_name)).getText().toString());

        tapRow(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.confirm_offline_sensor), shadowOf(dialog).getMessage().toString());
        // Declining keeps the sensor in the map and starts no service.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(dialog.isShowing());
        assertTrue(sensors.containsKey("0A1B2C"));
        assertNull(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent("amarino.intent.action.ACTION_CONNECTED_DEVICES")
                .putExtra("amarino.intent.extra.DEVICE_STATE", true));
        // The connected-devices broadcast with DEVICE_STATE true is delivered first, so the
        // confirmed offline then starts the write service.
        idleFor(0);
        tapRow(list, 0);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // The write goes out as a "command.write.data" service intent carrying the message in
        // mWriteMsg; the map is then empty, and the view falls back to the language panel.
        Intent write = shadowOf(app).getNextStartedService();
        assertEquals("command.write.data", write.getAction());
        assertEquals("FF020009030A1B2C0203070100", write.getStringExtra("mWriteMsg"));
        assertTrue(sensors.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, language.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void offlineConfirmedAfterLeavingAndReturningToThePage() {
        // The sensor is in the map before setup, so it is listed as soon as the tab loads, with no
        // wait for the refresh.
        sensors.put("0A1B2C", "03");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        settings.findViewById(R.id.sensor_manage).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        idleFor(0);
        ListView list = settings.findViewById(R.id.list_view);
        tapRow(list, 0);
        // Pausing and resuming while the dialog is open must not lose it: confirming afterwards
        // still empties the map and the list.
        controller.pause().resume();
        idleFor(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertTrue(sensors.isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void sensorNamesFollowTheStoredLanguage() {
        RobotApplication robot = (RobotApplication) app;
        // Without a stored language flag the names are Chinese; the flag is read in onCreate, so
        // it has to run again before the English name appears.
        assertEquals("触摸传感器", robot.getBleSensorTypeToName().get("03"));
        app.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).edit().putBoolean("language", true).commit();
        robot.onCreate();
        assertEquals("Touch sensor", robot.getBleSensorTypeToName().get("03"));
    }

    private int enabledState(String component) {
        // Builds the component name by appending the suffix to the package name, to read the
        // enabled state of a launcher entry.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.zennolor.robot" + component));
    }

    @Test
    public void languageSwitchStoresItSwapsTheLauncherAliasAndRestartsAfterTwentySeconds() {
        SettingsActivity settings = openSensorTab();
        // Picking Chinese while Chinese is already in effect shows no dialog and stores no flag.
        settings.findViewById(R.id.language_chinese_iv).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(settings.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).contains("language"));

        // Picking English stores true, disables IndexActivity, enables RoundActivity and shows a
        // wait dialog.
        settings.findViewById(R.id.language_english_iv).performClick();
        assertTrue(settings.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getBoolean("language", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(".IndexActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(".RoundActivity"));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // No restart at 19.9 s; at 20.0 s the dialog is dismissed, IndexActivity starts with
        // CLEAR_TOP and NEW_TASK, and settings finishes.
        idleFor(19900);
        assertNull(shadowOf(settings).getNextStartedActivity());
        idleFor(100);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertFalse(wait.isShowing());
        assertEquals(IndexActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        assertTrue(settings.isFinishing());

        // Switching back on a fresh screen stores false and swaps the two entries back.
        SettingsActivity again = openSensorTab();
        again.findViewById(R.id.language_chinese_iv).performClick();
        assertFalse(again.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getBoolean("language", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enabledState(".IndexActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(".RoundActivity"));
    }
}
