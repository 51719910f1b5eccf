/*
 * Edits one time slot, picked by the "timePosition" intent extra, whose name, start, end and
 * repeat days live in a preferences file named "Time" plus the slot index plus one. onCreate opens
 * that file before initView reads it into the text views. The dialogs change only those views and
 * a few fields, so nothing is stored until saveSettings runs. Saving checks the span against
 * TimeAdjustActivity.timeInfoList, a static list of spans shared with that activity, then writes
 * the preferences, sets the slot's check flag and starts or stops the slot's service. The back key
 * and toolbar arrow compare the views with the stored values to warn about unsaved edits.
 */
package com.telveza.soundautoadjust.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

import java.util.ArrayList;

public class TimeSettingActivity extends AppCompatActivity {

    private static final String TAG = "TimeSettingActivity";
    private Toolbar toolbar;

    private TextView timeName, timeNameThis, startTime, endTime, repeatInfo, audioSettings;
    private LinearLayout lltimeNameThis, llstartTime, llendTime, llrepeatInfo, llaudioSettings;
    private Button save;

    private SharedPreferences sharedTime;

    /**
     * Zero-based slot index from the intent, 0 when absent. It names the preferences file and the
     * "check" key (index 0 uses "Time1" and "check1") and picks the service, which exists only for
     * 0, 1 and 2.
     */
    private int timePosition;
    /**
     * These hold the time the picker shows, zero-padded; confirming its dialog takes them from the
     * picker, moved or not.
     */
    private String hour = "00";
    private String minute = "00";

