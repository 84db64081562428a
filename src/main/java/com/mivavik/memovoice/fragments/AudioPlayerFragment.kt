/*
 * Plays one Recording, passed in the fragment arguments under "recording", through a MediaPlayer
 * and mirrors its position on a SeekBar. prepareAndStart first calls stopPlaying to release any
 * old player, then builds a new one and starts updateSeekBar, which reposts itself on the shared
 * Handler every 100 ms. The flags isPlaying and isPaused, together with whether mediaPlayer is
 * null, decide which path the play button, the seek bar and the skip buttons take. Losing focus or
 * receiving a false visibility hint finishes the host activity, and onDestroyView stops playback
 * and clears pending polls.
 */
package com.mivavik.memovoice.fragments

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import com.mivavik.memovoice.R
import com.mivavik.memovoice.utils.Recording
import java.io.IOException
import java.util.concurrent.TimeUnit

class AudioPlayerFragment : Fragment() {

    private var recording: Recording? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Milliseconds; divided by 10 it gives the 100 ms polling interval.
     */
    private val ONE_SECOND = 1000
    private var seekBar: SeekBar? = null
    /**
     * Set true only after a successful start in prepareAndStart and cleared only by stopPlaying,
     * so it stays true while paused and must be read together with isPaused.
     */
    private var isPlaying = false
    private var isPaused = false
    /**
     * Shared by every updateSeekBar poll; onDestroyView removes all its pending callbacks.
     */
    private val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_player, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.setOnFocusChangeListener { _, hasFocus ->
            if(!hasFocus) {
                activity?.finish()
                Log.e("onactivity created", "lost focus")
            }
        }


