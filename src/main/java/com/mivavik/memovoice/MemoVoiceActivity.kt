/*
 * Runs the main screen. It asks for microphone and storage permission, then starts or stops one
 * recording at a time from the record button, and whether recorder is null is the only recording
 * state it keeps. startRecording picks the codec from the audioFormat preference and names the
 * file after the current time inside getSaveFolder. It keeps the MicRecorder only once that
 * recorder reports didStart, and stopRecording and showFinishedAlert clear it again. The recording
 * list also uses the companion's save-folder helper.
 */
package com.mivavik.memovoice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import com.mivavik.memovoice.constants.MVSettings
import com.mivavik.memovoice.constants.MemoVoicePermission
import com.mivavik.memovoice.constants.RecordingCodec
import com.mivavik.memovoice.ui.RecordingListActivity
import com.mivavik.memovoice.utils.MicRecorder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MemoVoiceActivity : AppCompatActivity() {

    // The running recording, or null when none runs.
    internal var recorder: MicRecorder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_memo_voice)

        promptRequirePermissionsMultiple(applicationContext, this,
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                arrayOf(MemoVoicePermission.RECORD_AUDIO, MemoVoicePermission.WRITE_EXTERNAL_STORAGE))

        findViewById<Button>(R.id.recordButton).setOnClickListener {
            // The null check is the whole recording state, so after a failed start the button
            // still reads Record and the next tap tries to start again.
            if (recorder == null) startRecording() else stopRecording()
        }
        findViewById<Button>(R.id.recordingsButton).setOnClickListener {
            startActivity(Intent(this, RecordingListActivity::class.java))
        }
        findViewById<Button>(R.id.settingsButton).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // One-touch recording is a premium feature.
        if (isPremiumPurchased() && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("oneTouch", false)) {
            // Recording starts on creation, with no tap. Both conditions must hold, so a free user
            // with oneTouch set sees the screen open idle.
            startRecording()
        }
    }

    private fun startRecording() {
        val format = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("audioFormat", MicRecorder.DEFAULT_CODEC)
        // Only the exact value aac selects AAC, and any other stored value records 3GP. The raw
        // format string is still passed to MicRecorder as it is.
        val codec = if (format == "aac") RecordingCodec.AAC else RecordingCodec.THREEGPP
        // The timestamp has seconds resolution and uses Locale.US, so names sort by time in the
        // list. Two starts in the same second get the same name. No extension is added here.
        val name = "memo_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val newRecorder = MicRecorder(getSaveFolder(this) + "/" + name, this, format, codec)
        try {
            newRecorder.startRecording()
            // A start can fail without throwing, and the recorder then shows its own error.
            // Returning before the assignment keeps recorder null and the label Record.
            if (!newRecorder.didStart) return
            recorder = newRecorder
            findViewById<Button>(R.id.recordButton).setText(R.string.stop)
        } catch (e: IOException) {
            // When the exception has no message, the dialog shows an empty text.
            showError(e.message ?: "")
        }
    }

    private fun stopRecording() {
        // With no recording the stop call is skipped, but the field and the label are reset either
        // way.
        recorder?.stopRecording()
        recorder = null
        findViewById<Button>(R.id.recordButton).setText(R.string.record)
    }

    fun showError(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.Ok, null).show()
    }

    /**
     * Called when a free recording reaches its limit of the given minutes.
     */
    fun showFinishedAlert(minutes: Int) {
        // Stopping first makes recorder null and the button read Record before the alert appears.
        stopRecording()
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.recordingLimitReached, minutes))
                .setPositiveButton(R.string.Ok, null)
                .show()
    }

    fun isPremiumPurchased(): Boolean {
        // The test helper setPremium writes exactly this key and value to turn premium on. Any
        // other value, or none, means a free user.
        return MVSettings.getInstance(applicationContext).p.get(132) == 1542
    }

    companion object {
        const val DEFAULT_SAVE_FOLDER = "MemoVoice"

        /**
         * The folder recordings are saved in: setting savePath, by default the storage root
         * followed by "/" and DEFAULT_SAVE_FOLDER.
         */
        fun getSaveFolder(context: Context): String {
            // When savePath is missing, the default folder is used. A stored value is returned as
            // it is, with no check that it exists or can be written.
            return PreferenceManager.getDefaultSharedPreferences(context).getString("savePath", null)
                    ?: Environment.getExternalStorageDirectory().absolutePath + "/" + DEFAULT_SAVE_FOLDER
        }

        /**
         * Asks for each permission not yet granted, with the request code at the same position.
         */
        fun promptRequirePermissionsMultiple(context: Context, activity: AppCompatActivity,
                                             permissions: Array<String>, requestCodes: Array<Int>) {
            // requestCodes must be at least as long as permissions. Each missing permission gets
            // its own request, so with none granted several requests go out in a row, the last one
            // for the last array entry.
            for (i in permissions.indices) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, arrayOf(permissions[i]), requestCodes[i])
                }
            }
        }
    }
}
