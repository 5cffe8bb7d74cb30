/*
 * Drives whole screens against the Earbuds object returned by earbuds(), whose fields (ancMode,
 * linked, temperatures, a2dp) the tests read and set directly. Most steps give TestHost.run a time
 * bound and a condition and assert the result, so each screen's asynchronous work has to reach the
 * expected state within that bound. Connections save their address and transport type in the
 * GaiaControlPreferences file. In these tests transport 1 goes with the classic addresses and 0
 * with the LE one.
 */
package com.dallelor.pamu

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dallelor.pamu.TestHost.earbuds
import com.dallelor.pamu.TestHost.launch
import com.dallelor.pamu.TestHost.next
import com.dallelor.pamu.TestHost.run
import com.dallelor.pamu.TestHost.save
import com.dallelor.pamu.bluetooth.A2DPManager
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.ui.BlueSettingActivity
import com.dallelor.pamu.ui.DeviceConnectActivity
import com.dallelor.pamu.ui.DeviceScanActivity
import com.dallelor.pamu.ui.DeviceScanActivity2
import com.dallelor.pamu.ui.DeviceScanFragment
import com.dallelor.pamu.ui.TempActivity
import com.dallelor.pamu.utils.GlobalUtil
import com.dallelor.pamu.utils.getIsOrNotT10M
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.earbuds.Earbuds
import java.io.File

