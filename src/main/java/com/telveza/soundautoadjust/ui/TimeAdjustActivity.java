/*
 * Shows three time-slot rows, each with a name, an "HH:MM-HH:MM" range and a repeat label read
 * from the preference files Time1 to Time3, and starts or stops one background service per slot as
 * the user toggles it. A master switch gates the screen: while it is off, row taps and row toggles
 * are refused, and turning it off stops all three services. onResume rebuilds the row data, the
 * per-row on flags in checks and the shared list of active ranges from preferences. onStop writes
 * the flags and the master switch back. Turning a row on is refused when its range overlaps a
 * range that is already active.
 */
package com.telveza.soundautoadjust.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

import java.util.ArrayList;

public class TimeAdjustActivity extends AppCompatActivity {
    private static final String TAG = "TimeAdjustActivity";
    private Toolbar toolbar;
    private Switch timeSwitch;
    private ListView timeLists;
    private LinearLayout background;
    private TimeListsAdapter timeListAdapter;
    ArrayList<String> arrayTimes1;
    ArrayList<String> arrayTimes2;
    ArrayList<String> arrayTimes3;
    /**
     * Holds one list per slot, with name, range and repeat label in that order; the adapter
     * indexes it by row position, so its size is the row count.
     */
    private ArrayList<ArrayList<String>> arrayLists;
    /**
     * Mirrors the master switch: its listener sets it, onStop saves it, and startTimeAdjust checks
     * it before starting anything.
     */
    private boolean timeSwitchBoolean;
    /**
     * Per-slot on flags indexed 0 to 2, loaded from check1 to check3 in initTimeListData, changed
     * by the row switches and saved in onStop; the size must match the three services and the
     * three preference files.
     */
    private boolean[] checks = new boolean[3];
    /**
     * Ranges of the slots currently on, used for the overlap test; being static, it outlives this
     * instance, and onResume reassigns it rather than clearing it.
     */
    public static ArrayList<String> timeInfoList = new ArrayList<>();

