/*
 * Checks the settings screen, reached through the main screen's settings button. The
 * PreferenceFragment shown in android.R.id.content is looked up, and its preferences are driven by
 * calling their click and change listeners directly rather than through views. Premium is switched
 * off after each test, since setPremium changes shared settings.
 */
package com.mivavik.memovoice

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private lateinit var settings: SettingsActivity

    @After
    fun unpaid() = setPremium(false)

    private fun open(): PreferenceFragment {
        val main = launchMainScreen()
        main.findViewById<View>(R.id.settingsButton).performClick()
        // Kept in a field so the permission test can read this activity's permission requests.
        settings = openNext(main, SettingsActivity::class.java)
        return settings.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    private fun click(preference: Preference) = preference.onPreferenceClickListener.onPreferenceClick(preference)

    @Test
    fun freeUserHasPremiumOptionsDisabled() {
        // Stored before opening, to check that a free user's AAC choice is put back to 3gp.
        prefs.edit().putString("audioFormat", "aac").commit()
        val screen = open()

        // The version summary ends in free or premium, following the same premium flag.
        assertEquals("MemoVoice v1.0 free", screen.findPreference("version").summary)
        assertFalse(screen.findPreference("audioFormat").isEnabled)
        assertFalse(screen.findPreference("oneTouch").isEnabled)
        assertEquals("3gp", prefs.getString("audioFormat", null))
    }

    @Test
    fun premiumUserHasPremiumOptionsEnabled() {
        setPremium(true)
        prefs.edit().putString("audioFormat", "aac").commit()
        val screen = open()

        assertEquals("MemoVoice v1.0 premium", screen.findPreference("version").summary)
        assertTrue(screen.findPreference("audioFormat").isEnabled)
        assertTrue(screen.findPreference("oneTouch").isEnabled)
        // The summary shows the chosen format in capitals.
        assertEquals("AAC", screen.findPreference("audioFormat").summary)
    }

    @Test
    fun summariesShowAndFollowTheValues() {
        prefs.edit().putString("savePath", "/sdcard/memos").commit()
        val screen = open()
        val savePath = screen.findPreference("savePath")
        val audioFormat = screen.findPreference("audioFormat")
        assertEquals("/sdcard/memos", savePath.summary)
        assertEquals("3GP", audioFormat.summary)

        // Returning true accepts the new value, and the summary follows it at once.
        assertTrue(savePath.onPreferenceChangeListener.onPreferenceChange(savePath, "/sdcard/other"))
        assertEquals("/sdcard/other", savePath.summary)
        audioFormat.onPreferenceChangeListener.onPreferenceChange(audioFormat, "aac")
        assertEquals("AAC", audioFormat.summary)
    }

    @Test
    fun resetAsksThenRestoresTheDefaults() {
        prefs.edit().putString("savePath", "/sdcard/memos").putBoolean("oneTouch", true).commit()
        val screen = open()

        click(screen.findPreference("Reset all settings"))
        // Confirms the reset dialog. Idling then runs the work posted to the main looper,
        // including the toast.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The reset stores the default folder's absolute path rather than clearing savePath.
        assertEquals(saveFolder().absolutePath, prefs.getString("savePath", null))
        assertFalse(prefs.getBoolean("oneTouch", true))
        assertEquals("3gp", prefs.getString("audioFormat", null))
        assertEquals(saveFolder().absolutePath, screen.findPreference("savePath").summary)
        assertEquals("Reset configuration to default", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun promptPermissionsAsksForEachOneWithItsCode() {
        val screen = open()
        // With neither permission granted, the storage request comes last, with code 1001.
        click(screen.findPreference("Prompt permissions"))
        var request = shadowOf(settings).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertEquals(1001, request.requestCode)

        // Once storage is granted, only RECORD_AUDIO is still missing, so its request, with code
        // 1000, is the last one.
        shadowOf(settings.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(screen.findPreference("Prompt permissions"))
        request = shadowOf(settings).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(1000, request.requestCode)
    }
}
