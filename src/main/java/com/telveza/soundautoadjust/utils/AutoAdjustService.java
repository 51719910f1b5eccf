/*
 * Runs noise detection in the background while it holds music audio focus, and pauses detection
 * whenever focus is lost. Each start command restarts the detection task through startTask, which
 * first cancels any running task, and then requests permanent focus on the music stream. The focus
 * listener shares the recordAudioTask reference and the notification manager with the service. On
 * loss it cancels the task, swaps the running notification (id 0) for a paused one (id 1) and
 * posts a UiChangeEvent on EventBus; on regaining focus it restarts detection and restores the
 * running notification. onDestroy cancels the task, both notifications and the focus request.
 */
package com.telveza.soundautoadjust.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.ui.SoundAutoAdjustActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AutoAdjustService extends Service {

    public static final String TAG = "AutoAdjustService";

    public AutoAdjustBinder mBinder = new AutoAdjustBinder();

    private RecordAudioTask recordAudioTask; // 持有录音任务的引用，用来取消

    private boolean taskFlag = false;

    private static UsageStatsManager sUsageStatsManager;

    private AudioManager audioManager;
    private MyOnAudioFocusChangeListener mListener;
    private NotificationManager nm;

    // 当前应用
    final String currentTopApp_QQ = "com.tencent.mobileqq";
    final String currentTopApp_WeiXin = "com.tencent.mm";

    private Thread loopThread;//定义Loop线程

    private boolean loopFlag = true;

    public AutoAdjustService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification();
        Log.i(TAG, "onCreate()");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mListener = new MyOnAudioFocusChangeListener();
    }

    private void showNotification() {
        // Also stores the manager in nm, which onDestroy and the focus listener rely on, so this
        // must run in onCreate before them.
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, SoundAutoAdjustActivity.class);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // activity, so the tap target is rebuilt each time.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setContentTitle("音量自适应助手")
                .setContentText("音量自适应服务运行中")
                .setSmallIcon(R.drawable.app_icon)
                .setContentIntent(pi).build();
        notification.flags = Notification.FLAG_NO_CLEAR; // 此通知不能被清除

        nm.cancel(0);//先清空之前的显示
        nm.cancel(1);

        nm.cancel(2);
        nm.notify(0, notification);//显示
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on every start command; startTask cancels the previous task first, so repeated
        // starts leave one task running.
        startTask(new LoudNoiseDetector(),
                "Audio Clapper");

        // The result only decides what is logged; detection has already started above whether or
        // not focus is granted.
        int result = audioManager.requestAudioFocus(mListener,//audioManager 是由getSystemService(AUDIO_SERVICE)获取的
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(TAG, "requestAudioFocus successfully.");
        } else {
            Log.e(TAG, "requestAudioFocus failed.");
        }

        Log.i(TAG, "onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loopFlag = false;
        nm.cancel(0);//先清空之前的显示
        nm.cancel(1);
        stopAll();

        // Abandoning focus removes this listener, so it can no longer restart detection after the
        // service is destroyed.
        audioManager.abandonAudioFocus(mListener);
        Log.i(TAG, "onDestroy()");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        return mBinder;
    }

    public class AutoAdjustBinder extends Binder {
        public void autoAdjust(){//暂时只是一个Empty
            new Thread(new Runnable() {
                public void run() {
                }
            }).start();
        }
    }

    private void startTask(AudioListener detector, String taskName) {
        stopAll();
        // A fresh task is created each time because an AsyncTask can be executed only once.
        recordAudioTask = new RecordAudioTask(this, taskName);
        List<AudioListener> observers = new ArrayList<>();
        // The detector is wrapped in OnlyOneDetector with an empty observer list before it reaches
        // the task.
        AudioListener finalDetector = new OnlyOneDetector(detector, observers);
        recordAudioTask.execute(finalDetector);
    }


    private void stopAll() {
        Log.d(TAG, "stop record audio");

        shutDownTaskIfNecessary(recordAudioTask);
    }

    private void shutDownTaskIfNecessary(AsyncTask task) {
        // Tasks already cancelled or FINISHED are left alone; PENDING and RUNNING ones are
        // cancelled with interruption allowed.
        if (task != null && !task.isCancelled()) {
            if (task.getStatus().equals(AsyncTask.Status.RUNNING)
                    || task.getStatus().equals(AsyncTask.Status.PENDING)) {
                Log.d(TAG, "CANCEL " + task.getClass().getSimpleName());
                task.cancel(true);
            } else {
                Log.d(TAG, "task not running");
            }
        }
    }

    private class MyOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.i(TAG, "focusChange=" + focusChange);
            // Every loss, whether transient or permanent, pauses detection.
            if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {//停止录音以免影响正在播放的音频或电话通话
                // Detection stops first, then the paused notification is posted under id 1 before
                // the running one (id 0) is removed.
                stopAll();
                loopFlag = false;
                Intent intent = new Intent(AutoAdjustService.this, SoundAutoAdjustActivity.class);
                PendingIntent pi = PendingIntent.getActivity(AutoAdjustService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                Notification notification = new Notification.Builder(AutoAdjustService.this)
                        .setContentTitle("音量自适应助手")
                        .setContentText("检测到您在播放音乐或使用电话，服务暂停")
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentIntent(pi).build();
                notification.flags = Notification.FLAG_NO_CLEAR; // 此通知不能被清除

                nm.notify(1, notification);//显示
                nm.cancel(0);//清除运行中的通知

                //发送消息给Activity改变UI
                EventBus.getDefault().post(new UiChangeEvent("music is active"));

            } else {
                // Regaining focus rebuilds the task the same way as onStartCommand, then swaps the
                // paused notification back for the running one.
                startTask(new LoudNoiseDetector(),
                        "Audio Clapper");
                loopFlag = true;
                //发送消息给Activity改变UI
                EventBus.getDefault().post(new UiChangeEvent("music is close"));
                nm.cancel(1);
                showNotification();
            }
        }
    }
}
