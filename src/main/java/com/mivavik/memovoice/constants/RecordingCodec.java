/*
 * Recording formats; MicRecorder gives only AAC its own encoder.
 */
package com.mivavik.memovoice.constants;

public enum RecordingCodec {

    THREEGPP,
    AAC,
    WAV,
    OPUS,
}
