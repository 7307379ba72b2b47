/*
 * Robolectric tests for the settings screen's tabs and its sound switch. tab clicks a tab, runs
 * the fragment transaction, checks the tab is selected and returns the fragment class shown in the
 * container. playersFor counts the MediaPlayer objects one playAudio call creates on the
 * application's executor, and the audio test compares these counts before and after toggling the
 * stored audio setting.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zennolor.robot.fragment.AboutUsFragment;
import com.zennolor.robot.fragment.AudioManageFragment;
import com.zennolor.robot.fragment.CheckUpdateFragment;
import com.zennolor.robot.fragment.PowerShowFragment;
import com.zennolor.robot.fragment.SensorManageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Settings tabs, sound effects. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAudioTest {

    /**
     * executePendingTransactions makes the fragment replacement happen now, so findFragmentById
     * already returns the new tab's fragment.
     */
    private Class<?> tab(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        settings.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = settings.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(settings.findViewById(id).isSelected());
        return shown.getClass();
    }

    @Test
    public void eachTabShowsItsFragmentAndAddOnlyOnSensors() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The add button is visible only while the sensor tab is shown and is hidden again on
        // every other tab.
        View add = settings.findViewById(R.id.add_device_btn);
        assertEquals(SensorManageFragment.class, tab(settings, R.id.sensor_manage));
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(AudioManageFragment.class, tab(settings, R.id.audio_manage));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(PowerShowFragment.class, tab(settings, R.id.power_show));
        assertEquals(CheckUpdateFragment.class, tab(settings, R.id.check_update));
        assertEquals(AboutUsFragment.class, tab(settings, R.id.about_us));
        assertEquals(View.GONE, add.getVisibility());
    }

    private int playersFor(String sound) throws Exception {
        RobotApplication app = (RobotApplication) RuntimeEnvironment.getApplication();
        // The blocking get() waits until the executor has run this empty task; on an executor that
        // runs tasks in order, playback queued earlier is then done and is not counted.
        app.mExecutorService.submit(() -> { }).get();
        final List<Object> created = new ArrayList<>();
        // Setting the listener replaces any earlier one, so each call counts only the players
        // created from here on.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        app.playAudio(sound);
        // Waiting on a second empty task lets the playAudio work queued just before it finish
        // before counting.
        app.mExecutorService.submit(() -> { }).get();
        return created.size();
    }

    @Test
    public void audioSwitchMutesListedSoundsOnly() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.audio_btn).performClick();
        assertEquals(0, settings.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getInt("audio_control", -1));
        assertEquals(0, playersFor("click.mp3"));
        assertEquals(1, playersFor("daxiang.mp3"));

        settings.findViewById(R.id.audio_btn).performClick();
        assertEquals(1, settings.getSharedPreferences("kidsrobot", Context.MODE_PRIVATE).getInt("audio_control", -1));
        assertEquals(1, playersFor("click.mp3"));
    }
}
