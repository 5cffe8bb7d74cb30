/*
 * Drives each settings screen under Robolectric against the earbuds from TestHost.earbuds, for
 * both the T10 and the T10M family. Each test checks that taps change the state the earbuds
 * record, and that a reopened screen reads those values back. open saves the chosen device,
 * launches a screen and waits until that family's earbuds are linked. pick taps list rows, and
 * started collects the screen a tap launched. The link, the earbuds and the server run on real
 * threads while the main looper only moves in steps, so every check polls with run or runUntil.
 */
package com.dallelor.pamu

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.widget.ContentLoadingProgressBar
import com.dallelor.pamu.TestHost.earbuds
import com.dallelor.pamu.TestHost.launch
import com.dallelor.pamu.TestHost.run
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.TestHost.save
import com.dallelor.pamu.bean.BlueUIBean
import com.dallelor.pamu.bluetooth.BatteryUtil
import com.dallelor.pamu.ui.*
import com.dallelor.pamu.utils.lastBtnId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.earbuds.Earbuds

/** The settings screens, each from its own start, on the stand-in earbuds of both families. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server copy, Bluetooth
     * switched on and newly installed earbuds.
     */
    private val buds = earbuds()
    /**
     * These are the T10 key bytes keys() expects on the earbuds after a restore has been saved.
     */
    private val t10Keys = byteArrayOf(0x12, 0x21, 0x93.toByte(), 0xA0.toByte())
    /**
     * These are the T10M key bytes keys() expects after a restore has been saved; this family uses
     * six bytes against the T10's four.
     */
    private val t10mKeys = byteArrayOf(0x0A, 0x0A, 0x5A, 0x5B, 0x94.toByte(), 0x33)

    /**
     * The device is saved before the launch so the screen connects to it; the name given to save
     * also chooses the family.
     */
    private fun <T : Activity> open(t10m: Boolean, screen: Class<T>): T {
        if (t10m) save(Earbuds.T10M_ADDRESS, 1, "T10M Earbuds") else save(Earbuds.T10_ADDRESS, 1, "T10 Earbuds")
        val s = launch(screen)
        // This waits only on the chosen family's earbuds and throws an AssertionError after
        // runUntil's 10 s default if they never link.
        runUntil { (if (t10m) buds.t10m else buds.t10).linked }
        run(500) // the service takes the link up
        return s
    }

    /** Row i of a list picked as a tap does (each tap gets past the app's click filter). */
    private fun pick(list: ListView, i: Int) {
        lastBtnId = -99
        // getChildAt(i) only sees rows that are laid out, so i must be below the list's child
        // count.
        list.performItemClick(list.getChildAt(i), i, i.toLong())
    }

    /** The next screen that activity started (permission requests left out). */
    private fun started(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component != null }

    /**
     * Callers name the view type at the call, as in v<ListView>(R.id.listview).
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /** The settings hub: batteries, the version and the server's entry handed to the update screen, the menu, disconnect. */
    private fun hub(t10m: Boolean, left: Int, version: String, update: Class<*>, menu: List<Class<*>>) {
        // BatteryUtil keeps the last step across tests, and a reading in the same step counts as
        // no change. Without this reset, the bar could keep an earlier test's drawing.
        BatteryUtil.resetBatteryValue()
        val hub = open(t10m, BlueSettingActivity::class.java)
        val list = hub.v<ListView>(R.id.listview)
        // The bar shows the level rounded up to the next ten: 47 waits for 50 and 21 waits for 30.
        runUntil { hub.v<ContentLoadingProgressBar>(R.id.left_progressbar).progress == left }
        // Row 0 is tapped again on each poll. Any started intent that lacks the version string or
        // the server's entry is consumed and skipped, until one carries both.
        val firmware = runUntil { pick(list, 0); started(hub)?.takeIf { it.getStringExtra("Version") != null && it.getSerializableExtra("versionBean") != null } }
        assertEquals(update.name, firmware.component!!.className)
        assertEquals(version, firmware.getStringExtra("Version"))
        // Row i + 1 must open menu[i]. Each check reads the next started screen at once, so a tap
        // that launches nothing fails here.
        menu.forEachIndexed { i, screen -> pick(list, i + 1); assertEquals(screen.name, started(hub)?.component?.className) }
        hub.v<View>(R.id.break_conn).performClick()
        assertEquals(MainActivity::class.java.name, runUntil { started(hub) }.component!!.className)
    }

    /**
     * On a T10 the third menu row opens TempActivity, and the firmware row opens
     * UpgradeSoftwareActivity.
     */
    @Test
    fun settingsHubOfAT10() {
        buds.t10.batteryLeft = 47 // shown by steps of ten
        hub(false, 50, "1.0.1", UpgradeSoftwareActivity::class.java, listOf(BlueUiSettingActivity::class.java,
            ANCModeSwitchActivity::class.java, TempActivity::class.java, UserManualActivity::class.java))
    }

    /**
     * The T10M reports its battery through the agent bud of its RACE device, so 21 there is shown
     * as 30.
     */
    @Test
    fun settingsHubOfAT10M() {
        buds.t10m.race.agent.battery = 21
        hub(true, 30, "1.0.1", T10MUpdateActivity::class.java, listOf(BlueUiSettingActivity::class.java,
            ANCModeSwitchActivity::class.java, OtherSettingActivity::class.java, UserManualActivity::class.java))
    }

    @Test
    fun ancLoopAndTouchToneReadChangedAndReadBack() {
        // The first check expects loop row 2 to be checked and the tone switch to be on.
        buds.t10m.ancLoop = 2
        // This returns null until at least four rows exist or while none of rows 0 to 2 is
        // checked. Otherwise it returns the checked loop row paired with row 3's switch.
        fun shown(s: Activity): Pair<Int, Boolean>? {
            val list = s.v<ListView>(R.id.ancListView)
            if (list.childCount < 4) return null
            val loop = (0..2).firstOrNull { list.getChildAt(it).findViewById<CheckBox>(R.id.selected).isChecked }
            return loop?.let { it to (list.getChildAt(3) as Switch).isChecked }
        }
        var screen = open(true, ANCModeSwitchActivity::class.java)
        assertTrue(run(5000) { shown(screen) == 2 to true })
        // Row 1 selects loop 1, and row 3 flips the touch tone, which the earbuds then hold as 0.
        screen.v<ListView>(R.id.ancListView).getChildAt(1).performClick()
        screen.v<ListView>(R.id.ancListView).getChildAt(3).performClick()
        assertTrue(run(3000) { buds.t10m.ancLoop == 1 && buds.t10m.touchTone == 0 })
        // A fresh screen must read both values from the earbuds rather than keep them from the
        // earlier one.
        screen = launch(ANCModeSwitchActivity::class.java)
        assertTrue(run(5000) { shown(screen) == 1 to false })
    }

    @Test
    fun everyAncEngineeringControlSendsAndShowsTheAnswer() {
        val s = open(false, ANCSettingActivity::class.java)
        val mode = s.v<AppCompatSpinner>(R.id.spinner)
        val edits = listOf(R.id.left_a_edit, R.id.left_b_edit, R.id.right_a_edit, R.id.right_b_edit).map { s.v<EditText>(it) }
        // Spinner position 2 reaches the earbuds as mode 1.
        mode.setSelection(2)
        assertTrue(run(3000) { buds.t10.ancMode == 1 })
        // An answer of 0xFF must be shown as position 0.
        buds.t10.ancMode = 0xFF
        s.v<View>(R.id.get_mode).performClick()
        assertTrue(run(3000) { mode.selectedItemPosition == 0 })
        // 300 is refused with a toast, while 200 further on is accepted.
        edits[0].setText("300")
        s.v<View>(R.id.completed).performClick()
        assertEquals("请输入有效值", ShadowToast.getTextOfLatestToast())
        run(300)
        // -128 is the earbuds' starting gain, so it stays unchanged when no write arrives.
        assertEquals(-128, buds.t10.gains[0].toInt()) // nothing sent
        edits[0].setText("12")
        // 200 is stored as the byte 0xC8, which reads as -56 when signed.
        edits[3].setText("200")
        s.v<View>(R.id.completed).performClick()
        assertTrue(run(3000) { buds.t10.gains.contentEquals(byteArrayOf(12, 0, 0, -56)) })
        // The fields are emptied first, so the read-back values can only come from the earbuds'
        // answer. 200 is shown unsigned again.
        edits.forEach { it.setText("") }
        s.v<View>(R.id.get_gain).performClick()
        assertTrue(run(3000) { edits.map { it.text.toString() } == listOf("12", "0", "0", "200") })
        edits[1].setText("300")
        s.v<View>(R.id.write_gain).performClick()
        assertEquals("请输入有效值", ShadowToast.getTextOfLatestToast())
        run(300)
        assertEquals(0, buds.t10.gains[1].toInt()) // nothing sent
        edits[1].setText("99")
        s.v<View>(R.id.write_gain).performClick()
        // the write's answer unchecks both mutes: wait for it before switching them
        assertTrue(run(3000) { buds.t10.gains[1] == 99.toByte() && ShadowToast.showedToast("写入ANC GAIN成功") })
        s.v<Switch>(R.id.ff_mute).performClick()
        s.v<Switch>(R.id.fb_mute).performClick()
        assertTrue(run(3000) { buds.t10.ffMute && buds.t10.fbMute })
        s.v<View>(R.id.get_cv).performClick()
        s.v<View>(R.id.get_fv).performClick()
        // The two version reads may answer in either order, so the test waits for the second one
        // before checking the first.
        assertTrue(run(3000) { s.v<TextView>(R.id.fv_txt).text == "左: 1.0.1.0 右：1.0.1.0" })
        assertEquals("左: 1.0.0.0 右：1.0.0.0", s.v<TextView>(R.id.cv_txt).text)
        // For the loop spinner, position 2 is sent as loop 2, unlike the mode spinner.
        s.v<AppCompatSpinner>(R.id.anc_loop_spinner).setSelection(2)
        assertTrue(run(3000) { buds.t10.ancLoop == 2 })
        buds.t10.ancLoop = 1
        s.v<View>(R.id.get_anc_xh).performClick()
        assertTrue(run(3000) { s.v<AppCompatSpinner>(R.id.anc_loop_spinner).selectedItemPosition == 1 })
    }

    /** The row each key list shows chosen: left double, left long, right double, right long press. */
    private fun keysShown(s: Activity) = listOf(R.id.left_group, R.id.left_group2, R.id.right_group, R.id.right_group2)
        .mapIndexed { g, id ->
            val a = s.v<ListView>(id).adapter
            (0 until a.count).firstOrNull { val b = a.getItem(it) as BlueUIBean
                // Group g reads only its own flag, so a row checked in another group does not
                // count. A list with no checked row gives null.
                listOf(b.leftIsChecked1, b.leftIsChecked2, b.rightIsChecked1, b.rightIsChecked2)[g] }
        }

    /** Keys read, restored to defaults and saved, one changed and saved, read back. */
    private fun keys(t10m: Boolean, device: () -> ByteArray, defaults: ByteArray, changed: Int, value: Byte) {
        // The check expects the starting bytes to show rows 4, 5, 6 and 1. Restore and save must
        // leave defaults on the device, and then row 2 of right_group must set byte changed to
        // value.
        var s = open(t10m, BlueUiSettingActivity::class.java)
        assertTrue(run(5000) { keysShown(s) == listOf(4, 5, 6, 1) })
        s.v<View>(R.id.restoreRight).performClick()
        s.v<View>(R.id.sure).performClick()
        assertTrue(run(3000) { device().contentEquals(defaults) })
        pick(s.v(R.id.right_group), 2)
        s.v<View>(R.id.sure).performClick()
        assertTrue(run(3000) { device()[changed] == value })
        s = launch(BlueUiSettingActivity::class.java)
        // The reopened screen must show row 2 in right_group and the restored rows in the other
        // lists.
        assertTrue(run(5000) { keysShown(s) == listOf(2, 1, 2, 0) })
    }

    @Test
    fun keysOfAT10() {
        buds.t10.keys = byteArrayOf(0x14, 0x25, 0x96.toByte(), 0xA1.toByte())
        // 0x92 is the byte expected at index 2 after row 2 of right_group is saved.
        keys(false, { buds.t10.keys }, t10Keys, 2, 0x92.toByte())
    }

    @Test
    fun keysOfAT10M() {
        buds.t10m.keys = byteArrayOf(0x0A, 0x0A, 0x53, 0x0A, 0x33, 0x0B)
        keys(true, { buds.t10m.keys }, t10mKeys, 2, 0x5B)
    }

    @Test
    fun anEqPresetIsSetAndShownWhenTheScreenReopensAndTheLastRowOpensAncSettings() {
        // This lists the rows whose eq_select mark is visible. An empty list means no preset is
        // marked.
        fun marked(s: Activity) = s.v<ListView>(R.id.eq_list_v).let { l ->
            (0 until l.childCount).filter { l.getChildAt(it).findViewById<View>(R.id.eq_select).visibility == View.VISIBLE } }
        val eq = open(false, EQSettingActivity::class.java)
        pick(eq.v(R.id.eq_list_v), 2)
        val end = System.currentTimeMillis() + 3000
        // This sleeps without idling the main looper, so the screen cannot take the set's answer
        // before the preset is changed behind it.
        while (buds.t10.eqPreset != 2 && System.currentTimeMillis() < end) Thread.sleep(5) // set; its answer not yet taken
        buds.t10.eqPreset = 1 // changed on the earbuds meanwhile: the set's answer does not read it back
        run(1000)
        // The screen marks the row it set, 2, and not the earbuds' 1.
        assertEquals(listOf(2), marked(eq))
        pick(eq.v(R.id.eq_list_v), 4)
        assertEquals(ANCSettingActivity::class.java.name, started(eq)?.component?.className)
        eq.finish()
        val reopened = launch(EQSettingActivity::class.java)
        // A reopened screen reads the earbuds, so it marks 1.
        assertTrue(run(3000) { marked(reopened) == listOf(1) })
        reopened.finish()
        buds.t10.eqActive = false // the preset is read only while the EQ control is active
        val inactive = launch(EQSettingActivity::class.java)
        run(1000)
        assertEquals(listOf<Int>(), marked(inactive))
    }

    @Test
    fun gameModeAndEqSwitchToggledAndReadBack() {
        buds.t10m.game = 1
        // This returns null until exactly two rows exist. Row 0 holds the EQ switch and row 1
        // holds the game switch.
        fun shown(s: Activity): List<Boolean>? = s.v<ListView>(R.id.otherSetList).takeIf { it.childCount == 2 }
            ?.let { l -> (0..1).map { l.getChildAt(it).findViewById<Switch>(R.id.selected).isChecked } }
        var s = open(true, OtherSettingActivity::class.java)
        assertTrue(run(5000) { shown(s) == listOf(false, true) })
        s.v<ListView>(R.id.otherSetList).getChildAt(0).performClick()
        s.v<ListView>(R.id.otherSetList).getChildAt(1).performClick()
        // Each tap flips one value: EQ goes from 0 to 1 and game goes from 1 to 0.
        assertTrue(run(3000) { buds.t10m.eq == 1 && buds.t10m.game == 0 })
        s = launch(OtherSettingActivity::class.java)
        assertTrue(run(5000) { shown(s) == listOf(true, false) })
    }

    @Test
    fun resetAsksThenResetsTheEarbuds() {
        buds.t10.ancLoop = 2
        val s = open(false, RestoreFactorySettingsActivity::class.java)
        s.v<View>(R.id.reset_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        run(500)
        // Cancelling the dialog sends nothing, so the loop value set before stays at 2.
        assertEquals(2, buds.t10.ancLoop)
        s.v<View>(R.id.reset_btn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming resets the earbuds, which shows as ancLoop falling back to 0.
        assertTrue(run(3000) { buds.t10.ancLoop == 0 })
    }
}
