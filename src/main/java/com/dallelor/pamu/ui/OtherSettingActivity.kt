/*
 * Shows two on/off switches for the device, driven by GAIA vendor requests. When the bluetooth
 * service binds, a LorvevelOtherMgr is built with this activity as both its send listener and its
 * callback listener. Its requests go out through sendLorvevelData, and vendor frames from the
 * service are passed back to it; it answers through the get callbacks, which set the switch rows.
 * A tap flips a row first and then sends a set request, and a nonzero status from a set triggers a
 * re-query. Row 0 is EQ and row 1 is game sound, so R.array.other_set must list them in that
 * order.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.adapter.OtherSetAdapter
import com.dallelor.pamu.bean.OtherSettingBean
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.bluetooth.lorvevel.LorvevelOtherMgr
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.setStatusbarTrance

class OtherSettingActivity : ServiceActivity(), View.OnClickListener,
        LorvevelOtherMgr.SendListener, LorvevelOtherMgr.HandleCallBackListener {

    private var adapter: OtherSetAdapter? = null
    /**
     * The adapter holds this same list, so changing a bean and then calling notifyDataSetChanged
     * redraws its row.
     */
    private val beans = ArrayList<OtherSettingBean>()
    private var lorvevelOtherMgr: LorvevelOtherMgr? = null

    /**
     * Sends query codes 1 (game) and 3 (EQ). It runs both on binding and on GAIA ready because
     * managerLorvevelEvent drops requests until the service is connected and GAIA is ready.
     */
    private fun getGAIAFeatures() {
        managerLorvevelEvent(1, -1)
        managerLorvevelEvent(3, -1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_setting)
        setStatusbarTrance(window, false)
        initTitle()
        initListView()
    }

    private fun initTitle() {
        findViewById<ImageView>(R.id.backLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.title_left).text = getString(R.string.other_setting)
    }

    private fun initListView() {
        initSwitchData()
        adapter = OtherSetAdapter(this, beans)
        findViewById<ListView>(R.id.otherSetList).adapter = adapter
        // The row flips before the device answers. If the device rejects the change, setGameLorvevel
        // or setEQLorvevel re-queries, and the get callback then restores the real state.
        adapter?.setOnItemClickListener { position ->
            val bean = beans[position]
            bean.isOpen = !bean.isOpen
            adapter?.notifyDataSetChanged()
            when (position) {
                // Example: turning row 1 on sends code 2 with value 1, which becomes SET_GAME
                // carrying byte 0x01; turning it off sends byte 0x00.
                1 -> managerLorvevelEvent(2, if (bean.isOpen) 1 else 0)
                0 -> managerLorvevelEvent(4, if (bean.isOpen) 1 else 0)
            }
        }
    }

    private fun initSwitchData() {
        // Clearing first keeps a repeated call from duplicating rows. Every row starts off until a
        // get callback reports the device state.
        beans.clear()
        resources.getStringArray(R.array.other_set).forEach { s ->
            val bean = OtherSettingBean(s, false)
            beans.add(bean)
        }
    }

    override fun onClick(v: View?) {
        // the back button is the only view using this listener
        onBackPressed()
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // connection state changed
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                val newState = msg.obj as Int
                displayLongToast("Device is " + when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                    BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                    BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                    BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                    else -> "UNKNOWN"
                })
                when (newState) {
                    // Only a full disconnect leaves the screen, by opening MainActivity; the other
                    // states just show the toast.
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
            }
            // bond state changed
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                val state = msg.obj as Int
                displayLongToast("Device is " + when (state) {
                    BluetoothDevice.BOND_BONDING -> "BONDING"
                    BluetoothDevice.BOND_BONDED -> "BONDED"
                    else -> "BOND NONE"
                })
            }
            // vendor frame received (the T10M's answers)
            BluetoothService.MESSAGE_VENDOR_FRAME -> {
                val packet = msg.obj as ByteArray
                // Frames that arrive before binding are dropped, because the manager is still
                // null.
                lorvevelOtherMgr?.onReceiveData(packet)
            }
            // GAIA ready
            BluetoothService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                "GAIA_READY".e("Handle a message from BLE service: " + "GAIA_READY")
            }
        }
    }

    override fun onServiceConnected() {
        // The manager exists only after binding, so earlier calls through lorvevelOtherMgr?. do
        // nothing.
        lorvevelOtherMgr = LorvevelOtherMgr(this, this)
        getGAIAFeatures()
    }

    /**
     * Returns false when no service is bound; otherwise returns the service's own send result.
     */
    override fun sendLorvevelData(data: ByteArray?): Boolean =
            mService != null && mService!!.sendGAIAPacket(data)

    override fun setGameLorvevel(state: Int) {
        if (state != 0x00) {
            managerLorvevelEvent(1, -1)
        }
    }

    /**
     * Only status 0 is applied. A nonzero payload[0] means on, so [0x01] switches row 1 on and
     * [0x00] switches it off. An empty payload throws inside the try and leaves the row as it was.
     */
    override fun getGameLorvevel(payload: ByteArray, state: Int) {
        if (state != 0x00) return
        try {
            beans[1].isOpen = payload[0] != 0x00.toByte()
            adapter?.notifyDataSetChanged()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun connectFailed() {

    }

    override fun onServiceDisconnected() {

    }

    /**
     * Follows the same rule as setGameLorvevel for the EQ row: any nonzero status re-queries with
     * code 3.
     */
    override fun setEQLorvevel(state: Int) {
        if (state != 0) {
            managerLorvevelEvent(3, -1)

        }
    }

    override fun getEQLorvevel(payload: ByteArray, state: Int) {
        if (state != 0x00) return
        try {
            beans[0].isOpen = payload[0] != 0x00.toByte()
            adapter?.notifyDataSetChanged()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 发送查询或开关游戏音效、EQ的请求
     */
    private fun managerLorvevelEvent(info: Int, position: Int) {
        try {
            // Without a bound service, an active connection and GAIA readiness, the request is
            // dropped silently, yet a tap made at that time still flips its row locally.
            if (this.mService == null || this.mService!!.connectionState != BluetoothProfile.STATE_CONNECTED || !this.mService!!.isGaiaReady) {
                return
            }
            // position is the value byte for set codes 2 and 4 (1 for on, 0 for off). Query codes
            // 1 and 3 ignore it, and callers pass -1 for them. Codes outside 1 to 4 send nothing.
            when (info) {
                1 ->
                    //查询游戏音效的开关状态
                    lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.Information.GET_GAME)
                2 ->
                    //开关游戏音效
                    lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.Information.SET_GAME, byteArrayOf(position.toByte()))
                3 ->
                    //查询EQ的开关状态
                    lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.Information.GET_EQ)
                4 ->
                    //开关EQ
                    lorvevelOtherMgr?.sendLorvevelRequest(LorvevelOtherMgr.Information.SET_EQ, byteArrayOf(position.toByte()))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
