/*
 * Builds MainActivity and the other screens with Robolectric and checks them through their views,
 * the intents they start, toasts, dialogs, and the GaiaControlPreferences and saved-device map
 * they write. Bluetooth is switched on before each test, and only the last Bluetooth test turns it
 * off. Started intents are read with shadowOf(...).nextStartedActivity, which takes each one off
 * Robolectric's queue, so successive reads see successive intents.
 */
package com.dallelor.pamu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dallelor.pamu.TestHost.runUntil
import com.dallelor.pamu.bean.BluetoothBean
import com.dallelor.pamu.ui.DeviceConnectActivity
import com.dallelor.pamu.ui.DeviceScanActivity
import com.dallelor.pamu.ui.DocumentActivity
import com.dallelor.pamu.ui.UserManualActivity
import com.dallelor.pamu.utils.GlobalUtil
import com.dallelor.pamu.utils.getDeviceMap
import com.dallelor.pamu.utils.getIsOrNotT10M
import com.dallelor.pamu.utils.saveDeviceMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen, its drawer, adding a paired device, the support pages and the permissions. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadow of this adapter controls whether Bluetooth is on and which devices are paired.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Before
    fun phone() {
        // With Bluetooth off, MainActivity asks to enable it; switching it on keeps that request
        // out of the other tests.
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * setup runs create, start, postCreate, resume and visible, so the views exist and permission
     * requests made on the way are recorded.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun clickRow(list: RecyclerView, row: Int, long: Boolean = false) {
        // Measuring and laying out at 320 by 480 makes the RecyclerView bind its view holders.
        // Without this, findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 320, 480)
        val item = list.findViewHolderForAdapterPosition(row)!!.itemView
        if (long) item.performLongClick() else item.performClick()
        // Idling the main looper lets the work a click posted run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun savedDevicesAreListedAndALongPressDeletesOne() {
        // A linked map keeps insertion order, so row 0 is the T10 and row 1 the T10M.
        saveDeviceMap(app, linkedMapOf(
            "00:11:22:33:44:55" to BluetoothBean("00:11:22:33:44:55", "T10 Earbuds", 1, false),
            "00:11:22:33:44:66" to BluetoothBean("00:11:22:33:44:66", "T10M Earbuds", 1, false)))
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.device_list)!!
        assertEquals(2, list.adapter!!.itemCount)

        clickRow(list, 0, long = true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(setOf("00:11:22:33:44:66"), getDeviceMap(app)!!.keys)

        // Row 0 is now the T10M: clicking it saves its address and starts DeviceConnectActivity.
        clickRow(list, 0)
        val connect = shadowOf(main).nextStartedActivity
        assertEquals(DeviceConnectActivity::class.java.name, connect.component!!.className)
        assertEquals("00:11:22:33:44:66", app.getSharedPreferences("GaiaControlPreferences", 0).getString("Device Bluetooth address", null))
        // True for this T10M entry; the paired-device test below gets false for a T10.
        assertTrue(getIsOrNotT10M(app))
    }

    @Test
    fun theBannerShowsTheServersPagesAndOpensTheirLinks() {
        // The banner pages come from the server; runUntil is given the count the pager must reach.
        TestHost.serve()
        val main = main()
        // The ViewPager2 is the first child of the vp2 view group.
        val pager = (main.findViewById<View>(R.id.vp2) as android.view.ViewGroup).getChildAt(0) as androidx.viewpager2.widget.ViewPager2
        runUntil { pager.adapter!!.itemCount == 5 } // three pages and one extra at each end
        // The page at the current item is taken from the pager's inner RecyclerView, its first
        // child.
        val page = ((pager.getChildAt(0) as RecyclerView).layoutManager!!.findViewByPosition(pager.currentItem))!!
        page.performClick()
        val link = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        // Clicking a page opens its link with ACTION_VIEW, under the prefix checked here.
        assertTrue(link.dataString!!.startsWith("http://docs.vendor.example/general/"))
    }

    @Test
    fun theDrawerOpensDocumentsAndContactsAndTheFirstBackOnlyWarns() {
        val main = main()
        main.findViewById<View>(R.id.privacyTxt)!!.performClick()
        val privacy = shadowOf(main).nextStartedActivity
        // Privacy passes type 0; the intent is then given to a new DocumentActivity to check the
        // URL its WebView loads.
        assertEquals(0, privacy.getIntExtra("type", -1))
        val document = Robolectric.buildActivity(DocumentActivity::class.java, privacy).setup().get()
        assertEquals(GlobalUtil.PRIVACY_EN, shadowOf(document.findViewById<WebView>(R.id.docWebView)).lastLoadedUrl)

        val emails = main.findViewById<View>(R.id.emailsTxt)!!
        main.findViewById<View>(R.id.contactTxt)!!.performClick()
        // Contact reveals the email view rather than starting a screen.
        assertEquals(View.VISIBLE, emails.visibility)

        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast())
        // The first back press only shows exit_hint, and the activity stays open.
        assertFalse(main.isFinishing)
    }

    @Test
    fun documentsFollowTheLanguage() {
        // Builds DocumentActivity for a type and returns the URL its WebView last loaded, falling
        // back to "" when nothing was loaded.
        fun url(type: Int): String {
            val intent = Intent(app, DocumentActivity::class.java).putExtra("type", type)
            val document = Robolectric.buildActivity(DocumentActivity::class.java, intent).setup().get()
            return shadowOf(document.findViewById<WebView>(R.id.docWebView)).lastLoadedUrl ?: ""
        }
        // Qualifiers set the locale for activities built afterwards. Under French, the guide (3)
        // gets a French URL while the FAQ (5) falls back to English.
        RuntimeEnvironment.setQualifiers("fr")
        assertEquals(GlobalUtil.QSG_FR, url(3))
        assertEquals(GlobalUtil.FAQ_EN, url(5))
        // Traditional Chinese selects the disclaimer's own URL, and plain zh gives the Chinese
        // manual (4).
        RuntimeEnvironment.setQualifiers("b+zh+Hant")
        assertEquals(GlobalUtil.DISCLAIMER_ZH_HANT, url(1))
        RuntimeEnvironment.setQualifiers("zh")
        assertEquals(GlobalUtil.MANUAL_ZH, url(4))
        // Type 9 loads nothing, so url returns its fallback.
        assertEquals("", url(9))
    }

    @Test
    fun thePairedEarbudsAreListedAndThePickedOneIsSaved() {
        // A bonded classic device with a name, set through the device's shadow.
        fun paired(address: String, name: String) = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        }
        shadowOf(adapter).setBondedDevices(setOf(paired("00:11:22:33:44:55", "T10 Earbuds"), paired("00:11:22:33:44:77", "Phone")))
        val scan = Robolectric.buildActivity(DeviceScanActivity::class.java).setup().get()
        val list = scan.findViewById<RecyclerView>(R.id.rv_devices_list)!!
        // Only the T10 is listed; the device named Phone is left out.
        assertEquals(1, list.adapter!!.itemCount)

        scan.findViewById<View>(R.id.connect_btn)!!.performClick()
        // Pressing Connect with nothing selected only toasts please_select_device.
        assertEquals(scan.getString(R.string.please_select_device), ShadowToast.getTextOfLatestToast())
        clickRow(list, 0)
        Thread.sleep(900) // another view: the click filter lets it through
        scan.findViewById<View>(R.id.connect_btn)!!.performClick()
        assertEquals(DeviceConnectActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
        // The picked device is saved under its address with its name and transport 1.
        val saved = getDeviceMap(app)!!["00:11:22:33:44:55"]!!
        assertEquals("T10 Earbuds" to 1, saved.name to saved.transport)
        // A T10 is not reported as a T10M.
        assertFalse(getIsOrNotT10M(app))
    }

    @Test
    fun theSupportListOpensTheGuideManualAndFaq() {
        val support = Robolectric.buildActivity(UserManualActivity::class.java).setup().get()
        val list = support.findViewById<ListView>(R.id.listview)!!
        // Rows 0, 1 and 2 open DocumentActivity with types 3, 4 and 5.
        for (row in 0..2) {
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            assertEquals(row + 3, shadowOf(support).nextStartedActivity.getIntExtra("type", -1))
            Thread.sleep(900) // the same view id: the click filter lets a repeat through after 800 ms
        }
    }

    @Test
    fun withBluetoothOffTheAppAsksToTurnItOn() {
        // Overrides the @Before setting for this test only.
        shadowOf(adapter).setEnabled(false)
        val main = main()
        // Drains every intent started during setup; the enable request has to be among them, but
        // not necessarily first.
        val asked = generateSequence { shadowOf(main).nextStartedActivity }.map { it.action }.toList()
        assertTrue(BluetoothAdapter.ACTION_REQUEST_ENABLE in asked)
    }

    @Test
    fun deniedPermissionsAreAskedForAgainOnlyWhenTheUserComesBack() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val request = shadowOf(screen.get()).lastRequestedPermission
        // Denies every permission that was asked for, in the order requested.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        screen.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        screen.pause().resume() // the answer's own resume
        // The same request object means no new request was made.
        assertSame(request, shadowOf(screen.get()).lastRequestedPermission)
        screen.pause().resume() // back from elsewhere
        assertNotSame(request, shadowOf(screen.get()).lastRequestedPermission)
    }
}
