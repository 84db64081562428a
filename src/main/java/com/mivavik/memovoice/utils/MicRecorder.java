/*
 * Records microphone audio into one file through a single MediaRecorder. The constructor
 * normalizes the target path; startRecording checks storage, creates the parent folder, configures
 * format and encoder, caps the length for non-premium users and starts; stopRecording stops and
 * releases. The didStart flag makes repeated starts or stops do nothing. The recorder is released
 * after a stop or a failed start and never recreated, so another recording needs a new
 * MicRecorder.
 */
package com.mivavik.memovoice.utils;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.mivavik.memovoice.MemoVoiceActivity;
import com.mivavik.memovoice.constants.RecordingCodec;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MicRecorder {
    private MediaRecorder mediaRecorder;
    public String pathToSave;
    public Boolean didStart;
    private String defaultSaveFolderPath;
    private MemoVoiceActivity activity;
    private RecordingCodec codec;
    public static final String DEFAULT_CODEC = "3gp";
    public static final HashMap<String, String> FORMATS_AVAILABLE = new HashMap<>();

    public MicRecorder(String pathToSave, MemoVoiceActivity activity, String format, RecordingCodec codec) {
        this.mediaRecorder = new MediaRecorder();
        this.didStart = false;
        this.activity = activity;
        // Example: "memo" with format "aac" becomes "/memo.aac"; a path already ending in ".aac"
        // gets no second extension.
        if (!pathToSave.startsWith("/")) {
            pathToSave = "/" + pathToSave;
        }

        if (!pathToSave.endsWith("." + format)) {
            pathToSave = pathToSave + "." + format;
        }

        this.codec = codec;
        this.pathToSave = pathToSave;
    }

    public void startRecording() throws IOException {
        if (!this.didStart) {
            // Without mounted external storage it fails before touching the recorder.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                throw new IOException("Please enter an SD Card into your device");
            } else {
                File file = (new File(this.pathToSave)).getParentFile();
                // A missing parent folder is created; if that fails, the caller gets an
                // IOException.
                if (!file.exists() && !file.mkdirs()) {
                    throw new IOException("It seems as if the SD Card you entered is not writable, please try another");
                } else {
                    //media recorder max duration listener
                    MediaRecorder.OnInfoListener mediaRecorderListener = new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            // Raised when the duration cap set below is reached; the activity then
                            // shows its finished alert.
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                activity.showFinishedAlert(2);
                            }
                        }
                    };
                    mediaRecorder.setOnInfoListener(mediaRecorderListener);

                    // MediaRecorder needs this order: source, then output format, then encoder and
                    // output file, then prepare, then start; out of order it throws
                    // IllegalStateException.
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                    if (codec == RecordingCodec.AAC) {
                        // AAC_ADTS needs API 16 or later; older devices fall back to 3GP with the
                        // default encoder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        } else {
                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                        }
                    } else {
                        // Any other codec, WAV and OPUS included, records as 3GP.
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                    }

                    mediaRecorder.setOutputFile(this.pathToSave);
                    // Without premium, recordings stop at 120000 ms, two minutes.
                    if (!activity.isPremiumPurchased()) {
                        mediaRecorder.setMaxDuration(120000);
                        Log.e("MEMOVOICE", "not premium");
                    }

                    try {
                        mediaRecorder.prepare();
                    } catch (IOException e) {
                        // The failed recorder is released and the IOException rethrown, leaving
                        // didStart false.
                        mediaRecorder.release();
                        throw e;
                    }
                    try {
                        mediaRecorder.start();
                    } catch (RuntimeException e) {
                        // A start failure isn't thrown: the activity shows the message and the
                        // method returns with didStart still false.
                        mediaRecorder.release();
                        activity.showError("Error : " + e.getMessage());
                        return;
                    }
                    // Set only after start succeeded, so stopRecording never stops a recorder that
                    // didn't start.
                    this.didStart = true;
                }
            }
        }
    }

    public void stopRecording() {
        if (this.didStart) {
            try {
                // stop throws RuntimeException when no valid audio was captured; it is logged and
                // the recorder is still released.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(MediaRecorder.class.getSimpleName(), "caught exception while attempting to stop recording " + e.toString());
            }
            mediaRecorder.release();

            // Clearing the flag makes a second stop a no-op.
            this.didStart = false;
        }
    }

}
