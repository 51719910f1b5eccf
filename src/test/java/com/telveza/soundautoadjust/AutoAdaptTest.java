/*
 * Drives the auto-adapt screen and its service end to end under Robolectric, feeding the recorder
 * from a queue of amplitudes instead of a live microphone. Each test opens the screen through the
 * home screen. Robolectric only records startService and bindService calls, so tests that need the
 * service build it themselves and hand its binder to the shadow application. Readings reach the
 * screen either through the recorder, in hear, or as MessageEvents posted straight to EventBus, in
 * post. setUp installs the audio source before any recording starts, and tearDown destroys
 * whatever service and screen a test left behind.
 */
package com.telveza.soundautoadjust;

import static com.telveza.soundautoadjust.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.telveza.soundautoadjust.ui.MainActivity;
import com.telveza.soundautoadjust.ui.SoundAutoAdjustActivity;
import com.telveza.soundautoadjust.utils.AudioRecorder;
import com.telveza.soundautoadjust.utils.AutoAdjustService;
import com.telveza.soundautoadjust.utils.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class AutoAdaptTest {

    /** The microphone: each queued amplitude becomes one clip of that constant level. */
    private final BlockingQueue<Short> microphone = new LinkedBlockingQueue<>();

    private Application app;
    private AudioManager audio;
    /**
     * Kept so openScreen and tearDown can close the screen; screen is always the controller's
     * current activity and is read again after recreate.
     */
    private ActivityController<SoundAutoAdjustActivity> screenController;
    private SoundAutoAdjustActivity screen;
    /**
     * Set only by pressStartAndRunService; a test that destroys the service itself sets this back
     * to null so tearDown does not destroy it twice.
     */
    private ServiceController<AutoAdjustService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Installed before any screen opens, so the first recording already reads from the queue.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // A read waits for sound, as a microphone does, until the task is cancelled.
                Short level;
                try {
                    level = microphone.take();
                } catch (InterruptedException e) {
                    // An interrupt while waiting becomes a failed read instead of a sample count.
                    return android.media.AudioRecord.ERROR_INVALID_OPERATION;
                }
                // Alternating signs make every sample's square equal level squared, so the clip's
                // root mean square is exactly the level: level 1000 gives squares of 1000000, a
                // mean of 1000000 and a root of 1000.
                for (int i = offset; i < offset + size; i++) {
                    data[i] = (i % 2 == 0) ? level : (short) -level;
                }
                // Reporting the whole requested size means one queued level fills one full clip.
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Each is torn down only if the test created it and did not already close it.
        if (service != null) {
            service.destroy();
        }
        if (screenController != null) {
            screenController.pause().stop().destroy();
        }
    }

    private void openScreen() {
        // openScreen can run twice in one test; the earlier screen is closed first so only one is
        // alive.
        if (screenController != null) {
            screenController.pause().stop().destroy();
        }
        // With the permission granted first, the screen has nothing to request;
        // refusedMicrophoneShowsToast leaves it ungranted to see the request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Going through the home screen's entry gives the screen the exact intent the app builds.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_auto_adjust).performClick();
        screenController = Robolectric.buildActivity(SoundAutoAdjustActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        screen = screenController.get();
    }

    /**
     * Does what Android does with the screen's startService and bindService: creates and starts the
     * service, and connects the screen to the service's binder.
     */
    private void pressStartAndRunService() {
        service = Robolectric.buildService(AutoAdjustService.class, new Intent(app, AutoAdjustService.class));
        // This must come before the click, so the click's bindService is answered with this
        // service's binder and the screen is connected to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AutoAdjustService.class), service.get().mBinder);
        screen.findViewById(R.id.btn_start).performClick();
        // The click only records the start intent; the check proves the screen asked for this
        // service before the test runs it.
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(AutoAdjustService.class.getName(), started.getComponent().getClassName());
        // The test runs the lifecycle only after the screen asked for it, with flags 0 and start
        // id 1.
        service.create().startCommand(0, 1);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void hear(int level, int clips) throws InterruptedException {
        for (int i = 0; i < clips; i++) {
            microphone.add((short) level);
        }
        // Empty only means the recorder has taken every clip, not that the last one is handled, so
        // callers then await the text they expect.
        await(() -> microphone.isEmpty());
    }

    /**
     * The tests expect notification 0 while listening and 1 while paused.
     */
    private boolean notificationShown(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id) != null;
    }

    @Test
    public void listensAdjustsPausesOnFocusLossResumesAndStops() throws Exception {
        openScreen();
        // Opening the screen shows a dialog, identified by its title.
        assertEquals("全自动自适应", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        // Music starts at 5 so the later check can see a rise.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        pressStartAndRunService();
        assertEquals("关闭自适应", text(R.id.btn_start));
        assertTrue(notificationShown(0));

        // Five loud clips: the level shows in dB, the volumes go up, the custom toast shows. (The
        // host's adjustStreamVolume sets every stream at once, so only "up" can be checked.)
        hear(1000, 5);
        // Each clip has a root mean square of 1000; the expected label 60 matches 20·log10(1000).
        await(() -> text(R.id.tv_log).startsWith("检测到外部环境噪声大"));
        assertEquals("60分贝", text(R.id.tv_volume));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        // The loud case's toast carries a custom view, so its text is read from tv_toast_text
        // inside that view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_text);
        assertEquals("检测到外部环境噪声大\n已为您自动调节到较大音量", toast.getText().toString());

        // Five quiet clips: the volumes are set to 3.
        hear(5, 5);
        await(() -> text(R.id.tv_log).equals("检测到外部环境为安静环境，已为您自动调节音量到适宜值"));
        // Both music and alarm are checked, since the quiet case sets more than one stream to 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        // Another app takes audio focus: recording stops and the screen says it is paused.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().listener;
        // The listener the service passed to requestAudioFocus is called directly, as the system
        // would when another app takes focus.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("开启自适应", text(R.id.btn_start));
        assertEquals("检测到您在播放音乐，自适应已暂停", text(R.id.tv_log));
        assertTrue(notificationShown(1));
        assertFalse(notificationShown(0));
        // A read still blocked in take would swallow this clip; waiting before and after queuing
        // it shows no read is pending while paused, so the clip stays queued.
        Thread.sleep(200);
        microphone.add((short) 100);
        Thread.sleep(300);
        assertEquals("a paused service must not record", 1, microphone.size());

        // Focus comes back: recording resumes and the waiting clip is heard.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("关闭自适应", text(R.id.btn_start));
        assertTrue(notificationShown(0));
        assertFalse(notificationShown(1));
        // The clip of 100 left in the queue is read once focus returns; 40 matches 20·log10(100).
        await(() -> text(R.id.tv_volume).equals("40分贝"));

        // The button stops the service; Android then destroys it.
        screen.findViewById(R.id.btn_start).performClick();
        assertEquals("自适应已关闭", text(R.id.tv_log));
        assertEquals(AutoAdjustService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy a stopped service by itself, so the test does, then clears
        // the field for tearDown.
        service.destroy();
        service = null;
        assertFalse(notificationShown(0));
        // Destroying the service must give up the same focus listener it registered.
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void refusedMicrophoneShowsToast() {
        // Built without the home screen and without granting RECORD_AUDIO, so the screen asks for
        // the permission on creation.
        screenController = Robolectric.buildActivity(SoundAutoAdjustActivity.class).setup();
        screen = screenController.get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed back with the screen's own request code, as the system would deliver
        // it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限拒绝，无法录音", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readingsActOnTheirAverageBand() {
        openScreen();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // 0 has no positive dB value, so the label keeps the last one; an average of 100 is not
        // loud, but the band below it.
        post("200", "200", "100", "0", "0");
        // The five readings average (200 + 200 + 100 + 0 + 0) / 5 = 100, and the label 40 comes
        // from the last positive reading, 100.
        assertEquals("40分贝", text(R.id.tv_volume));
        assertEquals("检测到外部环境音量较大", text(R.id.tv_log));

        // Five readings of 80 average 80, the same band, so the log keeps its text and music stays
        // at 9.
        post("80", "80", "80", "80", "80");
        assertEquals("检测到外部环境音量较大", text(R.id.tv_log));
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        post("30", "30", "30", "30", "30");
        // An average of 30 sets music to 2; the label 29 matches 20·log10(30), about 29.5, cut to
        // a whole number.
        assertEquals("29分贝", text(R.id.tv_volume));
        assertEquals("检测到外部环境音量适中，已为您自动调节音量到较低值", text(R.id.tv_log));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // An average of 15 falls in the band below, which leaves music at 2.
        post("15", "15", "15", "15", "15");
        assertEquals("检测到外部环境音量较小", text(R.id.tv_log));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void recorderGivesUpOnAFailedReadOrAnUnsupportedEncoding() throws Exception {
        // This source fails every read at once, so the recorder never gets a clip.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                return android.media.AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        // A one-element array lets the lambda store the result; it starts true so a false proves
        // the recorder returned false.
        boolean[] result = {true};
        Thread recording = new Thread(() -> result[0] = new AudioRecorder((audio, rate) -> true)
                .startRecordingForTime(1000, AudioRecorder.RECORDER_SAMPLERATE_8000, AudioFormat.ENCODING_PCM_16BIT));
        // A daemon thread with a bounded join keeps a recorder that never returns from hanging the
        // test run.
        recording.setDaemon(true);
        recording.start();
        recording.join(5000);
        assertFalse("a failed read ends the recording", recording.isAlive());
        assertFalse(result[0]);

        // The 8-bit encoding is expected to be refused on the calling thread, with no thread or
        // timeout needed.
        assertFalse(new AudioRecorder((audio, rate) -> true)
                .startRecordingForTime(1000, AudioRecorder.RECORDER_SAMPLERATE_8000, AudioFormat.ENCODING_PCM_8BIT));
    }

    @Test
    public void aRecreatedScreenIsBoundAndItsButtonStops() {
        openScreen();
        pressStartAndRunService();
        // Turned or restored while running: the new screen is bound and its button stops.
        screenController.recreate();
        screen = screenController.get();
        assertEquals("关闭自适应", text(R.id.btn_start));
        // Exactly one connection: the old screen's binding is gone and the new screen's is in
        // place.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        screen.findViewById(R.id.btn_start).performClick();
        // Stopping from the new screen removes its binding too.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    private void post(String... readings) {
        for (String reading : readings) {
            EventBus.getDefault().post(new MessageEvent(reading));
        }
        // Idling runs whatever the posts queued on the main looper, so the screen has handled
        // every reading before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWhileRunningAsksThenStopsAndGoesHome() {
        openScreen();
        // With nothing running, back goes straight home and finishes the screen, with no dialog.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        openScreen();
        pressStartAndRunService();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("自适应服务运行中...", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled through the main looper, so idle runs it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        // Moving to the back keeps the service: no stop intent is recorded.
        assertNull(shadowOf(screen).getNextStoppedService());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button stops the service, opens home and finishes the screen.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AutoAdjustService.class.getName(),
                shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
