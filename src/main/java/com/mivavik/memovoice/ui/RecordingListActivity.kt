/*
 * Lists every regular file in the save folder, sorted by name, and reacts to the list. A tap
 * replaces the player fragment with one for that file, and the adapter's delete, convert and share
 * buttons call back here. The recordings list is shared with the adapter, so each change to it
 * must be followed by notifyDataSetChanged.
 */
package com.mivavik.memovoice.ui

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.ListView
import com.mivavik.memovoice.MemoVoiceActivity
import com.mivavik.memovoice.R
import com.mivavik.memovoice.fragments.AudioPlayerFragment
import com.mivavik.memovoice.utils.Recording
import com.mivavik.memovoice.utils.Util
import java.io.File

class RecordingListActivity : AppCompatActivity(), RecordingListAdapter.IRecordingListListener {

    private val recordings = ArrayList<Recording>()
    private lateinit var adapter: RecordingListAdapter<Recording>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recording_list)

        // listFiles gives null when the folder is missing or unreadable, which leaves the list
        // empty. Subfolders are skipped.
        File(MemoVoiceActivity.getSaveFolder(this)).listFiles()
                ?.filter { it.isFile }
                ?.sortedBy { it.name }
                ?.forEach { recordings.add(Recording(it)) }
        adapter = RecordingListAdapter(recordings, this)

        val list = findViewById<ListView>(R.id.recordingList)
        list.adapter = adapter
        // The position indexes recordings directly, which works because the adapter shows that
        // same list in the same order.
        list.setOnItemClickListener { _, _, position, _ -> showPlayer(recordings[position]) }
    }

    private fun showPlayer(recording: Recording) {
        val player = AudioPlayerFragment()
        val arguments = Bundle()
        arguments.putSerializable("recording", recording)
        player.arguments = arguments
        // Replacing the container's fragment keeps at most one player there. The recording is
        // passed as a Serializable argument.
        supportFragmentManager.beginTransaction().replace(R.id.playerContainer, player).commit()
    }

    override fun onDeleteButtonClicked(recording: Recording, positionClicked: Int) {
        // The row is removed only if the file really was deleted. If the delete fails, the list is
        // left unchanged.
        if (recording.file.delete()) {
            recordings.removeAt(positionClicked)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onConvertButtonClicked(recording: Recording) {
        val extensions = arrayOf("opus", "mp3", "aac", "wav")
        val formats = extensions.map { Util.extensionToReadableFormat(it) }.toTypedArray()
        // extensions and formats are in the same order, so which indexes both arrays.
        AlertDialog.Builder(this).setTitle(R.string.convertTo).setItems(formats) { _, which ->
            val path = recording.file.absolutePath
            val intent = Intent(this, TranscodeProgressActivity::class.java)
            // The codec extra carries the readable label, not the extension.
            intent.putExtra("codec", formats[which])
            intent.putExtra("in", path)
            // The output keeps the folder and swaps the extension. For example, .../memo.wav
            // converted to mp3 gives .../memo.mp3.
            intent.putExtra("out", Util.getFileNameWithoutExtension(path) + "." + extensions[which])
            startActivity(intent)
            // The conversion screen opens the list again when it ends.
            finish()
        }.show()
    }

    override fun onShareButtonClicked(recording: Recording) {
        // The authority is the package name plus .fileprovider, and it must match the provider the
        // app declares.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", recording.file)
        val send = Intent(Intent.ACTION_SEND)
        send.type = "audio/*"
        send.putExtra(Intent.EXTRA_STREAM, uri)
        // This lets the receiving app read the content URI without having storage permission.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }
}
