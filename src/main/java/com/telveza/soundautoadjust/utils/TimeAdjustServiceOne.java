/*
 * Applies one saved time slot's volume and ringer settings when the clock enters that slot's
 * window on one of its chosen weekdays. onStartCommand loads the slot from SharedPreferences, then
 * starts a thread that polls the time every two seconds. Inside the window the thread sets six
 * stream volumes and the ringer mode and posts a notification whose id is the slot index; after
 * the window it cancels that notification. Per-day flags keep each action to one run a day. The
 * thread runs only while loopFlag is set and it is still the thread stored in the thread field, so
 * onDestroy or a newer start command ends it.
 */
package com.telveza.soundautoadjust.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.telveza.soundautoadjust.R;
import com.telveza.soundautoadjust.ui.TimeAdjustActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAdjustServiceOne extends Service {

    private static final String TAG = "TimeAdjustServiceOne";

    /**
     * Volatile so a running loop sees when a newer start command replaces it.
     */
    private volatile Thread thread;
    private AudioManager audioManager;

    String timeInfo;
    /**
     * Null until the first notification is posted; the cancel calls check it because
     * mNotificationManager is set in the same method.
     */
    private Notification notification;
    /**
     * Slot index from the intent, also used as the notification id.
     */
    private int timePosition;
    private NotificationManager mNotificationManager;

    private static Runnable mRunnable;
    private static Handler mHandler;
    private volatile boolean loopFlag;

    String tempTimeName;
    String tempStartTime;
    String tempEndTime;
    String tempRepeatInfo;

    public TimeAdjustServiceOne() {

        loopFlag = true;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // One-element arrays let the thread set these flags, because captured locals must be
        // final. Each flag makes its branch run at most once a day.
        final boolean[] notifyFlag1 = {false};
        final boolean[] notifyFlag2 = {false};
        final boolean[] notifyFlag3 = {false};
        final String[] notifyDay = {""};

        timePosition = intent.getIntExtra("timePosition", 0);
        Log.d(TAG, "timePosition" + String.valueOf(timePosition));

        // A missing extra means slot 0; slot 0 reads the preferences file "Time1", and slot 2
        // reads "Time3".
        SharedPreferences sharedTime = getSharedPreferences("Time" + (timePosition + 1), MODE_PRIVATE);
        tempTimeName = sharedTime.getString("timeNameThis", "时间段");
        tempStartTime = sharedTime.getString("startTime", "08:00");
        tempEndTime = sharedTime.getString("endTime", "10:00");
        tempRepeatInfo = sharedTime.getString("repeatInfo", "每天");
        // The every-day value is expanded to all seven weekday names so the later contains() check
        // matches any day.
        if (tempRepeatInfo.equals("每天")) {
            tempRepeatInfo = "周日 周一 周二 周三 周四 周五 周六";
        }
        Log.d(TAG, tempRepeatInfo.trim());
        timeInfo = tempStartTime + "-" + tempEndTime;
        String[] startTimeTemp = tempStartTime.split(":");
        // Assumes HH:mm; "08:00" becomes "0800", which parseInt later reads as 800.
        final String startTimeMath = startTimeTemp[0] + startTimeTemp[1];
        String[] endTimeTemp = tempEndTime.split(":");
        final String endTimeMath = endTimeTemp[0] + endTimeTemp[1];

        // Missing volume keys default to 0, and missing ringer flags default to false.
        final int sysVolume = sharedTime.getInt("sys", 0);
        final int callVolume = sharedTime.getInt("call", 0);
        final int mediaVolume = sharedTime.getInt("media", 0);
        final int clockVolume = sharedTime.getInt("clock", 0);
        final int ringVolume = sharedTime.getInt("ring", 0);
        final int notifyVolume = sharedTime.getInt("notify", 0);
        final boolean isSilent = sharedTime.getBoolean("silent", false);
        final boolean isVibrate = sharedTime.getBoolean("vibrate", false);

        // A thread loops while loopFlag is set and it is the latest one started, so the next start
        // command or onDestroy ends it.
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Thread Run...");
                // Copied once when the thread starts, so a later start command overwriting the
                // fields doesn't change what this thread posts.
                final String myTimeRepeatInfo = tempRepeatInfo;
                final String myTimeName = tempTimeName;
                final String myTimeInfo = timeInfo;
                final int myTimePosition = timePosition;
                while (loopFlag && thread == Thread.currentThread()) {
                    long time = System.currentTimeMillis();
                    Date date = new Date(time);
                    // Each branch below runs at most once a day: a new day re-arms them.
                    String today = new SimpleDateFormat("yyyyMMdd").format(date);
                    if (!today.equals(notifyDay[0])) {
                        notifyDay[0] = today;
                        notifyFlag1[0] = notifyFlag2[0] = notifyFlag3[0] = false;
                    }
                    SimpleDateFormat format4Week = new SimpleDateFormat("E");
                    // The "E" pattern gives the short weekday name in the default locale, so it
                    // matches the stored names only when the locale formats weekdays the same way.
                    String currentWeekday = format4Week.format(date);

                    if (myTimeRepeatInfo.contains(currentWeekday)) {
                        SimpleDateFormat format = new SimpleDateFormat("HHmm");
                        // 获取当前时分的字符串
                        String currentTime = format.format(date);
                        Log.d(TAG, currentWeekday + currentTime);
                        // Window checks compare HHmm numbers and include both ends: with
                        // 08:00-10:00, 09:30 gives 930, which lies within 800..1000, and 10:00
                        // still matches.
                        if (Integer.parseInt(currentTime) >= Integer.parseInt(startTimeMath) && Integer.parseInt(currentTime) <= Integer.parseInt(endTimeMath) && notifyFlag1[0] == false) {
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, sysVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, clockVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notifyVolume, AudioManager.FLAG_PLAY_SOUND);
                            // If both flags are set, vibrate wins because it is applied last; with
                            // neither, the phone rings normally.
                            if (!isSilent && !isVibrate) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }
                            if (isSilent) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }
                            if (isVibrate) {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            }

                            Log.d(TAG, "已启动");
                            showNotification("音量：" + myTimeName + " " + myTimeInfo);
                            notifyFlag1[0] = true;

                        }

                        // From one minute past the end, e.g. 1001 against 1000, the slot's
                        // notification is cancelled, but only if this service posted one.
                        if (Integer.parseInt(currentTime) > Integer.parseInt(endTimeMath)  && notifyFlag2[0] == false) {

                            Log.d(TAG, "已结束");
                            if (notification != null) {
                                mNotificationManager.cancel(myTimePosition);
                            }
                            notifyFlag2[0] = true;
                        }
                        // Before the window only logging happens; no settings are changed.
                        if (Integer.parseInt(currentTime) < Integer.parseInt(startTimeMath) && notifyFlag3[0] == false) {
                            Log.d(TAG, "未开始");
                            notifyFlag3[0] = true;
                        }

                    }

                    try {
                        // Two-second polling means a new minute is noticed within about two
                        // seconds; an interrupt is only logged, and the loop goes on.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();


        //重写onStartCommand方法，返回值为START_REDELIVER_INTENT
        // 如果被意外结束，创建服务后需要取到的intent，将会在onStartCommand方法的参数中获取。
        return Service.START_REDELIVER_INTENT;
    }

    //构建通知
    private void showNotification(String content) {
        //创建通知
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("音量自适应助手")
                        .setContentText(content);

        // 常驻通知
        mBuilder.setOngoing(true);
        //动作，点击打开TimeAdjustActivity
        Intent resultIntent = new Intent(this, TimeAdjustActivity.class);
        //用于构建返回栈
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for TimeAdjustActivity, so Back from it goes up the
        // app's hierarchy.
        stackBuilder.addParentStack(TimeAdjustActivity.class);
        stackBuilder.addNextIntent(resultIntent);//为返回栈添加intent
        // With request code 0 and FLAG_UPDATE_CURRENT, every slot's notification shares this one
        // PendingIntent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        //为不同的通知指定不同的id
        int mId = timePosition;
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notification = mBuilder.build();
        // Overwrites the defaults so the notification plays the default sound.
        notification.defaults = Notification.DEFAULT_SOUND;//设置为默认的声音
        mNotificationManager.cancel(4);
        //设置时间段循环总开关
        SharedPreferences sharedPreferences = getSharedPreferences("Modes", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Every posted notification also writes modeSwitch=false to the "Modes" preferences.
        editor.putBoolean("modeSwitch", false);
        editor.apply();
        mNotificationManager.notify(mId, notification);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Clearing the flag ends the polling thread after at most one more two-second sleep.
        loopFlag = false;
        stopForeground(true);

        // Guarded because mNotificationManager is set only when a notification was built.
        if (notification != null) {
            mNotificationManager.cancel(timePosition);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
