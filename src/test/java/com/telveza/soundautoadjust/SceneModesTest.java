/*
 * Covers the scene-mode list and the per-mode settings screen. Each mode's settings live in a
 * preferences file named by its row number, and "Modes" holds the active row as modePosition. The
 * tests preload these files to set up a case, then check the phone's volumes, ringer mode and
 * ongoing notification 4. Screens are reached the way a user reaches them: home, the modes entry,
 * then a tap or the long-press menu, whose items 0, 1 and 2 start a mode, rename it and open its
 * settings. Shared dialog, toolbar and text helpers come from Screens.
 */
package com.telveza.soundautoadjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.telveza.soundautoadjust.Screens.clickDialogButton;
import static com.telveza.soundautoadjust.Screens.clickToolbarArrow;
import static com.telveza.soundautoadjust.Screens.dialogMessage;
import static com.telveza.soundautoadjust.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.telveza.soundautoadjust.ui.AudioManageActivity;
import com.telveza.soundautoadjust.ui.MainActivity;
import com.telveza.soundautoadjust.ui.ModeAdjustActivity;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SceneModesTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Goes through home so the modes screen gets the intent the app builds, and returns the
     * controller so tests can close and reopen the screen.
     */
    private ActivityController<ModeAdjustActivity> openModes() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_mode_adjust).performClick();
        return Robolectric.buildActivity(ModeAdjustActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static void longPressAndChoose(ModeAdjustActivity screen, int row, int menuItem) {
        ListView list = screen.findViewById(R.id.lv_modes);
        // The long-click listener is called directly with the row's view and position; the menu
        // item is then picked by index and the main looper idled so anything the choice queued has
        // run.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Null when no notification with that id is showing.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void switchOnTapAModeAppliesItAndEverythingComesBack() {
        // Preloaded so choosing row 1 has known values to apply.
        app.getSharedPreferences("1", Context.MODE_PRIVATE).edit()
                .putInt("media", 4).putInt("ring", 2).putBoolean("vibrate", true).commit();
        // The time switch and slot 1 are on, so applying a mode can be seen stopping
        // TimeAdjustServiceOne.
        app.getSharedPreferences("TimeSwitch", Context.MODE_PRIVATE).edit().putBoolean("timeSw", true).commit();
        app.getSharedPreferences("Time1", Context.MODE_PRIVATE).edit().putBoolean("check1", true).commit();

        ActivityController<ModeAdjustActivity> controller = openModes();
        ModeAdjustActivity screen = controller.get();
        assertEquals("情景自适应", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ListView list = screen.findViewById(R.id.lv_modes);
        // Six modes, named from row 0.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("在家", ((TextView) list.getChildAt(0).findViewById(R.id.tv_mode_name)).getText().toString());
        assertEquals("情景模式已关闭", text(screen, R.id.tv_current_mode));

        // With the switch off, a tap only shows a toast and applies nothing.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("请先开启情景模式开关", ShadowToast.getTextOfLatestToast());

        ((Switch) screen.findViewById(R.id.sw_mode)).setChecked(true);
        // Switching on shows the no-mode label until one is chosen.
        assertEquals("未选择模式", text(screen, R.id.tv_current_mode));
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("启动该模式？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("教室", text(screen, R.id.tv_current_mode));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Applying a mode posts ongoing notification 4 naming it.
        Notification shown = notification(4);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("当前模式：教室", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TimeAdjustServiceOne.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        // A mode with neither silent nor vibrate rings normally again.
        list.performItemClick(list.getChildAt(0), 0, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Row 1 is chosen again so it is the current mode when the screen closes.
        list.performItemClick(list.getChildAt(1), 1, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Leave and come back: the switch and the current mode are restored.
        controller.pause().stop().destroy();
        // A new instance shows the switch and mode chosen before, read back from saved state
        // rather than the closed screen.
        ModeAdjustActivity again = openModes().get();
        assertTrue(((Switch) again.findViewById(R.id.sw_mode)).isChecked());
        assertEquals("教室", text(again, R.id.tv_current_mode));

        ((Switch) again.findViewById(R.id.sw_mode)).setChecked(false);
        assertEquals("情景模式已关闭", text(again, R.id.tv_current_mode));
        // Switching off removes notification 4.
        assertNull(notification(4));
    }

    @Test
    public void longPressMenuStartsRenamesAndOpensSettings() {
        ActivityController<ModeAdjustActivity> controller = openModes();
        ModeAdjustActivity screen = controller.get();

        // Menu item 0 starts the mode and, like a tap, is refused while the switch is off.
        longPressAndChoose(screen, 3, 0);
        assertEquals("请先开启情景模式开关", ShadowToast.getTextOfLatestToast());
        ((Switch) screen.findViewById(R.id.sw_mode)).setChecked(true);
        longPressAndChoose(screen, 3, 0);
        assertEquals("户外", text(screen, R.id.tv_current_mode));
        assertEquals("当前模式：户外", notification(4).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Row 3 is the current mode, so its new name must also reach the current-mode label.
        rename(screen, 3, "操场");
        ListView list = screen.findViewById(R.id.lv_modes);
        assertEquals("操场", ((TextView) list.getChildAt(3).findViewById(R.id.tv_mode_name)).getText().toString());
        rename(screen, 0, "");

        // Item 2 opens the row's settings with the row's position as modePosition.
        longPressAndChoose(screen, 5, 2);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(AudioManageActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(5, settings.getIntExtra("modePosition", -1));
        // The row's own set icon opens the same screen for that row.
        list.getChildAt(2).findViewById(R.id.iv_set).performClick();
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("modePosition", -1));

        // The new names come back, each in its place, and the renamed mode is still the current one.
        controller.pause().stop().destroy();
        ModeAdjustActivity again = openModes().get();
        ListView restored = again.findViewById(R.id.lv_modes);
        assertEquals(6, restored.getAdapter().getCount());
        assertEquals("操场", ((TextView) restored.getChildAt(3).findViewById(R.id.tv_mode_name)).getText().toString());
        // After reopening, the label shows the new name, so the current mode follows the row, not
        // its old name.
        assertEquals("操场", text(again, R.id.tv_current_mode));
    }

    private static void rename(ModeAdjustActivity screen, int row, String name) {
        longPressAndChoose(screen, row, 1);
        ((EditText) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView()).setText(name);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens a mode's volume settings the way the user does: long press, "设置". */
    private AudioManageActivity openModeSettings(int row) {
        ActivityController<ModeAdjustActivity> modes = openModes();
        longPressAndChoose(modes.get(), row, 2);
        Intent settings = shadowOf(modes.get()).getNextStartedActivity();
        // The modes screen is paused and stopped, as when another activity covers it.
        modes.pause().stop();
        return Robolectric.buildActivity(AudioManageActivity.class, settings).setup().get();
    }

    @Test
    public void modeSettingsLoadAndSaveTheModesOwnFile() {
        // Mode 2 is preloaded while music is set to 1, so a bar showing 6 proves it reads the
        // mode's file, not the phone.
        app.getSharedPreferences("2", Context.MODE_PRIVATE).edit()
                .putInt("media", 6).putBoolean("silent", true).commit();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        AudioManageActivity screen = openModeSettings(2);
        assertEquals("公司", text(screen, R.id.tv_mode_name));
        SeekBar media = screen.findViewById(R.id.sb_media);
        assertEquals(6, media.getProgress());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_quiet)).isChecked());

        media.setProgress(8);
        screen.findViewById(R.id.cb_vibrate).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("设置已保存", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Saving writes the edited bar and the newly checked vibrate box to file 2.
        assertEquals(8, app.getSharedPreferences("2", Context.MODE_PRIVATE).getInt("media", -1));
        assertTrue(app.getSharedPreferences("2", Context.MODE_PRIVATE).getBoolean("vibrate", false));
        // Mode 2 is not the active mode: nothing reaches the phone yet.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void savingTheActiveModeAppliesItAtOnce() {
        // Marks mode 4 as active, so saving its settings reaches the phone at once.
        app.getSharedPreferences("Modes", Context.MODE_PRIVATE).edit().putInt("modePosition", 4).commit();
        AudioManageActivity screen = openModeSettings(4);
        ((SeekBar) screen.findViewById(R.id.sb_media)).setProgress(9);
        screen.findViewById(R.id.cb_quiet).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        AudioManageActivity again = openModeSettings(4);
        // Unchecking silent and saving again returns the ringer to normal.
        again.findViewById(R.id.cb_quiet).performClick();
        again.findViewById(R.id.btn_save).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void leavingWithUnsavedEditsAsks() {
        AudioManageActivity untouched = openModeSettings(1);
        // With no edits, back leaves at once.
        untouched.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(untouched.isFinishing());

        AudioManageActivity leave = openModeSettings(1);
        ((SeekBar) leave.findViewById(R.id.sb_ring)).setProgress(1);
        // An edit makes back ask first; the negative button leaves without writing, so file 1 gets
        // no ring key.
        leave.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(leave.isFinishing());
        assertEquals("设置未保存，确定放弃编辑并离开吗？", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(leave.isFinishing());
        assertFalse(app.getSharedPreferences("1", Context.MODE_PRIVATE).contains("ring"));

        // The toolbar arrow asks the same; "保存" writes the file.
        AudioManageActivity save = openModeSettings(1);
        ((SeekBar) save.findViewById(R.id.sb_ring)).setProgress(1);
        // The toolbar arrow leads to the same dialog, and its positive button saves ring 1 and
        // leaves.
        clickToolbarArrow(save);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(save.isFinishing());
        assertEquals(1, app.getSharedPreferences("1", Context.MODE_PRIVATE).getInt("ring", -1));
    }
}
