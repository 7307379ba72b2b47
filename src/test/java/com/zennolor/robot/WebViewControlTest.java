/*
 * Tests WebViewControlActivity through the object its WebView exposes as webviewJsInterface. The
 * tests call that object directly, as the page would, and read the last loaded URL and last
 * evaluated script from the WebView shadow. page_type 999 opens the remote-control page and 1000
 * opens the programming page. Robot traffic is checked through RobotBroadcasts: writes() is called
 * once after connecting so later calls return only the writes of the step under test, and frame()
 * feeds incoming data. Saved works are read back with ScratchDbAdapter, and the sensor tests fill
 * the application's BLE sensor map, which the activity consults.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Picture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.zennolor.robot.entity.ScratchItem;
import com.zennolor.robot.sqlite.ScratchDbAdapter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Remote control and block programming: WebViewControlActivity and its page interface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WebViewControlTest.SnapshotWebView.class)
public class WebViewControlTest {

    /** Robolectric's WebView draws nothing; a real one gives a picture of the page to save. */
    @Implements(WebView.class)
    public static class SnapshotWebView extends ShadowWebView {
        @Implementation
        protected Picture capturePicture() {
            Picture picture = new Picture();
            // The fixed 80 by 60 blue picture gives the save path a non-empty image to encode as
            // the work's snapshot.
            picture.beginRecording(80, 60).drawColor(Color.BLUE);
            picture.endRecording();
            return picture;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's own map, which the activity also reads; tests put sensor ids with their
     * types here as if they had been found, and check it after frames arrive.
     */
    private final Map<String, String> sensors = ((RobotApplication) app).getBleSensorDeviceMap();

    private static void idleFor(long ms) {
        // With 0 this runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ActivityController<WebViewControlActivity> open(int pageType) {
        // page_type picks the page: 999 loads the remote-control htm and 1000 the programming htm,
        // as asserted in the tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewControlActivity.class)
                .putExtra("page_type", pageType);
        return Robolectric.buildActivity(WebViewControlActivity.class, intent).setup();
    }

    private static ShadowWebView page(WebViewControlActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The object the page calls as webviewJsInterface. */
    private static JavaScriptDirectInterface pageInterface(WebViewControlActivity activity) {
        return (JavaScriptDirectInterface) page(activity).getJavascriptInterface("webviewJsInterface");
    }

    private static String lastScript(WebViewControlActivity activity) {
        return page(activity).getLastEvaluatedJavascript();
    }

    /** The page that was loaded, which must be among the app's assets. */
    private String loadedPage(WebViewControlActivity activity) throws Exception {
        String url = page(activity).getLastLoadedUrl();
        // The file URL is mapped back to an asset path, and its first byte must be positive, so a
        // missing or empty asset fails the test.
        try (InputStream in = app.getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(in.read() > 0);
        }
        return url;
    }

    private static void english(boolean on) {
        // The activity chooses the English page when the language flag is true; commit writes it
        // synchronously before the next open.
        RuntimeEnvironment.getApplication().getSharedPreferences("kidsrobot", Context.MODE_PRIVATE)
                .edit().putBoolean("language", on).commit();
    }

    /** Saves through the page interface and waits for SaveWorkTask to finish. */
    private static void saveWork(WebViewControlActivity activity, String id, String name, String img) throws Exception {
        pageInterface(activity).saveWork(id, name, "[[0,1]]", img);
        View saving = activity.findViewById(R.id.save_working_layout);
        // SaveWorkTask finishes off the main thread while the saving overlay is visible; each pass
        // sleeps 20 ms of real time and drains the looper so the completion can run, giving up
        // after 200 passes, about 4 seconds.
        for (int i = 0; i < 200 && saving.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            idleFor(0);
        }
        assertEquals(View.GONE, saving.getVisibility());
    }

    private List<ScratchItem> works() {
        // A new adapter reads what the activity's task stored, and is closed straight away.
        ScratchDbAdapter db = new ScratchDbAdapter(app).open();
        List<ScratchItem> all = db.fetchAllScratch();
        db.close();
        return all;
    }

    @Test
    public void remoteControlPageDrivesTheRobotAndFollowsTheTilt() throws Exception {
        english(true);
        WebViewControlActivity english = open(999).get();
        assertEquals("file:///android_asset/txbot/model_yd_en.htm", loadedPage(english));
        // The flag is read when an activity opens, so it is cleared before the second open to load
        // the Chinese page.
        english(false);
        // Added before opening, so the activity finds a gravity sensor to listen to.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        WebViewControlActivity control = open(999).get();
        assertEquals("file:///android_asset/txbot/model_yd.htm", loadedPage(control));

        RobotBroadcasts.connected(true);
        // Drains the writes made so far, so the next assertion sees only this call.
        RobotBroadcasts.writes();
        pageInterface(control).writeBluetoothData("FF011302FFFF");
        assertEquals(List.of("FF011302FFFF"), RobotBroadcasts.writes());

        SensorManager sensorManager = control.getSystemService(SensorManager.class);
        // A gravity reading of (0, -6, 7) must reach the page as ball direction 3.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY))
                .setValues(new float[]{0f, -6f, 7f}).build());
        assertEquals("javascript:doBallDirection(3);", lastScript(control));

        // help from the remote-control page passes control true; from the programming page it
        // passes false.
        pageInterface(control).help();
        Intent help = shadowOf(control).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("control", false));
    }

    @Test
    public void driveWithoutTheRobotOpensTheRobotListOnceInFiveSeconds() {
        WebViewControlActivity control = open(999).get();
        // Clears what setup started, so only the effects of the writes below are counted.
        shadowOf(control).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();

        // Two writes with no connected robot: nothing is sent, and the robot list opens once, not
        // once per write.
        pageInterface(control).writeBluetoothData("FF011302FFFF");
        pageInterface(control).writeBluetoothData("FF010900");
        idleFor(20);
        assertTrue(RobotBroadcasts.writes().isEmpty());
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(control).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(control).getNextStartedActivity());
    }

    @Test
    public void programmingPageSavesANewWorkWithItsSnapshot() throws Exception {
        WebViewControlActivity programming = open(1000).get();
        assertEquals("file:///android_asset/txbot/model_bc.htm", loadedPage(programming));
        // The example list code must parse as a JSON array of seven entries.
        assertEquals(7, new JSONArray(pageInterface(programming).getScratchExampleListCode()).length());

        // An empty id asks for a new work, and an empty image makes the activity take its own
        // snapshot from the WebView.
        saveWork(programming, "", "mine", "");
        List<ScratchItem> saved = works();
        assertEquals(1, saved.size());
        assertEquals("mine", saved.get(0).getName());
        assertEquals("[[0,1]]", saved.get(0).getContent());
        // The snapshot file must be a JPEG, whose first two bytes are FF D8.
        try (InputStream jpeg = new FileInputStream(saved.get(0).getImg_url())) {
            assertEquals(0xFF, jpeg.read());
            assertEquals(0xD8, jpeg.read());
        }
        // Success reaches the page as ShowTips with the add message.
        assertEquals("javascript:ShowTips('" + programming.getString(R.string.scratch_add_success) + "');",
                lastScript(programming));
    }

    @Test
    public void savingWithAnIdUpdatesTheWorkAndTheThirtyFirstIsRefused() throws Exception {
        WebViewControlActivity programming = open(1000).get();
        saveWork(programming, "", "first", "");
        ScratchItem first = works().get(0);
        // Saving with the stored id and image path updates that row instead of adding one, and the
        // image file is kept.
        saveWork(programming, "" + first.getId(), "renamed", first.getImg_url());
        assertEquals(1, works().size());
        assertEquals("renamed", works().get(0).getName());
        assertTrue(new File(first.getImg_url()).isFile());
        assertEquals("javascript:ShowTips('" + programming.getString(R.string.scratch_update_success) + "');",
                lastScript(programming));

        ScratchDbAdapter db = new ScratchDbAdapter(app).open();
        // Twenty-nine rows go straight into the database, making thirty with the first.
        for (int i = 1; i < 30; i++) {
            db.addScratch(new ScratchItem("work" + i, "[]", "", null));
        }
        db.close();
        // A thirty-first new work is refused: the count stays at 30 and an alert shows the
        // overflow message.
        saveWork(programming, "", "one too many", "");
        assertEquals(30, works().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(programming.getString(R.string.scratch_history_overflow),
                shadowOf(dialog).getMessage().toString());
        // The positive button opens the history list in edit mode; onEditMode travels as the
        // string "true".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        Intent history = shadowOf(programming).getNextStartedActivity();
        assertEquals(ScratchProjectListActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("true", history.getStringExtra("onEditMode"));

        // With thirty stored, a saved work is still updated in place.
        saveWork(programming, "" + first.getId(), "full", first.getImg_url());
        assertEquals(30, works().size());
        // The row is matched by id, so the assertion does not rely on the list order.
        assertTrue(works().stream().anyMatch(work -> work.getId() == first.getId() && work.getName().equals("full")));
    }

    @Test
    public void examplesHistoryAndHelpOpenFromThePage() {
        WebViewControlActivity programming = open(1000).get();
        shadowOf(programming).clearNextStartedActivities();
        pageInterface(programming).openScratchExampleListActivity();
        pageInterface(programming).openScratchProjectListActivity();
        pageInterface(programming).help();
        // Started activities come back most recent first: help, then the project list, then the
        // example list, the reverse of the calls.
        Intent help = shadowOf(programming).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertFalse(help.getBooleanExtra("control", true));
        assertEquals(ScratchProjectListActivity.class.getName(),
                shadowOf(programming).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ScratchExampleListActivity.class.getName(),
                shadowOf(programming).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sensorReadWithoutTheSensorAsksThePageToSearchAndRestartsOnceItIsOnline() {
        WebViewControlActivity programming = open(1000).get();
        RobotBroadcasts.connected(true);
        RobotBroadcasts.writes();

        // No type-05 sensor is in the map yet, so the read fails back to the page at once.
        pageInterface(programming).readBluetoothData("05");
        assertEquals("javascript:parseBluetoothDataFailRet();", lastScript(programming));
        pageInterface(programming).showSensorSearch();
        View search = programming.findViewById(R.id.sensor_tips_layout);
        assertEquals(View.VISIBLE, search.getVisibility());

        // The two frames differ only in 06 versus 05 after the id; only the 05 frame registers
        // A1B2C3 as type 05 and is echoed to the robot with the prefix FF0200.
        RobotBroadcasts.frame("0803A1B2C30206040100");
        assertFalse(sensors.containsKey("A1B2C3"));
        assertTrue(RobotBroadcasts.writes().isEmpty());
        RobotBroadcasts.frame("0803A1B2C30205040100");
        assertEquals("05", sensors.get("A1B2C3"));
        assertEquals(List.of("FF02000803A1B2C30205040100"), RobotBroadcasts.writes());
        // A second later the search overlay hides and the page's start() is called.
        idleFor(1000);
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("javascript:start();", lastScript(programming));
    }

    @Test
    public void sensorBlocksWriteToTheSensorOfTheirTypeAndItsDataReachesThePage() {
        WebViewControlActivity programming = open(1000).get();
        RobotBroadcasts.connected(true);
        RobotBroadcasts.writes();
        // Four sensors with types 01, 02, 05 and 04; each block writes to the id registered for
        // its type.
        sensors.put("00000A", "01");
        sensors.put("00000B", "02");
        sensors.put("00000C", "05");
        sensors.put("00000D", "04");
        JavaScriptDirectInterface js = pageInterface(programming);

        js.writeBluetoothLedData("0F0!y");
        js.writeBluetoothLedData("F00!n");
        js.readBluetoothData("05");
        js.readBluetoothData("05");
        js.readBluetoothData("04");
        js.readBluetoothData("00");
        js.writeBluetoothAudioData("3");
        // Expected in call order: two LED writes to the type-01 sensor, one command to the type-05
        // sensor (the repeated read of 05 adds nothing), FF0F00 for the read of 04, FF0C00 for the
        // read of 00, then the audio write to the type-02 sensor.
        assertEquals(List.of("FF02001403" + "00000A0201" + "01080128282828282800",
                "FF02000A03" + "00000A0201" + "01020203",
                "FF02000803" + "00000C0205" + "0200",
                "FF0F00", "FF0C00",
                "FF02000903" + "00000B0202" + "010104"), RobotBroadcasts.writes());

        // A reply from the type-05 sensor reaches the page as the string 0512.
        RobotBroadcasts.frame("0903" + "00000C0205" + "0212");
        assertEquals("javascript:parseBluetoothDataRet(\"0512\");", lastScript(programming));
        // A reply from the type-02 sensor with a different tail is reported as a failure, and that
        // sensor is dropped from the map.
        RobotBroadcasts.frame("0803" + "00000B0202" + "0700");
        assertEquals("javascript:parseBluetoothDataFailRet();", lastScript(programming));
        assertFalse(sensors.containsKey("00000B"));
    }

    @Test
    public void sensorWaitAfterAnLedBlockStartsThatSensorOnce() {
        WebViewControlActivity programming = open(1000).get();
        RobotBroadcasts.connected(true);
        RobotBroadcasts.writes();
        sensors.put("00000A", "01");
        sensors.put("00000C", "05");
        JavaScriptDirectInterface js = pageInterface(programming);

        js.writeBluetoothLedData("00F!y");
        js.readBluetoothData("05");
        js.readBluetoothData("05");
        // A different LED argument changes only the tail of the LED write; the first read of 05
        // sends one command and the repeat sends none.
        assertEquals(List.of("FF02001403" + "00000A0201" + "01080138383838383800",
                "FF02000803" + "00000C0205" + "0200"), RobotBroadcasts.writes());
    }

    @Test
    public void newIntentOpensAnExampleOrASavedWorkAndBackReturnsToTheOwnWork() {
        ActivityController<WebViewControlActivity> controller = open(1000);
        WebViewControlActivity programming = controller.get();

        // A new intent with page_type 3 asks the page to open task work 3.
        controller.newIntent(new Intent(app, WebViewControlActivity.class).putExtra("page_type", 3));
        assertEquals("javascript:openTaskWorkRet(3);", lastScript(programming));
        controller.newIntent(new Intent(app, WebViewControlActivity.class).putExtra("page_type", 100)
                .putExtra("projectId", "4").putExtra("projectName", "mine")
                .putExtra("projectContent", "[[0,1]]").putExtra("projectImg", "/a.jpg"));
        // The saved-work extras are passed as quoted JSON strings, so / becomes \/ and quotes
        // inside the name are escaped.
        assertEquals("javascript:openHistoryWorkRet(\"4\", \"mine\", \"[[0,1]]\", \"\\/a.jpg\");", lastScript(programming));
        controller.newIntent(new Intent(app, WebViewControlActivity.class).putExtra("page_type", 100)
                .putExtra("projectId", "5").putExtra("projectName", "my \"car\"")
                .putExtra("projectContent", "[]").putExtra("projectImg", "b.jpg"));
        assertEquals("javascript:openHistoryWorkRet(\"5\", \"my \\\"car\\\"\", \"[]\", \"b.jpg\");", lastScript(programming));

        // After a saved work was opened, the first back reloads the page's own work instead of
        // leaving, and the second back finishes the activity.
        programming.onBackPressed();
        assertEquals("javascript:reloadWorkRet();", lastScript(programming));
        assertFalse(programming.isFinishing());
        programming.onBackPressed();
        assertTrue(programming.isFinishing());
    }
}
