/*
 * Drives the T10 firmware upgrade through its screens on the earbuds from TestHost.earbuds(),
 * answering each dialog as a user would. Screens are opened through open() so that leave() can
 * tear them down between rounds. fromSettings() reaches the upgrade screen from the settings list.
 * The tests cover a full download and upgrade, picking files from a list, the sync and battery
 * prompts, a cancel, server answers that refuse or offer nothing newer, and version parts of two
 * digits.
 */
package com.dallelor.pamu.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dallelor.pamu.R
import com.dallelor.pamu.TestHost
import com.dallelor.pamu.TestHost.earbuds
import com.dallelor.pamu.TestHost.run
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.TestHost.save
import com.dallelor.pamu.bean.VersionBean
import com.dallelor.pamu.utils.lastBtnId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.earbuds.Earbuds
import vmupgrade.codes.OpCodes
import java.io.File

/** The T10 firmware upgrade from its two screens, on the stand-in earbuds and web server. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpgradeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Only the latest dialog counts, and only while it is showing, so a dismissed one reads as
     * null.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }

    /** Waits for the dialog that says msg, then presses its positive or negative button. */
    private fun answer(msg: Int, yes: Boolean) {
        // Matching on the message text keeps dialogs that come one after another from being mixed
        // up.
        runUntil { dialog()?.findViewById<TextView>(android.R.id.message)?.text == app.getString(msg) }
        val shown = dialog()!!
        shown.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        // Gives the dialog up to a second to close; the result is not checked.
        run(1000) { !shown.isShowing }
    }

    /** The upgrade dialog's error code, once it shows. */
    private fun errorCode() = runUntil { dialog()?.findViewById<TextView>(R.id.tv_upgrade_error_code)?.text?.toString() }

    private fun button(screen: Activity) = screen.findViewById<Button>(R.id.upgradeBtn)

    /** A tap of the upgrade button (the app's click filter forgets the last tap). */
    private fun tap(screen: Activity) {
        // Resetting lastBtnId lets two taps on the same button in a row both count.
        lastBtnId = -99
        button(screen).performClick()
    }

    /**
     * Holds the controllers of every screen a test opens, so that leave() can take each one
     * through pause, stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().also { screens += it }.get()

    /** The screens opened so far leave (their service handlers with them). */
    private fun leave() {
        // Destroying the screens drops their service handlers, so the next round's screens are the
        // only ones listening.
        screens.forEach { it.pause().stop().destroy() }
        screens.clear()
    }

    /** BlueSettingActivity's firmware row, once the earbuds' version and the server's answer are in. */
    private fun fromSettings(): UpgradeSoftwareActivity {
        // Transport 1 saves a BR/EDR link to the T10.
        save(Earbuds.T10_ADDRESS, 1, "T10 Earbuds")
        val settings = open(BlueSettingActivity::class.java)
        // Two seconds let the screen read the earbuds' version and the server's answer before the
        // row is tapped.
        run(2000)
        val list = settings.findViewById<ListView>(R.id.listview)
        list.performItemClick(list.getChildAt(0), 0, 0)
        // The upgrade screen is opened with the very intent the settings screen started.
        return open(UpgradeSoftwareActivity::class.java, shadowOf(settings).nextStartedActivity)
    }

    @Test
    fun theFirmwareEntryShowsBothVersionsThenDownloadsAndUpgradesToTheSuccessDialog() {
        val buds = earbuds()
        val up = fromSettings()
        // The earbuds report 1.0.1 and the server offers 1.0.2, so the button is on.
        assertEquals("Current version: 1.0.1", up.findViewById<TextView>(R.id.current_version).text)
        assertEquals("1.0.2", up.findViewById<TextView>(R.id.versionTxt).text)
        tap(up)
        answer(R.string.updateAsk, true)
        val bar = up.findViewById<ProgressBar>(R.id.progressbar)
        // While the transfer runs, the button reads Cancel and the bar stays strictly between 0
        // and 100.
        runUntil { button(up).text == app.getString(R.string.cancel) && bar.progress in 1..99 }
        answer(R.string.updateFinish, true)
        assertTrue(run(1000) { up.isFinishing })
        val served = File("stubs/server/files/T10_Firmware/T10_1.0.2.bin").readBytes()
        // The download is saved under the external files dir with the served file's name.
        assertArrayEquals(served, File(app.getExternalFilesDir(null), "T10_1.0.2.bin").readBytes())
        assertArrayEquals(byteArrayOf(1, 0, 2), buds.t10.upgrade.version)
    }

    @Test
    fun thePickerListsTheServersFilesAndUpgradesThePickedOneOrShowsTheDevicesError() {
        val buds = earbuds()
        save(Earbuds.T10_ADDRESS, 1, "T10 Earbuds")
        // The bad file comes first, at row 1, then the good one at row 0, each in a fresh screen.
        for ((row, bad) in listOf(1 to true, 0 to false)) {
            val up = open(UpgradeSoftwareActivityTest::class.java)
            run(1500)
            tap(up)
            val list = runUntil { dialog()?.listView }
            // The list gives the server's file names in that order.
            assertEquals(listOf("T10_1.0.2.bin", "T10_bad.bin"), (0 until list.count).map { list.adapter.getItem(it) })
            list.performItemClick(list.getChildAt(row), row, 0)
            if (bad) {
                assertEquals("0x0023", errorCode()) // the checksum the earbuds found wrong
                // The error dialog closes through its own ok view, not through an AlertDialog
                // button.
                dialog()!!.findViewById<TextView>(R.id.ok)!!.performClick()
            } else {
                answer(R.string.updateFinish, true)
            }
            assertTrue(run(1000) { up.isFinishing })
            leave()
        }
        assertArrayEquals(byteArrayOf(1, 0, 2), buds.t10.upgrade.version)
    }

    @Test
    fun lowBatteryAndAnotherFilesUpgradeAskFirst_continueGoesOnAndAbortLeavesARetry() {
        val buds = earbuds()
        // A battery level of 10 brings up the low-battery prompt.
        buds.t10.upgrade.battery = 10
        buds.t10.upgrade.onMessage(byteArrayOf(OpCodes.SYNC_REQ, 0, 0, 0, 1)) // another file's upgrade, unfinished
        val up = fromSettings()
        tap(up)
        answer(R.string.updateAsk, true)
        // The prompts come in order: confirm, then different sync id, then low battery. Declining
        // the last one aborts.
        answer(R.string.alert_upgrade_sync_id_different_message, true)
        answer(R.string.alert_upgrade_low_battery_message, false)
        // After the abort, the button is enabled again and reads Upgrade.
        runUntil { button(up).isEnabled && button(up).text == app.getString(R.string.upgrade) }
        tap(up) // the downloaded file again
        answer(R.string.alert_upgrade_low_battery_message, true)
        answer(R.string.alert_upgrade_low_battery_message, true) // asked again once the earbuds are back after their reboot
        answer(R.string.updateFinish, true)
        assertArrayEquals(byteArrayOf(1, 0, 2), buds.t10.upgrade.version)
    }

    @Test
    fun cancelDuringTheTransferEndsTheUpgradeAndTheButtonRetriesIt() {
        val buds = earbuds()
        val up = fromSettings()
        tap(up)
        answer(R.string.updateAsk, true)
        val bar = up.findViewById<ProgressBar>(R.id.progressbar)
        // The cancel happens mid-transfer, while progress is within 1..99.
        runUntil { bar.progress in 1..99 }
        tap(up) // Cancel
        // The abort is reported only by a toast.
        runUntil { ShadowToast.showedToast(app.getString(R.string.upgrade_abort)) }
        assertEquals(app.getString(R.string.upgrade), button(up).text)
        tap(up)
        answer(R.string.updateFinish, true)
        assertArrayEquals(byteArrayOf(1, 0, 2), buds.t10.upgrade.version)
    }

    @Test
    fun theServersAnswerDecides_aRefusedOrEmptyFileEndsInADialogAndNoNewerVersionLeavesTheButtonOff() {
        earbuds()
        val answer = File("stubs/server/updateVersion_T10.json").readText()
        // The offered file becomes T10_bad.bin, which the earbuds refuse with 0x0023.
        TestHost.serve { File(it, "updateVersion_T10.json").writeText(answer.replace("T10_1.0.2.bin", "T10_bad.bin")) }
        var up = fromSettings()
        tap(up)
        answer(R.string.updateAsk, true)
        assertEquals("0x0023", errorCode())
        leave()
        // An empty firmware file leads to the file error dialog.
        TestHost.serve { File(it, "files/T10_Firmware/T10_1.0.2.bin").writeBytes(ByteArray(0)) }
        up = fromSettings()
        tap(up)
        answer(R.string.updateAsk, true)
        answer(R.string.alert_file_error_message, true)
        leave()
        // Offering 1.0.1, which is already installed, leaves the button off with the isNewVer
        // hint.
        TestHost.serve { File(it, "updateVersion_T10.json").writeText(answer.replace("1.0.2", "1.0.1")) }
        up = fromSettings()
        assertFalse(button(up).isEnabled)
        assertEquals(app.getString(R.string.isNewVer), up.findViewById<TextView>(R.id.versionHint).text)
    }

    @Test
    fun aVersionPartOfTwoDigitsIsNewerOnBothUpdateScreens() {
        earbuds()
        // Only the size 1KB and the version 1.0.10 are set; the installed version 1.0.9 comes
        // through the intent.
        val offered = VersionBean("", "", "", "", "", "", "", "", "", "1KB", "", "1.0.10")
        // T10M names save the T10M address, so the T10M screen works with that device.
        fun shown(screen: Class<out Activity>, name: String): Activity {
            save(if (name.startsWith("T10M")) Earbuds.T10M_ADDRESS else Earbuds.T10_ADDRESS, 1, name)
            return open(screen, Intent(app, screen).putExtra("Version", "1.0.9").putExtra("versionBean", offered))
        }
        // Compared part by part, 10 beats 9 in the third part, whereas comparing the strings would
        // put 1.0.10 before 1.0.9.
        assertTrue(button(shown(UpgradeSoftwareActivity::class.java, "T10 Earbuds")).isEnabled)
        assertTrue(button(shown(T10MUpdateActivity::class.java, "T10M Earbuds")).isEnabled)
    }
}