        // Only the play button shows until playback starts.
        view!!.findViewById<ImageButton>(R.id.stopButton).visibility = View.INVISIBLE
        view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.INVISIBLE
        if(arguments != null) {

            // A missing or non-Recording value throws NullPointerException instead of leaving the
            // player without a file.
            recording = arguments?.getSerializable("recording") as? Recording ?: throw NullPointerException()

            if(recording != null) {

                seekBar = view!!.findViewById(R.id.seekBar)

                if(view == null) return

                // A paused player that still exists is resumed; in every other case playback is
                // rebuilt from the start of the file. The called methods set the button visibility
                // themselves.
                view!!.findViewById<ImageButton>(R.id.playButton).setOnClickListener {

                    if(isPaused && mediaPlayer != null) {
                        Log.e("playpauseinfo", "resume from pause")
                        resumePlaying()
                    } else {
                        prepareAndStart()
                    }
                }

                view!!.findViewById<ImageButton>(R.id.stopButton).setOnClickListener {
                    stopPlaying()
                    view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.VISIBLE
                    view!!.findViewById<ImageButton>(R.id.stopButton).visibility = View.INVISIBLE
                }

                view!!.findViewById<ImageButton>(R.id.pauseButton).setOnClickListener {
                    pausePlaying()
                    view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.VISIBLE
                    view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.INVISIBLE
                }

                // isPlaying stays true during a pause, so both skip buttons also move a paused
                // player.
                view!!.findViewById<ImageButton>(R.id.fastRewindButton).setOnClickListener {
                    if (isPlaying && mediaPlayer != null) rewind(10)
                }

                view!!.findViewById<ImageButton>(R.id.fastForwardButton).setOnClickListener {
                    if (isPlaying && mediaPlayer != null) fastForward(10)
                }

                seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                        Log.e("audiopplayerfragment", "$progress")
                        // Updates from updateSeekBar's setProgress arrive with fromUser false, so
                        // only drags by the user seek.
                        if (!fromUser) return

                        // Seek within a running player, otherwise start playback from the beginning
                        if(mediaPlayer != null && mediaPlayer?.isPlaying != false) {
                            // Progress is in milliseconds because prepareAndStart sets max to the
                            // duration.
                            mediaPlayer?.seekTo(progress)
                            return
                        }
                        prepareAndStart()
                    }

                    override fun onStartTrackingTouch(sb: SeekBar?) = Unit


                    override fun onStopTrackingTouch(sb: SeekBar?) = Unit
                })

            }
        }
    }

    private fun fastForward(seconds: Int) {
        if(!isPlaying && !(isPaused && mediaPlayer != null)) return

        var currPos = mediaPlayer?.currentPosition ?: throw NullPointerException()
        currPos += TimeUnit.SECONDS.toMillis(seconds.toLong()).toInt()
        val duration = mediaPlayer?.duration ?: throw NullPointerException()
        // The remaining time is compared against the raw seconds count. Example: at 5000 ms of a
        // 20000 ms file the target is 15000 ms, the difference is 5000 and the player seeks. At
        // 5000 ms of a 12000 ms file the difference is -3000 and nothing happens.
        if(duration - currPos >= seconds) mediaPlayer?.seekTo(currPos)
    }

    private fun rewind(seconds: Int) {
        if(!isPlaying && !(isPaused && mediaPlayer != null)) return

        var currPos = mediaPlayer?.currentPosition ?: throw NullPointerException()
        currPos -= TimeUnit.SECONDS.toMillis(seconds.toLong()).toInt()
        // No clamping: at 4000 ms the target is -6000, so the position stays put rather than
        // jumping to 0.
        if(currPos >= 0) mediaPlayer?.seekTo(currPos)
    }

    private fun resumePlaying() {

        if(!isPaused || mediaPlayer == null) return

        // This runs before start() while isPaused is still true, so the end-of-playback check in
        // updateSeekBar cannot fire and polling resumes.
        updateSeekBar()

        mediaPlayer?.start()
        isPaused = false
        view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.INVISIBLE
        view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE
    }

    private fun pausePlaying() {
        if(mediaPlayer == null || mediaPlayer?.isPlaying != true) return
        try {
            mediaPlayer?.pause()
                // isPlaying is left true, so updateSeekBar keeps polling while paused.
                isPaused = true
            view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.INVISIBLE
            } catch (e: Exception) {
                Log.e("audiplayerfragment", e.message)
            }
        }

    private fun stopPlaying() {

        // stop() is called only while playing. Both branches release the player and drop the
        // reference.
        if (mediaPlayer != null && mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        } else if (mediaPlayer != null) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
        // With both flags cleared and no player, the next press of play goes through
        // prepareAndStart. The next pending poll finds mediaPlayer null, sets progress to 0 and
        // stops reposting.
        isPlaying = false
        isPaused = false
        // Guarded because this is also reached from onDestroyView and the completion listener,
        // where the view may already be gone.
        if (view != null) {
            view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.VISIBLE
            view!!.findViewById<ImageButton>(R.id.stopButton).visibility = View.INVISIBLE
            view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.INVISIBLE
        }

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Matches the focus-loss handling: hiding the fragment ends the host activity.
        if(!isVisibleToUser) activity?.finish()
    }



    private fun prepareAndStart() {

        // Any previous player is released and dropped first, so each play from scratch starts with a
        // fresh MediaPlayer.
        stopPlaying()

        if(view == null) return

        view!!.findViewById<ImageButton>(R.id.playButton).visibility = View.INVISIBLE
        view!!.findViewById<ImageButton>(R.id.pauseButton).visibility = View.VISIBLE
        view!!.findViewById<ImageButton>(R.id.stopButton).visibility = View.VISIBLE
        mediaPlayer = MediaPlayer()

        // Natural completion releases the player and restores the idle button layout.
        mediaPlayer?.setOnCompletionListener {
            stopPlaying()
        }

        try {
            mediaPlayer?.setDataSource(recording?.file?.absolutePath)
            mediaPlayer?.prepare()
            // The seek bar range equals the duration in milliseconds, so progress and seekTo use
            // the same units.
            seekBar?.max = mediaPlayer?.duration ?: throw NullPointerException()
            mediaPlayer?.start()
            isPlaying = true
            isPaused = false
            updateSeekBar()
        } catch (e: IllegalArgumentException) {
            informOf(e.message)
        } catch (e: IllegalStateException) {
            informOf(e.message)
        } catch (e: IOException) {
            informOf(e.message)
        }
    }

    private fun updateSeekBar() {

        try {
            if ( mediaPlayer == null || seekBar == null) {
                try {
                    seekBar?.progress = 0
                } catch (e: NullPointerException) {
                    informOf(e.message)
                }

            } else {

                // The runnable re-enters this method, so each run schedules the next one until a
                // stop condition is met.
                val runnable = Runnable {
                    updateSeekBar()
                }
                // Stop polling once playback has ended on its own
                if (isPlaying && !(mediaPlayer?.isPlaying ?: throw NullPointerException()) && !isPaused)
                    return

                seekBar?.progress = mediaPlayer?.currentPosition ?: throw NullPointerException()
                handler.postDelayed(runnable, (ONE_SECOND / 10).toLong())
            }
        } catch (e: IllegalStateException) {
            informOf(e.message)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (mediaPlayer != null) {
            stopPlaying()
            // Stops any pending poll from touching the seek bar after the view is destroyed.
            handler.removeCallbacksAndMessages(null)
            mediaPlayer?.release()
        }
    }

    private fun informOf(msg: String?) {

        // Requires an attached activity and throws otherwise. A null msg shows a dialog with only
        // the title.
        val builder = AlertDialog.Builder(activity ?: throw NullPointerException())

        builder.setTitle(R.string.Information)
        builder.setMessage(msg)

        builder.show()
    }
}
