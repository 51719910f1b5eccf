/*
 * Records mono microphone audio on the calling thread and passes each buffer it reads to an
 * AudioListener. Recording stops when the listener reports a clip, stopRecording() is called, an
 * optional AsyncTask is cancelled, or a read fails. The public start methods only work out buffer
 * sizes and hand them to doRecording, which creates the AudioRecord, runs the blocking read loop
 * and calls done() to release it. The volatile continueRecording flag lets another thread end the
 * loop, and heard carries the listener's last answer back as the result.
 */
package com.telveza.soundautoadjust.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;

/**
 * A class brings the functionality of basic AudioRecord in Android
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
	/**
	 * Multiplier for the AudioRecord's internal buffer relative to the computed size, so samples
	 * have room to queue while the listener is working.
	 */
	private static final int DEFAULT_BUFFER_INCREASE_FACTOR = 3;
    public static final int RECORDER_SAMPLERATE_8000 = 8000;
	private AudioRecord recorder;
	/**
	 * Volatile because stopRecording() may be called from another thread while the read loop is
	 * running.
	 */
	private volatile boolean continueRecording;
	private AudioListener clipListener;
	private boolean heard;
    /**
     * Optional; when set, the read loop also stops once this task reports it has been cancelled.
     */
    private AsyncTask task;

    public AudioRecorder(AudioListener clipListener) {
	    this.clipListener = clipListener;
	    heard = false;
        task = null;
    }


    public AudioRecorder(AudioListener clipListener, AsyncTask task) {
        this(clipListener);
        this.task = task;
    }

    public boolean startRecording() {
        return startRecording(RECORDER_SAMPLERATE_8000, AudioFormat.ENCODING_PCM_16BIT);
    }

    public boolean startRecordingForTime(int millisecondsPerAudioClip,
                                         int sampleRate,
                                         int pcmEncoding) {
        // Converts the clip length to samples: 250 ms at 8000 Hz gives 0.25 × 8000 = 2000 samples,
        // truncated toward zero.
        float percentOfASecond = millisecondsPerAudioClip / 1000.0F;
        int numSamplesRequired = (int) (sampleRate * percentOfASecond);
        int bufferSize = determineCalculatedBufferSize(sampleRate, pcmEncoding, numSamplesRequired);
        return doRecording(sampleRate, pcmEncoding, bufferSize, numSamplesRequired, DEFAULT_BUFFER_INCREASE_FACTOR);
    }




    public boolean startRecording(int sampleRate, int pcmEncoding) {
        // Here the read buffer gets as many shorts as the minimum buffer has bytes, so for 16-bit
        // audio each read covers twice the platform minimum.
        int bufferSize = determineMinimumBufferSize(sampleRate, pcmEncoding);
        return doRecording(sampleRate, pcmEncoding, bufferSize, bufferSize, DEFAULT_BUFFER_INCREASE_FACTOR);
    }

    private int determineMinimumBufferSize(int sampleRate, int pcmEncoding) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, pcmEncoding);
        return minBufferSize;
    }

    private int determineCalculatedBufferSize(int sampleRate, int pcmEncoding, int numSamplesInBuffer) {
        int bufferSize;
        int minBufferSize = determineMinimumBufferSize(sampleRate, pcmEncoding);
        // An error code from getMinBufferSize is handed on, so doRecording rejects it.
        if (minBufferSize < 0) {
            return minBufferSize;
        }
        if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            // 16-bit PCM uses two bytes per sample, so 2000 samples need 4000 bytes; other
            // encodings are counted as one byte per sample.
            bufferSize = numSamplesInBuffer * 2;
        } else {
            bufferSize = numSamplesInBuffer;
        }

        // The platform minimum wins, so a very short clip still gets a buffer the AudioRecord
        // accepts, while the read size in samples stays as requested.
        if (bufferSize < minBufferSize) {
            Log.w(TAG, "Increasing buffer to hold enough samples " + minBufferSize + " was: " + bufferSize);
            bufferSize = minBufferSize;
        }
        return bufferSize;
    }

    private boolean doRecording(int sampleRate, int pcmEncoding, int recordingBufferSize,
                                int readBufferSize, int bufferIncreaseFactor) {
        // Only the two getMinBufferSize error codes are checked here; any other value is used as a
        // byte size.
        if (recordingBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Bad encoding value, see logcat");
            return false;
        } else if (recordingBufferSize == AudioRecord.ERROR) {
            Log.e(TAG, "Error creating buffer size");
            return false;
        } else {
            // Continuing the 2000-sample example, the AudioRecord gets 4000 × 3 = 12000 bytes,
            // room for three clips.
            int increasedRecordingBufferSize = recordingBufferSize * bufferIncreaseFactor;
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    pcmEncoding, increasedRecordingBufferSize);
            // The same array is refilled on every read and passed to the listener, so a listener
            // that keeps samples must copy them.
            final short[] readBuffer = new short[readBufferSize];
            continueRecording = true;
            heard = false;
            Log.d(TAG, "start recording, recording bufferSize: " + increasedRecordingBufferSize + " read buffer size: " + readBufferSize);
            recorder.startRecording();
            // This loop blocks the calling thread until a clip is heard, stopRecording() is
            // called, the task is cancelled, or a read fails.
            while (continueRecording) {
                int bufferResult = recorder.read(readBuffer, 0, readBuffer.length);
                // Checked right after the blocking read, so a stop requested during it discards
                // the buffer instead of passing it to the listener.
                if (!continueRecording) {
                    break;
                }
                if (task != null && task.isCancelled()) {
                    break;
                }
                // A failed read would fail again on every try, so it ends the recording.
                if (bufferResult == AudioRecord.ERROR_INVALID_OPERATION) {
                    Log.e(TAG, "error reading: ERROR_INVALID_OPERATION");
                    break;
                } else if (bufferResult == AudioRecord.ERROR_BAD_VALUE) {
                    Log.e(TAG, "error reading: ERROR_BAD_VALUE");
                    break;
                } else {
                    heard = clipListener.heard(readBuffer, sampleRate);
                    if (heard) {
                        // Only clears the flag; the loop ends at its next check, and done() then
                        // releases the recorder.
                        stopRecording();
                    }
                }
            }
            done();
        }
        // This is false after a buffer size error, or when recording stopped before the listener
        // reported a clip in this run.
        return heard;
    }

    public boolean isRecording() {
        return continueRecording;
    }

    public void stopRecording() {
        continueRecording = false;
    }

	/**
	 * Stops and releases the AudioRecord; the null check and reset let it be called more than
	 * once, and the next recording creates a new recorder.
	 */
	public void done() {
        Log.d(TAG, "shut down recorder");
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

	private void setOnPositionUpdate(final short[] audioData, final int sampleRate, final int numSamplesInBuffer) {
		AudioRecord.OnRecordPositionUpdateListener positionUpdater = new AudioRecord.OnRecordPositionUpdateListener() {

			@Override
			public void onPeriodicNotification(AudioRecord recorder) {
				heard = clipListener.heard(audioData, sampleRate);
                if (heard) {
                    Log.d(TAG, "heard audio");
                    stopRecording();
                }
			}

			@Override
			public void onMarkerReached(final AudioRecord recorder) {
                Log.d(TAG, "marker reached");
            }
		};
		recorder.setPositionNotificationPeriod(numSamplesInBuffer);
		recorder.setRecordPositionUpdateListener(positionUpdater);
	}
}
