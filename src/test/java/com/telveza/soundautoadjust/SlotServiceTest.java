/*
 * Runs the three slot services on their own threads under Robolectric and checks what they do to
 * volume, ringer mode, notifications and preferences as the host clock moves. setUp picks a time
 * zone in which the clock reads 12:00. saveSlot writes a slot's file, and start launches a service
 * with a timePosition. Each test then advances ShadowSystemClock and polls with await until the
 * service's loop reacts. Slot file n pairs with timePosition n-1, and a slot's notification id is
 * its timePosition. tearDown destroys every controller still listed and restores the saved zone.
 */
package com.telveza.soundautoadjust;

import static com.telveza.soundautoadjust.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.telveza.soundautoadjust.utils.TimeAdjustServiceOne;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceThree;
import com.telveza.soundautoadjust.utils.TimeAdjustServiceTwo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The slot services, run as the app's users run them: in a Chinese locale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SlotServiceTest {

    /**
     * 86,400,000 ms; the zone offset and the day steps below are taken modulo or in units of it.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Captured when the test object is built and put back in tearDown, so later tests do not
     * inherit the "Noon" zone.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    /**
     * Destroyed in tearDown; a test that destroys a controller itself removes it from here first,
     * so it is not destroyed twice.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A zone in which it is 12:00 now on the host's clock, the one the app reads, so the slots
        // below never cross midnight.
        long now = ShadowSystem.currentTimeMillis();
        // Offset = 12 h − (now mod day). If now is 03:00 UTC, the offset is +9 h; at 20:00 UTC it
        // is −8 h. Either way local time is 12:00, and the offset always fits an int because its
        // size is below 12 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(12) - now % DAY), "Noon"));
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        TimeZone.setDefault(savedZone);
    }

    /**
     * Formats with the default zone set in setUp, so the weekday is that of the "Noon" zone the
     * services also read.
     */
    private static String weekday(long millis) {
        return new SimpleDateFormat("E").format(new Date(millis));
    }

    /**
     * Every slot gets media volume 7 and silent mode, so the tests can tell an applied slot by
     * those two values.
     */
    private void saveSlot(int n, String start, String end, String repeat) {
        app.getSharedPreferences("Time" + n, Context.MODE_PRIVATE).edit().putString("timeNameThis", "晨会")
                .putString("startTime", start).putString("endTime", end).putString("repeatInfo", repeat)
                .putInt("media", 7).putBoolean("silent", true).commit();
    }

    /**
     * Starts with startId 1 and registers the controller for tearDown; the returned instance lets
     * a test read its fields.
     */
    private <T extends Service> T start(Class<T> service, int timePosition) {
        ServiceController<T> controller = Robolectric.buildService(service,
                new Intent(app, service).putExtra("timePosition", timePosition)).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /**
     * Null until the service posts under that id, and null again after it cancels it.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void appliesTheSlotInsideItsWindowAndClearsItAfterTheEnd() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // 11:55–12:05 around the 12:00 start, repeating today and tomorrow, so the slot applies at
        // once and again a day later.
        saveSlot(1, "11:55", "12:05", weekday(now) + " " + weekday(now + DAY) + " ");
        app.getSharedPreferences("Modes", Context.MODE_PRIVATE).edit().putBoolean("modeSwitch", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification the service is expected to cancel when it applies the slot.
        nm.notify(4, new Notification());

        TimeAdjustServiceOne service = start(TimeAdjustServiceOne.class, 0);
        await(() -> notification(0) != null);
        assertEquals("音量：晨会 11:55-12:05",
                notification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNull(notification(4));
        assertFalse(app.getSharedPreferences("Modes", Context.MODE_PRIVATE).getBoolean("modeSwitch", true));

        // 12:10 is past the 12:05 end, so the service must clear its notification.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        await(() -> notification(0) == null);

        // Still running on the next repeat day: the slot is applied again.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // 12:10 + 23 h 50 min = tomorrow 12:00, inside the window on the second repeat day.
        ShadowSystemClock.advanceBy(Duration.ofDays(1).minusMinutes(10));
        await(() -> notification(0) != null);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A second start, as the home screen gives, replaces the loop instead of adding one.
        Field loop = TimeAdjustServiceOne.class.getDeclaredField("thread");
        loop.setAccessible(true);
        Thread first = (Thread) loop.get(service);
        // A second start with startId 2; the loop it replaces must end within 5 s.
        services.get(0).startCommand(0, 2);
        first.join(5000);
        assertFalse("the earlier loop ends", first.isAlive());
        Thread thread = (Thread) loop.get(service);
        // Removed from the list so tearDown does not destroy it again.
        services.remove(0).destroy();
        thread.join(5000);
        assertFalse("onDestroy ends the loop", thread.isAlive());
    }

    @Test
    public void waitsForItsDayAndItsStart() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // Slot 2 spans now (11:00–13:00) but only repeats tomorrow; slot 3 repeats every day but
        // starts at 12:30.
        saveSlot(2, "11:00", "13:00", weekday(now + DAY) + " ");
        saveSlot(3, "12:30", "13:00", "每天");
        start(TimeAdjustServiceTwo.class, 1);
        start(TimeAdjustServiceThree.class, 2);
        // A fixed pause, since a notification that must stay absent cannot be awaited.
        Thread.sleep(500);
        assertNull(notification(1));
        assertNull(notification(2));

        // 12:40 lies inside slot 3's window; slot 2 is still on the wrong day.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
        await(() -> notification(2) != null);
        assertNull(notification(1));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 12:40 + 23 h 20 min = tomorrow 12:00, inside slot 2's 11:00–13:00 on its repeat day.
        ShadowSystemClock.advanceBy(Duration.ofDays(1).minusMinutes(40));
        await(() -> notification(1) != null);
        assertNotNull(notification(1));
    }
}
