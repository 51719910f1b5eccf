/*
 * Runs a screen that turns an automatic volume service on and off and turns the ambient level
 * readings it posts into changes to the device's audio streams. A button starts and binds
 * AutoAdjustService, whose binder is told to begin adjusting once connected, and a second press
 * unbinds and stops it. Readings arrive as EventBus MessageEvent strings and are passed through a
 * main-thread Handler. The handler shows each one in decibels and averages them in batches of five
 * to pick a volume action. UiChangeEvent messages switch the screen between paused and running
 * while music plays, and the autoFlag and bound fields, shared by every handler, are saved across
 * recreation.
 */
package com.telveza.soundautoadjust.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cunoraz.gifview.library.GifView;
import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.utils.AutoAdjustService;
import com.telveza.soundautoadjust.utils.MessageEvent;
import com.telveza.soundautoadjust.utils.UiChangeEvent;
import com.telveza.soundautoadjust.view.ToastCommon;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SoundAutoAdjustActivity extends AppCompatActivity {
    private static final String TAG = "SoundAutoAdjustActivity";
    private AudioManager mAudioManager;

    //如果连续5次检测到的环境音量平均值大于 DEFAULT_LOUDNESS_THRESHOLD，则自动调节手机音量
    public static final int DEFAULT_LOUDNESS_THRESHOLD = 100;
    /**
     * An average at or below this value sets the four streams to index 3.
     */
    public static final int DEFAULT_MINI_THRESHOLD = 10;

    /**
     * Holds raw readings until five are collected; the handler then clears it, so each average
     * covers a fresh batch that shares no readings with the last one.
     */
    private ArrayList<Integer> currentVolumeSum = new ArrayList<>();  //记录连续5次音量值的数组

    /**
     * Assigned in onServiceConnected; null until the first connection arrives.
     */
    private AutoAdjustService.AutoAdjustBinder autoBinder;
    private ServiceConnection connection;
    /** True from bindService until unbindService; a music pause leaves it bound. */
    private boolean bound = false;

    /**
     * Created in onCreate on the main thread, so it runs on the main looper; onMessageEvent hands
     * readings to it so that views and audio changes are applied from that thread.
     */
    private Handler handler;

    private ToastCommon toastCommom;
    /**
     * True means adjusting is off or paused and the next button press starts it; false means it is
     * running. A music pause sets it to true without unbinding, which is why bound is tracked on
     * its own.
     */
    private boolean autoFlag = true;

    private long exitTime = 0L;

    private LinearLayout background;
    private TextView mVolume;
    private TextView mLog;
    private Button mStart;
    private Toolbar toolbar;

    private GifView gifView;

    private String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    /**
     * Matched in onRequestPermissionsResult to tell this screen's RECORD_AUDIO request apart from
     * others.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Loaded from and written back to the "AutoFirstIn" preferences in initView.
     */
    private boolean firstInFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_auto_adjust);

        initActionBar();

        // Views must be looked up before initListeners and the restore block below, which use
        // mStart, background and gifView.
        initView();

        // The flag is restored here; binding and the running look follow once the connection exists.
        if (savedInstanceState != null) {  //恢复被回收前保存的状态
            autoFlag = savedInstanceState.getBoolean("autoFlag");
        }

        initListeners();

        gifView.setVisibility(View.VISIBLE);
        gifView.pause();  //初始为暂停状态

        toastCommom = ToastCommon.createToastConfig();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This runs on every connection, including the rebind after the screen is
                // recreated, so autoAdjust is called again each time.
                autoBinder = (AutoAdjustService.AutoAdjustBinder) service;
                autoBinder.autoAdjust();
            }
        };

        // The service outlives a recreated screen: bind it again, and show it running.
        if (savedInstanceState != null && savedInstanceState.getBoolean("bound")) {
            bindService(new Intent(this, AutoAdjustService.class), connection, BIND_AUTO_CREATE);
            bound = true;
        }
        // False here means the service was running when the state was saved, so the running
        // background, label and animation are restored.
        if (!autoFlag) {
            background.setBackground(getResources().getDrawable(R.drawable.bg_auto_adjust_new));
            mStart.setText("关闭自适应");
            gifView.play();
        }

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int currentdbVolume = 0;
                Bundle data = msg.getData();
                String currentVolume = data.getString("currentVolume");
                // The decibel figure is for display only: 20·log10 of the raw reading, truncated.
                // A reading of 316 gives 49.99 and shows "49分贝"; readings of 1 or less give zero
                // or less (0 gives negative infinity), so the check below leaves the text
                // unchanged.
                double temp = 20 * Math.log10(Double.parseDouble(currentVolume));
                currentdbVolume = (int) temp;

                if (currentdbVolume > 0) {
                    mVolume.setText(currentdbVolume + "分贝");
                }

                // The same string is parsed here as an int, so readings must be whole-number
                // strings; "12.5" would pass parseDouble above but throw here.
                currentVolumeSum.add(Integer.parseInt(currentVolume));
                Log.d("this is size",String.valueOf(currentVolumeSum.size()));

                // Only the fifth reading of a batch triggers the evaluation, and the list is
                // cleared at its end, so the size never passes 5.
                if (currentVolumeSum.size() == 5) {
                    int temp_volume = 0;
                    for (int i = 0; i < currentVolumeSum.size(); i++) {
                        temp_volume += currentVolumeSum.get(i);
                    }
                    Log.d("this is temp volume",String.valueOf(temp_volume));

                    // Integer division: readings of 90, 110, 120, 95 and 100 sum to 515 and
                    // average 103, which is above 100 and raises every stream.
                    temp_volume /= 5;

                    // The five bands do not overlap: above 100 raises the streams, 61–100 only
                    // shows a message, 21–60 sets index 2, 11–20 only shows a message, and 10 or
                    // less sets index 3.
                    if (temp_volume > DEFAULT_LOUDNESS_THRESHOLD) {
                        Log.i(TAG, "检测到外部环境噪声大，已为您自动调节到较大音量");
                        toastCommom.ToastShow(SoundAutoAdjustActivity.this, (ViewGroup) findViewById(R.id.toast_layout_root), "检测到外部环境噪声大\n已为您自动调节到较大音量");
                        mLog.setText("检测到外部环境噪声大，已为您自动调节到较大音量");
                        // ADJUST_RAISE moves each stream up one step per batch, so loud
                        // surroundings keep raising it every five readings until it reaches its
                        // maximum; FLAG_SHOW_UI shows the system volume panel.
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        mAudioManager.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }

                    if (temp_volume <= DEFAULT_LOUDNESS_THRESHOLD && temp_volume > 60) {
                        Log.i(TAG, "检测到外部环境音量较大");
                        mLog.setText("检测到外部环境音量较大");
                    }

                    if (temp_volume <= 60 && temp_volume > 20) {
                        Log.i(TAG, "检测到外部环境音量适中，已为您自动调节音量到较低值");
                        mLog.setText("检测到外部环境音量适中，已为您自动调节音量到较低值");
                        // setStreamVolume sets an absolute index rather than a step, so each
                        // stream lands on 2 whatever its previous level; the flag suppresses the
                        // sound and vibration a change could play.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 2, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }

                    if (temp_volume <= 20 && temp_volume > DEFAULT_MINI_THRESHOLD) {
                        Log.i(TAG, "分贝值大于10但小于20，音量自动调整为适宜值");
                        mLog.setText("检测到外部环境音量较小");
                    }

                    if (temp_volume <= DEFAULT_MINI_THRESHOLD) {
                        Log.i(TAG, "分贝值小于10，音量自动调整为适宜值");
                        mLog.setText("检测到外部环境为安静环境，已为您自动调节音量到适宜值");
                        // The same absolute setting as the moderate band, here to index 3.
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }

                    currentVolumeSum.clear();
                }
            }
        };
    }

    public static boolean hasPermission(Context context, String permission) {
        int perm = context.checkCallingOrSelfPermission(permission);
        Log.d(TAG,String.valueOf(PackageManager.PERMISSION_GRANTED));
        return perm == PackageManager.PERMISSION_GRANTED;
    }

    private void initListeners() {

        mStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The start branch runs while autoFlag is true. startService keeps the service
                // alive apart from this binding, and bindService delivers the binder whose
                // autoAdjust starts the measurements.
                if (autoFlag) {
                    background.setBackground(getResources().getDrawable(R.drawable.bg_auto_adjust_new));

                    Intent bindIntent = new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class);
                    startService(bindIntent);
                    bindService(bindIntent, connection, BIND_AUTO_CREATE);
                    bound = true;
                    mStart.setText("关闭自适应");
                    mVolume.setText("0分贝");
                    mLog.setText("检测中...");

                    gifView.play();

                    autoFlag = false;
                } else {
                    background.setBackground(getResources().getDrawable(R.drawable.bg_auto_adjust));

                    Intent stopIntent = new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class);
                    // Because the service was both started and bound, it ends only once it is
                    // unbound and stopService has been called.
                    unbindService(connection);
                    bound = false;
                    stopService(stopIntent);
                    mStart.setText("开启自适应");
                    mLog.setText("自适应已关闭");
                    mVolume.setText("自适应已关闭");

                    gifView.pause();

                    autoFlag = true;
                }
            }
        });
    }

    private void initView() {
        background = (LinearLayout) findViewById(R.id.ll_auto_adjust);
        mVolume = (TextView) findViewById(R.id.tv_volume);
        mLog = (TextView) findViewById(R.id.tv_log);
        mStart = (Button) findViewById(R.id.btn_start);

        gifView = (GifView) findViewById(R.id.gif1);

        // The help dialog appears only on the first launch; the flag is written back with apply,
        // which saves asynchronously.
        SharedPreferences sharedFirstIn = getSharedPreferences("AutoFirstIn", MODE_PRIVATE);
        firstInFlag = sharedFirstIn.getBoolean("firstInFlag", true);

        if (firstInFlag) {
            showHelpDialog();
            firstInFlag = false;
            SharedPreferences.Editor editor = sharedFirstIn.edit();
            editor.putBoolean("firstInFlag", firstInFlag);
            editor.apply();
        }
    }

    // 接收MessageEvent类型的事件
    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        Log.i(TAG, event.message);
        // Readings go through handler because it applies all view and audio changes; the bundle
        // key "currentVolume" must match the one handleMessage reads.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("currentVolume", event.message);
        msg.setData(bundle);
        handler.sendMessage(msg);

    }

    //接收UiChangeEvent事件
    @Subscribe
    public void onEventMainThread(UiChangeEvent event) {
        Log.i(TAG, event.message);
        // Only these two exact strings change state; any other message is just logged. The pause
        // branch neither unbinds nor stops the service, so bound stays true.
        if (event.message.equals("music is active")) {
            mStart.setText("开启自适应");
            mLog.setText("检测到您在播放音乐，自适应已暂停");
            mVolume.setText("自适应已暂停");

            gifView.pause();

            autoFlag = true;
        } else if (event.message.equals("music is close")) {
            mStart.setText("关闭自适应");
            mLog.setText("检测中...");

            gifView.play();

            autoFlag = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A started service keeps running; only this screen's binding ends.
        if (bound) {
            unbindService(connection);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onResume() {
        super.onResume();

        // Before Android 6.0 permissions are granted at install, so the app can only tell the user
        // to grant it in settings, with a dialog that can't be cancelled. From 6.0 on, the runtime
        // request is made on every resume while the permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            if (!hasPermission(this, RECORD_AUDIO)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("应用需要检测环境音量，请到手机权限管理中心授予应用录音权限哦^o^\n\n授予权限后请退出并重启应用！");
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else {
            if (!hasPermission(this, RECORD_AUDIO)) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // 请求被中断时结果数组为空
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "权限拒绝，无法录音", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //重写onSaveInstanceState，内存关键时刻回收app前保存Activity状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are read back in onCreate: autoFlag restores the running look, and bound
        // triggers a rebind.
        outState.putBoolean("autoFlag", autoFlag);
        outState.putBoolean("bound", bound);
    }

    //点击返回键时回到主界面
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While running, the user chooses between keeping the service in the background
            // through moveTaskToBack and stopping it to return to MainActivity.
            if (autoFlag == false) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("自适应服务运行中...");
                builder.setMessage("您是想切回桌面？（音量自适应会在后台持续为您服务）\n还是关闭服务回到主菜单？");
                builder.setPositiveButton("切回桌面", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        moveTaskToBack(false);
                    }
                });
                builder.setNegativeButton("关闭服务", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent stopIntent = new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class);
                        unbindService(connection);
                        bound = false;
                        stopService(stopIntent);
                        mStart.setText("开启自适应");
                        mLog.setText("自适应已关闭");
                        mVolume.setText("自适应已关闭");
                        gifView.pause();

                        autoFlag = true;

                        startActivity(new Intent(SoundAutoAdjustActivity.this, MainActivity.class));
                        finish();
                    }
                });
                builder.show();
            } else {
                // Paused by music, the service still runs and is bound: it ends with the screen.
                if (bound) {
                    // bound stays true after stopService here, so onDestroy, reached through
                    // finish, performs the unbind.
                    stopService(new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class));
                }
                startActivity(new Intent(SoundAutoAdjustActivity.this, MainActivity.class));
                finish();
            }

            // Returning true consumes Back, so the default handling does not also finish the
            // activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initActionBar() {
        toolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        setTitle("全自动自适应");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // Makes the same choice as Back in onKeyDown, so any change to one path has to be repeated
        // in the other.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoFlag == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SoundAutoAdjustActivity.this);
                    builder.setTitle("自适应服务运行中...");
                    builder.setMessage("您是想切回桌面？（音量自适应会在后台持续为您服务）\n还是关闭服务回到主菜单？");
                    builder.setPositiveButton("切回桌面", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(false);
                        }
                    });
                    builder.setNegativeButton("关闭服务", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent stopIntent = new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class);
                            unbindService(connection);
                            bound = false;
                            stopService(stopIntent);
                            mStart.setText("开启自适应");
                            mLog.setText("自适应已关闭");
                            mVolume.setText("自适应已关闭");

                            gifView.pause();

                            autoFlag = true;

                            startActivity(new Intent(SoundAutoAdjustActivity.this, MainActivity.class));
                            finish();
                        }
                    });
                    builder.show();
                } else {
                    if (bound) {
                        stopService(new Intent(SoundAutoAdjustActivity.this, AutoAdjustService.class));
                    }
                    startActivity(new Intent(SoundAutoAdjustActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
    }

    /**
     * Called only from initView on first launch; its single button just dismisses it.
     */
    private void showHelpDialog(){
        String message="该模式将利用后台检测到的外部音量环境，自动为您的手机作出最适当的音量调整\n（该功能需要允许录制音频的权限）";
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.app_icon);
        builder.setTitle("全自动自适应");
        builder.setMessage(message);
        builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
