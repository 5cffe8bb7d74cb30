package com.dallelor.pamu

import android.widget.FrameLayout
import android.widget.ListView
import com.dallelor.pamu.adapter.AncModelAdapter
import com.dallelor.pamu.adapter.OtherSetAdapter
import com.dallelor.pamu.bean.BlueUIBean
import com.dallelor.pamu.bean.OtherSettingBean
import com.dallelor.pamu.bluetooth.BatteryUtil
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelKeyMgr
import com.dallelor.pamu.ui.BlueUiSettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the settings jobs rest on: key packing and parsing of both families, the battery steps, the rows' taps. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {

    @Test
    fun gaiaKeyBytesPackEarTouchTypeAndFunctionAndParseBack() {
        val screen = Robolectric.buildActivity(BlueUiSettingActivity::class.java).create().get()
        assertEquals(0xA3.toByte(), screen.setPackge(1, 2, 3)) // right, long press, next track
        assertEquals(0x21.toByte(), screen.setPackge(7, 2, 1)) // an unknown ear packs as the left one
        assertEquals(0x10.toByte(), screen.setPackge(0, 1, 6)) // a function past volume down adds no bits
        // the status byte and a single-tap binding choose no row; 0xA3 chooses row 3 of the right long press
        screen.onGetKeyboardSet(byteArrayOf(0, 0x05, 0xA3.toByte()))
        val chosen = listOf(R.id.left_group, R.id.left_group2, R.id.right_group, R.id.right_group2).mapIndexed { g, id ->
            val a = screen.findViewById<ListView>(id).adapter
            (0 until a.count).filter { val b = a.getItem(it) as BlueUIBean
                listOf(b.leftIsChecked1, b.leftIsChecked2, b.rightIsChecked1, b.rightIsChecked2)[g] }
        }
        assertEquals(listOf(listOf(), listOf(), listOf(), listOf(3)), chosen)
    }

    @Test
    fun t10mKeyCodesMapBothWaysAndUnknownsFallBackToAnc() {
        val keys = LorvevelKeyMgr({ true }, null)
        for (row in 0..6) assertEquals(row, keys.getPosition(keys.getFeature(row)))
        assertEquals(0x94.toByte(), keys.getFeature(9))
        assertEquals(0, keys.getPosition(0x77))
    }

    @Test
    fun batteryLevelsAreShownBySteps() {
        BatteryUtil.resetBatteryValue()
        assertTrue(BatteryUtil.checkNeedChange(0, false)) // the first reading counts, even 0
        assertEquals(R.drawable.progressbar_power0, BatteryUtil.getDrawableId(false))
        assertTrue(BatteryUtil.checkNeedChange(47, true))
        assertEquals(50, BatteryUtil.currentPowerLeft)
        assertFalse(BatteryUtil.checkNeedChange(41, true)) // the same step: nothing to redraw
        assertTrue(BatteryUtil.checkNeedChange(51, true))
        assertEquals(R.drawable.progressbar_power60, BatteryUtil.getDrawableId(true))
        assertTrue(BatteryUtil.checkNeedChange(101, true)) // past 100: 0
        assertEquals(0, BatteryUtil.currentPowerLeft)
    }

    @Test
    fun aReusedRowTellsTheRowItNowShows() {
        val app = RuntimeEnvironment.getApplication()
        val parent = FrameLayout(app)
        val tapped = mutableListOf<Int>()
        val loops = AncModelAdapter(app, arrayOf("a", "b", "c"), arrayOf("", "", ""))
        loops.onItemClickListener = { tapped.add(it) }
        loops.getView(2, loops.getView(0, null, parent), parent).performClick()
        val others = OtherSetAdapter(app, arrayListOf(OtherSettingBean("EQ", false), OtherSettingBean("Game", true)))
        others.setOnItemClickListener { tapped.add(it) }
        others.getView(1, others.getView(0, null, parent), parent).performClick()
        assertEquals(listOf(2, 1), tapped)
    }
}
