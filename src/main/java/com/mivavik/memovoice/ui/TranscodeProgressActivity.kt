/*
 * Converts one audio file to another format on a screen that shows the conversion's progress.
 * onCreate reads the target codec name and the input and output paths from the launching intent's
 * extras, sets the title, and then hands everything to startProcess. startProcess builds an
 * AudioTranscoder and passes it a listener whose callbacks write ffmpeg output into the scrolling
 * info box. When the run completes, the listener shows a toast, opens RecordingListActivity and
 * closes this screen.
 */
package com.mivavik.memovoice.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.mivavik.memovoice.R
import com.mivavik.memovoice.utils.AudioTranscoder

class TranscodeProgressActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transcode_progress)
        val title = resources.getString(R.string.Converting)

        val progress = findViewById<ProgressBar>(R.id.activityTranscodeProgressBar)

        // OPUS is the default, so a missing or unrecognised "codec" extra still converts to Opus;
        // for example, "mp3" in lower case matches no branch.
        var codec: AudioTranscoder.AvailableCodec = AudioTranscoder.AvailableCodec.OPUS
        val extras = intent.extras
        if (extras?.getString("codec") == "Opus") {
            codec = AudioTranscoder.AvailableCodec.OPUS
        } else if (extras?.getString("codec") == "MP3") {
            codec = AudioTranscoder.AvailableCodec.MP3
        } else if (extras?.getString("codec") == "AAC") {
            codec = AudioTranscoder.AvailableCodec.AAC
        } else if (extras?.getString("codec") == "WAV") {
            codec = AudioTranscoder.AvailableCodec.WAV
        }
        // The localized title is a format string filled with the enum name, so a "WAV" extra gives
        // a title containing "WAV".
        this.title = String.format(title, codec.toString())
        val info = findViewById<TextView>(R.id.activityTranscodeInfoBox)
        // Lets the info box scroll as more ffmpeg lines are appended to it.
        info.movementMethod = ScrollingMovementMethod()


        //start the process
        startProcess(extras.getString("in"), extras.getString("out"), codec)

    }

    override fun onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this screen and its
        // running listener stay alive.
        super.moveTaskToBack(true)
    }

    private fun startProcess(inPath: String, outPath: String, codec: AudioTranscoder.AvailableCodec): Unit {
        val transcoder = AudioTranscoder(this, this.applicationContext)
        transcoder.transcode(object : AudioTranscoder.ITranscodeProgressListener {
            // Only onTranscodeSuccess sets this and onTranscodeComplete reads it, so success must
            // be reported before completion for the success toast to appear.
            var success = false
            override fun onTranscodeStart() {
                findViewById<TextView>(R.id.activityTranscodeInfoBox).text = ""
            }

            override fun onTranscodeProgress(message: String?) {
                if (message != null && message.contains("configuration")) {
                    // ffmpeg configuration output is not shown
                } else {
                    // A null message is appended as the text "null" by string concatenation.
                    findViewById<TextView>(R.id.activityTranscodeInfoBox).append("\n" + message)
                }
            }

            override fun onTranscodeFailure(message: String?) {
                findViewById<TextView>(R.id.activityTranscodeInfoBox).append("\n" + message)
            }

            override fun onTranscodeSuccess(message: String?) {
                success = true
                findViewById<ProgressBar>(R.id.activityTranscodeProgressBar).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.activityTranscodeInfoBox).append("\n\n\n Done")

            }

            override fun onTranscodeComplete() {
                // The failure text is the default and is replaced only when success was recorded.
                var message = resources.getString(R.string.failedToConvert)

                if (success) {
                    message = resources.getString(R.string.recordingConvertSuccess)
                    message = String.format(message, outPath)
                }

                Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                val intent: Intent = Intent(applicationContext, RecordingListActivity::class.java)
                startActivity(intent)
                // Removes this screen from the back stack once the list has been started.
                finish()

            }
        }, inPath, outPath, codec)
    }
}
