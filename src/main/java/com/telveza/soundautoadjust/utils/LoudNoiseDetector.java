package com.telveza.soundautoadjust.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Measures each clip's loudness, the root mean square of its samples, and posts it as a
 * MessageEvent holding the whole amplitude as a string. It never reports a clip as heard, so the
 * recorder keeps reading and the readings keep coming.
 */
public class LoudNoiseDetector implements AudioListener {

    @Override
    public boolean heard(short[] audio, int sampleRate) {
        double sum = 0;
        for (short sample : audio) {
            sum += sample * sample;
        }
        long amplitude = Math.round(Math.sqrt(sum / audio.length));
        EventBus.getDefault().post(new MessageEvent(String.valueOf(amplitude)));
        return false;
    }
}
