package com.mivavik.memovoice

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.util.SparseIntArray
import android.widget.TextView
import com.mivavik.memovoice.constants.MVSettings
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Starts the app as Android does, from its launcher intent, and returns the main screen. */
fun launchMainScreen(): MemoVoiceActivity {
    val context = RuntimeEnvironment.getApplication()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get() as MemoVoiceActivity
}

/** Opens the activity that the given one last started, with its intent. */
fun <T : Activity> openNext(from: Activity, type: Class<T>): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    assert(intent.component!!.className == type.name) { intent.toString() }
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun setPremium(premium: Boolean) {
    val p = SparseIntArray()
    if (premium) p.put(132, 1542)
    MVSettings.getInstance(RuntimeEnvironment.getApplication()).setP(p)
}

fun saveFolder() = File(Environment.getExternalStorageDirectory(), MemoVoiceActivity.DEFAULT_SAVE_FOLDER)

fun latestDialog(): AlertDialog {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowDialog.getLatestDialog() as AlertDialog
}

fun latestDialogMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

/** Reads a private field the app keeps its player or recorder in. */
fun <T> privateField(owner: Any, name: String): T? {
    val field = owner.javaClass.getDeclaredField(name)
    field.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return field.get(owner) as T?
}
