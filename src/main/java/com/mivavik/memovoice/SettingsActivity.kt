/*
 * Shows the app's settings screen as a preference fragment that fills the activity's content area.
 * refreshView is the single entry point: it clears the screen, inflates it from XML, then adds
 * premium gating, the AAC compatibility check, summary binding, the reset dialog and the
 * permission prompt, in that order. refreshView runs again after a reset and after the AAC warning
 * is dismissed, so every listener and summary is rebuilt from stored values. Defaults are written
 * straight to the default shared preferences, which the inflated preferences then read back.
 */
package com.mivavik.memovoice

import android.Manifest
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Toast

import com.mivavik.memovoice.constants.MVSettings
import com.mivavik.memovoice.constants.MemoVoicePermission

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("SettingsActivity", "onCreate settingsactivity()")

        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // a new one is added only on first creation and the screen never holds two copies.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
        }
    }


    class SettingsFragment : PreferenceFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            refreshView()
        }

        /**
         * Below API 16, a stored "aac" choice is replaced with "3gp" by writing to shared
         * preferences directly, and the user is told why. Because that write bypasses the
         * on-screen ListPreference, the dismiss listener calls refreshView so the list shows the
         * stored value again.
         */
        private fun doCheckAudioFormats() {
            Log.e("settingsactivity", "check aac format compat")


            var audioFormatPref = findPreference("audioFormat") as ListPreference
            // Reads the preference's current value, not the value passed to the change listener.
            var aacSelected = audioFormatPref.value == "aac"

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && aacSelected) {
                preferenceManager.sharedPreferences.edit().putString("audioFormat", "3gp").commit()

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.requiresNewerAndroidOS)
                builder.setMessage(R.string.featureAACUnavailableMessage)
                builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(p0: DialogInterface?) {
                        refreshView()
                    }

                })
                // The OK handler is empty; tapping it only dismisses the dialog, which still
                // triggers the dismiss listener.
                builder.setNeutralButton(R.string.Ok) { dialog, which ->

                }
                val dialog = builder.create()
                dialog.show()
            }
        }

        private fun refreshView() {
            // Clearing the screen first stops addPreferencesFromResource from appending a second
            // copy of every preference on each refresh.
            preferenceScreen = null;
            addPreferencesFromResource(R.xml.preferences)
            addPremiumChecks()
            addCheckAudioFormats()
            addBindPreferences()
            addResetListener()
            addPromptPermissionsListener()
        }

        private fun addCheckAudioFormats() {
            Log.e("settingsactivity", "addcheckaudioforrmats")


            var audioFormatPref = findPreference("audioFormat") as ListPreference

            var onChangeListener = object : Preference.OnPreferenceChangeListener {
                // Returning true lets the new value be saved. The AAC check runs only when the
                // value is exactly "aac"; other formats pass straight through.
                override fun onPreferenceChange(preference: Preference?, value: Any?): Boolean {
                    Log.e("settingsactivity", "addcheckaudioforrmats " + value)


                    if (preference is ListPreference) {
                        var aacSelected = value == "aac"

                        if (aacSelected) {
                            doCheckAudioFormats()
                        }
                    }




                    return true
                }

            }

            audioFormatPref.setOnPreferenceChangeListener(onChangeListener)
            // Runs the check once at once with the stored value. If nothing is stored yet, it gets
            // "", which matches no format and skips the check.
            onChangeListener.onPreferenceChange(audioFormatPref,
                    PreferenceManager.getDefaultSharedPreferences(audioFormatPref.context).getString(audioFormatPref.key, ""))
        }

        private fun addPremiumChecks() {
            val activity = activity
            //if not premium then hide premium features
            val p = MVSettings.getInstance(activity.applicationContext).p
            val isPremium = p.get(132) == 1542
            
            val audioFormat = findPreference("audioFormat") as ListPreference

            // For non-premium users, a stored "aac" is replaced through the ListPreference setter,
            // which also persists "3gp". This happens before any change listener is attached, so
            // no dialog is shown.
            if (!isPremium && audioFormat.value == "aac") {
                audioFormat.value = "3gp"
            }

            // Free users can't edit these two preferences, but their stored values still load and
            // display.
            if (!isPremium) {
                val oneTouchPref = findPreference("oneTouch")
                oneTouchPref.isEnabled = false
                val audioFormatPref = findPreference("audioFormat")
                audioFormatPref.isEnabled = false
            }

            //Add version text

            var free = resources.getString(R.string.free)
            val packageInfo = activity
                    .packageManager.getPackageInfo(activity.packageName, 0)
            val version = packageInfo.versionName
            val premiumText = if (isPremium) resources.getString(R.string.premium) else free

            val versionPreference = findPreference("version")

            // The versionText format gets one argument. For example, versionName "1.2" on a free
            // install gives "v1.2 " followed by the free string.
            val versionSummary = String.format(resources.getString(R.string.versionText),
                    "v" + version + " " + premiumText)
            versionPreference.summary = versionSummary
        }

        private fun addPromptPermissionsListener() {
            val mandatoryPermissionsPreference = findPreference(resources
                    .getString(R.string.promptPermissions))
            // Returning true marks the click as handled, so no other processing follows.
            mandatoryPermissionsPreference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // Request codes are paired with the permissions by position.
                    MemoVoiceActivity.promptRequirePermissionsMultiple(
                            activity.applicationContext,
                            activity as AppCompatActivity,
                            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            arrayOf(MemoVoicePermission.RECORD_AUDIO, MemoVoicePermission.WRITE_EXTERNAL_STORAGE))
                    return true
                }
            }
        }

        /**
         * Only savePath, oneTouch and audioFormat are overwritten, and other keys stay as they
         * were. commit writes synchronously, so a refresh that follows reads the new values. The
         * save path is the external storage root joined to the default folder name with "/".
         */
        fun populateSettings() {
            val storageFolder = Environment.getExternalStorageDirectory()
            val defaultSavePath = storageFolder.absolutePath + "/" + MemoVoiceActivity.DEFAULT_SAVE_FOLDER
            preferenceManager.sharedPreferences.edit().putString("savePath", defaultSavePath)
                    .putBoolean("oneTouch", false)
                    .putString("audioFormat", "3gp")
                    .commit()
        }

        private fun addResetListener() {
            val pref = findPreference(resources.getString(R.string.resetAllSettings))
            pref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    //display confirmation message
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Are you sure?")
                    builder.setMessage("This will clear and reset all settings to default")
                    // Confirm resets and then shows a toast. Cancel's handler is empty, so it only
                    // closes the dialog.
                    builder.setPositiveButton("Confirm") { dialogInterface, i ->
                        resetSettings()
                        Toast.makeText(activity.applicationContext, "Reset configuration to default",
                                Toast.LENGTH_LONG).show()
                    }
                    builder.setNeutralButton("Cancel") { dialogInterface, i ->

                    }
                    val dialog = builder.create()
                    dialog.show()
                    return true
                }
            }
        }

        /**
         * Defaults must be written before refreshView, because the rebuilt preferences take their
         * values from storage. The rebuild also reruns the premium checks on those defaults.
         */
        internal fun resetSettings() {
            populateSettings()
            refreshView()
        }

        /**
         * Each preference holds one change listener, so binding audioFormat here replaces the
         * listener that addCheckAudioFormats set. That method has already run its check on the
         * stored value.
         */
        private fun addBindPreferences() {
            val savePath = findPreference("savePath")
            bindPreferenceSummaryToValue(savePath)

            val audioFormatPref = findPreference("audioFormat")
            bindPreferenceSummaryToValue(audioFormatPref)
        }
    }

    companion object {

        /**
         * One shared instance serves every bound preference. It only updates summaries and always
         * returns true, so each change is still stored.
         */
        private val sBindPreferenceSummaryToValueListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
                val stringValue = value.toString()
                Log.e("SettingsActivity", "onPreferenceChangeListener called " + stringValue)

                if (preference is ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    // Returns -1 when the value is not among the entry values. The summary is then
                    // cleared rather than showing a raw value.
                    val index = preference.findIndexOfValue(stringValue)

                    // Set the summary to reflect the new value.
                    preference.setSummary(
                            if (index >= 0)
                                preference.entries[index]
                            else
                                null
                    )
                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue)
                }
                return true
            }
        }

        /**
         * Reads the stored value as a string, defaulting to "" when the key is absent. The
         * listener is called right away so the summary is correct before any change.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener)

            // Trigger the listener immediately with the preference's
            // current value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                    .getDefaultSharedPreferences(preference.context)
                    .getString(preference.key, ""))

        }
    }
}