/** The jobs of the Bluetooth link, each from its screen, on the stand-in earbuds. */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read after a connection to check the address and transport type the screens saved.
     */
    private val prefs = app.getSharedPreferences("GaiaControlPreferences", 0)

    /** Taps the row of a device list that shows this address; false while it is not listed and laid out. */
    private fun pick(list: RecyclerView, address: String): Boolean {
        // Rows count only once the adapter has applied its updates; until then the children may
        // not match the data.
        if (list.hasPendingAdapterUpdates()) return false
        // Only laid-out children are searched, so a row that is not on screen is not found and the
        // result is false.
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            // Returns performClick's result, which is true when the row had a click listener.
            if (row.findViewById<TextView>(R.id.tv_device_address).text == address) return row.performClick()
        }
        return false
    }

    /** The ANC mode DeviceConnectActivity shows (its buttons appear with the device's answer): the highlighted one. */
    private fun ancShown(screen: DeviceConnectActivity): String? {
        val list = screen.findViewById<RecyclerView>(R.id.ancRecyclerV)
        // A hidden list gives null, so a caller comparing against a mode stays false until the
        // buttons appear.
        if (!list.isShown) return null
        // 15 sp converted to pixels with the screen's display metrics. The highlighted button is
        // the one whose text size equals this exactly; if none matches, the result is null.
        val highlighted = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, screen.resources.displayMetrics)
        return (0 until list.childCount).map { list.getChildAt(it) as TextView }
            .firstOrNull { it.textSize == highlighted }?.text?.toString()
    }

    @Test
    fun pairedDeviceConnectsShowsAndSetsTheAncMode() {
        val buds = earbuds()
        val scan = launch(DeviceScanActivity::class.java)
        // The scan screen must list the T10M's row within 1000 before Connect is pressed.
        assertTrue(run(1000) { pick(scan.findViewById(R.id.rv_devices_list), Earbuds.T10M_ADDRESS) })
        scan.findViewById<View>(R.id.connect_btn).performClick()
        // The cast throws, failing the test, unless the started screen is DeviceConnectActivity.
        val connect = next(scan) as DeviceConnectActivity
        // Off is the mode shown first, within 8000, before any button is pressed.
        assertTrue(run(8000) { ancShown(connect) == "Off" })
        val buttons = connect.findViewById<RecyclerView>(R.id.ancRecyclerV)
        // The result is ignored: the call only lets the buttons settle so that child 0 is a
        // laid-out row.
        run(1000) { !buttons.hasPendingAdapterUpdates() }
        buttons.getChildAt(0).performClick() // noise cancelling
        // The click must reach the earbuds, turning their ancMode to 1 within 3000.
        assertTrue(run(3000) { buds.t10m.ancMode == 1 })
        buds.t10m.ancMode = 0xFF // changed on the earbuds: the screen's poll shows it
        // The earbuds' 0xFF must appear on screen as Ambient sound within 4000.
        assertTrue(run(4000) { ancShown(connect) == "Ambient sound" })
        connect.findViewById<View>(R.id.setBtn).performClick()
        // The settings button starts BlueSettingActivity; nextStartedActivity takes the intent off
        // Robolectric's queue.
        assertEquals(BlueSettingActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
    }

    @Test
    fun aDeviceTheRegionCheckRefusesIsBlocked() {
        earbuds()
        // Serves the region answer for the T10's address, with the colons removed from the file
        // name and data set to "0"; the connect screen must answer it with the area dialog.
        TestHost.serve { File(it, "isEnabled_T10_" + Earbuds.T10_ADDRESS.replace(":", "") + ".json")
            .writeText("""{"errorCode":"0","errorMsg":"success","data":"0","errorDetail":"not here"}""") }
        try {
            // Saved with transport 1 and a name, so the connect screen launched next targets the
            // T10.
            save(Earbuds.T10_ADDRESS, 1, "T10 Earbuds")
            val connect = launch(DeviceConnectActivity::class.java)
            assertTrue(run(5000) { connect.areaDialog?.isShowing == true })
            // Confirming the dialog must set GlobalUtil.isExit and finish the screen.
            connect.areaDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(run(1000) { GlobalUtil.isExit && connect.isFinishing })
        } finally {
            // isExit is global state; resetting it keeps later tests in the same process from
            // seeing it.
            GlobalUtil.isExit = false
        }
    }

    @Test
    fun discoveryAsksForLocationThenConnectsAFoundDevice() {
        earbuds()
        val scan = launch(DeviceScanActivity2::class.java)
        // Launching DeviceScanActivity2 asks for fine location; Robolectric records the request
        // but does not answer it.
        val asked = shadowOf(scan).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is set on the shadow application and the answer is delivered by hand through
        // onRequestPermissionsResult.
        scan.onRequestPermissionsResult(102, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With the permission granted, discovery must list the T10M within 2000.
        assertTrue(run(2000) { pick(scan.findViewById(R.id.rv_devices_list), Earbuds.T10M_ADDRESS) })
        scan.findViewById<View>(R.id.connect_btn).performClick()
        assertEquals(DeviceConnectActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
        assertEquals(Earbuds.T10M_ADDRESS, prefs.getString("Device Bluetooth address", null))
        // Connecting from discovery saves transport 1 and marks the device as a T10M.
        assertTrue(prefs.getInt("Transport type", -1) == 1 && getIsOrNotT10M(app))
    }

    @Test
    fun theScanSheetListsLeAndClassicDevicesAndConnects() {
        earbuds()
        val main = launch(MainActivity::class.java)
        // A long press on the add button opens the scan sheet, a DeviceScanFragment under the tag
        // "dialog"; run(300) gives it time to attach.
        main.findViewById<View>(R.id.add_btn).performLongClick()
        run(300)
        val sheet = main.supportFragmentManager.findFragmentByTag("dialog") as DeviceScanFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rv_devices_list)
        assertTrue(run(2000) { list.adapter!!.itemCount == 3 }) // the T10's BLE identity, and both by discovery
        val pull = sheet.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh() // pulled while the scan runs: it goes on
        // The row picked is the T10's LE address, not its classic one.
        assertTrue(run(1000) { pick(list, Earbuds.T10_LE_ADDRESS) })
        sheet.requireView().findViewById<View>(R.id.connect_btn).performClick()
        assertEquals(BlueSettingActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Picking the LE entry saves transport 0, against 1 for the classic devices elsewhere in
        // this class.
        assertTrue(prefs.getString("Device Bluetooth address", null) == Earbuds.T10_LE_ADDRESS && prefs.getInt("Transport type", -1) == 0)
    }

    @Test
    fun bleReachesGaiaReadyAndTheAncMode() {
        val buds = earbuds()
        save(Earbuds.T10_LE_ADDRESS, 0, "T10 Earbuds")
        // Set before connecting, so the first mode read over BLE is noise cancelling.
        buds.t10.ancMode = 1
        val messages = mutableListOf<Int>()
        // Records the what of each message the service sends to its handlers; returning true marks
        // the message handled.
        val recorder = Handler(Looper.getMainLooper()) { messages.add(it.what); true }
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service; the recorder is
        // added once the binder arrives.
        app.bindService(Intent(app, BluetoothService::class.java), object : android.content.ServiceConnection {
            override fun onServiceConnected(name: android.content.ComponentName?, binder: android.os.IBinder) =
                (binder as BluetoothService.LocalBinder).service.addHandler(recorder)
            override fun onServiceDisconnected(name: android.content.ComponentName?) {}
        }, 1)
        // Lets the binding complete first, so the recorder is registered before the connect screen
        // starts.
        run(200)
        val connect = launch(DeviceConnectActivity::class.java)
        assertTrue(run(8000) { ancShown(connect) == "Noise cancelling" })
        // The message list is the failure text. Codes 2, 5 and 4 must all appear, in any order,
        // and the earbuds must report a link.
        assertTrue(messages.toString(), messages.containsAll(listOf(2, 5, 4)) && buds.t10.linked)
    }

    @Test
    fun temperaturesAreShownAndUpdated() {
        val buds = earbuds()
        // The T10's classic address with transport 1.
        save(Earbuds.T10_ADDRESS, 1, "T10 Earbuds")
        buds.t10.tempLeft = 36
        buds.t10.tempRight = 31
        val temp = launch(TempActivity::class.java)
        val left = temp.findViewById<TextView>(R.id.left_value)
        val right = temp.findViewById<TextView>(R.id.right_value)
        // read once a second after the screen shows, then every 10 s: the earbuds' values move between readings
        assertTrue(run(12000) { left.text == "36" && right.text == "31" })
        // The next pair, each one higher, must appear within another 12000, which is enough to
        // cover the 10 s interval.
        assertTrue(run(12000) { left.text == "37" && right.text == "32" })
    }

    @Test
    fun a2dpConnectsAndDisconnectsThroughTheProfileProxy() {
        val buds = earbuds()
        val a2dp = A2DPManager(app, Earbuds.T10_ADDRESS)
        // The earbuds' a2dp state is asserted right after each call, without running the looper,
        // so connect and disconnect must take effect at once.
        a2dp.A2DP_connect()
        assertEquals(BluetoothProfile.STATE_CONNECTED, buds.t10.a2dp)
        a2dp.A2DP_disconnect()
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, buds.t10.a2dp)
    }

    @Test
    fun aDroppedLinkLeavesTheConnectScreen() {
        val buds = earbuds()
        save(Earbuds.T10M_ADDRESS, 1, "T10M Earbuds")
        val connect = launch(DeviceConnectActivity::class.java)
        // Waits until the screen shows a mode and the earbuds report the link, so the drop below
        // hits a live connection.
        assertTrue(run(8000) { ancShown(connect) != null && buds.t10m.linked })
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false) // the radio off: the link drops
        // Within 3000 the screen must be finishing and the earbuds unlinked.
        assertTrue(run(3000) { connect.isFinishing && !buds.t10m.linked })
    }
}
