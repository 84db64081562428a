/*
 * Checks the main screen under Robolectric. Each test starts the app from its launcher intent,
 * taps its buttons and inspects, through its shadow, the MediaRecorder that the running
 * MicRecorder holds privately. External storage is mounted before each test so the default save
 * folder resolves. Premium is turned off after each test so the flag kept in MVSettings does not
 * carry into the next one.
 */
package com.mivavik.memovoice

import android.media.MediaRecorder
import android.os.Environment
import android.preference.PreferenceManager
import android.widget.Button
import com.mivavik.memovoice.constants.RecordingCodec
import com.mivavik.memovoice.ui.RecordingListActivity
import com.mivavik.memovoice.utils.MicRecorder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MemoVoiceActivityTest {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun unpaid() = setPremium(false)

    /**
     * This only works while a recording runs, since activity.recorder is dereferenced with !!.
     */
    private fun mediaRecorder(activity: MemoVoiceActivity) =
            shadowOf(privateField<MediaRecorder>(activity.recorder!!, "mediaRecorder"))

    @Test
    fun tapRecordsIntoTheSaveFolderAndTapAgainStops() {
        val activity = launchMainScreen()
        val button = activity.findViewById<Button>(R.id.recordButton)

        button.performClick()
        val recorder = mediaRecorder(activity)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertTrue(recorder.outputPath, recorder.outputPath.startsWith(saveFolder().absolutePath + "/"))
        assertTrue(recorder.outputPath.endsWith(".3gp"))
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.outputFormat)
        // 120000 ms is the free limit of two minutes, the same figure the alert reports when the
        // limit is reached.
        assertEquals(120000, recorder.maxDuration)
        assertEquals("Stop", button.text)

        button.performClick()
        assertNull(activity.recorder)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertEquals("Record", button.text)
    }

    @Test
    fun aacSettingRecordsAac() {
        // commit writes synchronously, so the value is in place before the activity reads it.
        prefs.edit().putString("audioFormat", "aac").commit()
        val activity = launchMainScreen()
        activity.findViewById<Button>(R.id.recordButton).performClick()

        val recorder = mediaRecorder(activity)
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.outputFormat)
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
        assertTrue(recorder.outputPath.endsWith(".aac"))
    }

    @Test
    fun noStorageShowsTheSdCardMessage() {
        // This overrides the mounted state set before the test. The start must then fail with the
        // SD card message and leave no recorder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        val activity = launchMainScreen()
        activity.findViewById<Button>(R.id.recordButton).performClick()

        assertNull(activity.recorder)
        assertEquals("Please enter an SD Card into your device", latestDialogMessage())
    }

    @Test
    fun failedStartOrStopStillReleasesTheRecorder() {
        val activity = launchMainScreen()
        // Swaps MicRecorder's private MediaRecorder for subclasses that throw, to check that every
        // failure path releases it.
        val field = MicRecorder::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }
        val busy = object : MediaRecorder() { override fun start() = throw IllegalStateException("microphone busy") }
        // This recorder is built outside the activity, so its failed start cannot change
        // activity.recorder. The error dialog still appears on the activity passed in.
        val recorder = MicRecorder(File(saveFolder(), "memo").absolutePath, activity, "3gp", RecordingCodec.THREEGPP)
        field.set(recorder, busy)
        recorder.startRecording()
        assertFalse(recorder.didStart)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(busy).state)
        assertEquals("Error : microphone busy", latestDialogMessage())

        val button = activity.findViewById<Button>(R.id.recordButton)
        // This first click starts a real recording, and the failing recorder is swapped in
        // afterwards. The second click therefore hits the throwing stop, which must still release
        // the recorder and reset the label.
        button.performClick()
        val tooShort = object : MediaRecorder() { override fun stop() = throw RuntimeException("stop failed") }
        field.set(activity.recorder, tooShort)
        button.performClick()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(tooShort).state)
        assertEquals("Record", button.text)
    }

    @Test
    fun freeLimitStopsTheRecordingWithAnAlert() {
        val activity = launchMainScreen()
        activity.findViewById<Button>(R.id.recordButton).performClick()
        val recorder = mediaRecorder(activity)

        // Calls the recorder's registered info listener directly with the max-duration event, as
        // MediaRecorder would when the limit is hit.
        recorder.infoListener.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertNull(activity.recorder)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertEquals("Free recordings end after 2 minutes.", latestDialogMessage())
    }

    @Test
    fun oneTouchRecordsOnOpenForPremiumOnly() {
        prefs.edit().putBoolean("oneTouch", true).commit()
        // Setting oneTouch without premium must not start a recording on open.
        assertNull(launchMainScreen().recorder)

        setPremium(true)
        val activity = launchMainScreen()
        assertNotNull(activity.recorder)
        // A maximum duration of 0 means premium recordings have no time limit.
        assertEquals(0, mediaRecorder(activity).maxDuration)
    }

    @Test
    fun opensTheListAndTheSettings() {
        val activity = launchMainScreen()
        activity.findViewById<Button>(R.id.recordingsButton).performClick()
        // openNext fails unless the intent started by the tap names the expected activity.
        openNext(activity, RecordingListActivity::class.java)
        activity.findViewById<Button>(R.id.settingsButton).performClick()
        openNext(activity, SettingsActivity::class.java)
    }
}