    /**
     * Built once in initIntents and reused for both starting and stopping, so stopService names
     * the same service class that a row toggle started.
     */
    private Intent intent1;
    private Intent intent2;
    private Intent intent3;
    /**
     * Mirrors the stored "firstInFlag" value and is only read and written in onCreate.
     */
    private boolean firstInFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_adjust);
        initActionBar();
        SharedPreferences sharedFirstIn = getSharedPreferences("TimeFirstIn",MODE_PRIVATE);
        firstInFlag = sharedFirstIn.getBoolean("firstInFlag",true);
        // The flag is stored as false right after the dialog is shown, so later launches skip the
        // dialog.
        if (firstInFlag) {
            showHelpDialog();
            firstInFlag =false;
            SharedPreferences.Editor editor = sharedFirstIn.edit();
            editor.putBoolean("firstInFlag",firstInFlag);
            editor.apply();
        }
        SharedPreferences sharedTimeSwitch = getSharedPreferences("TimeSwitch",MODE_PRIVATE);
        // This defaults to true, but MainActivity reads the same key with a default of false.
        timeSwitchBoolean = sharedTimeSwitch.getBoolean("timeSw",true);

        // Placeholders so the fields are not null; onResume clears arrayLists and replaces the
        // three row lists before any row is shown, since the adapter is attached only there.
        arrayTimes1 = new ArrayList<>();
        arrayTimes2 = new ArrayList<>();
        arrayTimes3 = new ArrayList<>();
        arrayLists = new ArrayList<>();

        // The intents must exist before any listener below can pass them to startService or
        // stopService.
        initIntents();

        background = (LinearLayout) findViewById(R.id.ll_time_adjust);
        timeLists = (ListView) findViewById(R.id.lv_times);
        timeSwitch = (Switch) findViewById(R.id.sw_time);

        timeListAdapter = new TimeListsAdapter(this);

        // The row position, 0 to 2, is passed on as "timePosition" so the settings screen receives
        // which slot was tapped.
        timeLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick");
                if (timeSwitch.isChecked()) {
                    Intent intent = new Intent(TimeAdjustActivity.this,
                            TimeSettingActivity.class);
                    intent.putExtra("timePosition",position);
                    startActivity(intent);
                } else {
                    Toast.makeText(TimeAdjustActivity.this, "请先打开时段自适应开关",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Returning true marks the long press as handled, so no click follows it and the settings
        // screen is not opened.
        timeLists.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemLongClick");

                return true;
            }
        });
        // The state is restored before the change listener is attached below, so this call starts
        // or stops no services.
        timeSwitch.setChecked(timeSwitchBoolean);
        if (timeSwitchBoolean) {
            background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust_new));
        } else {
            background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust));
        }

        timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeSwitchBoolean = isChecked;
                // Turning off stops all three services but leaves checks unchanged, so turning the
                // switch back on lets startTimeAdjust restart the slots still flagged on.
                if (!isChecked) {
                    background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust));
                    stopService(intent1);
                    stopService(intent2);
                    stopService(intent3);
                } else {
                    background.setBackground(getResources().getDrawable(R.drawable.bg_mode_adjust_new));
                    startTimeAdjust();
                }
            }
        });
    }


    /**
     * Starts one service per time slot whose row is switched on, passing the slot index 0 to 2 as
     * "timePosition". It reads this screen's own state, since the preferences get it only in onStop.
     */
    private void startTimeAdjust() {
        if (timeSwitchBoolean) {
            if (checks[0]) {
                // This local intent targets the same service class as the field intent1, so
                // stopService with the field stops the service started here.
                Intent intent1 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceOne.class);
                intent1.putExtra("timePosition",0);
                startService(intent1);
            }
            if (checks[1]) {
                Intent intent2 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceTwo.class);
                intent2.putExtra("timePosition",1);
                startService(intent2);
            }
            if (checks[2]) {
                Intent intent3 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceThree.class);
                intent3.putExtra("timePosition",2);
                startService(intent3);
            }
        }
    }
    /**
     * Each intent names one service class; the row switch listener adds the matching
     * "timePosition" extra later.
     */
    private void initIntents() {
        intent1 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceOne.class);
        intent2 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceTwo.class);
        intent3 = new Intent(TimeAdjustActivity.this, TimeAdjustServiceThree.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here rather than in onCreate picks up any change to the Time1 to Time3
        // preferences since the last resume.
        arrayLists.clear();
        arrayTimes1 = new ArrayList<>();
        arrayTimes2 = new ArrayList<>();
        arrayTimes3 = new ArrayList<>();

        // A new list rather than the old one, because initTimeListData re-adds every slot that is
        // flagged on; keeping old entries would leave duplicates that a later remove clears only
        // one at a time.
        timeInfoList = new ArrayList<>();
        arrayLists.add(arrayTimes1);
        arrayLists.add(arrayTimes2);
        arrayLists.add(arrayTimes3);
        initTimeListData();
        // Setting the adapter again makes the list redraw from the rebuilt data.
        timeLists.setAdapter(timeListAdapter);
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next initTimeListData reads these flags even before the write finishes.
        SharedPreferences shared1 = getSharedPreferences("Time1",MODE_PRIVATE);
        SharedPreferences.Editor editor1 = shared1.edit();
        editor1.putBoolean("check1",checks[0]);
        editor1.apply();
        SharedPreferences shared2 = getSharedPreferences("Time2",MODE_PRIVATE);
        SharedPreferences.Editor editor2 = shared2.edit();
        editor2.putBoolean("check2",checks[1]);
        editor2.apply();
        SharedPreferences shared3 = getSharedPreferences("Time3",MODE_PRIVATE);
        SharedPreferences.Editor editor3 = shared3.edit();
        editor3.putBoolean("check3",checks[2]);
        editor3.apply();

        SharedPreferences sharedTimeSwitch = getSharedPreferences("TimeSwitch",MODE_PRIVATE);
        SharedPreferences.Editor editor5 = sharedTimeSwitch.edit();
        editor5.putBoolean("timeSw",timeSwitchBoolean);
        Log.d(TAG, "TimeSwitch:"+String.valueOf(timeSwitchBoolean));
        editor5.apply();

        Log.d(TAG, "onStop");
        Log.d(TAG,arrayLists.toString());
        Log.d(TAG,String.valueOf(checks[0])+checks[1]+checks[2]);
    }

    /**
     * Each slot falls back to defaults, so a slot that was never saved still gets three entries;
     * for example, an unsaved Time2 becomes name 时间段, range 08:00-10:00, repeat 每天, with its flag
     * false.
     */
    private void initTimeListData() {
        SharedPreferences sharedTime1 = getSharedPreferences("Time1",MODE_PRIVATE);
        String tempTimeName = sharedTime1.getString("timeNameThis","时间段");
        String tempStartTime = sharedTime1.getString("startTime","08:00");
        String tempEndTime = sharedTime1.getString("endTime","10:00");
        String tempRepeatInfo = sharedTime1.getString("repeatInfo","每天");
        // The range is joined as "start-end", the form that isTimeOverlapped splits apart.
        String timeInfo = tempStartTime + "-" + tempEndTime;
        arrayLists.get(0).add(tempTimeName);
        arrayLists.get(0).add(timeInfo);
        arrayLists.get(0).add(tempRepeatInfo);
        checks[0] = sharedTime1.getBoolean("check1",false);
        // Only slots flagged on go into timeInfoList, so the overlap test compares only against
        // active slots.
        if (checks[0]) {
            timeInfoList.add(timeInfo);
        }
        SharedPreferences sharedTime2 = getSharedPreferences("Time2",MODE_PRIVATE);
        String tempTimeName1 = sharedTime2.getString("timeNameThis","时间段");
        String tempStartTime1 = sharedTime2.getString("startTime","08:00");
        String tempEndTime1 = sharedTime2.getString("endTime","10:00");
        String tempRepeatInfo1 = sharedTime2.getString("repeatInfo","每天");
        String timeInfo1 = tempStartTime1 + "-" + tempEndTime1;
        arrayLists.get(1).add(tempTimeName1);
        arrayLists.get(1).add(timeInfo1);
        arrayLists.get(1).add(tempRepeatInfo1);
        checks[1] = sharedTime2.getBoolean("check2",false);
        if (checks[1]) {
            timeInfoList.add(timeInfo1);
        }
        SharedPreferences sharedTime3 = getSharedPreferences("Time3",MODE_PRIVATE);
        String tempTimeName2 = sharedTime3.getString("timeNameThis","时间段");
        String tempStartTime2 = sharedTime3.getString("startTime","08:00");
        String tempEndTime2 = sharedTime3.getString("endTime","10:00");
        String tempRepeatInfo2 = sharedTime3.getString("repeatInfo","每天");
        String timeInfo2 = tempStartTime2 + "-" + tempEndTime2;
        arrayLists.get(2).add(tempTimeName2);
        arrayLists.get(2).add(timeInfo2);
        arrayLists.get(2).add(tempRepeatInfo2);
        checks[2] = sharedTime3.getBoolean("check3",false);
        if (checks[2]) {
            timeInfoList.add(timeInfo2);
        }
        Log.d(TAG,String.valueOf(checks[0])+checks[1]+checks[2]);
        Log.d(TAG,"init"+arrayLists.toString());
        if (arrayLists.get(0).size() == 0) {
            arrayLists.get(0).add("时间段1");
            arrayLists.get(0).add("08:00-10:00");
            arrayLists.get(0).add("每天");
            arrayLists.get(1).add("时间段2");
            arrayLists.get(1).add("12:00-14:00");
            arrayLists.get(1).add("每天");
            arrayLists.get(2).add("时间段3");
            arrayLists.get(2).add("18:00-20:00");
            arrayLists.get(2).add("每天");
        }
    }

    /**
     * The navigation arrow just finishes this screen; the toolbar background is made transparent
     * so the layout background set in onCreate shows through.
     */
    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        setTitle("时间自适应");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The single button only dismisses the dialog; nothing else depends on which button was
     * pressed.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle("时间自适应");
        builder.setMessage("该模式下您可以事先设置好各时间段的音量信息，助手到了您设置好的时间段便会自动调整系统音量，做到音量的时间自适应");
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView timesName;
        TextView times;
        TextView repeatInfo;
        TextView line;
        Switch check;
    }

    /**
     * Binds the slot lists and the checks flags to the row layout; its count follows arrayLists,
     * which onResume fills with three lists before the adapter is attached.
     */
    class TimeListsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public TimeListsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return arrayLists.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // convertView is null only for a new row; otherwise the cached holder is reused and
            // every field below is bound again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_time_lists, null);
                viewHolder = new ViewHolder();
                viewHolder.timesName = (TextView) convertView.findViewById(R.id.tv_time_name);
                viewHolder.times = (TextView) convertView.findViewById(R.id.tv_times);
                viewHolder.repeatInfo = (TextView) convertView.findViewById(R.id.tv_repeat_info);
                viewHolder.line = (TextView) convertView.findViewById(R.id.tv_line);
                viewHolder.check = (Switch) convertView.findViewById(R.id.sw_check);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.timesName.setText(arrayLists.get(position).get(0));
            viewHolder.times.setText(arrayLists.get(position).get(1));
            viewHolder.repeatInfo.setText(arrayLists.get(position).get(2));
            Log.d(TAG,String.valueOf(checks[0])+checks[1]+checks[2]);
            // The old listener is removed first because a recycled row still holds one bound to
            // its previous position, and setChecked would fire it, starting or stopping that
            // slot's service.
            viewHolder.check.setOnCheckedChangeListener(null);
            viewHolder.check.setChecked(checks[position]);
            viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // position is final and captured, so this listener always acts on the row it
                    // was bound for.
                    if (timeSwitch.isChecked()) {
                        Log.d(TAG,"checkedChange");
                        // Set before the overlap test and reset to false if the slot is refused.
                        checks[position] = isChecked;
                        // Each service intent gets its own slot index as "timePosition" before it
                        // can be started.
                        if (position == 0) {
                            intent1.putExtra("timePosition",position);
                        } else if (position == 1){
                            intent2.putExtra("timePosition",position);
                        } else if (position == 2) {
                            intent3.putExtra("timePosition",position);
                        }
                        if (isChecked) {
                            String tempTimeInfo = arrayLists.get(position).get(1);
                            boolean overlappedFlag = false;
                            // Every active range is tested; for example, turning on 09:00-11:00
                            // while 08:00-10:00 is active sets the flag, because 900 falls within
                            // 800 to 1000.
                            for (int i = 0; i < timeInfoList.size(); i++) {
                                if (isTimeOverlapped(tempTimeInfo,timeInfoList.get(i))) {
                                    overlappedFlag = true;
                                }
                            }
                            if (overlappedFlag) {
                                // A switch changed from inside its own listener does not call it
                                // again; nothing was added or started, so there is nothing to undo.
                                buttonView.setChecked(false);
                                checks[position] = false;
                                Toast.makeText(TimeAdjustActivity.this,
                                        "该时间段与已经开启的时间段有重叠！",Toast.LENGTH_SHORT).show();
                            } else {
                                // The range is recorded before the service starts, so a later
                                // toggle of another row sees it as active.
                                timeInfoList.add(tempTimeInfo);
                                Toast.makeText(TimeAdjustActivity.this,
                                        "时间段"+viewHolder.times.getText().toString()+"已开启",Toast.LENGTH_SHORT).show();
                                if (position == 0) {
                                    startService(intent1);
                                } else if (position == 1) {
                                    startService(intent2);
                                } else if (position == 2) {
                                    startService(intent3);
                                }
                            }

                        } else {
                            // remove(Object) drops only the first entry equal to this range
                            // string.
                            timeInfoList.remove(arrayLists.get(position).get(1));
                            Toast.makeText(TimeAdjustActivity.this,
                                    "时间段"+viewHolder.times.getText().toString()+"已关闭",Toast.LENGTH_SHORT).show();
                            if (position == 0) {
                                stopService(intent1);
                            } else if (position == 1) {
                                stopService(intent2);
                            } else if (position == 2) {
                                stopService(intent3);
                            }
                        }

                    } else {
                        // Reverting the toggle from inside this listener does not call it again,
                        // so one toast is shown.
                        buttonView.setChecked(!isChecked);
                        Toast.makeText(TimeAdjustActivity.this,
                                "请先打开时段自适应开关",Toast.LENGTH_SHORT).show();
                    }
                    Log.d(TAG, timeInfoList.toString());
                }
            });
            return convertView;
        }


        // Times "HH:MM-HH:MM" are compared as HHMM numbers; ranges sharing an endpoint count as overlapping.
        private boolean isTimeOverlapped(String time1, String time2) {
            Log.d(TAG, time1 + " " + time2);
            // Each input must be two colon-separated times joined by '-'; any other shape makes an
            // array access or parseInt throw.
            String[] temp1 = time1.split("-");
            String[] temp2 = time2.split("-");
            String[] tt1 = temp1[0].split(":");
            // Joining the hour and minute digits turns 08:30 into "0830" and then 830, which keeps
            // times within one day in order when both parts have two digits.
            int t1 = Integer.parseInt(tt1[0]+tt1[1]);
            String[] tt2 = temp1[1].split(":");
            int t2 = Integer.parseInt(tt2[0]+tt2[1]);
            String[] tt3 = temp2[0].split(":");
            int t3 = Integer.parseInt(tt3[0]+tt3[1]);
            String[] tt4 = temp2[1].split(":");
            int t4 = Integer.parseInt(tt4[0]+tt4[1]);
            Log.d(TAG,t1+" "+t3);
            Log.d(TAG,t2+" "+t4);
            // The four tests check whether any endpoint of either range lies inside the other; for
            // example, 08:00-10:00 and 12:00-14:00 give 800, 1000, 1200 and 1400, no endpoint
            // falls inside the other range, so the result is false.
            return (t1 >= t3 && t1 <= t4) || (t2 >= t3 && t2 <= t4) || (t3 >= t1 && t3 <= t2) || (t4 >= t1 && t4 <= t2);
        }
    }

}
