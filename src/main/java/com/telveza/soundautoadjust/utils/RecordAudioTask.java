package com.telveza.soundautoadjust.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Records from the microphone in the background and hands each clip to the listener given to
 * execute(). The recorder checks this task after every read, so cancel() ends the record loop.
 */
public class RecordAudioTask extends AsyncTask<AudioListener, Void, Boolean> {

    private static final String TAG = "RecordAudioTask";

    /** One clip a second: five readings make the five-second window the screen averages. */
    private static final int MILLISECONDS_PER_CLIP = 1000;

    private final String taskName;

    public RecordAudioTask(Context context, String taskName) {
        this.taskName = taskName;
    }

    @Override
    protected Boolean doInBackground(AudioListener... listeners) {
        Log.d(TAG, taskName + " recording");
        AudioRecorder recorder = new AudioRecorder(listeners[0], this);
        return recorder.startRecordingForTime(MILLISECONDS_PER_CLIP,
                AudioRecorder.RECORDER_SAMPLERATE_8000, AudioFormat.ENCODING_PCM_16BIT);
    }

    @Override
    protected void onPostExecute(Boolean heard) {
        Log.d(TAG, taskName + " finished, heard: " + heard);
    }
}
