/*
 * Drives the time-adaptation screens as a user would: the home screen opens the slot list, a row
 * opens slot settings, and those open the volume screen. Each test seeds the "Time1"–"Time3" and
 * "TimeSwitch" preference files before opening a screen, then checks toasts, the files and the
 * service intents the screens send. Robolectric records service starts and stops without running
 * them, so the assertions read those records. The helpers chain: openTimes backs openSlotSettings,
 * while pickTime and chooseDays work the dialogs a settings screen opens.
 */
package com.telveza.soundautoadjust;

import static com.telveza.soundautoadjust.Screens.clickDialogButton;
import static com.telveza.soundautoadjust.Screens.clickToolbarArrow;
import static com.telveza.soundautoadjust.Screens.dialogMessage;
import static com.telveza.soundautoadjust.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telveza.soundautoadjust.ui.AudioManageActivity;
import com.telveza.soundautoadjust.ui.MainActivity;
import com.telveza.soundautoadjust.ui.TimeAdjustActivity;
import com.telveza.soundautoadjust.ui.TimeSettingActivity;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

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
public class TimeAdaptTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Slot file n belongs to list row n-1; row 0 reads and writes "Time1" and its "check1" flag.
     */
    private SharedPreferences slot(int n) {
        return app.getSharedPreferences("Time" + n, Context.MODE_PRIVATE);
    }

    /**
     * Goes through the home screen's click and builds the list screen from the recorded intent, so
     * any extras the home screen adds are kept. The controller is returned so a test can drive
     * pause, stop and destroy.
     */
    private ActivityController<TimeAdjustActivity> openTimes() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_defined_adjust).performClick();
        return Robolectric.buildActivity(TimeAdjustActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static Switch rowSwitch(TimeAdjustActivity screen, int row) {
        ListView list = screen.findViewById(R.id.lv_times);
        // Reads the row from the child views the list holds after setup.
        return list.getChildAt(row).findViewById(R.id.sw_check);
    }

    /**
     * Formats as short class name, "@", timePosition (−1 if absent), e.g.
     * ".utils.TimeAdjustServiceOne@0". Each call consumes one recorded start, so consecutive calls
     * see consecutive starts, and null means none is left.
     */
    private static String startedService(android.app.Activity screen) {
        Intent started = shadowOf(screen).getNextStartedService();
        return started == null ? null
                : started.getComponent().getShortClassName() + "@" + started.getIntExtra("timePosition", -1);
    }

    /**
     * Consumes one recorded stop per call, like startedService, and gives only the short class
     * name.
     */
    private static String stoppedService(android.app.Activity screen) {
        Intent stopped = shadowOf(screen).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getShortClassName();
    }

    @Test
    public void rowsStartAndStopTheirSlotsAndRefuseOverlaps() {
        // Slot 2 is 12:00–14:00 and slot 3 is 09:00–11:00; slot 1 keeps the values the app falls
        // back to, which its toast shows as 08:00–10:00.
        slot(2).edit().putString("timeNameThis", "午休").putString("startTime", "12:00")
                .putString("endTime", "14:00").commit();
        slot(3).edit().putString("startTime", "09:00").putString("endTime", "11:00")
                .putString("repeatInfo", "周一 周三 ").commit();
        ActivityController<TimeAdjustActivity> controller = openTimes();
        TimeAdjustActivity screen = controller.get();
        // Opening the list also shows a dialog with this title.
        assertEquals("时间自适应", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The master switch reads as on when "TimeSwitch" holds nothing.
        assertTrue(((Switch) screen.findViewById(R.id.sw_time)).isChecked());
        ListView list = screen.findViewById(R.id.lv_times);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("午休", ((TextView) list.getChildAt(1).findViewById(R.id.tv_time_name)).getText().toString());
        assertEquals("周一 周三 ", ((TextView) list.getChildAt(2).findViewById(R.id.tv_repeat_info)).getText().toString());

        rowSwitch(screen, 0).performClick();
        assertEquals("时间段08:00-10:00已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(".utils.TimeAdjustServiceOne@0", startedService(screen));

        // Row 2's 09:00–11:00 overlaps row 0's 08:00–10:00, now enabled, so the switch is turned
        // back off and no service starts.
        rowSwitch(screen, 2).performClick();
        assertEquals("该时间段与已经开启的时间段有重叠！", ShadowToast.getTextOfLatestToast());
        assertFalse(rowSwitch(screen, 2).isChecked());
        assertNull(startedService(screen));

        // Row 1's 12:00–14:00 overlaps nothing, so service two starts with position 1.
        rowSwitch(screen, 1).performClick();
        assertEquals(".utils.TimeAdjustServiceTwo@1", startedService(screen));
        rowSwitch(screen, 0).performClick();
        assertEquals(".utils.TimeAdjustServiceOne", stoppedService(screen));
        shadowOf(screen).clearStartedServices();

        // Saved on stop, and the next visit shows the same rows.
        controller.pause().stop().destroy();
        assertFalse(slot(1).getBoolean("check1", true));
        assertTrue(slot(2).getBoolean("check2", false));
        // A fresh list screen reads back the flags just saved.
        TimeAdjustActivity again = openTimes().get();
        assertFalse(rowSwitch(again, 0).isChecked());
        assertTrue(rowSwitch(again, 1).isChecked());
    }

    @Test
    public void masterSwitchGatesRowsAndRestartsTheEnabledSlots() {
        // Only slot 2 is enabled, and the stored master switch is off.
        slot(2).edit().putBoolean("check2", true).putString("startTime", "12:00").putString("endTime", "14:00").commit();
        app.getSharedPreferences("TimeSwitch", Context.MODE_PRIVATE).edit().putBoolean("timeSw", false).commit();
        TimeAdjustActivity screen = openTimes().get();
        Switch master = screen.findViewById(R.id.sw_time);
        assertFalse(master.isChecked());
        ListView list = screen.findViewById(R.id.lv_times);

        // With the master off, tapping a row only shows a toast and opens no screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("请先打开时段自适应开关", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        rowSwitch(screen, 0).performClick();
        assertFalse(rowSwitch(screen, 0).isChecked());
        assertNull(startedService(screen));

        // Turning it on starts the slots whose rows are on, though "timeSw" is still stored off.
        master.setChecked(true);
        // Only row 1 has its flag on, so only service two starts, with position 1.
        assertEquals(".utils.TimeAdjustServiceTwo@1", startedService(screen));
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(TimeSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("timePosition", -1));

        master.setChecked(false);
        // Turning the master off sends a stop to all three services, in order one, two, three,
        // including those not started.
        assertEquals(".utils.TimeAdjustServiceOne", stoppedService(screen));
        assertEquals(".utils.TimeAdjustServiceTwo", stoppedService(screen));
        assertEquals(".utils.TimeAdjustServiceThree", stoppedService(screen));
    }

    /** The user's way in: home, time adaptation, tap the row. */
    private TimeSettingActivity openSlotSettings(int row) {
        // Leaves the list screen through pause and stop before the settings screen is built, so
        // its stop-time save runs first.
        ActivityController<TimeAdjustActivity> times = openTimes();
        ListView list = times.get().findViewById(R.id.lv_times);
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent settings = shadowOf(times.get()).getNextStartedActivity();
        times.pause().stop();
        return Robolectric.buildActivity(TimeSettingActivity.class, settings).setup().get();
    }

    private static void pickTime(TimeSettingActivity screen, int row, int hour, int minute) {
        // The picker sits in the latest dialog; clickDialogButton then runs the main looper so the
        // chosen time reaches the screen.
        screen.findViewById(row).performClick();
        TimePicker picker = ShadowAlertDialog.getLatestDialog().findViewById(R.id.timePicker);
        picker.setHour(hour);
        picker.setMinute(minute);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void chooseDays(int... days) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lay the list out as the screen would, so its rows show the days already ticked.
        View list = dialog.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Each click toggles that day's tick; indices 1 and 3 give "周一 周三 " as the test below
        // shows.
        for (int day : days) {
            shadowOf(dialog).clickOnItem(day);
        }
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void slotSettingsEditValidateAndEnableTheSlot() {
        TimeSettingActivity screen = openSlotSettings(0);
        // Slot 1 is unseeded, so these are the app's own fallback name and start.
        assertEquals("时间段", text(screen, R.id.tv_time_name));
        assertEquals("08:00", text(screen, R.id.tv_start_time));

        screen.findViewById(R.id.ll_time_name).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("早读");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("早读", text(screen, R.id.tv_time_name));

        pickTime(screen, R.id.ll_start_time, 7, 5);
        // An end of 06:30 before a start of 07:05 makes save show a toast and keep the screen
        // open.
        pickTime(screen, R.id.ll_end_time, 6, 30);
        assertEquals("07:05", text(screen, R.id.tv_start_time));
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("结束时间应该大于开始时间", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        pickTime(screen, R.id.ll_end_time, 7, 45);

        screen.findViewById(R.id.ll_repeat_info).performClick();
        // All seven days start ticked for the "每天" slot, so clicking each one unticks all; the
        // choice is refused and "每天" stays.
        chooseDays(0, 1, 2, 3, 4, 5, 6);
        assertEquals("请至少选择一天", ShadowToast.getTextOfLatestToast());
        assertEquals("每天", text(screen, R.id.tv_repeat_info));
        screen.findViewById(R.id.ll_repeat_info).performClick();
        chooseDays(1, 3);
        assertEquals("周一 周三 ", text(screen, R.id.tv_repeat_info));

        screen.findViewById(R.id.ll_audio_settings).performClick();
        // The volume screen is told the slot by timePosition alone, with no mode position.
        Intent volumes = shadowOf(screen).getNextStartedActivity();
        assertEquals(AudioManageActivity.class.getName(), volumes.getComponent().getClassName());
        assertEquals(0, volumes.getIntExtra("timePosition", -1));
        assertFalse(volumes.hasExtra("modePosition"));

        // Now valid and overlapping nothing: the toast uses the new name, the screen finishes,
        // service one starts with position 0, and every edited field plus "check1" lands in
        // "Time1".
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("早读已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(".utils.TimeAdjustServiceOne@0", startedService(screen));
        assertTrue(slot(1).getBoolean("check1", false));
        assertEquals("07:05", slot(1).getString("startTime", null));
        assertEquals("07:45", slot(1).getString("endTime", null));
        assertEquals("周一 周三 ", slot(1).getString("repeatInfo", null));
        assertEquals("早读", slot(1).getString("timeNameThis", null));
    }

    @Test
    public void slotSettingsRefuseAnOverlapWithAnEnabledSlot() {
        // Slot 1 is enabled at its fallback times.
        slot(1).edit().putBoolean("check1", true).commit();
        TimeSettingActivity screen = openSlotSettings(1);
        // Saving slot 2 unchanged is refused for overlapping enabled slot 1; the default of true
        // proves "check2" was written as false.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("该时间段与已经开启的时间段有重叠！", ShadowToast.getTextOfLatestToast());
        assertFalse(slot(2).getBoolean("check2", true));
        assertNull(startedService(screen));
    }

    @Test
    public void resavingAnEnabledSlotIsCheckedAgainstTheOtherSlots() {
        slot(1).edit().putBoolean("check1", true).commit();
        // Slot 2 at 12:00–14:00 does not overlap slot 1's 08:00–10:00, so the first save is
        // accepted.
        slot(2).edit().putBoolean("check2", true).putString("startTime", "12:00").putString("endTime", "14:00").commit();
        TimeSettingActivity screen = openSlotSettings(1);
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("时间段已开启", ShadowToast.getTextOfLatestToast());

        screen = openSlotSettings(1);
        // 09:00–14:00 now overlaps 08:00–10:00, so the already enabled slot is switched off and
        // its service stopped.
        pickTime(screen, R.id.ll_start_time, 9, 0);
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("该时间段与已经开启的时间段有重叠！", ShadowToast.getTextOfLatestToast());
        assertFalse(slot(2).getBoolean("check2", true));
        assertEquals(".utils.TimeAdjustServiceTwo", stoppedService(screen));
    }

    @Test
    public void confirmingAnUnmovedPickerTakesTheTimeItShows() {
        TimeSettingActivity screen = openSlotSettings(0);
        // Moves the end out of the way so any start the picker shows is valid.
        pickTime(screen, R.id.ll_end_time, 23, 59);
        screen.findViewById(R.id.ll_start_time).performClick();
        TimePicker picker = ShadowAlertDialog.getLatestDialog().findViewById(R.id.timePicker);
        // Confirming without touching the picker must store what it displayed.
        String shown = String.format("%02d:%02d", picker.getHour(), picker.getMinute());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(shown, text(screen, R.id.tv_start_time));
    }

    @Test
    public void leavingSlotSettingsWithUnsavedEditsAsks() {
        TimeSettingActivity screen = openSlotSettings(2);
        // An end of 07:00 comes before slot 3's start, so any attempt to save it is refused.
        pickTime(screen, R.id.ll_end_time, 7, 0);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key with unsaved edits asks first instead of leaving.
        assertEquals("设置未保存，确定放弃编辑并离开吗？", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("结束时间应该大于开始时间", ShadowToast.getTextOfLatestToast());
        assertFalse("a refused save keeps the screen and its edits", screen.isFinishing());
        assertEquals("07:00", text(screen, R.id.tv_end_time));

        // The toolbar arrow asks as well; confirming it leaves without writing the end time to
        // "Time3".
        clickToolbarArrow(screen);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertFalse(slot(3).contains("endTime"));
    }

    @Test
    public void slotVolumesShowTheSlotNameAndSaveToItsFile() {
        // The seeded name and volume let the volume screen prove it read slot 2's file.
        slot(2).edit().putString("timeNameThis", "午休").putInt("media", 4).commit();
        TimeSettingActivity settings = openSlotSettings(1);
        settings.findViewById(R.id.ll_audio_settings).performClick();
        AudioManageActivity screen = Robolectric.buildActivity(AudioManageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals("午休", text(screen, R.id.tv_mode_name));
        SeekBar media = screen.findViewById(R.id.sb_media);
        assertEquals(4, media.getProgress());

        media.setProgress(2);
        screen.findViewById(R.id.cb_vibrate).performClick();
        // Saving finishes the screen and writes the new media volume and vibrate flag into
        // "Time2".
        screen.findViewById(R.id.btn_save).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(2, slot(2).getInt("media", -1));
        assertTrue(slot(2).getBoolean("vibrate", false));
    }
}
