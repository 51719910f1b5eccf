/*
 * Checks the home screen: its first-visit dialogs, the intents its four entries start, the restart
 * of time-slot services from saved preferences, and the double-back exit timed with the shadow
 * clock. Each test builds a fresh MainActivity and reads started activities and services from its
 * shadow, where each getNext call takes the oldest recorded one off the queue.
 */
package com.telveza.soundautoadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.telveza.soundautoadjust.ui.AudioManageActivity;
import com.telveza.soundautoadjust.ui.MainActivity;
import com.telveza.soundautoadjust.ui.ModeAdjustActivity;
import com.telveza.soundautoadjust.ui.SoundAutoAdjustActivity;
import com.telveza.soundautoadjust.ui.TimeAdjustActivity;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Takes the intent this click started, so consecutive calls each see only their own click.
     */
    private static Intent clickAndGetStarted(MainActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void homeOpensEveryEntryShowsWelcomeOnceAndAsksForPolicyAccess() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Welcome dialog under the policy-access one.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        AlertDialog welcome = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("欢迎使用", shadowOf(welcome).getTitle().toString());
        AlertDialog policy = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("权限请求", shadowOf(policy).getTitle().toString());
        policy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's click runs once the main looper is idled, and it opens the
        // notification-policy access settings.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(home).getNextStartedActivity().getAction());

        Intent manual = clickAndGetStarted(home, R.id.iv_by_hand);
        assertEquals(AudioManageActivity.class.getName(), manual.getComponent().getClassName());
        // The manual entry is expected to carry modePosition 9; -1 would mean the extra is
        // missing.
        assertEquals(9, manual.getIntExtra("modePosition", -1));
        assertEquals(ModeAdjustActivity.class.getName(),
                clickAndGetStarted(home, R.id.iv_mode_adjust).getComponent().getClassName());
        assertEquals(TimeAdjustActivity.class.getName(),
                clickAndGetStarted(home, R.id.iv_defined_adjust).getComponent().getClassName());
        assertFalse(home.isFinishing());
        assertEquals(SoundAutoAdjustActivity.class.getName(),
                clickAndGetStarted(home, R.id.iv_auto_adjust).getComponent().getClassName());
        // Only the auto-adapt entry finishes the home screen; the three entries before it leave it
        // open.
        assertTrue(home.isFinishing());

        // Second visit, policy access granted: neither dialog comes back.
        ShadowDialog.reset();
        NotificationManager nm = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void restartsEnabledSlotServicesOnlyWhenTimeSwitchIsOn() {
        Context app = RuntimeEnvironment.getApplication();
        // Slot 2 is enabled while the time switch is still off, so the first visit must start
        // nothing.
        app.getSharedPreferences("Time2", Context.MODE_PRIVATE).edit().putBoolean("check2", true).commit();

        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(off).getNextStartedService());

        app.getSharedPreferences("TimeSwitch", Context.MODE_PRIVATE).edit().putBoolean("timeSw", true).commit();
        MainActivity on = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the switch on, the enabled slot's service starts with timePosition 1, and the null
        // check after it proves no second service starts.
        Intent started = shadowOf(on).getNextStartedService();
        assertEquals(TimeAdjustServiceTwo.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("timePosition", -1));
        assertNull(shadowOf(on).getNextStartedService());
    }

    @Test
    public void backTwiceWithinTwoSecondsMovesTaskBack() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving the clock 10 seconds first keeps the first press from falling within two seconds
        // of the clock's starting time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次返回键切换回桌面", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).isTaskMovedToBack());

        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        // 2.5 seconds is past the two-second window, so this press only warns again.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shadowOf(home).isTaskMovedToBack());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        // This press is 1.5 seconds after the last one but 4 seconds after the first, so the
        // window is measured from the latest press.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(home).isTaskMovedToBack());
        // Moving the task back leaves the home screen alive.
        assertFalse(home.isFinishing());
    }
}
