package com.dallelor.pamu

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dallelor.pamu.TestHost.earbuds
import com.dallelor.pamu.TestHost.launch
import com.dallelor.pamu.TestHost.next
import com.dallelor.pamu.TestHost.run
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.TestHost.save
import com.dallelor.pamu.ui.BlueSettingActivity
import com.dallelor.pamu.ui.T10MUpdateActivity
import com.dallelor.pamu.ui.T10MUpdateActivityTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.earbuds.Earbuds
import stubs.earbuds.RaceDevice
import stubs.earbuds.RaceDevice.LEFT
import java.io.File

/** The T10M firmware update from its screens, on the stand-in earbuds. */
@RunWith(RobolectricTestRunner::class)
class T10MUpdateJobsTest {
    private lateinit var buds: Earbuds

    @Before
    fun setUp() {
        buds = earbuds()
        save(Earbuds.T10M_ADDRESS, 1, "T10M Earbuds")
    }

    private fun hint(screen: Activity) = screen.findViewById<TextView>(R.id.versionHint).text.toString()
    private fun tap(screen: Activity, id: Int) = screen.findViewById<View>(id).performClick()
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun versions(bud: RaceDevice.Bud) = bud.version + " " + bud.fsVersion

    /** The test screen: Update, confirm, then the server's file [name] from the list the reconnect brings. */
    private fun pick(screen: Activity, side: Int, name: String) {
        tap(screen, side)
        tap(screen, R.id.upgradeBtn)
        confirm()
        val files = runUntil { (ShadowDialog.getLatestDialog() as AlertDialog).listView?.takeIf { it.adapter?.count == 2 } }
        val at = (0..1).first { files.adapter.getItem(it) == name }
        files.performItemClick(null, at, at.toLong())
    }

    @Test
    fun bothBudsAndTheFileSystemAreUpdatedFromTheSettings() {
        buds.t10m.race = RaceDevice(RaceDevice.RIGHT) // linked to the right bud: each bud still gets its own image
        val settings = launch(BlueSettingActivity::class.java)
        val rows = settings.findViewById<ListView>(R.id.listview)
        run(4000) // the device's version and the server's
        rows.performItemClick(rows.getChildAt(0), 0, 0)
        val update = next(settings) as T10MUpdateActivity
        assertEquals("Current version: 1.0.1", update.findViewById<TextView>(R.id.current_version).text)
        assertEquals("1.0.2", update.findViewById<TextView>(R.id.versionTxt).text)
        tap(update, R.id.upgradeBtn)
        confirm()
        val shown = mutableSetOf<String>()
        assertTrue(run(120000) { shown.add(hint(update).substringBeforeLast(' ')); update.isFinishing })
        assertTrue(shown.toString(), shown.containsAll(listOf("AGENT FOTA", "PARTNER FOTA", "AGENT ROFS", "PARTNER ROFS")))
        assertEquals(update.getString(R.string.updateFinish), ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(update).resultCode)
        assertEquals("1.0.2 1.0.2", versions(buds.t10m.race.agent))
        assertEquals("1.0.2 1.0.2", versions(buds.t10m.race.partner))
    }

    @Test
    fun theTestScreenUpdatesTheChosenBudFromTheServersList() {
        val screen = launch(T10MUpdateActivityTest::class.java)
        run(1500)
        pick(screen, R.id.radioLeft, "T10M_V1.0.2.zip")
        val shown = mutableSetOf<String>()
        assertTrue(run(120000) { shown.add(hint(screen).substringBeforeLast(' ')); screen.isFinishing })
        assertTrue(shown.toString(), shown.containsAll(listOf("AGENT FOTA", "AGENT ROFS")))
        assertEquals(screen.getString(R.string.updateFinish), ShadowToast.getTextOfLatestToast())
        assertEquals("1.0.2 1.0.2", versions(buds.t10m.race.agent)) // the left bud, linked to the phone
        assertEquals("1.0.1 1.0.1", versions(buds.t10m.race.partner))
    }

    @Test
    fun aRefusedImageAndACancelEndTheUpdate() {
        buds.t10m.race = object : RaceDevice(LEFT) { // answers slowly enough for a cancel in the middle
            override fun onFrame(data: ByteArray) = super.onFrame(data).also { Thread.sleep(50) }
        }
        val screen = launch(T10MUpdateActivityTest::class.java)
        run(1500)
        // the right image on the left bud: the device refuses it, the screen says so and offers the update again
        pick(screen, R.id.radioRight, "T10M_V1.0.2.zip")
        val failed = screen.getString(R.string.dialog_upgrade_error_exception)
        runUntil(30000) { ShadowToast.getTextOfLatestToast() == failed }
        assertTrue(run(2000) { hint(screen) == screen.getString(R.string.haveNewVer) })
        // Left: the files are there, so it starts at once; Cancel while it writes
        tap(screen, R.id.radioLeft)
        tap(screen, R.id.upgradeBtn)
        val button = screen.findViewById<Button>(R.id.upgradeBtn)
        runUntil(20000) { button.isEnabled && button.text == screen.getString(R.string.cancel) && hint(screen).startsWith("AGENT FOTA") }
        button.performClick()
        val cancelled = screen.getString(R.string.upgrade_abort)
        runUntil(5000) { ShadowToast.getTextOfLatestToast() == cancelled }
        assertTrue(run(2000) { hint(screen) == screen.getString(R.string.haveNewVer) && button.text == screen.getString(R.string.upgrade) })
        assertEquals("1.0.1 0xffff", buds.t10m.race.agent.version + " 0x" + Integer.toHexString(buds.t10m.race.agent.fotaState))
    }

    @Test
    fun aRetryAfterTheFileSystemPassFailedStartsAgainFromTheFirstPass() {
        val folder = "files/T10M_Firmware/T10M_V1.0.2/"
        TestHost.serve { File(it, folder + "T10M_R").copyTo(File(it, folder + "T10M_FS"), true) } // a file system the left bud refuses
        val screen = launch(T10MUpdateActivityTest::class.java)
        run(1500)
        pick(screen, R.id.radioLeft, "T10M_V1.0.2.zip")
        val button = screen.findViewById<Button>(R.id.upgradeBtn)
        val offered = { button.isEnabled && button.text == screen.getString(R.string.upgrade) }
        runUntil(240000) { buds.t10m.race.agent.version == "1.0.2" && offered() } // the bud's image is in, the file system not
        assertEquals("1.0.2 1.0.1", versions(buds.t10m.race.agent))
        tap(screen, R.id.upgradeBtn) // again: both passes, so the file system is refused again
        runUntil(10000) { !offered() }
        runUntil(240000) { offered() || screen.isFinishing }
        assertFalse(screen.isFinishing) // not taken as finished at the first reboot
        assertEquals(screen.getString(R.string.haveNewVer), hint(screen))
    }
}
