/*
 * Edits six stream volumes plus silent and vibrate flags on one screen that works in three ways,
 * chosen by the "modePosition" extra. A value of 9 drives the live AudioManager directly as the
 * user moves the controls. A value of -1 edits a time slot stored in the "Time" + (timePosition +
 * 1) preferences file, and any other value edits a mode stored in a file named by that number.
 * onCreate assigns that file to sharedPres before any initialiser runs, because the seek bars and
 * check boxes are filled from it. Saving writes every control back to that file; leaving by the
 * toolbar arrow or the back key compares the controls with it and asks before discarding edits.
 */
package com.telveza.soundautoadjust.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.soundautoadjust.R;

/**
 * 用于管理各个音量控制项
 */
public class AudioManageActivity extends AppCompatActivity {

    private SeekBar callVolumeControl;                  //拨打电话的音量控制
    private SeekBar mediaVolumeControl;                 //多媒体音量控制
    private SeekBar clockVolumeControl;                 //闹钟音量控制
    private SeekBar ringVolumeControl;                  //响铃音量控制
    private SeekBar notifyVolumeControl;                //提示音量控制
    private SeekBar sysVolumeControl;                   //系统音量控制
    private CheckBox quiet;                             //静音
    private CheckBox vibrate;                           //震动
    private TextView modeName;
    /**
     * True for manual and mode editing; set false only when modePosition is -1, which sends saving
     * and sharedPres to the time-slot file.
     */
    private boolean modeFlag = true;
    private Button save;
    private AudioManager audioManager;
    private int modePosition;                           //9 表示手动调节，-1 表示按时间段设置
    /**
     * Zero-based slot index; the slot's file is named "Time" plus index + 1, so index 0 uses
     * "Time1". It defaults to -1 when the extra is absent, which gives "Time0".
     */
    private int timePosition;
    /**
     * The preferences file the controls are loaded from and compared against. It is assigned in
     * onCreate before initAudioAndSeekBar and initAudioAndCheckedBox run, since both read it.
     */
    private SharedPreferences sharedPres;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_manage);
        initActionBar();
        Intent intent = getIntent();
        // A missing extra yields -1, which selects time-slot editing.
        modePosition = intent.getIntExtra("modePosition", -1);
        timePosition = intent.getIntExtra("timePosition", -1);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sysVolumeControl = (SeekBar) findViewById(R.id.sb_system);
        callVolumeControl = (SeekBar) findViewById(R.id.sb_call);
        mediaVolumeControl  = (SeekBar) findViewById(R.id.sb_media);
        clockVolumeControl = (SeekBar) findViewById(R.id.sb_clock);
        ringVolumeControl = (SeekBar) findViewById(R.id.sb_ring);
        notifyVolumeControl = (SeekBar) findViewById(R.id.sb_notification);
        modeName = (TextView) findViewById(R.id.tv_mode_name);
        quiet = (CheckBox) findViewById(R.id.cb_quiet);
        vibrate = (CheckBox) findViewById(R.id.cb_vibrate);
        save = (Button) findViewById(R.id.btn_save);
        // "Modes" holds mode names keyed by the mode index as a string, e.g. key "3" for
        // modePosition 3, and also the active mode number under the int key "modePosition".
        SharedPreferences shared1 = getSharedPreferences("Modes", Context.MODE_PRIVATE);
        // Opened for every mode, though it is only read below when modePosition is -1.
        SharedPreferences shared2 = getSharedPreferences("Time" + (timePosition + 1), Context.MODE_PRIVATE);
        if (modePosition == 9)
        {
            modeName.setText("手动调节");
            // Manual mode applies changes immediately, so there is nothing to save.
            save.setVisibility(View.GONE);
        }
        else if (modePosition == -1)
        {
            modeFlag = false;
            // The slot's name is stored by TimeSettingActivity under "timeNameThis"; the literal
            // text is shown when none is stored.
            modeName.setText(shared2.getString("timeNameThis", "时间段名称"));
        }
        else
            modeName.setText(shared1.getString(String.valueOf(modePosition), "模式名称"));

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each save writes the file that matches this screen's mode: mode index 3 writes
                // file "3", and slot index 0 writes "Time1".
                if (modeFlag)
                {
                    saveAudioSettings(modePosition);
                }
                else
                {
                    saveAudioSettings(timePosition);
                }
                Toast.makeText(AudioManageActivity.this, "设置已保存", Toast.LENGTH_SHORT).show();
                // finish() runs right after apply(), which writes to disk asynchronously; the
                // in-memory preferences already hold the new values.
                finish();
            }
        });

        // Must name the same file saveAudioSettings writes, so that isAudioSettingsChanged
        // compares against what was last saved.
        if (modeFlag)
        {
            sharedPres = getSharedPreferences(String.valueOf(modePosition), Context.MODE_PRIVATE);
        }
        else
        {
            sharedPres = getSharedPreferences("Time" + (timePosition + 1), Context.MODE_PRIVATE);
        }
        // Listeners are attached before initAudioAndCheckedBox sets the boxes, so a box restored
        // to checked fires its listener once during onCreate; in manual mode that re-applies the
        // ringer mode just read.
        quiet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn)
                {   // 勾选选择静音时，同步配置项
                    // Outside manual mode the box is only a stored flag, read back on save.
                    if (modePosition == 9)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        // Volumes are re-read after the ringer mode changes, so the bars show what
                        // the system now reports for each stream.
                        setAudioAndSeekBar(sysVolumeControl, AudioManager.STREAM_SYSTEM);
                        setAudioAndSeekBar(callVolumeControl, AudioManager.STREAM_VOICE_CALL);
                        setAudioAndSeekBar(mediaVolumeControl, AudioManager.STREAM_MUSIC);
                        setAudioAndSeekBar(clockVolumeControl, AudioManager.STREAM_ALARM);
                        setAudioAndSeekBar(ringVolumeControl, AudioManager.STREAM_RING);
                        setAudioAndSeekBar(notifyVolumeControl, AudioManager.STREAM_NOTIFICATION);
                    }
                }
                else
                {
                    if (modePosition == 9)
                    {
                        // Unchecking silent restores normal ringing even when the vibrate box is
                        // still checked.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        setAudioAndSeekBar(sysVolumeControl, AudioManager.STREAM_SYSTEM);
                        setAudioAndSeekBar(callVolumeControl, AudioManager.STREAM_VOICE_CALL);
                        setAudioAndSeekBar(mediaVolumeControl, AudioManager.STREAM_MUSIC);
                        setAudioAndSeekBar(clockVolumeControl, AudioManager.STREAM_ALARM);
                        setAudioAndSeekBar(ringVolumeControl, AudioManager.STREAM_RING);
                        setAudioAndSeekBar(notifyVolumeControl, AudioManager.STREAM_NOTIFICATION);
                    }
                }
            }
        });

        vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                if (isOn)
                {
                    if (modePosition == 9)
                    {
                        // Silent and vibrate share one ringer mode value, so checking vibrate
                        // replaces a silent ringer mode while the silent box stays checked.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }
                }
                else
                {
                    if (modePosition == 9)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            }
        });

        // Runs after sharedPres is set; each bar gets its stream's maximum and a stored or live
        // starting value.
        initAudioAndSeekBar(sysVolumeControl, AudioManager.STREAM_SYSTEM);
        initAudioAndSeekBar(callVolumeControl, AudioManager.STREAM_VOICE_CALL);
        initAudioAndSeekBar(mediaVolumeControl, AudioManager.STREAM_MUSIC);
        initAudioAndSeekBar(clockVolumeControl, AudioManager.STREAM_ALARM);
        initAudioAndSeekBar(ringVolumeControl, AudioManager.STREAM_RING);
        initAudioAndSeekBar(notifyVolumeControl, AudioManager.STREAM_NOTIFICATION);

        initAudioAndCheckedBox();
    }

    /**
     * Mirrors a stream's live maximum and current volume onto a bar without changing the stream.
     * Setting the maximum first keeps the progress from being clamped to the old range.
     */
    private void setAudioAndSeekBar(SeekBar sb, int mode) {
        int maxVolume;
        int currVolume;
        maxVolume = audioManager.getStreamMaxVolume(mode);
        currVolume = audioManager.getStreamVolume(mode);
        sb.setMax(maxVolume);
        sb.setProgress(currVolume);
    }

    /**
     * In manual mode the boxes reflect the live ringer mode, so at most one is checked. Otherwise
     * they come from sharedPres, with false for a file that has never been saved.
     */
    private void initAudioAndCheckedBox() {
        boolean isSilent;
        boolean isVibrate;
        if (modePosition == 9)
        {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
            {
                isSilent = true;
            }
            else
            {
                isSilent = false;
            }
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
            {
                isVibrate = true;
            }
            else
            {
                isVibrate = false;
            }
        }
        else
        {
            isSilent = sharedPres.getBoolean("silent", false);
            isVibrate = sharedPres.getBoolean("vibrate", false);
        }
        quiet.setChecked(isSilent);
        vibrate.setChecked(isVibrate);
    }

    /**
     * The position parameter is used only for mode files; the time branch builds its file name
     * from timePosition.
     */
    private void saveAudioSettings(int position)    //更新当前模式对应的保存音量设置
    {
        if (modeFlag)
        {
            SharedPreferences modeShred = getSharedPreferences("Modes", Context.MODE_PRIVATE);
            // The default of 9 means no mode is active, so nothing is pushed to the system.
            int currentModeNum = modeShred.getInt("modePosition", 9);       //定义当前手机显示或实际的模式是哪一个
            // New values go to the streams at once only when the edited mode is the one in force.
            // E.g. editing mode 2 while "modePosition" holds 2 changes the volumes, while editing
            // mode 1 only stores them.
            if (currentModeNum != 9 && currentModeNum == modePosition)
            {
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, sysVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, clockVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifyVolumeControl.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                // If both boxes are checked, vibrate wins because it is set last; if neither is
                // checked, the phone rings normally.
                if (!quiet.isChecked() && !vibrate.isChecked())
                {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                if (quiet.isChecked())
                {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);    //静音
                }
                if (vibrate.isChecked())
                {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);   //震动
                }
            }

            // Uses the same keys as the time branch, so the loaders and isAudioSettingsChanged
            // read either kind of file the same way.
            SharedPreferences sharedMode1 = getSharedPreferences(String.valueOf(position), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor1 = sharedMode1.edit();
            editor1.putInt("sys", sysVolumeControl.getProgress());
            editor1.putInt("call", callVolumeControl.getProgress());
            editor1.putInt("media", mediaVolumeControl.getProgress());
            editor1.putInt("clock", clockVolumeControl.getProgress());
            editor1.putInt("ring", ringVolumeControl.getProgress());
            editor1.putInt("notify", notifyVolumeControl.getProgress());
            editor1.putBoolean("silent", quiet.isChecked());
            editor1.putBoolean("vibrate", vibrate.isChecked());
            editor1.apply();
        }
        else
        {
            SharedPreferences sharedTime = getSharedPreferences("Time" + (timePosition + 1), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedTime.edit();
            editor.putInt("sys", sysVolumeControl.getProgress());
            editor.putInt("call", callVolumeControl.getProgress());
            editor.putInt("media", mediaVolumeControl.getProgress());
            editor.putInt("clock", clockVolumeControl.getProgress());
            editor.putInt("ring", ringVolumeControl.getProgress());
            editor.putInt("notify", notifyVolumeControl.getProgress());
            editor.putBoolean("silent", quiet.isChecked());
            editor.putBoolean("vibrate", vibrate.isChecked());
            editor.apply();
        }
    }

    /**
     * Each stored key defaults to the live stream volume, so a never-saved file counts as
     * unchanged until a bar moves. A live volume that shifted since the screen opened also counts
     * as a change. Both flags default to false.
     */
    private boolean isAudioSettingsChanged()       //判断音量设置项是否改动的函数
    {
        return (sysVolumeControl.getProgress() != sharedPres.getInt("sys", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM))
                || callVolumeControl.getProgress() != sharedPres.getInt("call", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
                || mediaVolumeControl.getProgress() != sharedPres.getInt("media", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
                || clockVolumeControl.getProgress() != sharedPres.getInt("clock", audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
                || ringVolumeControl.getProgress() != sharedPres.getInt("ring", audioManager.getStreamVolume(AudioManager.STREAM_RING))
                || notifyVolumeControl.getProgress() != sharedPres.getInt("notify", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
                || quiet.isChecked() != sharedPres.getBoolean("silent", false)
                || vibrate.isChecked() != sharedPres.getBoolean("vibrate", false));
    }

    /**
     * The starting value is the saved one, or the live stream volume when the key is absent; a
     * stream not listed in the switch leaves it at 0.
     */
    private void initAudioAndSeekBar(SeekBar sb, final int mode) //对每个VolumeControl(SeekBar)进行初始化工作
    {
        int maxVolume;
        int currVolume = 0;
        maxVolume = audioManager.getStreamMaxVolume(mode);
        switch (mode)
        {
            case AudioManager.STREAM_SYSTEM:
                currVolume = sharedPres.getInt("sys", audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
                break;
            case AudioManager.STREAM_VOICE_CALL:
                currVolume = sharedPres.getInt("call", audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                break;
            case AudioManager.STREAM_MUSIC:
                currVolume = sharedPres.getInt("media", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                break;
            case AudioManager.STREAM_ALARM:
                currVolume = sharedPres.getInt("clock", audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
                break;
            case AudioManager.STREAM_RING:
                currVolume = sharedPres.getInt("ring", audioManager.getStreamVolume(AudioManager.STREAM_RING));
                break;
            case AudioManager.STREAM_NOTIFICATION:
                currVolume = sharedPres.getInt("notify", audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
                break;
            default:
                break;
        }
        sb.setMax(maxVolume);
        // Progress is clamped to the maximum, so a saved value above the stream's current maximum
        // shows as the maximum.
        sb.setProgress(currVolume);

        // Attached after setProgress, so the initial value does not trigger it.
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only manual mode touches the system; in other modes the bar's progress is just
                // read at save time.
                if (modePosition == 9)
                {
                    // Sets this bar's stream to the new position i, then refreshes all six bars
                    // from the live volumes. FLAG_PLAY_SOUND plays a sample at the new level.
                    audioManager.setStreamVolume(mode, i, AudioManager.FLAG_PLAY_SOUND);
                    setAudioAndSeekBar(sysVolumeControl, AudioManager.STREAM_SYSTEM);
                    setAudioAndSeekBar(callVolumeControl, AudioManager.STREAM_VOICE_CALL);
                    setAudioAndSeekBar(mediaVolumeControl, AudioManager.STREAM_MUSIC);
                    setAudioAndSeekBar(clockVolumeControl, AudioManager.STREAM_ALARM);
                    setAudioAndSeekBar(ringVolumeControl, AudioManager.STREAM_RING);
                    setAudioAndSeekBar(notifyVolumeControl, AudioManager.STREAM_NOTIFICATION);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The arrow follows the same rule as the back key in onKeyDown: it prompts only outside manual
     * mode, and only when the controls differ from sharedPres.
     */
    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        setTitle("音量设置");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAudioSettingsChanged() && modePosition != 9) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AudioManageActivity.this);
                    builder.setTitle("提示");
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage("设置未保存，确定放弃编辑并离开吗？");
                    // The positive button saves through the same path as the save button; the
                    // negative one closes without saving.
                    builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (modeFlag) {
                                saveAudioSettings(modePosition);
                            } else {
                                saveAudioSettings(timePosition);
                            }
                            Toast.makeText(AudioManageActivity.this, "设置已保存", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                    builder.setNegativeButton("直接离开", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.show();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In manual mode the back key falls through to the default handling, which closes the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && modePosition != 9) {
            if (isAudioSettingsChanged()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioManageActivity.this);
                builder.setTitle("提示");
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage("设置未保存，确定放弃编辑并离开吗？");
                builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (modeFlag) {
                            saveAudioSettings(modePosition);
                        } else {
                            saveAudioSettings(timePosition);
                        }
                        Toast.makeText(AudioManageActivity.this, "设置已保存", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                builder.setNegativeButton("直接离开", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            } else {
                finish();
            }
            // 已自行处理返回键，避免默认处理直接关闭界面
            return true;
        }
        // Keys other than back, and back in manual mode, get the default handling.
        return super.onKeyDown(keyCode, event);
    }


}
