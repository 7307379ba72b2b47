/*
 * Covers the launch screen's consent dialog and its delayed start, the agreement screen's texts,
 * and the main menu's tiles, back handling and permission result. Consent and language flags live
 * in the kidsrobot preferences reached through prefs. Tests set those flags before building an
 * activity and read privacy afterwards to see what the dialog stored. Started activities come from
 * the Robolectric shadow queue, which returns them in the order they were started.
 */
package com.zennolor.robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Consent and launch, agreement texts, main menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndMenuTest {

    /**
     * The preferences file that holds the privacy and language flags the assertions below rely on.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("kidsrobot", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchAgreeStoresPrivacyAndOpensMain() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no stored consent, set-up shows the privacy dialog at once.
        assertTrue(dialog.isShowing());
        assertEquals("《用户协议》和《隐私政策》",
                ((TextView) dialog.findViewById(R.id.dialog_privacy_title)).getText().toString());
        // The launch also stores a positive screen width on the application.
        assertTrue(((RobotApplication) index.getApplication()).getBigWidth() > 0);

        dialog.findViewById(R.id.iv_confirm).performClick();
        // Agreeing stores privacy=true, starts MainActivity and finishes the launch screen.
        assertTrue(prefs().getBoolean("privacy", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());
    }

    @Test
    public void disagreeClosesAndStoresNothing() {
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_cancel).performClick();
        assertTrue(index.isFinishing());
        // Uses contains rather than getBoolean, so even a stored false would fail the test.
        assertFalse(prefs().contains("privacy"));
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void laterLaunchOpensMainAfterTwoSeconds() {
        prefs().edit().putBoolean("privacy", true).commit();
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing has started at 1900 ms, and the start has happened by 2100 ms in total, which
        // pins the delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(index).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(),
                shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void englishConsentLinksOpenTheDocumentTheyName() {
        // language=true selects the English texts.
        prefs().edit().putBoolean("language", true).commit();
        Activity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_privacy_content);
        // The dialog content is spanned text that holds the clickable links.
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            String title = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            // Each click must start an activity whose privacy extra is true exactly when the link
            // text contains "user license agreement". The link text doubles as the failure
            // message.
            link.onClick(content);
            boolean userAgreement = shadowOf(index).getNextStartedActivity().getBooleanExtra("privacy", false);
            assertEquals(title, title.contains("user license agreement"), userAgreement);
        }
    }

    /**
     * Returns the agreement screen's title and body for the given privacy extra, in whatever
     * language is stored when it is called.
     */
    private String[] privacyTexts(boolean user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)
                .putExtra("privacy", user);
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        return new String[]{((TextView) activity.findViewById(R.id.privacy_title)).getText().toString(),
                ((TextView) activity.findViewById(R.id.privacy_text)).getText().toString()};
    }

    @Test
    public void privacyScreenShowsDocumentByExtraAndLanguage() {
        String[] user = privacyTexts(true);
        String[] policy = privacyTexts(false);
        // No language flag is stored yet, so the expected title is the Chinese one.
        assertEquals("用户协议", user[0]);
        assertFalse(user[1].equals(policy[1]));
        assertFalse(user[0].equals(policy[0]));

        prefs().edit().putBoolean("language", true).commit();
        String[] userEn = privacyTexts(true);
        // Switching the language changes both the title and the body of the user agreement.
        assertFalse(userEn[0].equals(user[0]));
        assertFalse(userEn[1].equals(user[1]));
    }

    private String tileTarget(MainActivity main, int id) {
        main.findViewById(id).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Gives the short class name plus page_type, with -1 when the extra is absent, e.g.
        // .AsrControlActivity:-1.
        return next.getComponent().getShortClassName() + ":" + next.getIntExtra("page_type", -1);
    }

    @Test
    public void mainTilesOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops anything set-up started, so each getNextStartedActivity below returns the activity
        // from that click.
        shadowOf(main).clearNextStartedActivities();
        assertEquals(".WebViewControlActivity:999", tileTarget(main, R.id.pager_main_control_ll));
        assertEquals(".WebViewControlActivity:1000", tileTarget(main, R.id.pager_main_programme_ll));
        assertEquals(".AsrControlActivity:-1", tileTarget(main, R.id.pager_main_voice_ll));
        assertEquals(".PathControlActivity:-1", tileTarget(main, R.id.pager_main_path_ll));
        assertEquals(".SettingsActivity:-1", tileTarget(main, R.id.setting_iv));
        assertEquals(".DeviceMainBLEActivity:-1", tileTarget(main, R.id.btn_bluethooth));

        // No connection is set in this test, so shutting down opens the robot list instead.
        main.shutDown(null);
        assertEquals(DeviceMainBLEActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interruptedPermissionRequestKeepsTheMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android reports an interrupted permission request with empty arrays, and the menu must
        // stay open.
        main.onRequestPermissionsResult(110, new String[0], new int[0]);
        assertFalse(main.isFinishing());
    }

    @Test
    public void twoBacksWithinTwoSecondsExit() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first back press only arms the exit; a second one right after finishes the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