    /**
     * Parallel to repeatInfoFlag, index 0 being Sunday: each entry holds the day's name while
     * ticked, or the literal marker "null" while not. The summary text and the all-days and
     * no-days tests read this array, not the flags.
     */
    private String[] repeatInfoStrings = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
    /**
     * Checked state for the repeat dialog's list; initView overwrites it from the saved repeat
     * text.
     */
    private boolean[] repeatInfoFlag = {true, true, true, true, true, true, true};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        initActionBar();
        // The preferences field must be set before initView, which fills the views from it.
        timePosition = getIntent().getIntExtra("timePosition", 0);
        sharedTime = getSharedPreferences("Time" + (timePosition + 1), MODE_PRIVATE);
        initView();
        initListeners();
    }

    private void initListeners() {
        // 时间段设置
        lltimeNameThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditNameDialog();
            }
        });
        // 开始时间设置
        llstartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog("开始时间");
            }
        });
        // 结束时间设置
        llendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog("结束时间");
            }
        });
        // 重复设置
        llrepeatInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetRepeatModeDialog();
            }
        });
        // 音量设置
        llaudioSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the same slot index on under the same extra key, so the next screen edits
                // the same slot.
                Intent intent = new Intent(TimeSettingActivity.this, AudioManageActivity.class);
                intent.putExtra("timePosition", timePosition);
                Log.d(TAG, "timePosition" + String.valueOf(timePosition));
                startActivity(intent);
            }
        });
        // 保存按钮
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings(timePosition);
            }
        });
    }

    private void saveSettings(int timePosition) {

        // 将String转换成整数
        String[] startTimeTemp = startTime.getText().toString().split(":");
        // Joining hour and minute turns "HH:MM" into a number that sorts like the time: "08:30"
        // gives "0830", parsed as 830. This relies on the text always being zero-padded "HH:MM",
        // as the picker dialog and the defaults write it.
        String startTimeMath = startTimeTemp[0] + startTimeTemp[1];
        String[] endTimeTemp = endTime.getText().toString().split(":");
        String endTimeMath = endTimeTemp[0] + endTimeTemp[1];

        // Equal times are rejected as well, and a span cannot cross midnight: 22:00 to 02:00
        // compares 2200 with 200 and is refused. On refusal only the toast shows; nothing is
        // written and the screen stays open.
        if (Integer.parseInt(startTimeMath) >= Integer.parseInt(endTimeMath)) {
            Toast.makeText(this, "结束时间应该大于开始时间", Toast.LENGTH_SHORT).show();
        } else {
            // Same file as the field, reopened from the parameter.
            SharedPreferences sharedTime = getSharedPreferences("Time" + (timePosition + 1), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedTime.edit();
            // Whether the slot was enabled before this save, read from the stored flag.
            boolean isStarted = sharedTime.getBoolean("check" + (timePosition + 1), false);
            editor.putString("timeNameThis", timeNameThis.getText().toString());
            editor.putString("startTime", startTime.getText().toString());
            editor.putString("endTime", endTime.getText().toString());
            editor.putString("repeatInfo", repeatInfo.getText().toString());

            // Span in the "HH:MM-HH:MM" form that the shared list and isTimeOverlapped expect.
            String tempTime = startTime.getText().toString() + "-" + endTime.getText().toString();
            boolean overlappedFlag = false;
            // The shared list holds every enabled slot's span; a slot already on is checked against
            // the others only, so its own stored span is left out once.
            ArrayList<String> otherTimes = new ArrayList<>(TimeAdjustActivity.timeInfoList);
            if (isStarted) {
                // The editor has not been applied yet, so these reads still return the previously
                // saved span, the one the list holds for this slot. remove takes out only the
                // first equal string, and its defaults match initView's, so a slot never saved
                // before removes "08:00-10:00" if that is present.
                otherTimes.remove(sharedTime.getString("startTime", "08:00") + "-" + sharedTime.getString("endTime", "10:00"));
            }
            // Every remaining span is compared; a single overlap is enough to set the flag.
            for (int i = 0; i < otherTimes.size(); i++) {
                if (isTimeOverlapped(tempTime, otherTimes.get(i))) {
                    overlappedFlag = true;
                }
            }

            // An overlap keeps the slot off; a slot that was on is switched off and its service
            // stopped. Otherwise its span is appended to the shared list again.
            if (overlappedFlag) {
                editor.putBoolean("check" + (timePosition + 1), false);
                if (isStarted) {
                    // Picks the slot's service class by index; any index other than 0 or 1 maps to
                    // the third.
                    stopService(new Intent(this, timePosition == 0 ? TimeAdjustServiceOne.class
                            : timePosition == 1 ? TimeAdjustServiceTwo.class : TimeAdjustServiceThree.class));
                }
                Toast.makeText(this, "该时间段与已经开启的时间段有重叠！", Toast.LENGTH_SHORT).show();
            } else {
                editor.putBoolean("check" + (timePosition + 1), true);
                TimeAdjustActivity.timeInfoList.add(tempTime);
                // Only indexes 0, 1 and 2 start a service; any other index gets none, though its
                // flag is still set to true.
                if (timePosition == 0) {
                    Intent intent = new Intent(this, TimeAdjustServiceOne.class);
                    intent.putExtra("timePosition", timePosition);
                    startService(intent);
                } else if (timePosition == 1) {
                    Intent intent = new Intent(this, TimeAdjustServiceTwo.class);
                    intent.putExtra("timePosition", timePosition);
                    startService(intent);
                } else if (timePosition == 2) {
                    Intent intent = new Intent(this, TimeAdjustServiceThree.class);
                    intent.putExtra("timePosition", timePosition);
                    startService(intent);
                }
                Toast.makeText(this, timeNameThis.getText().toString() + "已开启", Toast.LENGTH_SHORT).show();
            }
            Log.d(TAG, TimeAdjustActivity.timeInfoList.toString());
            // apply writes in the background. The name, times and repeat text are saved in both
            // branches, even when an overlap kept the slot off, and the screen then closes.
            editor.apply();
            finish();
        }
    }


    /**
     * Takes two "HH:MM-HH:MM" spans and reports whether they share any minute, ends included. Each
     * time becomes an HHMM number as in saveSettings. A string missing "-" or ":" throws instead
     * of returning.
     */
    private boolean isTimeOverlapped(String s1, String s2) {
        Log.d(TAG, s1 + " " + s2);
        String[] s1Times = s1.split("-");
        String[] s2Times = s2.split("-");

        String[] startTimeTemp1 = s1Times[0].split(":");
        int startTimeMath1 = Integer.parseInt(startTimeTemp1[0] + startTimeTemp1[1]);
        String[] endTimeTemp1 = s1Times[1].split(":");
        int endTimeMath1 = Integer.parseInt(endTimeTemp1[0] + endTimeTemp1[1]);

        String[] startTimeTemp2 = s2Times[0].split(":");
        int startTimeMath2 = Integer.parseInt(startTimeTemp2[0] + startTimeTemp2[1]);
        String[] endTimeTemp2 = s2Times[1].split(":");
        int endTimeMath2 = Integer.parseInt(endTimeTemp2[0] + endTimeTemp2[1]);

        Log.d(TAG, String.valueOf(startTimeMath1) + " " + String.valueOf(startTimeMath2));
        Log.d(TAG, String.valueOf(endTimeMath1) + " " + String.valueOf(endTimeMath2));

        // s1的开始时间在s2的时间段之中
        // s1的结束时间在s2的时间段之中
        return (startTimeMath1 >= startTimeMath2 && startTimeMath1 <= endTimeMath2) ||
                (endTimeMath1 >= startTimeMath2 && endTimeMath1 <= endTimeMath2) ||
                (startTimeMath2 >= startTimeMath1 && startTimeMath2 <= endTimeMath1) ||
                (endTimeMath2 >= startTimeMath1 && endTimeMath2 <= endTimeMath1);
    }

    private void showSetRepeatModeDialog() {
        // Day names kept apart from repeatInfoStrings, whose entries may already be "null", so a
        // day ticked again gets its name back.
        final String[] Weekdays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog shows repeatInfoFlag as its checked state, and the listener keeps both arrays
        // in step with each tap.
        builder.setMultiChoiceItems(Weekdays, repeatInfoFlag, new DialogInterface.OnMultiChoiceClickListener() {
            @Override //which：哪个列表项被单击；  isChecked：该项的选择状态；
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                repeatInfoFlag[which] = isChecked;
                if (isChecked) {
                    repeatInfoStrings[which] = Weekdays[which];
                } else {
                    repeatInfoStrings[which] = "null";
                }
            }
        });
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle("重复");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < 7; i++) {
                    Log.d(TAG, repeatInfoStrings[i]);
                }

                // The summary is "每天" when every day is ticked, a warning when none is (the shown
                // text then stays as it was), and otherwise the ticked names in week order.
                if (isEveryday()) {
                    repeatInfo.setText("每天");
                } else if (isNoneDay()) {
                    Toast.makeText(TimeSettingActivity.this, "请至少选择一天", Toast.LENGTH_SHORT).show();
                } else {
                    repeatInfo.setText(getRepeatInfo());
                }
            }

            // Joins the ticked names, each followed by a space, so Monday and Wednesday give "周一
            // 周三 " with a trailing space; initView later reads this text back with contains.
            private String getRepeatInfo() {
                String s = "";
                for (int i = 0; i < 7; i++) {
                    if (!repeatInfoStrings[i].equals("null")) {
                        s += repeatInfoStrings[i] + " ";
                    }
                }
                return s;
            }

            private boolean isNoneDay() {
                return (repeatInfoStrings[0].equals("null") &&
                        repeatInfoStrings[1].equals("null") &&
                        repeatInfoStrings[2].equals("null") &&
                        repeatInfoStrings[3].equals("null") &&
                        repeatInfoStrings[4].equals("null") &&
                        repeatInfoStrings[5].equals("null") &&
                        repeatInfoStrings[6].equals("null"));
            }

            private boolean isEveryday() {
                return (repeatInfoStrings[0].equals("周日") &&
                        repeatInfoStrings[1].equals("周一") &&
                        repeatInfoStrings[2].equals("周二") &&
                        repeatInfoStrings[3].equals("周三") &&
                        repeatInfoStrings[4].equals("周四") &&
                        repeatInfoStrings[5].equals("周五") &&
                        repeatInfoStrings[6].equals("周六"));
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void showTimePickerDialog(final String s) {
        // Inflated with no parent because the dialog becomes its parent through setView.
        LinearLayout timePickerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_time_picker, null);
        final TimePicker timePicker = (TimePicker) timePickerView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);
        final TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int i, int i1) {
                // hour and minute are fields shared by both the start and end dialogs. Single
                // digits get a leading zero, so 9 and 5 become "09" and "05".
                hour = String.valueOf(i);
                minute = String.valueOf(i1);
                if (Integer.parseInt(hour) < 10) {
                    hour = "0" + hour;
                }
                if (Integer.parseInt(minute) < 10) {
                    minute = "0" + minute;
                }
            }
        };
        timePicker.setOnTimeChangedListener(timeChangedListener);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle(s);
        builder.setView(timePickerView);
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The time the picker shows now, also when it was never moved.
                timeChangedListener.onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                // The title string also chooses which view receives the time, so the titles passed
                // in by initListeners must match these literals exactly.
                if (s.equals("开始时间")) {
                    startTime.setText(hour + ":" + minute);
                }
                if (s.equals("结束时间")) {
                    endTime.setText(hour + ":" + minute);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void showEditNameDialog() {
        final EditText et = new EditText(this);
        // Starts the editor from the name shown now, which may be an unsaved edit.
        et.setText(timeNameThis.getText().toString());

        new AlertDialog.Builder(this).setTitle("请输入")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both name views take the new text, but only timeNameThis is saved and
                        // compared for changes.
                        timeName.setText(et.getText().toString());
                        timeNameThis.setText(et.getText().toString());
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                })
                .show();

    }


    private void initView() {
        timeName = findViewById(R.id.tv_time_name);
        timeNameThis = findViewById(R.id.tv_time_name_this);
        startTime = findViewById(R.id.tv_start_time);
        endTime = findViewById(R.id.tv_end_time);
        repeatInfo = findViewById(R.id.tv_repeat_info);
        audioSettings = findViewById(R.id.tv_audio_settings);
        lltimeNameThis = findViewById(R.id.ll_time_name);
        llstartTime = findViewById(R.id.ll_start_time);
        llendTime = findViewById(R.id.ll_end_time);
        llrepeatInfo = findViewById(R.id.ll_repeat_info);
        llaudioSettings = findViewById(R.id.ll_audio_settings);
        save = findViewById(R.id.btn_save);

        // These defaults, "时间段", "08:00", "10:00" and "每天", appear again in isSettingsChange and
        // saveSettings. Keeping them equal is what lets a slot that was never saved open without
        // counting as changed.
        String tempName = sharedTime.getString("timeNameThis", "时间段");

        timeName.setText(tempName);
        timeNameThis.setText(tempName);
        startTime.setText(sharedTime.getString("startTime", "08:00"));
        endTime.setText(sharedTime.getString("endTime", "10:00"));
        repeatInfo.setText(sharedTime.getString("repeatInfo", "每天"));
        // The repeat dialog starts from the saved days: "每天" ticks all, a day list only its own.
        String savedDays = repeatInfo.getText().toString();
        for (int i = 0; i < 7; i++) {
            repeatInfoFlag[i] = savedDays.equals("每天") || savedDays.contains(repeatInfoStrings[i]);
            if (!repeatInfoFlag[i]) {
                repeatInfoStrings[i] = "null";
            }
        }
    }

    /**
     * The toolbar arrow warns about unsaved edits like the back key, but its confirm button only
     * discards; it offers no save.
     */
    private void initActionBar() {
        toolbar = findViewById(R.id.tb_toolbar);
        setTitle("时间段设置");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without changes the arrow closes the screen at once.
                if (isSettingsChange()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TimeSettingActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("设置未保存，确定放弃编辑并离开吗？");
                    //监听
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    //显示
                    builder.show();
                } else {
                    finish();
                }

            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSettingsChange()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("设置未保存，确定放弃编辑并离开吗？");
                //监听
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // saveSettings finishes on success; on a validation failure it only shows
                        // a toast and the screen stays with the edits.
                        saveSettings(timePosition);
                    }
                });
                builder.setNegativeButton("直接离开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                });
                //显示
                builder.show();
            } else {
                finish();
            }
            // back is handled here; the default handling would close the activity under the dialog
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * True when any of the four shown values differs from its stored one. The audio settings,
     * edited on the other screen, are not part of this check.
     */
    private boolean isSettingsChange() {
        return (!sharedTime.getString("timeNameThis", "时间段").equals(timeNameThis.getText().toString()) ||
                !sharedTime.getString("startTime", "08:00").equals(startTime.getText().toString()) ||
                !sharedTime.getString("endTime", "10:00").equals(endTime.getText().toString()) ||
                !sharedTime.getString("repeatInfo", "每天").equals(repeatInfo.getText().toString()));
    }
}
