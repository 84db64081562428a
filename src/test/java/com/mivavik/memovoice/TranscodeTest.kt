/*
 * Runs a whole conversion, from the list's convert button and format dialog to the progress
 * screen. That screen calls the ffmpeg program on this machine, so ffmpeg must be on the PATH.
 * convert polls until the progress screen finishes and checks that it opened the list again. The
 * tests then read its output box, the latest toast and the output file.
 */
package com.mivavik.memovoice

import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.mivavik.memovoice.ui.RecordingListActivity
import com.mivavik.memovoice.ui.TranscodeProgressActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TranscodeTest {

    /** Converts the last recording of the save folder from the list and waits for the screen to end. */
    private fun convert(format: String): TranscodeProgressActivity {
        val main = launchMainScreen()
        main.findViewById<View>(R.id.recordingsButton).performClick()
        val list = openNext(main, RecordingListActivity::class.java)
        val listView = list.findViewById<ListView>(R.id.recordingList)
        shadowOf(listView).populateItems()
        // Converts the last row in name order, which in both tests is the only source file
        // present.
        listView.getChildAt(listView.adapter.count - 1).findViewById<View>(R.id.convertButton).performClick()
        // The format is picked by its readable label, such as MP3 or Opus.
        shadowOf(latestDialog().listView).clickFirstItemContainingText(format)

        val progress = openNext(list, TranscodeProgressActivity::class.java)
        // The title shows the format in capitals, so Opus appears as OPUS.
        assertEquals("Converting to " + format.uppercase(), progress.title)
        // Results are posted to the main looper, which only runs when idled. The loop therefore
        // sleeps and idles, for up to 60 seconds, until the screen finishes.
        val deadline = System.currentTimeMillis() + 60000
        while (!progress.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        openNext(progress, RecordingListActivity::class.java)
        return progress
    }

    @Test
    fun convertsToMp3AndOpus() {
        saveFolder().mkdirs()
        val recording = File(saveFolder(), "memo.wav")
        // Makes a real one-second sine WAV with ffmpeg. Draining its output keeps the process from
        // blocking before waitFor.
        val made = ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "sine=duration=1", recording.absolutePath)
                .redirectErrorStream(true).start()
        made.inputStream.readAllBytes()
        assertEquals(0, made.waitFor())

        for ((format, extension) in listOf("MP3" to "mp3", "Opus" to "opus")) {
            val out = File(saveFolder(), "memo.$extension")
            val progress = convert(format)
            val info = progress.findViewById<TextView>(R.id.activityTranscodeInfoBox).text.toString()
            // The box holds ffmpeg's own output, which includes Output #0, followed by Done.
            assertTrue(info, info.contains("Output #0") && info.endsWith("Done"))
            assertEquals("Recording converted to " + out.absolutePath, ShadowToast.getTextOfLatestToast())
            assertTrue(out.length() > 0)
            // Removes the output so the folder holds only memo.wav again.
            out.delete()
        }
    }

    @Test
    fun refusedInputEndsWithTheFailureToast() {
        saveFolder().mkdirs()
        val recording = File(saveFolder(), "memo.3gp")
        // ffmpeg cannot read this text as audio, so the conversion fails and leaves no mp3.
        recording.writeText("not audio")

        val progress = convert("MP3")
        assertFalse(progress.findViewById<TextView>(R.id.activityTranscodeInfoBox).text.contains("Done"))
        assertEquals("Failed to convert the recording", ShadowToast.getTextOfLatestToast())
        assertFalse(File(saveFolder(), "memo.mp3").exists())
    }
}
