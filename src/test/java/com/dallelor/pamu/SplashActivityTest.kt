/*
 * Tests SplashActivity's start-up comparison of the app's version with the web server's answer
 * file. When the server offers a newer version, the positive button of the update dialog downloads
 * the APK and asks to install it. The negative button goes on to MainActivity, or closes the app
 * when the answer marks the update forced. With the server down, MainActivity opens directly, and
 * compareVersion is checked on its own.
 */
package com.dallelor.pamu

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.WebServer
import java.io.File

/** The app's version check at start. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Casting a missing dialog to AlertDialog? yields null, so runUntil keeps polling. The splash
     * must still be open while it asks.
     */
    private fun updateDialog(splash: SplashActivity) =
        runUntil { ShadowDialog.getLatestDialog() as AlertDialog? }.also { assertFalse(splash.isFinishing) }

    @Test
    fun newerVersionDownloadsTheApkAndAsksToInstallIt() {
        TestHost.serve()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        updateDialog(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val install = runUntil { shadowOf(splash).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = File(splash.getExternalFilesDir(null), "pamu.apk")
        // The downloaded file must match the served one exactly.
        assertEquals(File("stubs/server/files/pamu.apk").readText(), apk.readText())
        runUntil { splash.isFinishing }
    }

    @Test
    fun laterGoesOnAndAForcedUpdatesCancelClosesTheApp() {
        TestHost.serve()
        val later = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        updateDialog(later).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(MainActivity::class.java.name, runUntil { shadowOf(later).nextStartedActivity }.component?.className)

        // Without this reset, updateDialog would find the first splash's dialog at once.
        ShadowDialog.reset()
        TestHost.serve { data ->
            val answer = File(data, "updateT10_App.json")
            // Only the status_android value in the answer changes, from 0 to 1, and that turns
            // Cancel into closing the app.
            answer.writeText(answer.readText().replace("\"status_android\": \"0\"", "\"status_android\": \"1\""))
        }
        val forced = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        updateDialog(forced).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        runUntil { forced.isFinishing }
        // This gives the closing splash extra time, to show that it starts no other screen.
        TestHost.run(1500)
        assertEquals(null, shadowOf(forced).nextStartedActivity)
    }

    @Test
    fun withTheServerDownTheMainScreenOpens() {
        WebServer.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, runUntil { shadowOf(splash).nextStartedActivity }.component?.className)
    }

    @Test
    fun versionsCompareSegmentBySegment() {
        // No lifecycle runs here, so no server check starts; only compareVersion is used.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        assertTrue(splash.compareVersion("1.0.8", "1.0.9"))
        assertTrue(splash.compareVersion("1.0.8", "1.0.10"))
        assertFalse(splash.compareVersion("1.0.8", "1.0.8"))
        assertFalse(splash.compareVersion("1.1.0", "1.0.9"))
        // Segments compare as numbers, so 10 beats 9. A missing segment counts as 0: an extra 1
        // makes the second version newer, while an extra 0 does not.
        assertTrue(splash.compareVersion("1.0.8", "1.0.8.1"))
        assertFalse(splash.compareVersion("1.0.8", "1.0.8.0"))
        assertFalse(splash.compareVersion("1.0.8.1", "1.0.8"))
    }
}
