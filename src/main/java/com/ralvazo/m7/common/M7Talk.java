/*
 * Records microphone audio on a background thread as 8 kHz mono 16-bit PCM. Each chunk read goes
 * to an M7TalkListener with a timestamp that grows by 20 per chunk. start launches the thread,
 * stop clears the talking flag and waits for the thread to end, and set_stop only clears the flag.
 * The thread ends with stopped() on a normal finish, error() then stopped() when the listener
 * refuses a chunk, and error() alone when recording throws.
 */
package com.ralvazo.m7.common;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class M7Talk {
    private final static String TAG = "M7/M7Talk";

    private M7TalkListener listener = null;

    public M7Talk(M7TalkListener listener) {
        super();

        this.listener = listener;
    }

    private AudioRecord audio = null;
    /**
     * Written by callers and by the capture thread, and read in the capture loop; volatile makes a
     * stop from another thread visible to that loop.
     */
    private volatile boolean talking = false;
    private Thread talk_thread = null;
    private long timestamp = 0;

    public void set_stop(){
        talking = false;
    }

    /**
     * Does nothing once the flag is already false, including after the capture thread ended on its
     * own. Otherwise it blocks until the thread has released the recorder.
     */
    public void stop() {
        if (!talking) {
            return;
        }

        talking = false;

        if (talk_thread != null) {
            try {
                talk_thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        talk_thread = null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean start() {
        timestamp = 0;
        // Set before the thread starts, so a stop() right after start() ends the recording.
        talking = true;
        talk_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The buffer is twice the platform minimum, and each read asks for a quarter
                    // of it.
                    int buffer_size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
                    audio = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                    byte[] audio_frame = new byte[buffer_size];

                    audio.startRecording();

                    while (talking) {
                        // size may be a negative AudioRecord error code, and it is passed to the
                        // listener unchanged.
                        int size = audio.read(audio_frame, 0, buffer_size/4);

                        if (listener != null) {
                            // A result of 0 or less ends capture: error() is called now, and
                            // stopped() follows once the recorder is released.
                            if (listener.audio(audio_frame, size, timestamp) <= 0) {
                                talking = false;
                                listener.error();
                                break;
                            }
                        }
                        // Advances by a fixed 20 per read, whatever size was read.
                        timestamp+= 20;
                    }

                    audio.stop();
                    audio.release();
                    audio = null;
                    talking = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    // The recorder is null here if its constructor threw; a non-null one is
                    // stopped and released.
                    if (audio != null) {
                        try {
                            audio.stop();
                        } catch (Exception e2) {
                            e.printStackTrace();
                        }
                        audio.release();
                    }
                    audio = null;
                    talking = false;

                    if (listener != null) {
                        listener.error();
                        return;
                    }
                }
                M7Common.M7Debug(TAG, "talk stop");

                if (listener != null) {
                    listener.stopped();
                }

            }
        });
        talk_thread.start();

        return true;
    }

    /**
     * audio must return a positive value to keep capture running.
     */
    public interface M7TalkListener {
        int audio(byte[] data, int size, long timestamp);
        void error();
        void stopped();
    }
}
