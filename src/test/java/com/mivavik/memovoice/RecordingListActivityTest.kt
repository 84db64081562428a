/*
 * Checks the recording list. Before each test, two small files, memo_a.3gp and memo_b.3gp, are
 * written into the default save folder, and the list is opened from the main screen's button. Rows
 * are created up front so tests can click the buttons inside them. Playback runs on Robolectric's
 * shadow MediaPlayer, with the main looper idled by hand.
 */
package com.mivavik.memovoice

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import com.mivavik.memovoice.fragments.AudioPlayerFragment
import com.mivavik.memovoice.ui.RecordingListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordingListActivityTest {

    private lateinit var first: File
    private lateinit var activity: RecordingListActivity
    private lateinit var list: ListView

    @Before
    fun openListWithTwoRecordings() {
        // The folder may not exist yet in fresh shadow storage.
        saveFolder().mkdirs()
        first = File(saveFolder(), "memo_a.3gp")
        first.writeText("a")
        File(saveFolder(), "memo_b.3gp").writeText("b")
        val main = launchMainScreen()
        main.findViewById<View>(R.id.recordingsButton).performClick()
        activity = openNext(main, RecordingListActivity::class.java)
        list = activity.findViewById(R.id.recordingList)
        // Without this the ListView has no child views, and row would return null.
        shadowOf(list).populateItems()
    }

    private fun row(position: Int) = list.getChildAt(position)

    @Test
    fun listsTheSaveFolder() {
        assertEquals(2, list.count)
        // Sorting by name puts memo_a before memo_b.
        assertEquals("memo_a.3gp", row(0).findViewById<TextView>(R.id.list_item_string).text)
        assertEquals("memo_b.3gp", row(1).findViewById<TextView>(R.id.list_item_string).text)
    }

    @Test
    fun tapPlaysPausesResumesSeeksAndStops() {
        // Registers a 60000 ms duration for this path, which the shadow player needs before it can
        // prepare the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.absolutePath), ShadowMediaPlayer.MediaInfo(60000, 0))
        shadowOf(list).performItemClick(0)
        val looper = shadowOf(Looper.getMainLooper())
        // The fragment transaction commits asynchronously, so the looper must run before the
        // fragment can be found.
        looper.idle()
        val player = activity.supportFragmentManager.findFragmentById(R.id.playerContainer) as AudioPlayerFragment
        val view = player.view!!
        fun button(id: Int) = view.findViewById<ImageButton>(id)
        fun mediaPlayer() = privateField<MediaPlayer>(player, "mediaPlayer")

        button(R.id.playButton).performClick()
        // Advancing the clock 5 seconds moves playback to 5000 ms. Fast forward then gives 15000
        // and rewind gives 5000, so each jump is 10000 ms.
        looper.idleFor(Duration.ofSeconds(5))
        assertTrue(mediaPlayer()!!.isPlaying)
        assertEquals(View.VISIBLE, button(R.id.stopButton).visibility)
        // The seek bar's maximum equals the file's 60000 ms duration.
        assertEquals(60000, view.findViewById<SeekBar>(R.id.seekBar).max)

        button(R.id.fastForwardButton).performClick()
        looper.idle()
        assertEquals(15000, mediaPlayer()!!.currentPosition)
        button(R.id.fastRewindButton).performClick()
        looper.idle()
        assertEquals(5000, mediaPlayer()!!.currentPosition)

        button(R.id.pauseButton).performClick()
        assertFalse(mediaPlayer()!!.isPlaying)
        assertEquals(View.VISIBLE, button(R.id.playButton).visibility)
        button(R.id.playButton).performClick()
        assertTrue(mediaPlayer()!!.isPlaying)

        val seekBar = view.findViewById<SeekBar>(R.id.seekBar)
        // Calls the listener as a user drag would, with fromUser true, so the player seeks to
        // 30000 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30000, true)
        looper.idle()
        assertEquals(30000, mediaPlayer()!!.currentPosition)

        // The player is kept here because stopping clears the fragment's field. Its END state
        // shows it was released.
        val playing = mediaPlayer()!!
        button(R.id.stopButton).performClick()
        assertNull(mediaPlayer())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).state)
        assertEquals(View.INVISIBLE, button(R.id.stopButton).visibility)
        assertEquals(View.VISIBLE, button(R.id.playButton).visibility)
    }

    @Test
    fun deleteRemovesTheFileAndItsRow() {
        row(0).findViewById<View>(R.id.deleteButton).performClick()
        assertFalse(first.exists())
        assertEquals(1, list.count)
        // memo_b moves up to position 0 once memo_a's row is gone.
        assertEquals("memo_b.3gp", list.adapter.getItem(0).toString())
    }

    @Test
    fun shareSendsTheFileThroughAChooser() {
        row(0).findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // This is the package name plus .fileprovider, as the list builds it.
        assertEquals("com.mivavik.memovoice.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/memo_a.3gp"))
    }
}
