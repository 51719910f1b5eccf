package com.telveza.soundautoadjust.utils;

import java.util.List;

/**
 * Runs one detector on each clip; when it hears something, the clip goes on to every observer.
 * The detector's verdict is the answer.
 */
public class OnlyOneDetector implements AudioListener {

    private final AudioListener detector;
    private final List<AudioListener> observers;

    public OnlyOneDetector(AudioListener detector, List<AudioListener> observers) {
        this.detector = detector;
        this.observers = observers;
    }

    @Override
    public boolean heard(short[] audio, int sampleRate) {
        boolean heard = detector.heard(audio, sampleRate);
        if (heard) {
            for (AudioListener observer : observers) {
                observer.heard(audio, sampleRate);
            }
        }
        return heard;
    }
}
