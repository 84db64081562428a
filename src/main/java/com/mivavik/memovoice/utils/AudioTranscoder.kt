/*
 * Re-encodes an audio file by running ffmpeg and passes its events on to a listener supplied by
 * the caller. transcode checks device support, maps the AvailableCodec to an ffmpeg encoder name,
 * builds the argument list and starts execution with a response handler. Each handler callback
 * logs the message and forwards it to the matching ITranscodeProgressListener method. Callers
 * therefore see start, progress lines, failure or success, and completion in the order the ffmpeg
 * library reports them.
 */
package com.mivavik.memovoice.utils

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.util.Log
import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler
import nl.bravobit.ffmpeg.FFmpeg

class AudioTranscoder(private var activity: AppCompatActivity, ctx: Context) {
    private var context: Context = ctx

    enum class AvailableCodec() {
        OPUS,
        MP3,
        AAC,
        WAV
    }

    interface ITranscodeProgressListener {
        fun onTranscodeStart()
        fun onTranscodeProgress(message: String?)
        fun onTranscodeFailure(message: String?)
        fun onTranscodeSuccess(message: String?)
        fun onTranscodeComplete()
    }

    /**
     * transcode throws this before calling any listener method, so the caller gets no completion
     * callback in that case.
     */
    class FFmpegUnsupportedException(override var message: String) : Exception(message)


    fun transcode(listener: ITranscodeProgressListener, original: String, out: String, codec: AvailableCodec) {

        if (!FFmpeg.getInstance(context).isSupported()) {
            throw FFmpegUnsupportedException("Unsupported on device")
        }
        val ffmpeg = FFmpeg.getInstance(context)
        /**
         * The initial value is always overwritten, because the when below covers every
         * AvailableCodec.
         */
        var codecString = "libopus"
        when (codec) {
            AvailableCodec.OPUS -> {
                codecString = "libopus"
            }

            AvailableCodec.MP3 -> {
                codecString = "libmp3lame"
            }

            AvailableCodec.WAV -> {
                codecString = "pcm_s32le"
            }

            AvailableCodec.AAC -> {
                codecString = "aac"

            }
        }

        /**
         * For MP3 this yields -i original -acodec libmp3lame -vbr on -compression_level 10 out;
         * the same vbr and compression options are passed for every codec.
         */
        val cmd = arrayOf("-i", original, "-acodec", codecString, "-vbr", "on", "-compression_level", "10", out)


        ffmpeg.execute(cmd, object : ExecuteBinaryResponseHandler() {

            override fun onStart() {
                Log.e("AudioTranscoderS", "on start")
                listener.onTranscodeStart()

            }

            override fun onProgress(message: String?) {
                Log.e("AudioTranscoderProgress", message)
                listener.onTranscodeProgress(message)
            }


            override fun onFailure(message: String?) {
                Log.e("AudioTranscoderF", message)
                listener.onTranscodeFailure(message)

            }

            override fun onSuccess(message: String?) {
                Log.e("AudioTranscoderSuccess", message)
                listener.onTranscodeSuccess(message)
            }

            override fun onFinish() {
                Log.e("AudioTranscoderFinish", "on finish")
                listener.onTranscodeComplete()
            }

        })

    }


}
