package com.telveza.soundautoadjust.utils;

/**
 * An interface for audio listeners
 *
 */
public interface AudioListener {

    /**
     * Indicates that audio was heard, return true if audio was heard, false if not.
     */
    boolean heard(short[] audio, int sampleRate);
}
