/*
 * Runs a background loop that checks the clock every two seconds and, at most once a day, sets six
 * stream volumes and the ringer mode from a stored time slot while the current weekday and time
 * are inside it, then shows an ongoing notification. onStartCommand loads the slot from the
 * preferences named after the intent's timePosition extra and starts the loop thread.
 * showNotification is called from that thread and stores the notification and manager in fields
 * that the window-end check and onDestroy read to cancel it. onDestroy clears loopFlag to end the
 * loop.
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

public class TimeAdjustServiceTwo extends Service {

    private static final String TAG = "TimeAdjustServiceTwo";
    private int timePosition;
    /**
     * Stays null until showNotification runs; the cancel calls check it, which also ensures
     * mNotificationManager was assigned.
     */
    private Notification notification;
    private AudioManager audioManager;
    private NotificationManager mNotificationManager;
    private static Handler mHandler;
    private static Runnable mRunnable;
    /**
     * Volatile so an earlier polling thread notices it has been replaced and exits.
     */
    private volatile Thread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()" );
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    String tempTimeName;
    String tempStartTime;
    String tempEndTime;
    String tempRepeatInfo;
    String timeInfo;
    /**
     * Cleared only in onDestroy; the polling thread checks it, so a destroy stops it within about
     * one sleep interval.
     */
    private volatile boolean loopFlag = true;

    /**
     * Each call starts a new polling thread and overwrites the thread field, which ends the earlier
     * thread. The three flags are local to this call; each branch below runs at most once a day.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        final boolean[] notifyFlag1 = {false};
        final boolean[] notifyFlag2 = {false};
        final boolean[] notifyFlag3 = {false};
        final String[] notifyDay = {""};
        timePosition = intent.getIntExtra("timePosition",0);
        Log.d(TAG, "timePosition" + String.valueOf(timePosition));

        // timePosition is zero-based and file names are one-based, so position 2 reads the file
        // named Time3.
        SharedPreferences sharedTime = getSharedPreferences("Time"+ (timePosition +1), MODE_PRIVATE);
        tempTimeName = sharedTime.getString("timeNameThis", "时间段");
        tempStartTime= sharedTime.getString("startTime", "08:00");
        tempEndTime= sharedTime.getString("endTime", "10:00");
        tempRepeatInfo = sharedTime.getString("repeatInfo", "每天");
        // The every-day default becomes all seven weekday names so the weekday contains check
        // matches every day.
        if (tempRepeatInfo.equals("每天") ){
            tempRepeatInfo = "周日 周一 周二 周三 周四 周五 周六";;
        }
        Log.d(TAG, tempRepeatInfo.trim());
        timeInfo =tempStartTime+"-"+tempEndTime;
        // Removing the colon makes the times comparable with the HHmm clock: 21:30 becomes 2130
        // and parses to 2130. A stored time with no colon makes index 1 throw.
        String[] startTimeTemp = tempStartTime.split(":");
        final String startTimeMath = startTimeTemp[0] + startTimeTemp[1];
        String[] endTimeTemp = tempEndTime.split(":");
        final String endTimeMath = endTimeTemp[0] + endTimeTemp[1];

        // Missing volume keys give 0; missing ringer flags give false, and with both false the
        // ringer mode is set to normal.
        final int sysVolume = sharedTime.getInt("sys",0);
        final int callVolume = sharedTime.getInt("call",0);
        final int mediaVolume = sharedTime.getInt("media", 0);
        final int clockVolume = sharedTime.getInt("clock", 0);
        final int ringVolume = sharedTime.getInt("ring", 0);
        final int notifyVolume = sharedTime.getInt("notify", 0);
        final boolean isSilent = sharedTime.getBoolean("silent", false);
        final boolean isVibrate = sharedTime.getBoolean("vibrate", false);

        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "Thread Run...");
                String myTimeRepeatInfo = tempRepeatInfo;
                String myTimeName = tempTimeName;
                String myTimeInfo = timeInfo;
                int myTimePosition = timePosition;
                // Stops after onDestroy clears loopFlag, or when a newer onStartCommand has put a
                // different thread in the field.
                while (loopFlag && thread == Thread.currentThread()){
                    long time =System.currentTimeMillis();
                    Date date = new Date(time);
                    // Each branch below runs at most once a day: a new day re-arms them.
                    String today = new SimpleDateFormat("yyyyMMdd").format(date);
                    if (!today.equals(notifyDay[0])){
                        notifyDay[0] = today;
                        notifyFlag1[0] = notifyFlag2[0] = notifyFlag3[0] = false;
                    }

                    // The weekday name from pattern E depends on the default locale; repeatInfo
                    // has to contain that exact text for the slot to be active that day.
                    SimpleDateFormat format4Week = new SimpleDateFormat("E");
                    String currentWeekday = format4Week.format(date);
                    if (myTimeRepeatInfo.contains(currentWeekday)){
                        SimpleDateFormat format = new SimpleDateFormat("HHmm");
                        String currentTime = format.format(date);

                        Log.d(TAG, currentWeekday + currentTime);

                        // Inclusive on both ends: with 0800-1000, a clock of 1000 still applies
                        // the settings, while 1001 does not; the flag allows this only once per
                        // day.
                        if ((Integer.parseInt(currentTime) >= Integer.parseInt(startTimeMath))
                                && Integer.parseInt(currentTime) <=Integer.parseInt(endTimeMath)
                                && !notifyFlag1[0]){
                            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, sysVolume, AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume,AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,mediaVolume,AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM,clockVolume,AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_RING,ringVolume,AudioManager.FLAG_PLAY_SOUND);
                            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,notifyVolume,AudioManager.FLAG_PLAY_SOUND);
                            // If silent and vibrate are both stored as true, vibrate wins because
                            // it is set after silent.
                            if (!isSilent && !isVibrate){
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }
                            if (isSilent){
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }
                            if (isVibrate){
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            }
                            Log.d(TAG, "已启动");
                            showNotification("音量："+ myTimeName+" "+myTimeInfo);
                            notifyFlag1[0] = true;
                        }
                        // After the window, the notification is cancelled once per day, but only
                        // when this instance posted one.
                        if (Integer.parseInt(currentTime) > Integer.parseInt(endTimeMath) && !notifyFlag2[0]){
                            Log.d(TAG, "已结束");
                            if (notification != null){
                                mNotificationManager.cancel(myTimePosition);
                            }
                            notifyFlag2[0] = true;
                        }
                        if (Integer.parseInt(currentTime) < Integer.parseInt(startTimeMath) && !notifyFlag3[0]){
                            Log.d(TAG, "未开始");
                            notifyFlag3[0] = true;
                        }
                    }

                    // The sleep sets the poll rate, so a window boundary is noticed up to about
                    // two seconds late.
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();

        // After the process is killed, the system restarts the service and delivers the last
        // intent again, keeping the same slot.
        return START_REDELIVER_INTENT;
    }
    /**
     * Posts the ongoing notification for the slot and sets the notification and
     * mNotificationManager fields that later cancels rely on.
     */
    private void showNotification(String info) {
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("音量自适应助手")
                        .setContentText(info);
        mBuilder.setOngoing(true);

        Intent resultIntent = new Intent(this, TimeAdjustActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(TimeAdjustActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = mBuilder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        mNotificationManager.cancel(4);
        SharedPreferences sharedPreferences
                = getSharedPreferences("Modes",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor =sharedPreferences.edit();
        editor.putBoolean("modeSwitch",false);
        editor.apply();
        // Uses the slot index as its id, so a repeat post for the same slot replaces the previous
        // notification.
        mNotificationManager.notify(timePosition, notification);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy" );
        loopFlag = false;
        // The slot notification is cancelled separately by the last timePosition, and only if it
        // was posted.
        stopForeground(true);
        if (notification != null){
            mNotificationManager.cancel(timePosition);
        }
    }

    /**
     * Any bind attempt throws, so only start requests reach this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
