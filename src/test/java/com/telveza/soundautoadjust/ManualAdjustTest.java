/*
 * Checks that the manual screen reached from home acts on the phone directly: each volume bar sets
 * its stream as it moves, and the silent and vibrate boxes switch the ringer mode and back.
 */
package com.telveza.soundautoadjust;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telveza.soundautoadjust.ui.AudioManageActivity;
import com.telveza.soundautoadjust.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualAdjustTest {

    @Test
    public void barsAndBoxesSetTheLiveVolumesAndRingerMode() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.iv_by_hand).performClick();
        AudioManageActivity screen = Robolectric.buildActivity(AudioManageActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);

        assertEquals("手动调节", ((TextView) screen.findViewById(R.id.tv_mode_name)).getText().toString());
        // The save button is hidden, because nothing here waits to be saved.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_save).getVisibility());

        SeekBar media = screen.findViewById(R.id.sb_media);
        // Three above the current level, so the set value is a real change.
        int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 3;
        media.setProgress(level);
        assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("the moved bar shows its stream's level", level, media.getProgress());

        SeekBar alarm = screen.findViewById(R.id.sb_clock);
        alarm.setProgress(1);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Moving the alarm bar leaves the media bar where it was.
        assertEquals(level, media.getProgress());

        screen.findViewById(R.id.cb_quiet).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // A second click on the same box returns the ringer to normal.
        screen.findViewById(R.id.cb_quiet).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        screen.findViewById(R.id.cb_vibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        screen.findViewById(R.id.cb_vibrate).performClick();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
